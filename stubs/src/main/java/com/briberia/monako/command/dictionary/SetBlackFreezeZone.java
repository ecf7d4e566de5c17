// Stands in for the platform's pcode that sets the black and freeze detection zones of an input (video format 0: auto).
package com.briberia.monako.command.dictionary;

public interface SetBlackFreezeZone extends SlotPCode {
  byte getInputNo();

  byte getVideoFormat();

  short getZone1HPixStart();

  void setZone1HPixStart(short value);

  short getZone1HPixStop();

  void setZone1HPixStop(short value);

  short getZone1VLnStart();

  void setZone1VLnStart(short value);

  short getZone1VLnStop();

  void setZone1VLnStop(short value);

  short getZone2HPixStart();

  void setZone2HPixStart(short value);

  short getZone2HPixStop();

  void setZone2HPixStop(short value);

  short getZone2VLnStart();

  void setZone2VLnStart(short value);

  short getZone2VLnStop();

  void setZone2VLnStop(short value);

  short getZone3HPixStart();

  void setZone3HPixStart(short value);

  short getZone3HPixStop();

  void setZone3HPixStop(short value);

  short getZone3VLnStart();

  void setZone3VLnStart(short value);

  short getZone3VLnStop();

  void setZone3VLnStop(short value);

  short getZone4HPixStart();

  void setZone4HPixStart(short value);

  short getZone4HPixStop();

  void setZone4HPixStop(short value);

  short getZone4VLnStart();

  void setZone4VLnStart(short value);

  short getZone4VLnStop();

  void setZone4VLnStop(short value);

  short getZone1Black();

  short getZone1Freeze();

  void setZone1Black(short value);

  void setZone1Freeze(short value);

  void setZone2Black(short value);

  void setZone2Freeze(short value);

  void setZone3Black(short value);

  void setZone3Freeze(short value);

  void setZone4Black(short value);

  void setZone4Freeze(short value);
}

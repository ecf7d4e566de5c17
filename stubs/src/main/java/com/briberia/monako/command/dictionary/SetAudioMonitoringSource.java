// Stands in for the platform's pcode that picks the audio a head monitors (aes id >= 128: discrete; video id 0xff: none).
package com.briberia.monako.command.dictionary;

public interface SetAudioMonitoringSource extends SlotPCode {
  byte getHead_no();

  void setHead_no(byte head);

  byte getSource_slot_id();

  void setSource_slot_id(byte slot);

  byte getSource_type();

  void setSource_type(byte type);

  byte getSource_video_id();

  void setSource_video_id(byte video);

  short getSource_aes_id();

  void setSource_aes_id(short aes);

  void setKXO_to_router1_enabled(byte enabled);

  void setKXO_to_router2_enabled(byte enabled);

  void setKXO_tone_pulsed(byte pulsed);
}

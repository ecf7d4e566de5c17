// Stands in for the platform's pcode: one command to a card of the frame, in the binary layout of PCodeHelper.
package com.briberia.monako.command;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface PCode extends Serializable {
  /** The encoded pcode; array() is exactly its bytes. */
  ByteBuffer getBinary();

  /** NAME.logicalSlot.key fields, e.g. SET_DEVICE_REGISTER.3.238.64: the same for every value of the same setting. */
  String getKey();

  int getOpcodeClass();

  int getOpcodeId();

  /** NAME Field=value ..., the form PCodeHelper.parse reads. */
  String toCommandLineString();
}

// Stands in for the platform's pcode helper: decodes the binary layout of OpcodeEnum, and the command-line form.
package com.briberia.monako.command.dictionary;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.spi.ParsingErrorException;

public final class PCodeHelper {
  private PCodeHelper() {
  }

  /** The pcodes encoded from the buffer's position to its limit; the inverse of getBinary(). */
  public static PCode[] reverseBinary(ByteBuffer binary) throws UnknownOpcodeException, ParsingErrorException {
    ByteBuffer in = binary.duplicate();
    List<PCode> pcodes = new ArrayList<PCode>();
    while (in.hasRemaining()) {
      PCodeRecord record = PCodeRecord.decode(in);
      pcodes.add(record.getOpcode().proxy(record));
    }
    return pcodes.toArray(new PCode[0]);
  }

  /** The pcode of the form "NAME Field=value ..." (toCommandLineString()); fields not given are 0. */
  public static PCode parse(String line) throws UnknownOpcodeException, ParsingErrorException {
    String[] words = line.trim().split("\\s+");
    OpcodeEnum op;
    try {
      op = OpcodeEnum.valueOf(words[0]);
    } catch (IllegalArgumentException e) {
      throw new UnknownOpcodeException("Unknown opcode " + words[0]);
    }
    PCodeRecord record = new PCodeRecord(op);
    for (int w = 1; w < words.length; w++) {
      String[] nv = words[w].split("=", 2);
      int field = op.field(nv[0]);
      if (field < 0 || nv.length < 2) {
        throw new ParsingErrorException(op + " has no field " + words[w]);
      }
      try {
        record.set(field, value(op.types[field], nv[1]));
      } catch (NumberFormatException e) {
        throw new ParsingErrorException("Bad value " + words[w]);
      }
    }
    return op.proxy(record);
  }

  private static Object value(char type, String text) {
    if (type == 't') {
      return text;
    } else if (type == 'z') {
      String[] items = text.isEmpty() ? new String[0] : text.split(",");
      boolean[] states = new boolean[items.length];
      for (int i = 0; i < items.length; i++) {
        states[i] = Integer.parseInt(items[i]) != 0;
      }
      return states;
    }
    return Integer.decode(text);
  }
}

// Stands in for the platform's access to the slot numbering.
package com.briberia.monako.command.dictionary.util;

public final class SlotIdUtilFactory {
  private static final SlotIdUtil UTIL = new SlotIdUtil();

  private SlotIdUtilFactory() {
  }

  public static SlotIdUtil getSlotIdUtil() {
    return UTIL;
  }
}

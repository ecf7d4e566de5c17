// Stands in for the platform's keyboard layout: the characters of each scan code by shift state.
package com.briberia.commons.keyboard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyboardLayout {
  /** Shift state bits of the layout format. */
  public static final int SHIFT = 1;
  public static final int CTRL = 2;
  public static final int ALT = 4;

  private final Map<Integer, Character> chars = new HashMap<Integer, Character>();
  private final Set<Integer> capsLockSensitive = new HashSet<Integer>();

  void setChar(int scanCode, int shiftState, char c) {
    chars.put(scanCode << 3 | shiftState, c);
  }

  void setCapsLockSensitive(int scanCode, boolean sensitive) {
    if (sensitive) {
      capsLockSensitive.add(scanCode);
    }
  }

  /** The character of the scan code in the shift state, 0 for none. */
  public char getChar(int scanCode, int shiftState) {
    Character c = chars.get(scanCode << 3 | shiftState);
    return c == null ? 0 : c;
  }

  /** Whether caps lock works as SHIFT on the scan code. */
  public boolean isCapsLockSensitive(int scanCode) {
    return capsLockSensitive.contains(scanCode);
  }
}

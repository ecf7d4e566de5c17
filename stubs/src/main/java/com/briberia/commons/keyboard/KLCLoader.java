// Stands in for the platform's keyboard layout loader: reads a layout in the KLC text format from the classpath (keyboard/<name>.klc).
package com.briberia.commons.keyboard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class KLCLoader {

  /**
   * The layout of the name (case ignored). Reads the SHIFTSTATE column order and the LAYOUT rows: scan code
   * (hex), virtual key, caps-lock flag, then a character per shift state (itself, 4 hex digits, or -1 for none;
   * a trailing '@' marks a dead key). UTF-16LE with its mark, else UTF-8.
   */
  public KeyboardLayout load(String name) {
    String resource = "keyboard/" + name.toLowerCase() + ".klc";
    InputStream in = KLCLoader.class.getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      throw new IllegalArgumentException("No keyboard layout " + resource);
    }
    try (InputStream data = in) {
      byte[] bytes = data.readAllBytes();
      boolean utf16 = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE;
      BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes),
          utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8));
      KeyboardLayout layout = new KeyboardLayout();
      List<Integer> states = new ArrayList<Integer>();
      String section = "";
      String line;
      while ((line = reader.readLine()) != null) {
        int comment = line.indexOf("//");
        String[] words = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
        if (words[0].isEmpty()) {
          continue;
        }
        if (words[0].matches("[A-Z_]+")) {
          // a keyword starts a section; scan codes always hold a digit
          section = words[0];
        } else if (section.equals("SHIFTSTATE")) {
          states.add(Integer.valueOf(words[0]));
        } else if (section.equals("LAYOUT") && words.length > 3) {
          int scanCode = Integer.parseInt(words[0], 16);
          layout.setCapsLockSensitive(scanCode, words[2].equals("1"));
          for (int i = 3; i < words.length && i - 3 < states.size(); i++) {
            char c = parseChar(words[i]);
            if (c != 0) {
              layout.setChar(scanCode, states.get(i - 3), c);
            }
          }
        }
      }
      return layout;
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Cannot read the keyboard layout " + resource, e);
    }
  }

  private static char parseChar(String word) {
    String text = word.endsWith("@") ? word.substring(0, word.length() - 1) : word;
    if (text.equals("-1")) {
      return 0;
    }
    return text.length() == 1 ? text.charAt(0) : (char) Integer.parseInt(text, 16);
  }
}

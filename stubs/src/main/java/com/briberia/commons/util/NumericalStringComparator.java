// Stands in for the platform's comparator of texts that orders their runs of digits by number ("s2" before "s10").
package com.briberia.commons.util;

import java.math.BigInteger;
import java.util.Comparator;

public class NumericalStringComparator<T> implements Comparator<T> {
  /** Compares the texts of the two objects (null first), digit runs by their number, the rest by character. */
  public int compare(T one, T two) {
    if (one == null || two == null) {
      return one == null ? (two == null ? 0 : -1) : 1;
    }
    String a = one.toString();
    String b = two.toString();
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
        int endA = digitsEnd(a, i);
        int endB = digitsEnd(b, j);
        int order = new BigInteger(a.substring(i, endA)).compareTo(new BigInteger(b.substring(j, endB)));
        if (order != 0) {
          return order;
        }
        i = endA;
        j = endB;
      } else {
        if (a.charAt(i) != b.charAt(j)) {
          return a.charAt(i) - b.charAt(j);
        }
        i++;
        j++;
      }
    }
    return (a.length() - i) - (b.length() - j);
  }

  private static int digitsEnd(String text, int from) {
    while (from < text.length() && Character.isDigit(text.charAt(from))) {
      from++;
    }
    return from;
  }
}

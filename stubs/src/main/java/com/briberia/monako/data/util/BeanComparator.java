// Stands in for the platform's bean order: by friendly name, then by UUID; nulls first.
package com.briberia.monako.data.util;

import java.util.Comparator;

import com.briberia.monako.data.bean.Bean;

public class BeanComparator implements Comparator<Bean> {
  private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.<String>naturalOrder());

  public int compare(Bean a, Bean b) {
    int order = TEXT.compare(a.getFriendlyName(), b.getFriendlyName());
    return order != 0 ? order : TEXT.compare(a.getUUID(), b.getUUID());
  }
}

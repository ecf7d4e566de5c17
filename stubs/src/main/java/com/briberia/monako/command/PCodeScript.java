// Stands in for the platform's pcode script: pcodes run in order.
package com.briberia.monako.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PCodeScript implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<PCode> pcodes = new ArrayList<PCode>();

  public void addPCode(PCode pcode) {
    pcodes.add(pcode);
  }

  public List<PCode> getPcodeList() {
    return pcodes;
  }
}

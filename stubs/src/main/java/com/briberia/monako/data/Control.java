// Stands in for the platform's control of a card: the pcode that sets it, with its default value.
package com.briberia.monako.data;

import com.briberia.monako.command.PCode;

public class Control {
  private final PCode template;
  private final boolean resetable;

  public Control(PCode template, boolean resetable) {
    this.template = template;
    this.resetable = resetable;
  }

  /** The pcode of the control at its default value, addressed to the card's slot. */
  public PCode getPseudoCodeTemplate() {
    return template;
  }

  /** Whether the default is sent to a card that has no stored value. */
  public boolean isResetable() {
    return resetable;
  }
}

// Stands in for the platform's router library: a text message for the clients.
package com.briberia.icontrol.routers.common.commands;

public class TextMessageCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final String text;

  public TextMessageCommand(String text, int type) {
    super(type);
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  String fields() {
    return "" + ", text=" + text;
  }
}

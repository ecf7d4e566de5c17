// Stands in for the platform's status that also carries a text.
package com.briberia.monako.data;

public interface TextStatus extends Status {
  String getText();
}

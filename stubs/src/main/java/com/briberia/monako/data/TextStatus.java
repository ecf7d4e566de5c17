// Stands in for the platform's status that also carries a text (as TextStatusData).
package com.briberia.monako.data;

public interface TextStatus {
  String getText();
}

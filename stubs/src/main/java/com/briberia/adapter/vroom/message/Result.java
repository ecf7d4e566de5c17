// Stands in for the display server's answer of a head to a message.
package com.briberia.adapter.vroom.message;

import java.io.Serializable;

public class Result implements Serializable {
  private static final long serialVersionUID = 1L;
}

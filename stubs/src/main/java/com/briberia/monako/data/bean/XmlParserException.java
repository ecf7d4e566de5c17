// Stands in for the platform's failure to read an XML document.
package com.briberia.monako.data.bean;

public class XmlParserException extends Exception {
  private static final long serialVersionUID = 1L;

  public XmlParserException(String message, Throwable cause) {
    super(message, cause);
  }
}

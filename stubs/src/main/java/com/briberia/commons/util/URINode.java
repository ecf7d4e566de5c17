// Stands in for the platform's URI of a device value; equal when the texts are equal.
package com.briberia.commons.util;

public interface URINode {
  /** The URI text. */
  String toString();

  /** The URI text. */
  default String getURIString() {
    return toString();
  }

  /** The URI text as a java.net.URI; a text that is no URI is an IllegalArgumentException. */
  java.net.URI toURI();
}

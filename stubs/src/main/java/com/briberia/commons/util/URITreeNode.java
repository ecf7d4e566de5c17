// Stands in for the platform's URI tree node: a URI text that compares and hashes by its text.
package com.briberia.commons.util;

import java.io.Serializable;

public final class URITreeNode implements URINode, Serializable {
  private static final long serialVersionUID = 1L;

  private final String uri;

  private URITreeNode(String uri) {
    this.uri = uri;
  }

  public static URINode create(String uri) {
    if (uri == null) {
      throw new IllegalArgumentException("null URI");
    }
    return new URITreeNode(uri);
  }

  public static URINode create(java.net.URI uri) {
    return create(uri.toString());
  }

  public java.net.URI toURI() {
    return java.net.URI.create(uri);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof URINode && uri.equals(other.toString());
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri;
  }
}

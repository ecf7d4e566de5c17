// Stands in for the platform's bean URIs: "monako.bean://local/<table>/<uuid>", and back from such a URI to the UUID.
package com.briberia.monako.data.bean;

import java.net.URI;
import java.net.URISyntaxException;

public class BeanURIEncoder {
  static final String SCHEME = "monako.bean";

  public URI getBeanURI(BeanClassEnum type, String uuid) throws BeanURIEncoderException {
    try {
      if (uuid == null) {
        throw new URISyntaxException("null", "no UUID");
      }
      return new URI(SCHEME, "local", "/" + type.getTableName() + "/" + uuid, null, null);
    } catch (URISyntaxException e) {
      throw new BeanURIEncoderException("No URI for " + type + " " + uuid, e);
    }
  }

  /** The UUID of a bean URI, or null when the URI names no bean. */
  public String getBeanUUID(URI uri) {
    String path = uri.getPath();
    if (!SCHEME.equals(uri.getScheme()) || path == null || path.indexOf('/', 1) < 0) {
      return null;
    }
    return path.substring(path.indexOf('/', 1) + 1);
  }

  /** The table of a bean URI, or null when the URI names no bean. */
  public BeanClassEnum getBeanClass(URI uri) {
    String path = uri.getPath();
    if (!SCHEME.equals(uri.getScheme()) || path == null || path.indexOf('/', 1) < 0) {
      return null;
    }
    try {
      return BeanClassEnum.valueOf(path.substring(1, path.indexOf('/', 1)).toUpperCase());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}

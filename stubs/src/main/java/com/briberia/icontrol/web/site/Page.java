// Stands in for the platform's web page: a page of a site, found at its URL.
package com.briberia.icontrol.web.site;

import java.net.URL;

public class Page {
  private final URL location;

  public Page(URL location) {
    this.location = location;
  }

  public URL getLocation() {
    return location;
  }

  @Override
  public String toString() {
    return String.valueOf(location);
  }
}

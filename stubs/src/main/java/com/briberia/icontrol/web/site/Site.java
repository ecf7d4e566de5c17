// Stands in for the platform's web site: a named set of pages (layouts) that the GUI opens.
package com.briberia.icontrol.web.site;

import java.net.URL;
import java.util.List;

public interface Site {
  String getName();

  URL getLocation();

  /** The URLs of the site's pages, as strings. */
  List getAllPages() throws SiteException;
}

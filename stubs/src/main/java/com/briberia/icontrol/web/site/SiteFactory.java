// Stands in for the platform's site factory: finds, lists, moves and deletes sites.
package com.briberia.icontrol.web.site;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

public interface SiteFactory {
  void deleteSite(Site site);

  Vector getAllSites(InetAddress address) throws Exception;

  Site getSite(InetAddress address, String name) throws MalformedURLException;

  Site getSite(Page page) throws UnknownHostException;

  Site getSite(URL url) throws UnknownHostException;

  String getSiteVersion();

  void transferSite(Site site, URL destination);

  Site getSiteFromWidget(URL url) throws UnknownHostException;
}

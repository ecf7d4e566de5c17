// Stands in for the platform's default site factory: each site is a folder under the sites folder of this machine.
package com.briberia.icontrol.web.site.impl;

import com.briberia.icontrol.web.site.Page;
import com.briberia.icontrol.web.site.Site;
import com.briberia.icontrol.web.site.SiteFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Stream;

public class ICWSiteFactory implements SiteFactory {
  /** The folder that holds the sites (default "sites" in the working folder). */
  public static final String ROOT_PROPERTY = "com.briberia.icontrol.web.site.root";
  /** The version of the site format. */
  public static final String SITE_VERSION = "1";

  private static File root() {
    return new File(System.getProperty(ROOT_PROPERTY, "sites")).getAbsoluteFile();
  }

  public void deleteSite(Site site) {
    try (Stream<Path> files = Files.walk(folder(site).toPath())) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The sites of this machine; another machine's sites are not served here. */
  public Vector getAllSites(InetAddress address) throws Exception {
    checkLocal(address);
    Vector<Site> sites = new Vector<Site>();
    File[] folders = root().listFiles(File::isDirectory);
    for (int i = 0; folders != null && i < folders.length; i++) {
      sites.add(new FileSite(folders[i]));
    }
    return sites;
  }

  public Site getSite(InetAddress address, String name) {
    try {
      checkLocal(address);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return new FileSite(new File(root(), name));
  }

  public Site getSite(Page page) throws UnknownHostException {
    return getSite(page.getLocation());
  }

  /** The site whose folder holds the file URL. */
  public Site getSite(URL url) throws UnknownHostException {
    if (!"file".equals(url.getProtocol())) {
      throw new UnknownHostException("Not a site of this machine: " + url);
    }
    try {
      Path root = root().toPath();
      Path path = new File(url.toURI()).toPath().toAbsolutePath().normalize();
      if (!path.startsWith(root) || path.equals(root)) {
        throw new IllegalArgumentException(url + " is in no site of " + root);
      }
      return new FileSite(root.resolve(root.relativize(path).getName(0)).toFile());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getSiteVersion() {
    return SITE_VERSION;
  }

  /** Copies the site's folder into the destination folder (a file URL). */
  public void transferSite(Site site, URL destination) {
    try {
      Path from = folder(site).toPath();
      Path to = new File(destination.toURI()).toPath().resolve(from.getFileName());
      try (Stream<Path> files = Files.walk(from)) {
        for (Path p : (Iterable<Path>) files::iterator) {
          Path target = to.resolve(from.relativize(p).toString());
          if (Files.isDirectory(p)) {
            Files.createDirectories(target);
          } else {
            Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Site getSiteFromWidget(URL url) throws UnknownHostException {
    return getSite(url);
  }

  private static File folder(Site site) {
    if (!(site instanceof FileSite)) {
      throw new IllegalArgumentException("Not a site of this factory: " + site.getName());
    }
    return ((FileSite) site).getFolder();
  }

  private static void checkLocal(InetAddress address) throws UnknownHostException {
    try {
      if (address != null && !address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
        throw new UnknownHostException("Sites of " + address + " are not served here");
      }
    } catch (SocketException e) {
      throw new UnknownHostException(e.getMessage());
    }
  }
}

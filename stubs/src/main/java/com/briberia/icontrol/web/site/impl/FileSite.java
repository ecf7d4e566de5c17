// Stands in for the platform's file-based site: a folder whose .mpf files are its pages.
package com.briberia.icontrol.web.site.impl;

import com.briberia.icontrol.web.site.Site;
import com.briberia.icontrol.web.site.SiteException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class FileSite implements Site {
  private final File folder;

  public FileSite(File folder) {
    this.folder = folder;
  }

  File getFolder() {
    return folder;
  }

  public String getName() {
    return folder.getName();
  }

  public URL getLocation() {
    try {
      return folder.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public List getAllPages() throws SiteException {
    List<String> pages = new ArrayList<String>();
    try (Stream<Path> files = Files.walk(folder.toPath())) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (p.toString().endsWith(".mpf")) {
          pages.add(p.toUri().toURL().toString());
        }
      }
      return pages;
    } catch (IOException | UncheckedIOException e) {
      throw new SiteException("Cannot list the pages of " + folder, e);
    }
  }
}

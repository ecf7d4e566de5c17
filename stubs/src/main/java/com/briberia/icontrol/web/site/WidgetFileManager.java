// Stands in for the platform's widget files: a widget (.mwf) is a zip archive, expanded into a folder.
package com.briberia.icontrol.web.site;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WidgetFileManager {
  private static final WidgetFileManager instance = new WidgetFileManager();

  private WidgetFileManager() {
  }

  public static WidgetFileManager getInstance() {
    return instance;
  }

  /** The folder under which widgets are expanded, made when missing. */
  public File getTempDir() {
    File dir = new File(System.getProperty("java.io.tmpdir"), "widgets");
    dir.mkdirs();
    return dir;
  }

  /** Unpacks the widget archive into the folder and returns the folder's URL. */
  public URL expandWidget(URL widget, File outputDir) throws IOException {
    try (InputStream in = widget.openStream(); ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        File target = new File(outputDir, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    outputDir.mkdirs();
    return outputDir.toURI().toURL();
  }
}

// Stands in for the platform's file helpers.
package com.briberia.common.util;

import java.io.File;

public final class FileUtilities {
  private FileUtilities() {
  }

  /** Deletes the files of the directory (not below) whose names match the regular expression. */
  public static void deleteFiles(String dir, String regex) {
    File[] files = new File(dir).listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isFile() && file.getName().matches(regex)) {
        file.delete();
      }
    }
  }
}

// Stands in for the platform's file chooser: the tree of files that a DirectoryFile asks about.
package com.briberia.icontrol.common.gui.filechooser;

import java.io.File;

public interface DirectoryService {
  File[] getChildren(File dir, boolean useFileHiding);

  boolean exists(File file);

  boolean isDirectory(File file);

  boolean canWrite(File file);

  boolean delete(File file);

  boolean renameTo(File src, File dest);

  boolean isHidden(File file);

  long lastModified(File file);

  long getLength(File file);
}

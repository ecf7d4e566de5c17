// Stands in for the platform's file chooser: a File of a DirectoryService, which answers every query about it.
package com.briberia.icontrol.common.gui.filechooser;

import java.io.File;

/**
 * Answers existence, type, listing, write access, deletion, renaming, hiding, time and length from
 * its DirectoryService rather than the local disk.
 */
public class DirectoryFile extends File {
  private static final long serialVersionUID = 1L;

  private final transient DirectoryService service;

  public DirectoryFile(File parent, String name, DirectoryService service) {
    super(parent, name);
    this.service = service;
  }

  public DirectoryFile(String parent, String name, DirectoryService service) {
    super(parent, name);
    this.service = service;
  }

  @Override
  public boolean exists() {
    return service.exists(this);
  }

  @Override
  public boolean isDirectory() {
    return service.isDirectory(this);
  }

  @Override
  public boolean isFile() {
    return exists() && !isDirectory();
  }

  @Override
  public File[] listFiles() {
    return service.getChildren(this, false);
  }

  @Override
  public boolean canWrite() {
    return service.canWrite(this);
  }

  @Override
  public boolean delete() {
    return service.delete(this);
  }

  @Override
  public boolean renameTo(File dest) {
    return service.renameTo(this, dest);
  }

  @Override
  public boolean isHidden() {
    return service.isHidden(this);
  }

  @Override
  public long lastModified() {
    return service.lastModified(this);
  }

  @Override
  public long length() {
    return service.getLength(this);
  }
}

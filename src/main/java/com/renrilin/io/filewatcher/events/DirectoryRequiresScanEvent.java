/*
 * Event carrying a directory path that needs a scan, passed to the event as its source and kept as
 * a field, then handed out as the string, as a File from the file service, or as a PathV3.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;

import java.io.File;

public class DirectoryRequiresScanEvent extends Event {

  private static final long serialVersionUID = -4280280414060491366L;
  final String path;
  protected FileUtilityService fileUtilityService = new FileUtilityService();

  public DirectoryRequiresScanEvent(final String path) {
    super(path);
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public File asFile() {
    return fileUtilityService.newFile(path);
  }

  public PathV3 asPath() {
    return new PathV3(path, true);
  }

  @Override
  public String toString() {
    return "DirectoryRequiresScanEvent [path=" + path + "]";
  }
}

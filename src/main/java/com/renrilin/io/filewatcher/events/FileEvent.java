package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.FileUtilityService;

import java.io.File;
import java.text.Normalizer;

/**
 * An EventObject representing a change in a <code>File</code> object. The
 * source is the NFC-normalized path of the file that changed.
 *
 * Usage: This event is meant to be used with <code>FileWatcher</code> which
 * fires new events when it detects a file change.
 */
public class FileEvent extends Event {

  private static final long serialVersionUID = 1452600863793097060L;
  private final String filepath;
  /**
   * A Boolean, so it may be null, and getDirectory can return null.
   */
  private final Boolean directory;
  protected FileUtilityService fileUtilityService = new FileUtilityService();

  /**
   * Construct a new basic File Event for <code>source</code> file.
   *
   * @param filepath filepath of the file that changed
   * @param directory whether the changed file is a directory
   */
  public FileEvent(final String filepath, final Boolean directory) {
    // NFC makes a composed and a decomposed spelling of the same name give an equal source.
    // filepath is read back from the source so both hold the normalized string. A null filepath
    // throws here.
    super(Normalizer.normalize(filepath, Normalizer.Form.NFC));
    this.filepath = (String) this.getSource();
    this.directory = directory;
  }

  public String getFilepath() {
    return filepath;
  }

  public Boolean getDirectory() {
    return this.directory;
  }

  public File asFile() {
    return fileUtilityService.newFile(this.getFilepath());
  }

  @Override
  public String toString() {
    return super.toString() + ", filepath=" + this.filepath + ", directory=" + this.directory;
  }
}

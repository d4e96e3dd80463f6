/*
 * Narrows the return type of Path's getParent and adds a copy constructor that converts any Path.
 */
package com.renrilin.io.path;

/**
 * A {@link Path} whose parents are PathV3s too, so a walk up the tree stays in this type.
 */
public class PathV3 extends Path {

  private static final long serialVersionUID = 1L;

  public PathV3(final String path, final boolean directory) {
    super(path, directory);
  }

  public PathV3(final Path path) {
    this(path.getComparePath(), path.isDirectory());
  }

  @Override
  public PathV3 getParent() {
    final String parentPath = getParentPath();
    // The parent is always marked a directory; when getParentPath gives null, so does this.
    return parentPath != null ? new PathV3(parentPath, true) : null;
  }
}

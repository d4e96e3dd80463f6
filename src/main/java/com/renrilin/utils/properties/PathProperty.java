/*
 * Path property: the trimmed text goes to Paths.get, and a relative path stays relative.
 */
package com.renrilin.utils.properties;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathProperty extends AProperty<Path> {

    public static PathProperty create() {
        return new PathProperty();
    }

    @Override
    protected Path parse(String text) {
        return Paths.get(text.trim());
    }
}

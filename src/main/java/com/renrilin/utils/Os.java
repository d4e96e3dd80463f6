/*
 * Operating system families that SystemProperties.getOs maps os.name onto; Other takes the rest.
 */
package com.renrilin.utils;

public enum Os {
    Windows, Macintosh, Linux, Other
}

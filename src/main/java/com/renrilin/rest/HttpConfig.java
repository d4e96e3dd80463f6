/*
 * Holds this package's HTTP setting as a static IntProperty on a class marked as a property
 * container.
 */
package com.renrilin.rest;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

@PropertyContainer
public class HttpConfig {

    /**
     * The default 10485760 is 10 × 1024 × 1024 characters; requiresRestart false flags the value
     * as not needing a restart to change.
     */
    @Property(name = "cpg.http.max.request.size", defaultValue = "10485760", requiresRestart = false)
    @PropertyDescription("Max number of characters of an HTTP body read into memory as text.")
    public static final IntProperty HTTP_MAX_REQUEST_SIZE = IntProperty.create();
}

/*
 * Public way to reach the package-private addChangeCallback. Callbacks are kept in registration
 * order and never removed.
 */
package com.renrilin.utils.properties;

/**
 * Runs callbacks when a property's value changes through {@link AProperty#setValue(String)}. The callback runs on
 * the thread that made the change.
 */
public class PropertyChangeListener {

    public void registerCallback(AProperty<?> property, Runnable callback) {
        property.addChangeCallback(callback);
    }
}

/*
 * Boolean property that accepts only "true" or "false", ignoring case and surrounding spaces. Text
 * such as "yes" or "1" throws; getValue turns that into the default and setValue into
 * IllegalArgumentException.
 */
package com.renrilin.utils.properties;

public class BooleanProperty extends AProperty<Boolean> {

    public static BooleanProperty create() {
        return new BooleanProperty();
    }

    @Override
    protected Boolean parse(String text) {
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (trimmed.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean: " + text);
    }

    public boolean getValueAsPrimitive() {
        return getValue();
    }
}

/*
 * Long property parsed with Long.valueOf after trimming surrounding spaces.
 */
package com.renrilin.utils.properties;

public class LongProperty extends AProperty<Long> {

    public static LongProperty create() {
        return new LongProperty();
    }

    @Override
    protected Long parse(String text) {
        return Long.valueOf(text.trim());
    }
}

/*
 * Integer property parsed with Integer.valueOf after trimming; getValueAsPrimitive unboxes the
 * result.
 */
package com.renrilin.utils.properties;

public class IntProperty extends AProperty<Integer> {

    public static IntProperty create() {
        return new IntProperty();
    }

    @Override
    protected Integer parse(String text) {
        return Integer.valueOf(text.trim());
    }

    public int getValueAsPrimitive() {
        return getValue();
    }
}

/*
 * Reads a setting as a Long. The default is a LongProperty, a fixed value, or null when only a
 * name is given.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.LongProperty;

public class LongSetting extends SettingDefinition<Long> {


    public LongSetting(String name, LongProperty defaultProperty) {
        super(name, defaultProperty::getValue);
    }

    public LongSetting(String name, long defaultValue) {
        super(name, () -> defaultValue);
    }

    public LongSetting(String name) {
        super(name);
    }

    @Override
    protected Long parseValue(String value) {
        // Non-numeric or out-of-range text throws NumberFormatException, which is not wrapped.
        return Long.parseLong(value);
    }


}

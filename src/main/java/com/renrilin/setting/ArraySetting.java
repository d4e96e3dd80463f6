/*
 * Turns a setting string holding a JSON array into a list, passing each element to the subclass's
 * convertItem. The default is either a new empty list or the supplied list.
 */
package com.renrilin.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public abstract class ArraySetting<Y> extends SettingDefinition<List<Y>> {

    protected ArraySetting(String name) {
        super(name, ArrayList::new);
    }

    protected ArraySetting(String name, List<Y> defaultValue) {
        super(name, () -> defaultValue);
    }

    @Override
    protected List<Y> parseValue(String value) {
        List<Y> arraySetting = new ArrayList<>();
        // Only the exactly empty string skips the parser. Any other text must parse as a JSON
        // array.
        if (value.isEmpty()) {
            return arraySetting;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonElement jsonArray = parser.parse(value);
            JsonArray elements = jsonArray.getAsJsonArray();
            for (JsonElement element: elements) {
                arraySetting.add(convertItem(element));
            }
        } catch (Exception e) {
            // Any failure here becomes a SettingsValidationException naming the setting and the
            // raw value. That covers bad JSON, a non-array value such as "{}", and an exception
            // from convertItem.
            throw new SettingsValidationException("Could not parse ArraySetting {} with value {}", getName(), value);
        }
        return arraySetting;

    }

    protected abstract Y convertItem(JsonElement item);
}

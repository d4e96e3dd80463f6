/*
 * List property whose items come from splitting the text on commas and passing each one through
 * the converter given to create.
 */
package com.renrilin.utils.properties;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

/**
 * A comma separated list; each trimmed, non-empty item is converted to the item type.
 */
public class ListProperty<Y> extends AProperty<List<Y>> {

    /**
     * Trimming and dropping empty pieces turns "a, ,b," into the two items a and b, and empty text
     * into an empty list.
     */
    private static final Splitter SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

    private final Function<String, Y> converter;

    private ListProperty(Function<String, Y> converter) {
        this.converter = converter;
    }

    public static <Y> ListProperty<Y> create(Function<String, Y> converter) {
        return new ListProperty<>(converter);
    }

    @Override
    protected List<Y> parse(String text) {
        ImmutableList.Builder<Y> builder = ImmutableList.builder();
        for (String item : SPLITTER.split(text)) {
            // A converter exception escapes parse, so AProperty handles it like any other invalid
            // value.
            builder.add(converter.apply(item));
        }
        return builder.build();
    }
}

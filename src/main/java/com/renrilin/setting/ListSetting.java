/*
 * Splits a delimited setting string into an immutable list, converting each trimmed piece through
 * the subclass's convertItem. The default comes from a new empty list, a fixed list, or a
 * ListProperty read on each request.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.ListProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class ListSetting<Y> extends SettingDefinition<List<Y>> {

    protected final Splitter splitter;
    protected final Joiner joiner;

    protected ListSetting(String name, String delimiter) {
        super(name, ArrayList::new);
        // omitEmptyStrings drops only zero-length pieces. With delimiter ",", "a,,b" gives "a" and
        // "b", but "a, ,b" keeps " ", which the trim below turns into "" before convertItem sees
        // it.
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }
    
    protected ListSetting(String name, String delimiter, List<Y> defaultValue) {
        super(name, () -> defaultValue);
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }
    
    protected ListSetting(String name, String delimiter, ListProperty<Y> defaultProperty) {
        super(name, defaultProperty::getValue);
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }
    


    @Override
    protected List<Y> parseValue(String value) {
        Iterable<String> items = this.splitter.split(value);
        ImmutableList.Builder<Y> listBuilder= ImmutableList.<Y>builder();
        for(String item:items) {
          listBuilder.add(this.convertItem(item.trim()));
        }
        // The result is an ImmutableList, so callers cannot change a parsed value, and empty input
        // gives an empty list. convertItem must not return null, because the builder rejects null
        // elements.
        return listBuilder.build();
    }

    protected abstract Y convertItem(String item);
}

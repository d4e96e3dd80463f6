/*
 * Base class for named settings. Subclasses supply parseValue to turn raw text into a typed value,
 * and this class decides when to parse and when to fall back to the default. A null string or null
 * packet selects the default, and a packet is parsed only if its key equals this setting's name.
 * Equality and hashing use the name alone.
 */
package com.renrilin.setting;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.function.Supplier;

public abstract class SettingDefinition<T> {

    private final String name;
    private final Supplier<T> defaultSupplier;

    protected SettingDefinition(String name) {
        this.name = name;
        // With no supplier, getDefaultValue returns null.
        this.defaultSupplier = null;
    }

    protected SettingDefinition(String name, Supplier<T> defaultSupplier) {
        this.name = name;
        this.defaultSupplier = defaultSupplier;
    }

    public final String getName() {
        return name;
    }

    public final T getValue(String value) {
        if (value != null) {
            return parseValue(value);
        }
        return getDefaultValue();
    }
    
    public final T getValue(ISettingPacket packet) {

        if (packet != null) {
            // A packet whose key differs from this setting's name throws IllegalArgumentException
            // instead of being parsed.
            Preconditions.checkArgument(Objects.equals(getName(), packet.getKey()),
                    "Incorrect setting packet, keys do not match; setting=%s, packet=%s", getName(),
                    packet.getKey());
            return parseValue(packet.getValue());
        }
        return getDefaultValue();
    }

    protected abstract T parseValue(String value);

    public T getDefaultValue() {
        // The supplier runs on every call, so a supplier such as ArrayList::new gives each caller
        // a new list.
        return defaultSupplier != null ? defaultSupplier.get() : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // A String equal to the name also counts as equal to this definition.
        if (obj instanceof String) {
            return Objects.equals(getName(), obj);
        }
        // The classes must match exactly, so a LongSetting and a ListSetting with the same name
        // are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SettingDefinition<?> other = (SettingDefinition<?>) obj;
        return Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        return "AbstractProperty [name=" + name + ", defaultSupplier=" + defaultSupplier + "]";
    }
}

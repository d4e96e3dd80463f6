/*
 * Typed configuration values bound to annotated static fields. The constructor records which class
 * is creating the property, and the first value access finds the annotated field there that holds
 * this instance and caches its annotation. Subclasses supply only parse, which runs on the chosen
 * text at every read. setValue validates the text, swaps the override, and runs change callbacks
 * when the parsed value differs.
 */
package com.renrilin.utils.properties;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the typed properties. A property is created in a static field initialiser ({@code static IntProperty X =
 * IntProperty.create();}) of the class that declares it; on first use it finds its own {@link Property}-annotated
 * field in that class. Its value is, in order: a value set through {@link #setValue(String)}, the Java system property
 * of the annotated name, the annotated default.
 */
public abstract class AProperty<T> {

    private static final Logger log = LoggerFactory.getLogger(AProperty.class);

    /**
     * RETAIN_CLASS_REFERENCE is needed for getDeclaringClass on the frames.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<?> declaringClass;
    private final List<Runnable> changeCallbacks = new CopyOnWriteArrayList<>();
    private volatile Property annotation;
    private volatile String value;

    protected AProperty() {
        // Skips frames of AProperty and its subclasses. For Foo's "static IntProperty X =
        // IntProperty.create()", the AProperty and IntProperty constructors and IntProperty.create
        // are passed over, and Foo's static initialiser gives Foo.
        this.declaringClass = STACK_WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !AProperty.class.isAssignableFrom(c))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No class declares this property")));
    }

    protected abstract T parse(String text);

    public T getValue() {
        // The lookup runs first, so a property not held in an annotated static field fails with
        // IllegalStateException even when a value was set.
        Property property = getAnnotation();
        String text = value;
        if (text != null) {
            // Text set through setValue was validated there, yet it is parsed again on every read.
            return parse(text);
        }
        text = System.getProperty(property.name());
        if (text != null) {
            try {
                return parse(text);
            } catch (RuntimeException e) {
                // A bad system property only logs and falls back to the default. A bad default is
                // not caught and throws from parse.
                log.warn("Invalid value for property {}: {}; using the default", property.name(), text);
            }
        }
        return getDefaultValue();
    }

    private T getDefaultValue() {
        Property property = getAnnotation();
        // defaultToNull takes precedence over defaultValue and gives null.
        return property.defaultToNull() ? null : parse(property.defaultValue());
    }

    /**
     * Changes the value; null goes back to the system property or default. The callbacks registered through
     * {@link PropertyChangeListener} run when the value changes.
     *
     * @throws IllegalArgumentException when the text is not a valid value
     */
    public void setValue(String text) {
        T oldValue;
        T newValue;
        synchronized (this) {
            if (text != null) {
                try {
                    // Parsing before any change means invalid text throws and leaves the old value
                    // in place.
                    parse(text);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Invalid value for property " + getName() + ": " + text, e);
                }
            }
            // Old and new values are read under the lock, so a concurrent setValue cannot slip
            // between them. For example, setting "5" when the system property already gives 5
            // leaves them equal, and no callback runs.
            oldValue = getValue();
            value = text;
            newValue = getValue();
        }
        // Callbacks run outside the lock. A failing callback is logged and the remaining ones
        // still run.
        if (!Objects.equals(oldValue, newValue)) {
            for (Runnable callback : changeCallbacks) {
                try {
                    callback.run();
                } catch (RuntimeException e) {
                    log.warn("Property change callback failed for {}", getName(), e);
                }
            }
        }
    }

    private String getName() {
        return getAnnotation().name();
    }

    void addChangeCallback(Runnable callback) {
        changeCallbacks.add(callback);
    }

    private Property getAnnotation() {
        Property property = annotation;
        if (property == null) {
            // Scans only the declaring class's own static fields of an AProperty type, and matches
            // by identity with this instance.
            for (Field field : declaringClass.getDeclaredFields()) {
                Property candidate = field.getAnnotation(Property.class);
                if (candidate == null || !Modifier.isStatic(field.getModifiers())
                        || !AProperty.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // A field read before its initialiser has assigned it yields null. A property
                    // used before its field is set therefore ends in the IllegalStateException
                    // below.
                    if (field.get(null) == this) {
                        annotation = property = candidate;
                        break;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read property field " + field, e);
                }
            }
            if (property == null) {
                throw new IllegalStateException("No @Property static field of " + declaringClass.getName()
                        + " holds this property");
            }
        }
        return property;
    }

    @Override
    public String toString() {
        // Reads only the cache, so toString never starts the field scan or its exception. Before
        // the first lookup it shows the declaring class.
        Property property = annotation;
        return getClass().getSimpleName() + "[" + (property == null ? declaringClass.getName() : property.name()) + "]";
    }
}

/*
 * Tests annotation-declared properties. Config's static fields take their names and defaults from
 * @Property, system properties override them, and setValue changes fire callbacks registered
 * through PropertyChangeListener. Values and system properties are static state shared by all
 * tests, so clear() resets what the tests change.
 */
package com.renrilin.utils.properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class PropertyTest {

    @PropertyContainer
    static class Config {
        @Property(name = "test.props.int", defaultValue = "20", requiresRestart = true)
        @PropertyDescription("An int")
        static final IntProperty INT = IntProperty.create();

        @Property(name = "test.props.time", defaultValue = "60")
        static final TimeProperty TIME = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "test.props.bool", defaultValue = "false")
        static final BooleanProperty BOOL = BooleanProperty.create();

        @Property(name = "test.props.path", defaultToNull = true)
        static final PathProperty PATH = PathProperty.create();

        @Property(name = "test.props.list", defaultValue = "1, 2,3")
        static final ListProperty<Long> LIST = ListProperty.create(Long::valueOf);
    }

    @AfterEach
    void clear() {
        System.clearProperty("test.props.int");
        System.clearProperty("test.props.path");
        // A null value drops the value set in code, returning the property to its default, as the
        // last test shows for BOOL.
        Config.INT.setValue(null);
        Config.BOOL.setValue(null);
    }

    @Test
    void annotatedDefaultsWithoutAnyLoader() {
        assertEquals(20, Config.INT.getValueAsPrimitive());
        // 60 in SECONDS converts to 60000 ms.
        assertEquals(60000L, Config.TIME.getMillis());
        assertFalse(Config.BOOL.getValueAsPrimitive());
        assertNull(Config.PATH.getValue());
        // The list text has uneven spacing around its commas, yet it parses to 1, 2, 3.
        assertEquals(List.of(1L, 2L, 3L), Config.LIST.getValue());
    }

    @Test
    void systemPropertyOverridesDefaultAndBadTextFallsBack() {
        System.setProperty("test.props.int", "7");
        System.setProperty("test.props.path", "/tmp/x");
        assertEquals(7, Config.INT.getValueAsPrimitive());
        assertEquals(Paths.get("/tmp/x"), Config.PATH.getValue());
        System.setProperty("test.props.int", "seven");
        // Unparsable text falls back to the default of 20 instead of throwing.
        assertEquals(20, Config.INT.getValueAsPrimitive());
    }

    @Test
    void changeThroughPropertyRunsCallbackOnlyOnChange() {
        AtomicInteger calls = new AtomicInteger();
        new PropertyChangeListener().registerCallback(Config.BOOL, calls::incrementAndGet);
        Config.BOOL.setValue("true");
        assertTrue(Config.BOOL.getValueAsPrimitive());
        Config.BOOL.setValue("true");
        assertEquals(1, calls.get());
        // A rejected value throws and is not counted as a change, as the later count of 2 shows.
        assertThrows(IllegalArgumentException.class, () -> Config.BOOL.setValue("maybe"));
        Config.BOOL.setValue(null);
        // Returning to the default counts as a change, so the count reaches 2.
        assertEquals(2, calls.get());
        assertFalse(Config.BOOL.getValueAsPrimitive());
    }
}

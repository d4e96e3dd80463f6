/*
 * Round-trips Item objects through JsonSerializerDeserializer.INSTANCE as a string, a Reader and
 * an InputStream, including a generic List via TypeReference. It also checks that unknown fields
 * are ignored, that DownloadSerializerDeserializer reads the same JSON, and that malformed input
 * raises DeserializationException.
 */
package com.renrilin.rest.jackson;

import com.renrilin.rest.requester.DeserializationException;
import com.renrilin.rest.requester.DownloadSerializerDeserializer;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonSerializerDeserializerTest {

    /**
     * The public no-argument constructor and public fields let Jackson create and fill Item.
     */
    public static class Item {
        public String name;
        public int n;

        public Item() {
        }

        Item(final String name, final int n) {
            this.name = name;
            this.n = n;
        }
    }

    @Test
    void roundTripsGenericTypesAndIgnoresUnknownFields() throws Exception {
        final JsonSerializerDeserializer json = JsonSerializerDeserializer.INSTANCE;
        final String text = json.serialize(List.of(new Item("a", 1)));
        // Fields come out in declaration order, name then n.
        assertEquals("[{\"name\":\"a\",\"n\":1}]", text);
        // The anonymous TypeReference subclass keeps the List of Item type, so the elements are
        // read as Item objects.
        final List<Item> items = json.deserialize(text, new TypeReference<List<Item>>() { }.getType());
        assertEquals("a", items.get(0).name);

        // "extra" has no field in Item, yet deserializing succeeds.
        assertEquals(2, json.deserialize(new StringReader("{\"name\":\"b\",\"n\":2,\"extra\":true}"), Item.class).n);
        assertEquals("c", json.deserialize(json.serializeToInputStream(new Item("c", 3)), Item.class).name);
        // "n" is absent here and stays 0.
        assertEquals("d", new DownloadSerializerDeserializer().deserialize("{\"name\":\"d\"}", Item.class).name);
        assertThrows(DeserializationException.class, () -> json.deserialize("{bad", Item.class));
    }
}

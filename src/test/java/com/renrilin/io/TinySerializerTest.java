/*
 * Round-trips JavaBeans through TinySerializer's toByteArray and fromByteArray and checks each
 * property type that the beans hold: primitives, boxed numbers, strings, dates, arrays and nested
 * beans. The beans are read and filled only through their getters and setters, so a setter that
 * throws stops the decode with that same exception. The tests also cover long strings, null array
 * elements and input bytes that cannot be decoded.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.net.InvalidPortException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TinySerializerTest {

    /**
     * Nested bean with a public no-argument constructor. Decoding builds default elements from it,
     * as the null-element test shows.
     */
    public static class Inner implements Serializable {
        private String name;
        private long size;

        public Inner() {
        }

        Inner(String name, long size) {
            this.name = name;
            this.size = size;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public long getSize() { return size; }
        public void setSize(long size) { this.size = size; }
    }

    /**
     * Holds one property of each supported type. missing is never set, to check that a null
     * property stays null.
     */
    public static class Bean implements Serializable {
        private int count;
        private boolean active;
        private Integer boxedCount;
        private Long boxedSize;
        private String text;
        private String missing;
        private Date when;
        private byte[] data;
        private int[] numbers;
        private String[] words;
        private Inner inner;
        private Inner[] inners;
        private int port;

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public Integer getBoxedCount() { return boxedCount; }
        public void setBoxedCount(Integer boxedCount) { this.boxedCount = boxedCount; }
        public Long getBoxedSize() { return boxedSize; }
        public void setBoxedSize(Long boxedSize) { this.boxedSize = boxedSize; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getMissing() { return missing; }
        public void setMissing(String missing) { this.missing = missing; }
        public Date getWhen() { return when; }
        public void setWhen(Date when) { this.when = when; }
        public byte[] getData() { return data; }
        public void setData(byte[] data) { this.data = data; }
        public int[] getNumbers() { return numbers; }
        public void setNumbers(int[] numbers) { this.numbers = numbers; }
        public String[] getWords() { return words; }
        public void setWords(String[] words) { this.words = words; }
        public Inner getInner() { return inner; }
        public void setInner(Inner inner) { this.inner = inner; }
        public Inner[] getInners() { return inners; }
        public void setInners(Inner[] inners) { this.inners = inners; }
        public int getPort() { return port; }
        /**
         * Rejects anything outside 0 to 65535. The last test relies on this check running during
         * decoding.
         */
        public void setPort(int port) {
            if (port < 0 || port > 65535) {
                throw new InvalidPortException("port=" + port);
            }
            this.port = port;
        }
    }

    @Test
    void beanRoundTrip() throws IOException {
        Bean bean = new Bean();
        bean.setCount(7);
        bean.setActive(true);
        bean.setBoxedCount(42);
        // 1L << 40 is 1,099,511,627,776, too large for an int, so a boxed Long must keep all 64
        // bits.
        bean.setBoxedSize(1L << 40);
        bean.setText("h\u00e9llo");
        bean.setWhen(new Date(1_600_000_000_000L));
        bean.setData(new byte[] { 1, 2, 3 });
        bean.setNumbers(new int[] { 4, 5 });
        bean.setWords(new String[] { "a", "bc" });
        bean.setInner(new Inner("in", 9));
        // The second element has a null name but a size of 2, so a partly null nested bean must
        // come back with both fields as they were.
        bean.setInners(new Inner[] { new Inner("x", 1), new Inner(null, 2) });
        bean.setPort(443);

        Bean back = new Bean();
        TinySerializer.fromByteArray(back, TinySerializer.toByteArray(bean));

        assertEquals(7, back.getCount());
        assertEquals(true, back.isActive());
        assertEquals(42, back.getBoxedCount());
        assertEquals(1L << 40, back.getBoxedSize());
        assertEquals("h\u00e9llo", back.getText());
        assertNull(back.getMissing());
        assertEquals(bean.getWhen(), back.getWhen());
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.getData());
        assertArrayEquals(new int[] { 4, 5 }, back.getNumbers());
        assertArrayEquals(new String[] { "a", "bc" }, back.getWords());
        assertEquals("in", back.getInner().getName());
        assertEquals(9, back.getInner().getSize());
        assertEquals(2, back.getInners().length);
        assertEquals("x", back.getInners()[0].getName());
        assertNull(back.getInners()[1].getName());
        assertEquals(2, back.getInners()[1].getSize());
        assertEquals(443, back.getPort());
    }

    @Test
    void longStringsAndNullArrayElementsRoundTrip() throws IOException {
        Bean bean = new Bean();
        // é takes two UTF-8 bytes, so 20,000 of them make 40,000 bytes. The test expects that much
        // to round-trip, and a 70,000-byte string to be refused with an IOException.
        String longText = "\u00e9".repeat(20_000); // 40,000 UTF-8 bytes
        bean.setText(longText);
        bean.setWords(new String[] { longText });
        bean.setInners(new Inner[] { null, new Inner("y", 3) });

        Bean back = new Bean();
        TinySerializer.fromByteArray(back, TinySerializer.toByteArray(bean));

        assertEquals(longText, back.getText());
        assertArrayEquals(new String[] { longText }, back.getWords());
        // a null element comes back as a default one, as a null property leaves the default
        assertNull(back.getInners()[0].getName());
        assertEquals(0, back.getInners()[0].getSize());
        assertEquals("y", back.getInners()[1].getName());
        assertEquals(3, back.getInners()[1].getSize());
        assertThrows(IOException.class, () -> TinySerializer.toByteArray(new Inner("x".repeat(70_000), 1)));
    }

    @Test
    void aSetterRefusingAPortPassesItsExceptionThroughAndBadBytesFail() throws IOException {
        Bean bean = new Bean();
        byte[] bytes = TinySerializer.toByteArray(bean);
        // Only the primitives (active, count, port) are written, in name order: the port is the last 4 bytes.
        bytes[bytes.length - 1] = -1;
        bytes[bytes.length - 4] = -1;
        assertThrows(InvalidPortException.class, () -> TinySerializer.fromByteArray(new Bean(), bytes));
        // A single stray byte cannot be decoded and fails with IOException.
        assertThrows(IOException.class, () -> TinySerializer.fromByteArray(new Bean(), new byte[] { -3 }));
    }
}

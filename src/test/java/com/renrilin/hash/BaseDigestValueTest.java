/*
 * Tests BaseDigestValue through a four-byte subclass that supplies a hex encoder. A value built
 * from bytes and one built from hex must be equal, hash alike and encode to the same hex. Wrong
 * lengths must throw. A Java-serialized value must still encode after it is read back.
 */
package com.renrilin.hash;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class BaseDigestValueTest {

    static class HexEncoder implements IEncoder {
        @Override
        public String encode(byte[] bytes) {
            return Hex.encodeHexString(bytes);
        }

        @Override
        public byte[] decode(String encoded) {
            try {
                return Hex.decodeHex(encoded);
            } catch (Exception e) {
                // Wraps the checked decoder exception so that decode fits the IEncoder signature,
                // which makes malformed hex surface as an IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
    }

    static class FourByteDigest extends BaseDigestValue {
        FourByteDigest(byte[] bytes) {
            super(new HexEncoder(), bytes);
        }

        FourByteDigest(String hex) {
            super(new HexEncoder(), hex);
        }

        @Override
        public int getLength() {
            // The base constructors are expected to check input against this length, so three
            // bytes or the two-byte hex "0102" must be rejected.
            return 4;
        }
    }

    @Test
    void equalityEncodingAndLength() {
        FourByteDigest a = new FourByteDigest(new byte[] { 1, 2, 3, (byte) 0xff });
        FourByteDigest b = new FourByteDigest("010203ff");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("010203ff", b.getEncoded());
        assertNotEquals(a, new FourByteDigest("010203fe"));
        assertThrows(RuntimeException.class, () -> new FourByteDigest(new byte[3]));
        assertThrows(RuntimeException.class, () -> new FourByteDigest("0102"));
    }

    @Test
    void encodesAfterDeserialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new FourByteDigest("0a0b0c0d"));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            FourByteDigest copy = (FourByteDigest) in.readObject();
            assertEquals(new FourByteDigest("0a0b0c0d"), copy);
            // A matching toString shows that the encoder is usable on the deserialized copy, not
            // only on freshly built values.
            assertEquals("0a0b0c0d", copy.toString());
        }
    }
}

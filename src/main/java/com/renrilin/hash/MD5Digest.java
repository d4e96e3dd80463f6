/*
 * Accumulates bytes into an MD5 message digest and returns the checksum either as an MD5Value or
 * as raw bytes. Every update overload leads, directly or through another overload, into
 * update(byte[], int, int), which hands a byte array to the wrapped MessageDigest. State builds up
 * until digest or getBytes returns the result and resets it. Instances carry mutable digest state
 * and are not synchronized. The static generateChecksum methods each use a fresh instance.
 */
package com.renrilin.hash;

import com.renrilin.crypto.CryptoRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Factory class which provides the ability to create various checksum values for different types of data */
public class MD5Digest {
    private final java.security.MessageDigest inner;

    /**
     * Opens the file stream used by update(File); being protected, a subclass can change how files
     * are opened.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public MD5Digest() {
        try {
            this.inner = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new CryptoRuntimeException("Could not find MD5 in JCA");
        }
    }

    public void reset(){
        inner.reset();
    }

    /**
     * Update the digest with the given byte.
     */
    public final void update(byte b) {
        byte[] buffer = new byte[1];
        buffer[0] = b;
        update(buffer, 1);
    }

    /**
     * Update the digest with the bytes of the specified byte array, starting at the specified offset.
     *
     * @param input the array with input data.
     * @param inputOffset the index of the array at which processing starts.
     * @param inputLen the number of bytes (starting at inputOffset) to process.
     */
    public final void update(final byte[] input, final int inputOffset, final int inputLen) {
        final byte[] ar;
        // A copy is made only for a strict sub-range. For a 10-byte array, offset 2 and length 5
        // copy indices 2 to 6, while offset 0 and length 10 pass the array itself.
        if (inputOffset > 0 || inputOffset + inputLen < input.length) {
            ar = Arrays.copyOfRange(input, inputOffset, inputLen + inputOffset);
        } else {
            ar = input;
        }
        inner.update(ar);
    }

    /**
     * Update the digest with the given bytes. Starts from the first byte.
     *
     * @param input the bytes to update with
     * @param length the number of bytes to update from the array
     */
    public final void update(final byte[] input, final int length) {
        update(input, 0, length);
    }

    /**
     * Update the digest with the given bytes.
     *
     * @param input the bytes to update with
     */
    public final void update(final byte[] input) {
        update(input, 0, input.length);
    }

    /**
     * Update the digest with the given {@link ByteBuffer}
     *
     * @param buffer the buffer whose remaining bytes are used
     */
    public final void update(final ByteBuffer buffer) {
        // array() fails for direct and read-only buffers. The buffer's position is left unchanged.
        update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    public final void update(final ByteArray ba) {
        update(ba.getArray());
    }

    /**
     * Update the digest with the given string, using the platform's default {@link Charset}
     */
    public final void update(final String s) {
        // The default charset can differ between platforms, so the same string can hash
        // differently on two machines.
        update(s, Charset.defaultCharset());
    }

    /**
     * Update the digest with the given string, using the given charset
     */
    public final void update(final String s, final Charset charset) {
        final byte[] chars = s.getBytes(charset);
        update(chars, chars.length);
    }

    /**
     * Update the digest with the low-order byte of the given int.
     */
    public final void update(final int i) {
        // Only the low 8 bits count, so 0x1234 and 0x34 update the digest identically.
        update((byte) (i & 0xff));
    }

    /**
     * Update the digest with the contents of a file.
     *
     * @param f file to update with
     * @throws IOException If a problem occurs reading the file
     */
    public void update(final File f) throws IOException {
        if (!f.exists())
            throw new FileNotFoundException(f.toString());

        try (final FileInputStream in = fileUtilityService.newFileInputStream(f);) {
            // The read buffer is the file length clamped to 512..65536 bytes. A 100-byte file
            // reads into 512 bytes, and a 1 MB file is read in 64 KiB chunks.
            long buf_size = f.length();
            if (buf_size < 512)
                buf_size = 512;
            else if (buf_size > 65536)
                buf_size = 65536;
            final byte[] buf = new byte[(int) buf_size];
            int size;
            while ((size = in.read(buf)) != -1) {
                // Only the bytes actually read are digested, so a short final read adds no
                // leftover buffer contents.
                update(buf, 0, size);
            }
        }
    }

    /**
     * Get the digest from the underlying builder. The builder will be reset, so digest can be called again.
     */
    public com.renrilin.crypto.MD5Value digest() {
        // MessageDigest.digest resets the state, so the next update starts a new checksum.
        return new com.renrilin.crypto.MD5Value(inner.digest());
    }

    /**
     * Returns the raw digest bytes. The builder will be reset.
     */
    public byte[] getBytes() {
        // Both this method and digest reset the state, so calling one after the other on the same
        // data returns the hash of empty input the second time.
        return inner.digest();
    }

    /** Generates a checksum for the given byte array */
    public static com.renrilin.crypto.MD5Value generateChecksum(final byte[] bytes) {
        final MD5Digest md5 = new MD5Digest();
        md5.update(bytes);
        return md5.digest();
    }

    /** Generates a checksum for the remaining bytes of the given {@link ByteBuffer} */
    public static com.renrilin.crypto.MD5Value generateChecksum(final ByteBuffer buffer) {
        final MD5Digest md5 = new MD5Digest();
        // As in update(ByteBuffer), the remaining region of the backing array is hashed and the
        // buffer's position does not move.
        md5.update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        return md5.digest();
    }

    /** Generates a checksum for the given {@link String} using the platform's default {@link Charset} */
    public static com.renrilin.crypto.MD5Value generateChecksum(final String str) {
        final MD5Digest md5 = new MD5Digest();
        md5.update(str);
        return md5.digest();
    }

    /** Generates a checksum for the given {@link String} using the given {@link Charset} */
    public static com.renrilin.crypto.MD5Value generateChecksum(final String str, final Charset charset) {
        final MD5Digest md5 = new MD5Digest();
        md5.update(str, charset);
        return md5.digest();
    }

    /** Generates a checksum for the given char[] */
    public static com.renrilin.crypto.MD5Value generateChecksum(final char[] chars) {
        // Each char becomes two big-endian bytes, ByteBuffer's default order, so 'A' is hashed as
        // 0x00 0x41. The result differs from hashing the same text as a String.
        final ByteBuffer buf = ByteBuffer.allocate(2 * chars.length);
        for (final char c : chars) {
            buf.putChar(c);
        }
        final MD5Digest md5 = new MD5Digest();
        md5.update(buf.array());
        return md5.digest();
    }

    /**
     * Generates a checksum for the given file content.
     *
     * @throws FileNotFoundException - if the file does not exist
     * @throws IOException - if reading the file fails
     */
    public static com.renrilin.crypto.MD5Value generateChecksum(final File f) throws IOException {
        if (!f.exists())
            throw new FileNotFoundException(f.toString());
        final MD5Digest builder = new MD5Digest();
        builder.update(f);
        return builder.digest();
    }
}

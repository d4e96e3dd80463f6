/*
 * Tests EntityUtils.toString with a byte cap. The charset comes from the entity's content type.
 * ContentTooLongException is thrown when the declared length is over the cap or, for an unknown
 * length, once reading passes it. When no cap is given, it comes from
 * HttpConfig.HTTP_MAX_REQUEST_SIZE.
 */
package com.renrilin.rest;

import com.renrilin.io.ContentTooLongException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EntityUtilsTest {

    @Test
    void readsUpToTheCapAndRefusesLongerContent() throws IOException {
        // In ISO-8859-1, "héllo" is five bytes, exactly at the cap of 5.
        assertEquals("héllo", EntityUtils.toString(new StringEntity("héllo", ContentType.create("text/plain", "ISO-8859-1")), 5));
        // a parameter after the charset
        assertEquals("héllo", EntityUtils.toString(new StringEntity("héllo", ContentType.create("text/plain",
                new BasicNameValuePair("charset", "UTF-8"), new BasicNameValuePair("format", "flowed")))));
        // declared length over the cap
        assertThrows(ContentTooLongException.class, () -> EntityUtils.toString(new StringEntity("0123456789"), 5));
        // unknown length, caught while reading
        final InputStreamEntity unknownLength = new InputStreamEntity(new ByteArrayInputStream(new byte[5000]), -1, ContentType.TEXT_PLAIN);
        // 5000 bytes with length -1, so only reading past 2000 bytes can trigger the refusal.
        assertThrows(ContentTooLongException.class, () -> EntityUtils.toString(unknownLength, 2000));

        // The setting is global, so it is reset in finally for later tests.
        HttpConfig.HTTP_MAX_REQUEST_SIZE.setValue("3");
        try {
            // "abc" is three bytes and sits exactly at the cap; "abcd" is one over.
            assertEquals("abc", EntityUtils.toString(new StringEntity("abc")));
            assertThrows(ContentTooLongException.class, () -> EntityUtils.toString(new StringEntity("abcd")));
        } finally {
            HttpConfig.HTTP_MAX_REQUEST_SIZE.setValue(null);
        }
    }
}

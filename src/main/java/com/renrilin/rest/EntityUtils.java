package com.renrilin.rest;

import com.renrilin.io.ContentTooLongException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Args;
import org.apache.hc.core5.util.CharArrayBuffer;

/**
 * Reads an entity body into a string with a character cap. The limit is checked against the
 * declared length before reading, and again while reading.
 */
public class EntityUtils {
  /**
   * Converts {@link HttpEntity} content to a string using the default max characters specified by {@link HttpConfig#HTTP_MAX_REQUEST_SIZE}
   */
  public static String toString(final HttpEntity entity) throws IOException {
    return toString(entity, StandardCharsets.UTF_8, HttpConfig.HTTP_MAX_REQUEST_SIZE.getValue());
  }

  /**
   * Converts {@link HttpEntity} content to a string using the default specified {@code maxCharactersToRead}.
   */
  public static String toString(final HttpEntity entity, int maxCharactersToRead) throws IOException {
    return toString(entity, StandardCharsets.UTF_8, maxCharactersToRead);
  }

  /**
   * Converts {@link HttpEntity} content to a string using the default specified {@code maxCharactersToRead}.
   */
  public static String toString(final HttpEntity entity, final Charset defaultCharset, int maxCharactersToRead) throws IOException {
    // A null entity throws NullPointerException. An entity whose content stream is null returns
    // null.
    Objects.requireNonNull(entity, "Entity");
    try (final InputStream instream = entity.getContent()) {
      if (instream == null) {
        return null;
      }
      // Lengths over Integer.MAX_VALUE are rejected here, so the int cast below cannot overflow.
      Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
      int i = (int) entity.getContentLength();
      // An unknown length (-1) passes this check and is only limited while reading.
      if (i > maxCharactersToRead) {
        throw new ContentTooLongException("Content of length " + i + " exceeds max allowable length of " + maxCharactersToRead);
      }
      if (i < 0) {
        // This only sets the starting buffer size when the length is unknown; the buffer still
        // grows as needed.
        i = 4096;
      }
      Charset charset = determineCharset(entity, defaultCharset);
      final Reader reader = new InputStreamReader(instream, charset);
      final CharArrayBuffer buffer = new CharArrayBuffer(i);
      final char[] tmp = new char[1024];
      int l;
      while ((l = reader.read(tmp)) != -1) {
        buffer.append(tmp, 0, l);
        // The cap is rechecked after each chunk of up to 1024 chars, so the buffer can hold up to
        // max+1024 chars before this throws.
        if (buffer.length() > maxCharactersToRead) {
          throw new ContentTooLongException("Content (at least) of length " + buffer.length() + " exceeds max allowable length of " + maxCharactersToRead);
        }
      }

      return buffer.toString();
    }
  }

  /**
   * Uses what follows the last "charset=", up to any next parameter and without quotes, so
   * "text/plain; charset=\"UTF-8\"; format=flowed" gives UTF-8. An unsupported or illegal name
   * falls back to defaultCharset, or throws if that is null. With no charset given, the result is
   * defaultCharset, or ISO-8859-1 when that is null.
   */
  private static Charset determineCharset(final HttpEntity entity, Charset defaultCharset) throws UnsupportedEncodingException {
    try {
      final String contentType = entity.getContentType();
      if (StringUtils.isNotBlank(contentType)) {
        final int index = contentType.lastIndexOf("charset=");
        if (index >= 0) {
          final String charsetValue = StringUtils.substringBefore(contentType.substring(index + "charset=".length()), ";");
          final String charsetName = StringUtils.strip(charsetValue.strip(), "\"");
          return Charset.forName(charsetName);
        }
      }
    } catch (final UnsupportedCharsetException | IllegalCharsetNameException ex) {
      if (defaultCharset == null) {
        throw new UnsupportedEncodingException(ex.getMessage());
      }
    }

    return defaultCharset != null ? defaultCharset : StandardCharsets.ISO_8859_1;
  }
}

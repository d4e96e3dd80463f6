package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.EntityUtils;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;

/**
 * Standard response model for all REST calls. Provides convenience methods for getting the most common values from a
 * REST response. Contains methods for deserializing the {@code body} of the response.
 */
public class RestResponse implements IRestResponse {

    /**
     * Shared by all instances; the "REST:: " prefix groups these messages with the other REST
     * requester logs.
     */
    private static final Logger log = LoggerFactory.getLogger(RestResponse.class, "REST:: ");

    private final int status;
    private final String body;
    private final String contentDisposition;
    private final String contentLength;
    private final String contentType;
    private final Integer bodySize;
    private final Multimap<String, String> headers;
    private final Map<String, Cookie> cookies; // response cookie headers, parsed
    private final IRestSerializerDeserializer serializerDeserializer;

    public RestResponse(
            final ClassicHttpResponse response, final IRestSerializerDeserializer serializerDeserializer
    ) throws IOException {
        // Builds the response from an HTTP response. A missing entity leaves the body null, so
        // bodySize is taken from Content-Length. Only the first value of each
        // content header is kept. Of Set-Cookie headers that share a name, the later one is kept.
        this(
                response.getCode(),
                response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()),
                firstHeader(response, "Content-Disposition"), firstHeader(response, "Content-Length"),
                firstHeader(response, "Content-Type"), null,
                convertHeaders(response.getHeaders()), getCookies(response.getHeaders()), serializerDeserializer
        );
    }

    public RestResponse(
            final int status,
            final String body,
            final String contentDisposition,
            final String contentLength,
            final String contentType,
            final Integer bodySize,
            final Multimap<String, String> headers,
            final Map<String, Cookie> cookies,
            final IRestSerializerDeserializer serializerDeserializer
    ) {
        this.status = status;
        this.body = body;
        this.contentDisposition = contentDisposition;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.headers = Objects.requireNonNull(headers);
        this.cookies = Objects.requireNonNull(cookies);
        this.serializerDeserializer = serializerDeserializer;
        // Must stay after the body assignment, because determineBodySize reads this.body.
        this.bodySize = determineBodySize(contentLength, bodySize);
    }

    /**
     * A given bodySize wins, then the body's length, then Content-Length. The length counts UTF-16
     * chars, not bytes, so a body "héllo" gives 5. A null body with Content-Length "512" gives 512.
     * A null body with "abc" logs at debug and gives null.
     */
    private Integer determineBodySize(final String contentLength, final Integer bodySize) {
        if (bodySize != null) {
            return bodySize;
        }
        if (body != null) {
            return body.length();
        }
        if (StringUtils.isNotBlank(contentLength)) {
            try {
                return Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                log.debug(
                        "Failed to parse Content-Length. Value: {}, Reason: {}",
                        this.contentLength,
                        e
                );
            }
        }
        return null;
    }

    /**
     * Keeps every header, including repeats, in arrival order. Keys are stored as sent, so later
     * lookups by name are case-sensitive.
     */
    private static Multimap<String, String> convertHeaders(final Header[] headers) {
        final ArrayListMultimap<String, String> headerMap = ArrayListMultimap.create();
        for (final Header header : headers) {
            headerMap.put(header.getName(), header.getValue());
        }
        return headerMap;
    }

    /**
     * Set-Cookie is matched in any case and each value is parsed with Cookie.valueOf.
     * When two cookies share a name, the later one wins, as it would in a browser.
     */
    private static Map<String, Cookie> getCookies(final Header[] headers) {
        return Arrays.stream(headers)
                .filter(header -> header.getName().equalsIgnoreCase("Set-Cookie"))
                .map(header -> Cookie.valueOf(header.getValue()))
                .collect(Collectors.toMap(Cookie::getName, Function.identity(), (earlier, later) -> later));
    }

    /**
     * Returns the value of the first header with this name, or null when there is none.
     */
    private static String firstHeader(final HttpResponse response, final String key) {
        return response.containsHeader(key) ? response.getHeaders(key)[0].getValue() : null;
    }

    public static IRestResponse ok() {
        return forStatus(Response.Status.OK.getStatusCode());
    }

    public static IRestResponse jsonOk(final Object body) {
        return forJson(Response.Status.OK.getStatusCode(), body);
    }

    public static IRestResponse forJson(final int status, final Object body) {
        return forJson(status, body, Map.of());
    }

    /**
     * The body is serialized with the shared JSON instance, and its media type is recorded as the
     * content type. This lets later getBody or getData calls pass the content-type check. Any
     * serialization failure is rethrown as a RuntimeException.
     */
    public static IRestResponse forJson(
            final int status, final Object body, final Map<String, Cookie> cookies
    ) {
        try {
            final String jsonBody = JsonSerializerDeserializer.INSTANCE.serialize(body);
            return new RestResponse(
                    status,
                    jsonBody,
                    null,
                    null,
                    JsonSerializerDeserializer.MEDIA_TYPE.toString(),
                    jsonBody.length(),
                    ImmutableMultimap.of(),
                    cookies,
                    JsonSerializerDeserializer.INSTANCE
            );
        } catch (final Exception e) {
            throw new RuntimeException("Failed to build REST response.  Reason: " + e, e);
        }
    }

    /**
     * These responses have no body and no deserializer, so getBody(Class), getData and getErrors
     * cannot be used on them. The content type is only the major type, "text".
     */
    public static IRestResponse forStatus(final int status) {
        return new RestResponse(
                status,
                null,
                null,
                null,
                MediaType.TEXT_PLAIN_TYPE.getType(),
                0,
                ImmutableMultimap.of(),
                Map.of(),
                null
        );
    }

    public static IRestResponse notFound() {
        return forStatus(Response.Status.NOT_FOUND.getStatusCode());
    }

    public static IRestResponse forbidden() {
        return forStatus(Response.Status.FORBIDDEN.getStatusCode());
    }

    public static IRestResponse badRequest() {
        return forStatus(Response.Status.BAD_REQUEST.getStatusCode());
    }

    public static IRestResponse created() {
        return forStatus(Response.Status.CREATED.getStatusCode());
    }

    public static IRestResponse noContent() {
        return forStatus(Response.Status.NO_CONTENT.getStatusCode());
    }

    public static IRestResponse unauthorized() {
        return forStatus(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    @Override
    public IRestSerializerDeserializer getDeserializer() {
        return this.serializerDeserializer;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String contentDisposition() {
        return contentDisposition;
    }

    @Override
    public String contentLength() {
        return contentLength;
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public String getHeader(final String name) {
        // The lookup uses the exact header name as stored.
        final Collection<String> values = headers.get(name);
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.iterator().next();
        }
        // A repeated header is an error here. Use getHeaders when several values are expected.
        throw new IllegalStateException("Multiple header values for " + name);
    }

    @Override
    public Multimap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns the value for the cookie named {@code name} in this response, or null if no such cookie exists.
     */
    @Override
    public Cookie getCookie(final String name) {
        return this.cookies.get(name);
    }

    /**
     * Uses the deserializer given at construction to deserialize the string value of this response's body into an
     * instance of the given class. Throws a {@link DebugRuntimeException} if this response body cannot be deserialized
     * into an instance of {@code clazz}
     */
    @Override
    public <T> T getBody(final Class<T> clazz) {
        // A content-type mismatch throws IllegalStateException before any parsing, not
        // DebugRuntimeException.
        validateContentTypeConsistency();
        try {
            return this.serializerDeserializer.deserialize(getBody(), clazz);
        } catch (final DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    @Override
    public <T> T getBody(final Type typeOfT) {
        validateContentTypeConsistency();
        try {
            return this.serializerDeserializer.deserialize(getBody(), typeOfT);
        } catch (final DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Uses the deserializer given at construction to deserialize the string value of the "data" node in this response's
     * body into an instance of the given class. Throws a {@link DebugRuntimeException} if this response's "data" node
     * value cannot be deserialized into an instance of {@code clazz}
     */
    @Override
    public <T> T getData(final Class<T> clazz) {
        validateContentTypeConsistency();
        try {
            return this.serializerDeserializer.deserialize(getDataAsJsonElement().toString(), clazz);
        } catch (final DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    @Override
    public <T> T getData(final Type typeOfT) {
        validateContentTypeConsistency();
        try {
            return this.serializerDeserializer.deserialize(getDataAsJsonElement().toString(), typeOfT);
        } catch (final DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    /**
     * The check is a case-insensitive prefix match. "application/json; charset=UTF-8" passes
     * against "application/json", but "text/html" fails; a wildcard media type takes any content
     * type. A null contentType throws NullPointerException here.
     */
    private void validateContentTypeConsistency() {
        final String contentTypeLowerCase = contentType.toLowerCase();

        final String mediaTypeLowerCase = this.serializerDeserializer
                .getMediaType()
                .toString()
                .toLowerCase();

        Preconditions.checkState(
                contentTypeLowerCase.startsWith(mediaTypeLowerCase) || this.serializerDeserializer.getMediaType().isWildcardType(),
                "The content type of this response is not consistent with the media type of the configured serializer/deserializer! " +
                        "contentTypeLowerCase=" + contentTypeLowerCase + ", mediaTypeLowerCase=" + mediaTypeLowerCase
        );
    }

    /**
     * No content-type check is done here. The body must be a JSON-style array of Error, and parse
     * failures are wrapped in DebugRuntimeException.
     */
    @Override
    public List<Error> getErrors() {
        try {
            final Error[] errors = this.serializerDeserializer.deserialize(getBody(), Error[].class);
            return Arrays.asList(errors);
        } catch (final DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    @Override
    public Integer getBodySize() {
        return bodySize;
    }

    @Override
    public String asString() {
        // The output includes the whole body and all cookie values.
        return "RestHttpResponse{"
                + "status="
                + status
                + ", body='"
                + body
                + '\''
                + ", contentDisposition='"
                + contentDisposition
                + '\''
                + ", contentLength='"
                + contentLength
                + '\''
                + ", contentType='"
                + contentType
                + '\''
                + ", headers="
                + headers
                + ", bodySize="
                + bodySize
                + ", cookies="
                + cookies
                + ", serializerDeserializer="
                + serializerDeserializer
                + '}';
    }
}

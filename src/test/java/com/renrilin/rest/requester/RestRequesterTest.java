/*
 * Tests the synchronous requester against an HTTP server that runs in the same process on the
 * loopback interface. One server starts for the whole class on a free port, and each context
 * always answers the same way. The echo context sends back, as JSON under "data", what it
 * received. The err context gives a 404 with an error list, file sends a fixed body, and none
 * gives a 204 with no body. The short context announces the full length but sends only part of it
 * before failing. The builder helper points every requester at this server with the "api" prefix,
 * so each test reads what the server saw or what the response reports.
 */
package com.renrilin.rest.requester;

import com.renrilin.rest.jackson.JacksonUtil;
import com.renrilin.ssl.DefaultTrustManagerProvider;
import com.renrilin.user.IRestRequestIdentity;
import com.renrilin.user.IUsernamed;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.Cookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class RestRequesterTest {
    /**
     * 16 ASCII characters repeated 100 times make a 1600-byte body, so the 10 bytes the short
     * context sends are clearly a partial body.
     */
    private static final byte[] FILE_BYTES = "0123456789abcdef".repeat(100).getBytes(StandardCharsets.US_ASCII);
    /**
     * An error array with one entry; the tests read its description through getError and its name
     * through the Error[] body type.
     */
    private static final String ERRORS = "[{\"name\":\"NOT_FOUND\",\"description\":\"no such thing\"}]";
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which builder() reads back through getAddress;
        // a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/echo", RestRequesterTest::echo);
        server.createContext("/api/err", ex -> send(ex, 404, ERRORS.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/file", ex -> send(ex, 200, FILE_BYTES));
        server.createContext("/api/none", ex -> {
            // A length of -1 tells HttpServer there is no body, so the client gets a 204 with
            // nothing to read.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.createContext("/api/short", ex -> {
            // The handler declares all 1600 bytes but writes only 10 and then throws, so the
            // exchange ends early and the client receives fewer bytes than announced.
            ex.sendResponseHeaders(200, FILE_BYTES.length);
            ex.getResponseBody().write(FILE_BYTES, 0, 10);
            ex.getResponseBody().flush();
            throw new IOException("connection cut");
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Stores the method, the raw path and query (still percent-encoded), chosen request headers
     * and the body in an insertion-ordered map. It returns the map wrapped as {"data": ...}, the
     * shape getData reads. A header that was not sent gives null.
     */
    private static void echo(final HttpExchange ex) throws IOException {
        final Map<String, Object> seen = new LinkedHashMap<>();
        seen.put("method", ex.getRequestMethod());
        seen.put("path", ex.getRequestURI().getRawPath());
        seen.put("query", ex.getRequestURI().getRawQuery());
        seen.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
        seen.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
        seen.put("test", ex.getRequestHeaders().getFirst("X-Test"));
        seen.put("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
        // The request body is drained before any response is sent.
        seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ex.getResponseHeaders().add("Reply", "yes");
        // the same cookie set twice: the later one counts
        ex.getResponseHeaders().add("Set-Cookie", "sid=old");
        ex.getResponseHeaders().add("Set-Cookie", "sid=abc");
        send(ex, 200, JacksonUtil.getJsonMapper().writeValueAsBytes(Map.of("data", seen)));
    }

    /**
     * Sets a JSON content type and the exact body length, writes the body and closes the exchange,
     * which finishes the response. The 404 error reply also goes through here, so error bodies are
     * JSON too.
     */
    private static void send(final HttpExchange ex, final int status, final byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static RestRequesterBuilder builder() {
        return new RestRequesterBuilderFactory().newBuilder()
                .urlPrefix("http://127.0.0.1:" + server.getAddress().getPort())
                .apiPrefix("api")
                .socketTimeoutMs(10_000L);
    }

    /**
     * Runs the request, fails unless the status is OK, and returns the echo map read from the data
     * field.
     */
    private static Map<?, ?> seen(final RestRequestBuilder request) {
        final IRestResponse response = request.execute();
        response.assertOK();
        return response.getData(Map.class);
    }

    /**
     * Builds the expected Basic header as Base64 of "user:password" in UTF-8; for example, "u:p"
     * for the default credentials.
     */
    private static String basic(final String user, final String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void synchronousCallsSendParametersHeadersCookiesAndBodies() {
        final IRestRequester rest = builder().build();
        // The one-argument pathParameter("x") appends a plain segment after {id} is filled with 7,
        // giving /api/echo/7/x. Query values are encoded, so "a&b" arrives as a%26b, and the
        // parameters keep the order in which they were added.
        final IRestResponse response = rest.get("/echo/{id}").pathParameter("id", 7).pathParameter("x")
                .queryParameter("q", "a&b").queryParameter("n", 2).header("X-Test", "t").cookie(new Cookie("c", "v"))
                .execute();
        response.assertOK();
        final Map<?, ?> seen = response.getData(Map.class);
        assertEquals("GET", seen.get("method"));
        assertEquals("/api/echo/7/x", seen.get("path"));
        assertEquals("q=a%26b&n=2", seen.get("query"));
        assertEquals("c=v", seen.get("cookie"));
        assertEquals("t", seen.get("test"));
        assertEquals("yes", response.getHeader("Reply"));
        // Both Set-Cookie headers name sid, and getCookie returns the later value, "abc".
        assertEquals("abc", response.getCookie("sid").getValue());

        // A map body is serialized to the JSON {"n":1}. The content type is only checked with
        // startsWith because a charset parameter may follow it.
        final Map<?, ?> posted = seen(rest.post("/echo").body(Map.of("n", 1)));
        assertEquals("{\"n\":1}", posted.get("body"));
        assertTrue(((String) posted.get("contentType")).startsWith("application/json"));
        assertEquals("PUT", seen(rest.put("/echo").body("x")).get("method"));
        assertEquals("PATCH", seen(rest.patch("/echo").body("x")).get("method"));
        assertEquals("DELETE", seen(rest.delete("/echo")).get("method"));
        assertEquals("OPTIONS", seen(rest.options("/echo")).get("method"));

        // A 404 does not throw from execute; the status is checked afterwards, assertOK raises
        // IllegalStateException, and getError parses the error body.
        final IRestResponse missing = rest.get("/err").execute();
        missing.assertNotFound();
        assertThrows(IllegalStateException.class, missing::assertOK);
        assertEquals("no such thing", missing.getError().description);
    }

    @Test
    void eachAuthFormSendsItsAuthorizationHeader() {
        // The default credentials u/p apply whenever a request sets no authentication of its own.
        final IRestRequester rest = builder().defaultUsername("u").defaultPassword("p").build();
        // DEFAULT_PASSWORD fills in whenever only a username is known: through basicAuth with a
        // null password, through username, or through an IUsernamed identity.
        final String defaultPassword = RestRequestBuilder.DEFAULT_PASSWORD;
        assertEquals(basic("u", "p"), seen(rest.get("/echo")).get("auth"));
        assertEquals(basic("ann", "pw"), seen(rest.get("/echo").basicAuth("ann", "pw")).get("auth"));
        assertEquals(basic("bob", defaultPassword), seen(rest.get("/echo").basicAuth("bob", null)).get("auth"));
        assertEquals(basic("bob", defaultPassword), seen(rest.get("/echo").username("bob")).get("auth"));
        assertEquals(basic("carl", defaultPassword), seen(rest.get("/echo").as((IUsernamed) () -> "carl")).get("auth"));
        // Calling as on the requester gives a new requester whose calls carry the given
        // credentials.
        assertEquals(basic("x", "y"), seen(rest.as("x", "y").get("/echo")).get("auth"));
        // The value of an IRestRequestIdentity is sent as the Authorization header exactly as
        // given.
        assertEquals("Custom 1", seen(rest.get("/echo").as((IRestRequestIdentity) () -> "Custom 1")).get("auth"));
        assertEquals("Bearer tok", seen(rest.get("/echo").bearerAuth("tok")).get("auth"));
        // endpointAuth joins its three values with colons, here "42:key:1000", and sends Base64 of
        // that after "Endpoint ".
        assertEquals("Endpoint " + Base64.getEncoder().encodeToString("42:key:1000".getBytes(StandardCharsets.UTF_8)),
                seen(rest.get("/echo").endpointAuth(42, "key", 1000L)).get("auth"));
        // noAuthentication suppresses even the default credentials, so no Authorization header
        // arrives.
        assertNull(seen(rest.get("/echo").noAuthentication()).get("auth"));

        // The auth provider receives the outgoing request and sets the header on it directly.
        final IRestRequester provided = builder().authProvider((b, request) -> request.addHeader("Authorization", "Prov")).build();
        assertEquals("Prov", seen(provided.get("/echo")).get("auth"));
    }

    @Test
    void downloadWritesTheFileAndReportsShortBodiesAndErrors(@TempDir final Path dir) throws IOException {
        // A successful download writes the body to the given path and creates the missing "sub"
        // directory; getBodySize then reports all 1600 bytes.
        final IRestRequester rest = builder().build();
        final Path file = dir.resolve("sub/file.bin");
        final IRestResponse response = rest.download("/file", file.toString()).execute();
        response.assertOK();
        assertArrayEquals(FILE_BYTES, Files.readAllBytes(file));
        assertEquals(FILE_BYTES.length, response.getBodySize());

        // A truncated body raises RequestFailedException and leaves no file at the target path.
        assertThrows(RequestFailedException.class, () -> rest.download("/short", dir.resolve("short").toString()).execute());
        assertFalse(Files.exists(dir.resolve("short")));

        // On a 404 the body stays in the response instead of going to disk, so it can be read as
        // Error[], and no file is created.
        final IRestResponse error = rest.download("/err", dir.resolve("err").toString()).execute();
        error.assertNotFound();
        assertEquals("NOT_FOUND", error.getBody(IRestResponse.Error[].class)[0].name);
        assertFalse(Files.exists(dir.resolve("err")));

        // A 204 has no body, so no file is created.
        rest.download("/none", dir.resolve("none").toString()).execute().assertNoContent();
        assertFalse(Files.exists(dir.resolve("none")));
    }

    @Test
    void multipartUploadSendsFileStreamAndStringParts(@TempDir final Path dir) throws IOException {
        // Three kinds of part are sent. The file part takes its filename from the file, the stream
        // part takes an explicit filename, and the string part is a plain field. The echo returns
        // the raw multipart body, so DOTALL regexes match part headers followed by their content.
        final Path file = Files.writeString(dir.resolve("a.txt"), "file-content");
        final Map<?, ?> seen = seen(builder().build().post("/echo")
                .multipartPart("file", file.toFile())
                .multipartPart("stream", new ByteArrayInputStream("stream-content".getBytes(StandardCharsets.UTF_8)), "s.bin")
                .multipartPart("text", "string-content"));
        // The content type must carry the generated boundary parameter, and the message shows the
        // actual value when the match fails.
        assertTrue(((String) seen.get("contentType")).matches("multipart/form-data;.* boundary=.+"), (String) seen.get("contentType"));
        final String body = (String) seen.get("body");
        assertTrue(body.matches("(?s).*name=\"file\"; filename=\"a.txt\".*file-content.*"), body);
        assertTrue(body.matches("(?s).*name=\"stream\"; filename=\"s.bin\".*stream-content.*"), body);
        assertTrue(body.matches("(?s).*name=\"text\".*string-content.*"), body);
    }

    @Test
    void listenerSeesEachCallAndRequestersMadeByAsKeepTheSettings() {
        // onRequest returns a token that comes back to onResponse for the same call, so the events
        // alternate between request and response. The relative URL includes the api prefix without
        // a leading slash. The requester made with as keeps both the listener and the target name.
        final List<String> events = new CopyOnWriteArrayList<>();
        final RestRequesterBuilder builder = builder().targetName("target").requestResponseListener(new IRequestResponseListener() {
            @Override
            public Object onRequest(final IRequestContext context, final HttpUriRequest request) {
                events.add(request.getMethod() + " " + context.getRelativeUrl());
                return "token";
            }

            @Override
            public void onResponse(final Object token, final IRequestContext context, final HttpUriRequest request, final IRestResponse response) {
                events.add(token + " " + response.getStatus());
            }
        });
        final IRestRequester rest = builder.build();
        rest.get("/echo").execute();
        final IRestRequester other = rest.as("a", "b");
        other.post("/err").execute();
        assertEquals(List.of("GET api/echo", "token 200", "POST api/err", "token 404"), events);
        assertEquals("target", other.getConfig().getTargetName());

        // A trust provider added to the builder after build leaves the config of the requester
        // made with as unchanged, so build captures the builder's settings at that moment.
        builder.addTrustManagerProvider(DefaultTrustManagerProvider.createUnchecked());
        assertTrue(other.getConfig().getTrustManagerProviders().isEmpty());
    }
}

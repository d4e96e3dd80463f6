/*
 * Tests how the REST requester routes a GET through a list of proxies or a PAC file. A loopback
 * HttpServer on a free port answers every path with an empty JSON object. TestHttpProxy instances
 * record the request lines they forward, and a dead address stands in for an unreachable proxy.
 * One test shows that a failing proxy is skipped, later ones stay unused once one works, "direct"
 * is a choice, and all proxies failing raises RequestFailedException. The other test shows a PAC
 * script being evaluated for each URL.
 */
package com.renrilin.rest.requester;

import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.TestHttpProxy;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.google.common.net.HostAndPort;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.renrilin.net.proxy.ProxyAddressOrDirect.direct;
import static com.renrilin.net.proxy.ProxyAddressOrDirect.proxy;
import static org.junit.jupiter.api.Assertions.*;

class RestRequesterProxyTest {
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The length 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static IRestResponse get(final List<ProxyAddressOrDirect> proxies) {
        // A new requester is built for every call, so no routing state carries over between calls.
        return new RestRequesterBuilderFactory().newBuilder().urlPrefix(url).proxyAddresses(proxies).build().get("/x").execute();
    }

    @Test
    void proxiesAreTriedInTurnAndTheLastIsFinal() throws IOException {
        final HostAndPort dead = TestHttpProxy.deadAddress();
        try (TestHttpProxy first = new TestHttpProxy(); TestHttpProxy second = new TestHttpProxy()) {
            get(List.of(proxy(dead), proxy(first.address()), proxy(second.address()))).assertOK();
            // The proxy sees the full absolute URL in the request line, which is the form HTTP
            // clients send to a proxy.
            assertEquals(List.of("GET " + url + "/x HTTP/1.1"), first.requestLines);
            // The second proxy stays unused because the first one already succeeded.
            assertEquals(List.of(), second.requestLines);

            get(List.of(proxy(dead), direct())).assertOK();
            // The count for first stays at 1, so after the dead proxy the request went direct.
            assertEquals(1, first.requestLines.size());
        }
        // With every entry dead, including the last, the request fails with
        // RequestFailedException.
        assertThrows(RequestFailedException.class, () -> get(List.of(proxy(dead), proxy(dead))));
    }

    @Test
    void pacFileRoutesEachRequest(@TempDir final Path dir) throws IOException {
        try (TestHttpProxy proxy = new TestHttpProxy()) {
            // The script sends URLs ending in "/via-proxy" to the test proxy, with DIRECT as
            // fallback, and everything else directly.
            final Path pac = Files.writeString(dir.resolve("proxy.pac"), "function FindProxyForURL(url, host) {\n"
                    + "  return shExpMatch(url, '*/via-proxy') ? 'PROXY " + proxy.address() + "; DIRECT' : 'DIRECT';\n}");
            final IRestRequester rest = new RestRequesterBuilderFactory().newBuilder().urlPrefix(url)
                    .proxyAutoConfigFile(pac, new ProxyAutoConfigEvaluator()).build();
            rest.get("/via-proxy").execute().assertOK();
            rest.get("/direct").execute().assertOK();
            // Only the "/via-proxy" request passed through the proxy; "/direct" went straight to
            // the server.
            assertEquals(List.of("GET " + url + "/via-proxy HTTP/1.1"), proxy.requestLines);
        }
    }
}

package com.renrilin.net.proxy.pac;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProxyAutoConfigEvaluatorTest {
    private final ProxyAutoConfigEvaluator evaluator = new ProxyAutoConfigEvaluator();

    private String proxies(final Path pac, final String host) {
        return evaluator.getProxies(pac, "http://" + host + "/doc.html", host).toString();
    }

    @Test
    void findProxyForUrlAnswersBecomeProxiesInOrder(@TempDir final Path dir) throws IOException {
        final Path pac = Files.writeString(dir.resolve("proxy.pac"), String.join("\n",
                "function FindProxyForURL(url, host) {",
                "  if (localHostOrDomainIs(host, 'www.example.test')) return 'PROXY  p4.test:81 ;';",
                "  if (isPlainHostName(host)) return 'DIRECT';",
                "  if (dnsDomainIs(host, '.corp.test') && shExpMatch(url, 'http://*.html'))",
                "    return 'PROXY p1.test:8080; PROXY p2.test:3128; DIRECT';",
                "  if (/^[0-9.]+$/.test(host) && isInNet(host, '10.0.0.0', '255.0.0.0')) return 'SOCKS s.test:1080; HTTP p3.test:80';",
                "  return null;",
                "}"));
        assertEquals("[PROXY p4.test:81]", proxies(pac, "www"));
        assertEquals("[DIRECT]", proxies(pac, "intranet"));
        assertEquals("[PROXY p1.test:8080, PROXY p2.test:3128, DIRECT]", proxies(pac, "a.corp.test"));
        assertEquals("[PROXY p3.test:80]", proxies(pac, "10.1.2.3"));
        assertEquals("[]", proxies(pac, "192.168.1.1"));

        assertEquals("[]", proxies(Files.writeString(dir.resolve("broken.pac"), "function FindProxyForURL("), "a.corp.test"));
        assertEquals("[]", proxies(dir.resolve("missing.pac"), "a.corp.test"));
    }
}

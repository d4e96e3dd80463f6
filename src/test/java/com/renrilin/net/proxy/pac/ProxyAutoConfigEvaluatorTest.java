/*
 * Drives ProxyAutoConfigEvaluator.getProxies with PAC scripts written to a temporary folder, and
 * compares the string form of the returned list. The first test covers how FindProxyForURL answers
 * are split into proxy entries, and what a broken or missing script yields. The second test checks
 * the date and time helpers against the current clock.
 */
package com.renrilin.net.proxy.pac;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.function.Function;
import java.util.function.Predicate;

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
        // Entries keep the order they have in the script, and DIRECT is kept as an entry of its
        // own.
        assertEquals("[PROXY p1.test:8080, PROXY p2.test:3128, DIRECT]", proxies(pac, "a.corp.test"));
        // The SOCKS entry is left out of the result, and the HTTP entry comes back as PROXY.
        assertEquals("[PROXY p3.test:80]", proxies(pac, "10.1.2.3"));
        assertEquals("[]", proxies(pac, "192.168.1.1"));

        // A script that does not parse and a file that does not exist both yield an empty list
        // rather than an exception.
        assertEquals("[]", proxies(Files.writeString(dir.resolve("broken.pac"), "function FindProxyForURL("), "a.corp.test"));
        assertEquals("[]", proxies(dir.resolve("missing.pac"), "a.corp.test"));
    }

    @Test
    void timeHelpersReadTheClock(@TempDir final Path dir) throws IOException {
        // The host string is passed to eval, so each call tests one helper expression. A PROXY
        // answer means the expression was true, and DIRECT means it was false.
        final Path pac = Files.writeString(dir.resolve("time.pac"),
                "function FindProxyForURL(url, host) { if (eval(host)) return 'PROXY 127.0.0.1:3128'; return 'DIRECT'; }");
        final Predicate<String> holds = expression -> proxies(pac, expression).equals("[PROXY 127.0.0.1:3128]");
        // MON to SUN spans the whole week, so this holds on any day.
        assertTrue(holds.test("weekdayRange('MON', 'SUN')"));

        final ZonedDateTime now = ZonedDateTime.now();
        // Day and month names cut to three letters give the PAC forms; for example WEDNESDAY
        // becomes 'WED'.
        final Function<ZonedDateTime, String> day = t -> "'" + t.getDayOfWeek().toString().substring(0, 3) + "'";
        final String month = "'" + now.getMonth().toString().substring(0, 3) + "'";
        final int h = now.getHour(), d = now.getDayOfMonth(), y = now.getYear();
        assertTrue(holds.test("weekdayRange(" + day.apply(now) + ")"));
        // A range from tomorrow round to yesterday wraps across the week and covers every day
        // except today.
        assertFalse(holds.test("weekdayRange(" + day.apply(now.plusDays(1)) + ", " + day.apply(now.minusDays(1)) + ")"));
        assertTrue(holds.test("dateRange(" + d + ", " + month + ", " + y + ", " + d + ", " + month + ", " + y + ")"));
        assertTrue(holds.test("dateRange('JAN', 'DEC') && dateRange(" + y + ")"));
        assertFalse(holds.test("dateRange(" + (y + 1) + ")"));
        // The hour alone, the hour with minutes 0 to 59, and the hour with seconds up to 59 all
        // contain the present moment.
        assertTrue(holds.test("timeRange(" + h + ") && timeRange(" + h + ", 0, " + h + ", 59) && timeRange(" + h + ", 0, 0, " + h + ", 59, 59)"));
        // A different hour, and a range that starts one hour ahead of now, must both be false.
        assertFalse(holds.test("timeRange(" + (h + 1) % 24 + ") || timeRange(" + (h + 1) + ", " + h + ")"));
        // With 'GMT' the hour is compared in UTC, so the UTC hour is used here instead of the
        // local one.
        assertTrue(holds.test("timeRange(" + ZonedDateTime.now(ZoneOffset.UTC).getHour() + ", 'GMT')"));
    }
}

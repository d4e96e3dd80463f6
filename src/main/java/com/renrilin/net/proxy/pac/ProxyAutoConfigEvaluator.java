/*
 * Runs a PAC script in Rhino and turns FindProxyForURL's answer into an ordered list of routes.
 * getProxies reads the file, evaluates PAC_HELPERS first and then the script in the same scope,
 * and calls the function. parse then keeps the DIRECT and HTTP proxy entries. dnsResolve and
 * myIpAddress are Java functions exposed to the script, and the other helpers are JavaScript built
 * on them. Each call makes a fresh scope, so no state carries over between calls. Every failure is
 * logged and gives an empty list.
 */
package com.renrilin.net.proxy.pac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Evaluates a proxy auto-config (PAC) file: runs its JavaScript {@code FindProxyForURL(url, host)} and turns the
 * answer ("PROXY host:port; DIRECT", ...) into the proxies to try, in order. The script runs without access to Java;
 * it gets the usual PAC helpers (isPlainHostName, dnsDomainIs, localHostOrDomainIs, isResolvable, isInNet,
 * dnsResolve, myIpAddress, dnsDomainLevels, shExpMatch, and weekdayRange, dateRange and timeRange in local time, or in
 * GMT when "GMT" is the last argument). SOCKS and other entries the HTTP client can't use are
 * skipped. A file that can't be read or run gives an empty list, which callers treat as "go direct".
 */
public class ProxyAutoConfigEvaluator {
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigEvaluator.class);

    private static final String PAC_HELPERS = String.join("\n",
            "function isPlainHostName(host) { return host.indexOf('.') < 0; }",
            "function dnsDomainIs(host, domain) {",
            "  return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }",
            "function localHostOrDomainIs(host, hostdom) { return host == hostdom || hostdom.indexOf(host + '.') == 0; }",
            "function isResolvable(host) { return dnsResolve(host) != null; }",
            "function dnsDomainLevels(host) { return host.split('.').length - 1; }",
            "function isInNet(host, pattern, mask) {",
            "  var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);",
            "  if (ip == null) return false;",
            "  var a = ip.split('.'), p = pattern.split('.'), m = mask.split('.');",
            "  for (var i = 0; i < 4; i++) { if ((a[i] & m[i]) != (p[i] & m[i])) return false; }",
            "  return true; }",
            "function shExpMatch(str, shexp) {",
            "  var re = shexp.replace(/[.+^${}()|\\[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.');",
            "  return new RegExp('^' + re + '$').test(str); }",
            // The time helpers: pacNow takes a trailing "GMT" off the arguments and reads the clock; a range whose
            // start is after its end wraps around (FRI..MON, NOV..FEB, 22..6).
            "function pacNow(args) {",
            "  var a = Array.prototype.slice.call(args), d = new Date(), g = a[a.length - 1] == 'GMT' ? 'getUTC' : 'get';",
            "  if (g == 'getUTC') a.pop();",
            "  return { a: a, day: d[g + 'Day'](), date: d[g + 'Date'](), month: d[g + 'Month'](), year: d[g + 'FullYear'](),",
            "    secs: d[g + 'Hours']() * 3600 + d[g + 'Minutes']() * 60 + d[g + 'Seconds']() }; }",
            "function pacInRange(v, lo, hi) { return lo <= hi ? lo <= v && v <= hi : v >= lo || v <= hi; }",
            "function weekdayRange() {",
            "  var n = pacNow(arguments), w = n.a.map(function (x) { return 'SUNMONTUEWEDTHUFRISAT'.indexOf(String(x).toUpperCase()) / 3; });",
            "  return pacInRange(n.day, w[0], w[w.length - 1]); }",
            // dateRange's arguments are days (1-31), month names or years, one point or two points of equal form
            "function pacDateField(x, n) {",
            "  return typeof x == 'string' ? [100, 'JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC'.indexOf(x.toUpperCase()) / 3, n.month]",
            "    : x > 31 ? [10000, x, n.year] : [1, x, n.date]; }",
            "function dateRange() {",
            "  var n = pacNow(arguments), a = n.a, h = Math.max(1, a.length >> 1), lo = 0, hi = 0, now = 0;",
            "  for (var i = 0; i < h; i++) {",
            "    var f = pacDateField(a[i], n);",
            "    lo += f[0] * f[1]; now += f[0] * f[2]; hi += f[0] * pacDateField(a[a.length - h + i], n)[1]; }",
            "  return pacInRange(now, lo, hi); }",
            // timeRange(h), (h1, h2) up to but not including h2, (h1, m1, h2, m2) through m2's last second, (h1, m1, s1, h2, m2, s2)
            "function timeRange() {",
            "  var n = pacNow(arguments), a = n.a, h = Math.max(1, a.length >> 1), w = [3600, 60, 1], lo = 0, hi = 0;",
            "  for (var i = 0; i < h; i++) { lo += a[i] * w[i]; hi += a[a.length - h + i] * w[i]; }",
            "  return pacInRange(n.secs, lo, hi + (a.length == 2 ? -1 : w[h - 1] - 1)); }");

    public List<ProxyAddressOrDirect> getProxies(final Path pacFile, final String url, final String host) {
        final String script;
        try {
            script = Files.readString(pacFile);
        } catch (final IOException e) {
            log.warn("Unable to read PAC file {}: {}", pacFile, e.toString());
            // An unreadable file is treated like an empty answer, which callers take as a direct
            // connection.
            return List.of();
        }
        try (Context cx = Context.enter()) {
            // Optimization level -1 makes Rhino interpret the script instead of compiling it to
            // classes.
            cx.setOptimizationLevel(-1);
            // The safe standard objects leave out access to Java packages and classes, so the
            // script reaches the host only through the two functions defined next.
            final ScriptableObject scope = cx.initSafeStandardObjects();
            ScriptableObject.defineProperty(scope, "dnsResolve",
                    new LambdaFunction(scope, "dnsResolve", 1, (c, s, thisObj, args) -> args.length == 0 ? null : dnsResolve(Context.toString(args[0]))),
                    ScriptableObject.DONTENUM);
            ScriptableObject.defineProperty(scope, "myIpAddress",
                    new LambdaFunction(scope, "myIpAddress", 0, (c, s, thisObj, args) -> myIpAddress()),
                    ScriptableObject.DONTENUM);
            cx.evaluateString(scope, PAC_HELPERS, "pac-helpers", 1, null);
            cx.evaluateString(scope, script, pacFile.toString(), 1, null);

            // The function is looked up after the script has run, so a script that throws or
            // defines it under another name ends in a warning and an empty list.
            final Object findProxy = scope.get("FindProxyForURL", scope);
            if (!(findProxy instanceof Function)) {
                log.warn("PAC file {} defines no FindProxyForURL function", pacFile);
                return List.of();
            }
            final Object result = ((Function) findProxy).call(cx, scope, scope, new Object[] { url, host });
            // A null or undefined return gives an empty list, the same as a failure.
            if (result == null || result instanceof Undefined) {
                return List.of();
            }
            return parse(Context.toString(result));
        } catch (final RhinoException e) {
            log.warn("Unable to evaluate PAC file {} for {}: {}", pacFile, url, e.toString());
            return List.of();
        }
    }

    /** "PROXY a:1; DIRECT" gives [PROXY a:1, DIRECT]; "HTTP" counts as "PROXY"; other kinds are skipped. */
    private static List<ProxyAddressOrDirect> parse(final String pacResult) {
        final List<ProxyAddressOrDirect> proxies = new ArrayList<>();
        // A trailing ';' gives an empty entry. Its kind is empty, so it is skipped without
        // logging.
        for (final String entry : pacResult.split(";")) {
            final String[] parts = entry.trim().split("\\s+");
            final String kind = parts[0].toUpperCase(Locale.ROOT);
            if (kind.equals("DIRECT")) {
                proxies.add(ProxyAddressOrDirect.direct());
            } else if ((kind.equals("PROXY") || kind.equals("HTTP")) && parts.length > 1) {
                try {
                    proxies.add(ProxyAddressOrDirect.proxy(HostAndPort.fromString(parts[1])));
                } catch (final IllegalArgumentException e) {
                    log.warn("Skipping PAC entry with a bad address: {}", entry);
                }
            } else if (!kind.isEmpty()) {
                log.debug("Skipping unsupported PAC entry: {}", entry);
            }
        }
        return proxies;
    }

    /**
     * Returns the first IPv4 address as text, or null, which the script sees as null. IPv6-only
     * hosts count as unresolvable, because isInNet's helper only handles dotted quads.
     */
    private static Object dnsResolve(final String host) {
        try {
            for (final InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (final UnknownHostException e) {
            // not resolvable
        }
        return null;
    }

    private static Object myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException e) {
            // When the local host name does not resolve, the loopback address is given so the
            // script still gets a string.
            return "127.0.0.1";
        }
    }
}

/*
 * Finds an interface's hardware address by running the operating system's tools and reading their
 * output. Windows uses getmac in CSV form and matches the interface's display name. Every other
 * system uses ifconfig with the interface name and takes the address that follows its label. Both
 * paths share run, which never throws and gives empty output on failure, and normalize, which puts
 * the result in one format.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an interface's hardware address from the operating system's own tools, for when the runtime gives none.
 * Addresses come back as lower-case hex pairs joined by ':', like NetworkInterface-based ones.
 */
public class MacAddress {

    private static final Logger log = LoggerFactory.getLogger(MacAddress.class);

    /**
     * Matches six groups of one or two hex digits separated by ':' or '-', so "0:1b:2c:3d:4e:5f"
     * and "00-1B-2C-3D-4E-5F" both match.
     */
    private static final String HEX_ADDRESS = "(?:[0-9a-fA-F]{1,2}[:-]){5}[0-9a-fA-F]{1,2}";
    /** ifconfig prints "ether" (macOS, net-tools), "HWaddr" (older net-tools) or "lladdr" (BSD) before it */
    private static final Pattern IFCONFIG_ADDRESS = Pattern.compile("(?:ether|HWaddr|lladdr)\\s+(" + HEX_ADDRESS + ")");

    public static String getMacAddress(NetworkInterface ni) {
        if (SystemProperties.isOs(Os.Windows)) {
            return getWindowsMacAddress(ni);
        }
        // Every non-Windows system, Linux included, takes the ifconfig path; the pattern accepts
        // the labels of several ifconfig variants.
        return getOSXMacAddress(ni, false);
    }

    /**
     * @param activeOnly when true, an interface that ifconfig reports as "status: inactive" gives null
     * @return the address ifconfig reports for the interface, or null
     */
    public static String getOSXMacAddress(NetworkInterface ni, boolean activeOnly) {
        String out = run("/sbin/ifconfig", ni.getName());
        // When ifconfig could not run, the output is empty, so this check fails and the matcher
        // finds nothing, giving null.
        if (activeOnly && out.contains("status: inactive")) {
            return null;
        }
        Matcher m = IFCONFIG_ADDRESS.matcher(out);
        return m.find() ? normalize(m.group(1)) : null;
    }

    /**
     * getmac lists "connection name","adapter","physical address","transport" lines; the adapter is the interface's
     * display name.
     */
    private static String getWindowsMacAddress(NetworkInterface ni) {
        String out = run("getmac", "/v", "/fo", "csv", "/nh");
        for (String line : out.split("\\r?\\n")) {
            // Splitting on the quote-comma-quote separator leaves a quote on the first and last
            // columns only. Column 2, the address, comes out clean when a fourth column follows
            // it.
            String[] columns = line.split("\",\"");
            if (columns.length >= 3 && columns[1].equals(ni.getDisplayName()) && columns[2].matches(HEX_ADDRESS)) {
                return normalize(columns[2]);
            }
        }
        return null;
    }

    private static String normalize(String address) {
        StringBuilder b = new StringBuilder();
        for (String part : address.split("[:-]")) {
            if (b.length() > 0) {
                b.append(":");
            }
            // Pads single digits and lowercases, so "0-1A-2b-3-4c-5d" becomes "00:1a:2b:03:4c:5d".
            b.append(part.length() == 1 ? "0" : "").append(part.toLowerCase(Locale.ROOT));
        }
        return b.toString();
    }

    private static String run(String... cmd) {
        StringBuilder out = new StringBuilder();
        try {
            // stdErr is collected into a throwaway builder, so only standard output is parsed.
            new SystemCommandRunner(cmd).stdOut(out).stdErr(new StringBuilder()).start();
        } catch (Exception e) {
            // Failures are logged at debug level only and swallowed, so the caller sees whatever
            // output arrived, possibly none.
            log.debug("MAC:: Unable to run {}: {}", Arrays.asList(cmd), e.toString());
        }
        return out.toString();
    }
}

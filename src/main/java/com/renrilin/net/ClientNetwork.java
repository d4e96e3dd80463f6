package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.net.InetAddresses;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ClientNetwork {
    private static final Logger log = LoggerFactory.getLogger(ClientNetwork.class);

    private static final String LOOPBACK = "lo";
    private static final String DEFAULT_COMPUTER_NAME = "Computer";
    static final String MAC_ADDR_SEP = ":";

    private static interface NetstatCommand {
        /**
         * lsof lists internet sockets of processes whose command name starts with Crash or java;
         * -P and -n keep ports and hosts numeric.
         */
        String[] Mac = { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java" };
        String[] Linux = { "lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java" };
        /**
         * Numeric listing of TCP connections with their owning process ids.
         */
        String[] Windows = { "netstat", "-anop", "tcp" };
    }

    private static interface IfconfigCommand {
        String[] Mac = { "/sbin/ifconfig" };
        String[] Linux = { "/sbin/ifconfig" };
        String[] Windows = { "ipconfig", "/all" };
    }

    /**
     * No Windows entry: getOsComputerName reads the COMPUTERNAME environment variable there.
     */
    private interface ComputerNameCommand {
        String[] Mac = { "scutil", "--get", "ComputerName" };
        String[] Linux = { "hostname" };
    }

    /*
     * Method to verify that host is physically connected to atleast one network
     * @return true if Connected to atleast 1 connection
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements()){
            	NetworkInterface itef = interfaces.nextElement();
            	// Any interface whose name starts with "lo" is ignored; any other interface with
            	// at least one address counts, whether or not it is up.
            	if (itef.getName().startsWith(LOOPBACK)){
            		continue;
            	}
            	Enumeration<InetAddress> addresses = itef.getInetAddresses();
            	if (addresses.hasMoreElements()) {
            		connected = true;
            		break;
            	}
            }        
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return connected;
    }
    
    public String getComputerName() { 
        return getComputerName(true);
    }
    
    /**
     * Get a human readable identifier for this computer.
     */
    public String getComputerName(boolean useSystemProperty) {

        // Sources are tried in order: the COMPUTERNAME property, the OS, the Java host name, the
        // host address, then a constant; each later source is used only when the earlier ones give
        // no value.
        String name = null;

        // On windows, use the COMPUTERNAME system environment variable.
        if(useSystemProperty) {
            name = SystemProperties.getOptional("COMPUTERNAME");
        }

        // On other platforms, to be consistent, query the OS directly.
        if (!LangUtils.hasValue(name)) {
            name = getOsComputerName();
        }

        // Next, try to get from Java.
        if (!LangUtils.hasValue(name)) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // ignore.
            }
        }

        // Fall back to host address.
        if (!LangUtils.hasValue(name)) {
            name = getComputerHostAddress();
        }

        // As a very last resort, use a constant
        if (!LangUtils.hasValue(name)) {
            name = DEFAULT_COMPUTER_NAME;
        }

        // apply .local removal for consistency across OSes/versions
        if (SystemProperties.isOs(Os.Macintosh)) {
            // Cuts everything from the first ".local", so "studio.local" and "studio.localdomain"
            // both become "studio"; index > 0 keeps a name that starts with ".local".
            int index = name.indexOf(".local");
            if (index > 0) {
                name = name.substring(0, index);
            }
        }
        return name;

    }

    /**
     * Get the actual computer host address.
     */
    public String getComputerHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to get computer's host address!");
        }
        return null;
    }

    public String getComputerFullyQualifiedDomainName() {
        try {
            // Only way to get FQDN is via the canonical hostname method.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            // Ignore.
        }
        return null;

    }

    public NetworkInterface getNetworkInterfaceForAddress(String address) throws IOException {
        // Accepts only IP literals and never does a DNS lookup; a host name throws
        // IllegalArgumentException. The interface is null when none holds the address.
        InetAddress inetAddress = InetAddresses.forString(address);
        return NetworkInterface.getByInetAddress(inetAddress);
    }

    /**
     * Generate a set of the IP addresses of all network interfaces
     * 
     * @return a set of the IP addresses of all network interfaces
     */
    public Set<String> getPrivateIpAddresses() {
        // Every address of every interface, loopback and IPv6 included; the set collapses
        // duplicates. An empty set means no interfaces or a read failure.
        Set<String> addresses = new HashSet<String>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> eIP = ni.getInetAddresses();
                while (eIP.hasMoreElements()) {
                    InetAddress inetAddr = eIP.nextElement();
                    addresses.add(inetAddr.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // ignore.
        }
        return addresses;
    }

    /**
     * Runs a platform specific command listing the open network sockets.
     * 
     * @return the output of the native command
     */
    public String netstat() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        // An empty command means an unsupported OS, and the method then returns an empty string.
        // Failures are logged, never thrown.
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Macintosh))
                cmd = NetstatCommand.Mac;
            else if (SystemProperties.isOs(Os.Linux))
                cmd = NetstatCommand.Linux;
            else if (SystemProperties.isOs(Os.Windows))
                cmd = NetstatCommand.Windows;

            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0)
                    log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
            }
        } catch (Throwable e) {
            DebugException d = new DebugException("Problem running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        return outBuf.toString();
    }

    public String getOsComputerName() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];
        try {
            // On Windows the environment variable is returned as is, which may be null; the
            // commands below cover only Mac and Linux.
            if (SystemProperties.isOs(Os.Windows)) {
                return System.getenv("COMPUTERNAME");
            }

            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = ComputerNameCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = ComputerNameCommand.Linux;
            }

            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            log.warn("Problem running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
        }

        // Strips line breaks from the command output, e.g. "myhost\n" becomes "myhost"; any other
        // platform or a failure gives "".
        return outBuf.toString().replaceAll("\\r|\\n", "");
    }

    /**
     * Execute ifconfig to retrieve network interface information.
     * 
     * @return the output of the native ifconfig command.
     */
    public String ifconfig() {

        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];

        try {
            if (SystemProperties.isOs(Os.Macintosh))
                cmd = IfconfigCommand.Mac;
            else if (SystemProperties.isOs(Os.Linux))
                cmd = IfconfigCommand.Linux;
            else if (SystemProperties.isOs(Os.Windows))
                cmd = IfconfigCommand.Windows;


            if (cmd.length > 0) {

                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0)
                    log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
            }

        } catch (Throwable e) {
            DebugException d = new DebugException("Problem running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }

        // Output is trimmed; an unsupported OS or a failure gives "".
        return outBuf.toString().trim();

    }

    /**
     * Figures out what the router IP is by doing a netstat-rn command. For example: <br/>
     * <br/>
     * netstat -rn in Windows:
     * 
     * <pre>
     * Active Routes:
     *  Network Destination        Netmask          Gateway       Interface  Metric
     *          0.0.0.0          0.0.0.0       10.50.10.1        10.50.10.22     20
     *        10.50.10.0    255.255.255.0          On-link       10.50.10.22    275
     * ...
     * </pre>
     * 
     * netstat -rn on Linux lists destination, gateway, genmask:
     * 
     * <pre>
     * Destination     Gateway         Genmask         Flags   MSS Window  irtt Iface
     * 0.0.0.0         10.50.10.1      0.0.0.0         UG        0 0          0 eth0
     * </pre>
     * 
     * A line starting with "default" yields the second column, a line starting with a wildcard address yields the
     * gateway column: the second on Linux, the third elsewhere.
     */
    public String getRouterIP() {
        Process netstat = null;
        try {
            // The same command runs on every platform; the first line matching either pattern
            // wins, and null is returned when none does.
            netstat = Runtime.getRuntime().exec("netstat -rn");
            BufferedReader in = new BufferedReader(new InputStreamReader(netstat.getInputStream()));
            String line = null;
            while (null != (line = in.readLine())) {
                line = line.trim();
                line = line.toLowerCase();

                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    log.trace("Skipping empty line for netstat.");
                    continue;//Skip empty line
                } else {
                    String firstColumn = st.nextToken();

                    if (firstColumn.startsWith("default")) {
                        return st.nextToken();
                    } else if (InetAddressUtil.isWildcardAddress(firstColumn)) {
                        if (!SystemProperties.isOs(Os.Linux)) {
                            st.nextToken();
                        }
                        return st.nextToken();
                    }
                }
                log.trace("Line does not match known gateway pattern for netstat. {}", line);
            }

        } catch (IOException e) {
            log.warn("Problem getting router ip!", e);
            return null;
        } finally {
            // Streams are closed and the process destroyed on every exit path, including the early
            // return of a gateway.
            if (netstat != null) {
                try {
                    IOUtil.close(netstat.getOutputStream());
                    IOUtil.close(netstat.getInputStream());
                    IOUtil.close(netstat.getErrorStream());
                    netstat.destroy();
                } catch (Throwable e) {
                    DebugException d = new DebugException("Problem destroying netstat process! " + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
        return null;
    }

    public String getLanHostAddress() {
        String hostAddress = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            /** sort the network interfaces by name so we can test internal/low level interfaces first */
            TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
            // The TreeMap orders interfaces by name, e.g. "en0" before "eth0" before "lo";
            // interfaces sharing a name keep only the last one.
            while (interfaces.hasMoreElements()) {
                NetworkInterface itef = interfaces.nextElement();
                sorted.put(itef.getName(), itef);
            }
            // itef = interface, addr = address, ie = inetAddresses

            interfaces:
            for (NetworkInterface itef : sorted.values()) {
                if (hostAddress != null) {
                    break interfaces;
                }

                /** Collect the inet addresses of the interface so they can be tested in reverse order. */
                Enumeration<InetAddress> ie = itef.getInetAddresses();
                // Addresses are copied into a list because an Enumeration cannot be reversed; the
                // last-listed address of each interface is tried first.
                List<InetAddress> reversed = new ArrayList<InetAddress>();
                while (ie.hasMoreElements()) {
                    InetAddress addr = ie.nextElement();
                    reversed.add(addr);
                }

                /** Reverse order. */
                Collections.reverse(reversed);
                addrs:
                for (InetAddress addr : reversed) {

                    /** Eliminate link local address and loopback address that are host specific. */
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }

                    /** Test reachability with a 250 ms timeout. */
                    try {
                        // Each candidate may block up to 250 ms, so many interfaces make this call
                        // slow. The first reachable address ends both loops.
                        if (addr.isReachable(250)) {

                            /** We have our host address! */
                            hostAddress = addr.getHostAddress();
                            break addrs;
                        }
                    } catch (IOException e) {
                        log.warn("IOException testing isReachable for addr=" + addr + ", " + e);
                    }
                } /** end addrs */
            } /** end interfaces */

        } catch (SocketException e) {
            log.warn("SocketException getting network interfaces! " + e);
        }

        // Used when no interface address answered or the interfaces could not be read.
        if (hostAddress == null) {
            hostAddress = getComputerHostAddress();
        }

        return hostAddress;
    }

    /**
     * Tests to see if the given addres is a valid IP bound or localhost bound address.
     * 
     * @param address is the address to test
     * @return wither the address is valid or not
     */
    public boolean isValidAddress(String address) {

        List<String> addresses = new ArrayList<String>();
        String workingAddress = HostAndPortUtil.getHostText(address); // normalize in case of IPv6

        try {
            // validate host address
            InetAddress resolvedAddress = InetAddress.getByName(workingAddress);
            workingAddress = StringUtils.substringBefore(resolvedAddress.getHostAddress(), "%");

            try {
                InetAddress localhost = InetAddress.getLocalHost();
                if (localhost != null) {
                    addresses.add(localhost.getHostAddress());

                    // The canonical host name's addresses are added only when there is more than one.
                    InetAddress[] allIpAddresses = InetAddress.getAllByName(localhost.getCanonicalHostName());
                    if (allIpAddresses != null && allIpAddresses.length > 1) {
                        for (int i = 0; i < allIpAddresses.length; i++) {
                            addresses.add(allIpAddresses[i].getHostAddress());
                        }
                    }
                }
            } catch (UnknownHostException e) {
                // The interfaces below still give this host's addresses.
                log.warn("VALIDATING ADDRESS :: ERROR :: Resolving the local host name", e);
            }

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> eIP = ni.getInetAddresses();
                while (eIP.hasMoreElements()) {
                    InetAddress inetAddr = eIP.nextElement();
                    // IPv6 addresses carry their scope ("::1%lo"); it is left out of the comparison.
                    addresses.add(StringUtils.substringBefore(inetAddr.getHostAddress(), "%"));
                }
            }
        } catch (UnknownHostException e) {
            // If the given address cannot be resolved, nothing has been collected yet and the
            // result is false.
            log.warn("VALIDATING ADDRESS :: ERROR :: Validating Host Address", e);
        } catch (SocketException e) {
            log.warn("VALIDATING ADDRESS :: ERROR :: Unable to retrieve network interfaces", e);
        }
        log.debug("VALIDATING ADDRESS :: Working Address: {}", workingAddress);
        log.debug("VALIDATING ADDRESS :: Valid Addresses: {}", addresses);
        // The match is exact on the textual form, so the given address must resolve to the same
        // string an interface reports.
        return addresses.contains(workingAddress);
    }

    /**
     * attempt to get the mac address for a NetworkInterface
     * 
     * @param nis the network interface
     * @return the mac address, or null if it could not be determined
     */
    public String getHardwareAddressString(NetworkInterface nis) {
        try {
            // On older runtimes, or when the interface reports no hardware address, the lookup
            // falls back to MacAddress, whose result may be null.
            boolean compatible = SystemProperties.isJava6OrLater();
            if (compatible) {
                byte[] mac = nis.getHardwareAddress();
                if (mac != null) {
                    String macAddress = getHardwareAddressString(mac);
                    log.info("MAC:: ni.macAddress=" + macAddress);
                    return macAddress;
                } else {
                    log.debug("MAC:: NetworkInterface.getHardwareAddress returned null, using MacAddress.");
                }
            } else {
                log.debug("MAC:: not Java 1.6 compatible, using MacAddress.");
            }

            /*
             * otherwise try to get it from the OS (as a fallback)
             */
            String macAddress = MacAddress.getMacAddress(nis);
            log.info("MAC:: os.macAddress=" + macAddress);
            return macAddress;

        } catch (Throwable e) {
            log.warn("MAC:: Unable to get network mac address", e);
        }
        return null;
    }

    /**
     * return null or representation of bytes to mac address
     * 
     * @param mac the hardware address bytes
     * @return the mac address string, or null
     */
    public String getHardwareAddressString(byte[] mac) {
        if (mac == null || mac.length < 1) {
            return null;
        }
        StringBuffer macAddress = new StringBuffer("");
        String sep = "";
        for (byte b : mac) {
            // %02x formats a Byte as unsigned, so {0x00, 0x1A, (byte) 0xFF} gives "00:1a:ff"; an
            // empty array gives null.
            macAddress.append(sep).append(String.format("%02x", b));
            sep = MAC_ADDR_SEP;
        }
        return macAddress.toString();
    }

    /**
     * Get a collection of all of the mac addresses for active interfaces
     * 
     * @return the mac addresses of the active interfaces
     * @throws Exception when the network interfaces cannot be read
     */
    public Collection<String> getHardwareAddressOfActiveInterfaces() throws Exception {
        // Down interfaces are skipped only when compatible; the older path keeps every interface
        // MacAddress reports a value for. The list can hold duplicates, and a failure to read
        // interfaces is thrown to the caller.
        boolean compatible = SystemProperties.isJava6OrLater();
        log.debug("MAC:: Getting active mac addresses (compatible={}).", compatible);
        List<String> addresses = new ArrayList<String>();
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            if (ni == null)
                continue;
            if (compatible && !ni.isUp()) {
                log.debug("MAC::   SKIP interface {} while getting active mac addresses, not active.", ni.getName());
                continue;
            }
            if (compatible) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    String macString = getHardwareAddressString(mac);
                    addresses.add(macString);
                    log.debug("MAC::   FOUND active interface {} with mac address {}.", ni.getName(), macString);
                } else
                    log.debug("MAC::   SKIP interface {} while getting active mac addresses, no mac address.",
                                    ni.getName());
            } else {
                String mac = MacAddress.getOSXMacAddress(ni, true);
                if (LangUtils.hasValue(mac)) {
                    log.debug("MAC::   FOUND active interface {} with mac address {}.", ni.getName(), mac);
                    addresses.add(mac);
                } else
                    log.debug("MAC::   SKIP interface {} while getting active mac addresses, no mac address.",
                                    ni.getName());
            }
        }
        return addresses;
    }
}

/*
 * Collects host and JVM facts into an ordered map and finds a local IPv4 address, caching that
 * address in a static field after the first lookup. getSystemInfo calls getIPAddress for its first
 * entry. It then reads the process id, the OS and Java properties, processor count, heap figures,
 * live thread count and the current time.
 */
package com.calnelor.apollo.utils;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about this machine and process, sent with register and heartbeat messages.
 */
public final class SystemUtil {

    private static final Logger log = LoggerFactory.getLogger(SystemUtil.class);
    /**
     * null means no lookup has finished yet; once set it is never refreshed, so a later change of
     * address is not seen by callers.
     */
    private static volatile String ipAddress = null;

    private SystemUtil() {
    }

    public static Map<String, Object> getSystemInfo() {
        Runtime runtime = Runtime.getRuntime();
        // LinkedHashMap iterates in insertion order, so the keys come out in the order they are
        // put below.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("ipAddress", getIPAddress());
        info.put("pid", ProcessHandle.current().pid());
        info.put("osName", System.getProperty("os.name"));
        info.put("javaVersion", System.getProperty("java.version"));
        info.put("processors", runtime.availableProcessors());
        // totalMemory is the heap currently reserved, freeMemory its unused part and maxMemory the
        // ceiling it may grow to, all in bytes.
        info.put("totalMemory", runtime.totalMemory());
        info.put("freeMemory", runtime.freeMemory());
        info.put("maxMemory", runtime.maxMemory());
        info.put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount());
        info.put("timestamp", System.currentTimeMillis());
        return info;
    }

    /**
     * The first non-loopback IPv4 address of this machine, else the local host's address.
     */
    public static String getIPAddress() {
        if (ipAddress != null) {
            return ipAddress;
        }
        String found = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The found == null test stops the outer scan as soon as an inner loop has taken an
            // address; interfaces is null when the platform reports no interfaces.
            while (found == null && interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are passed over, and the first IPv4 address of the first
                    // suitable interface wins.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        found = address.getHostAddress();
                        break;
                    }
                }
            }
            if (found == null) {
                // Reached only when no up, non-loopback interface had an IPv4 address.
                found = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            log.warn("获取IP地址失败: {}", e.getMessage());
            found = "127.0.0.1";
        }
        ipAddress = found;
        return found;
    }
}

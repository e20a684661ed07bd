package com.starmicronics.lanprinterdiscoverytool.probe;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** 
 * Scans and lists network interfaces for printer discovery. 
 * Collects information about available interfaces and their 
 * associated IPv4 addresses and netmasks. 
 */
final class InterfaceScanner {
    /** Lists available network interfaces and their properties. 
     *  Returns a list of InterfaceInfo objects for interfaces that 
     *  are up and suitable for broadcasting. */
    public static List<InterfaceInfo> listInterfaces() {
        // Returns an empty list, never null, so callers just run no search threads.
        List<InterfaceInfo> interfaces = new ArrayList<>();

        try {
            // Get all available network interfaces
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

            // Iterate through interfaces and filter for suitable ones
            while (niEnum.hasMoreElements()) {
                // Interfaces that are down, loopback or virtual are skipped, so every entry is an
                // active physical interface.
                NetworkInterface ni = niEnum.nextElement();

                // Skip interfaces that are not up, loopback, or virtual
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }

                // Get IP addresses associated with the interface
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    // IPv6 has no broadcast, so only IPv4 is used. An interface with two IPv4
                    // addresses yields two entries and two search threads.
                    if (addr instanceof Inet4Address) {  // Only IPv4 addresses
                        InetAddress netmask = prefixToNetmask(ia.getNetworkPrefixLength());
                        interfaces.add(new InterfaceInfo(ni.getDisplayName(), addr, netmask));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan and returns the entries collected so far.
            e.printStackTrace();
        }

        return interfaces;
    }

    /** Converts a prefix length to a netmask. Calculates the subnet 
     *  mask from the given prefix length. */
    private static InetAddress prefixToNetmask(short prefixLength) {
        // For example, prefix 24 gives 0xFFFFFF00, which is 255.255.255.0.
        int mask = 0xFFFFFFFF << (32 - prefixLength);
        byte[] maskBytes = new byte[4];
        // The byte cast keeps only the low 8 bits, so >>> and >> give the same result here.
        maskBytes[0] = (byte) (mask >>> 24);
        maskBytes[1] = (byte) (mask >> 16);
        maskBytes[2] = (byte) (mask >> 8);
        maskBytes[3] = (byte) mask;
        try {
            return InetAddress.getByAddress(maskBytes);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.starmicronics.lanprinterdiscoverytool.probe;

import java.net.InetAddress;

/** 
 * Stores information about a network interface. Contains the 
 * interface name, IP address, and netmask. 
 */
public final class InterfaceInfo {
    /**
     * address is always IPv4 as built by InterfaceScanner; netmask may be null if prefixToNetmask
     * failed.
     */
    public final InetAddress address;
    public final InetAddress netmask;
    private String name;

    /** Constructor for InterfaceInfo. Initializes an InterfaceInfo 
     *  object with the specified name, address, and netmask. */
    public InterfaceInfo(String name, InetAddress address, InetAddress netmask) {
        this.name = name;
        this.address = address;
        this.netmask = netmask;
    }
}

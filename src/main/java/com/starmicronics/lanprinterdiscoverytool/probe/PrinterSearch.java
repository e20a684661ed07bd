/*
 * Finds printers by broadcasting discovery requests on every IPv4 interface that InterfaceScanner
 * returns and gathering the replies. searchPrinters starts one thread per interface. Each thread
 * works out the subnet broadcast address, sends a 4.0.0 request and then a 1.0.0 request to UDP
 * port 22222, and listens for about one second, passing each datagram to ResponseParser. Each
 * thread keeps its own list, with one entry per MAC address, and the reply with the highest
 * reported version wins. The calling thread blocks until every thread has joined, then
 * concatenates the lists in interface order, so a printer seen on two interfaces appears twice.
 */
package com.starmicronics.lanprinterdiscoverytool.probe;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** 
 * Manages the process of searching for printers on the network.
 * Discovers printers by sending broadcast packets and collecting 
 * their responses. 
 */
public final class PrinterSearch {
    /** Main method to search for printers on the network.
     *  Returns a list of discovered PrinterInfo objects. */
    public static List<PrinterInfo> searchPrinters() {
        // Results move into this list only after every thread has joined, so an exception anywhere
        // in the outer try leaves it empty or partly filled.
        List<PrinterInfo> printers = new ArrayList<>();
        final int PORT = 22222;

        try {
            // Get list of suitable network interfaces
            List<InterfaceInfo> interfaces = InterfaceScanner.listInterfaces();
            // Both lists grow in the same order as the interfaces, so the combined result is
            // grouped by interface in scan order.
            List<Thread> threads = new ArrayList<>();
            List<List<PrinterInfo>> allPrinterLists = new ArrayList<>();

            // Create and start a thread for each interface
            for (InterfaceInfo iface : interfaces) {
                // Only its own thread writes to this list, and the main thread reads it only after
                // join(), which makes those writes visible to it.
                List<PrinterInfo> ifacePrinters = new ArrayList<>();
                allPrinterLists.add(ifacePrinters);

                Thread thread = new Thread(() -> {
                    // Initialize socket for this interface; it is closed however the thread ends.
                    try (DatagramSocket socket = new DatagramSocket()) {
                        // Calculate broadcast address for this interface
                        byte[] ip = iface.address.getAddress();
                        // The broadcast address is the interface address with every host bit set,
                        // which is why the netmask is needed here.
                        byte[] mask = iface.netmask.getAddress();
                        byte[] broadcast = new byte[4];
                        
                        for (int i = 0; i < 4; i++) {
                            broadcast[i] = (byte) (ip[i] | ~mask[i]);
                        }
                        InetAddress broadcastAddr = InetAddress.getByAddress(broadcast);

                        // Sending to a broadcast address needs SO_BROADCAST.
                        socket.setBroadcast(true);
                        // The 100 ms timeout makes receive() return often enough for the
                        // one-second loop to check the clock; each SocketTimeoutException is
                        // absorbed by the inner catch.
                        socket.setSoTimeout(100);

                        // Send discovery packets for each protocol version
                        byte[] buffer4 = PacketBuilder.buildBroadcastPacket(ProtocolVersion.V4_0_0);
                        // The 4.0.0 request is sent first, so devices answering both versions can
                        // be merged below by version number.
                        DatagramPacket packet4 = new DatagramPacket(buffer4, buffer4.length, 
                                                                  broadcastAddr, PORT);
                        socket.send(packet4);

                        Thread.sleep(10);  // Brief delay between packets

                        byte[] buffer1 = PacketBuilder.buildBroadcastPacket(ProtocolVersion.V1_0_0);
                        DatagramPacket packet1 = new DatagramPacket(buffer1, buffer1.length, 
                                                                  broadcastAddr, PORT);
                        socket.send(packet1);

                        // Collect responses for 1 second
                        long startTime = System.currentTimeMillis();

                        // A receive() that starts just before the deadline can block up to another
                        // 100 ms, so each thread runs for about 1.0 to 1.1 s after sending.
                        while (System.currentTimeMillis() - startTime < 1000) {
                            // A fresh 1024-byte buffer per receive keeps a short reply from
                            // carrying over bytes left by a longer one; longer datagrams are cut
                            // to 1024 bytes.
                            byte[] receiveBuffer = new byte[1024];
                            DatagramPacket responsePacket = new DatagramPacket(receiveBuffer, 
                                                                            receiveBuffer.length);
                            try {
                                socket.receive(responsePacket);
                                // getData() hands over the whole buffer, so the received length
                                // must go with it; null means the reply was rejected.
                                PrinterInfo printerInfo = ResponseParser.parseResponse(
                                    responsePacket.getData(), responsePacket.getLength());
                                
                                if (printerInfo != null) {
                                    synchronized (ifacePrinters) {
                                        boolean found = false;
                                        for (int i = 0; i < ifacePrinters.size(); i++) {
                                            PrinterInfo existing = ifacePrinters.get(i);
                                            // Entries with a null MAC never match, and a new reply
                                            // with a null MAC matches nothing, so each such reply
                                            // is appended as a new entry.
                                            if (existing.getMac() != null && 
                                                existing.getMac().equals(printerInfo.getMac())) {
                                                found = true;
                                                // Compare versions
                                                String v1 = printerInfo.getVersion();
                                                String v2 = existing.getVersion();
                                                int cmp = 0;
                                                // A reply with a version beats one without.
                                                // Otherwise the dotted numbers are compared part by
                                                // part, and missing parts count as 0, so "1.0"
                                                // equals "1.0.0".
                                                if (v1 != null || v2 != null) {
                                                    if (v1 == null) cmp = -1;
                                                    else if (v2 == null) cmp = 1;
                                                    else {
                                                        String[] v1Parts = v1.split("\\.");
                                                        String[] v2Parts = v2.split("\\.");
                                                        int len = Math.max(v1Parts.length, v2Parts.length);
                                                        for (int i2 = 0; i2 < len; i2++) {
                                                            int n1 = i2 < v1Parts.length ? 
                                                                Integer.parseInt(v1Parts[i2]) : 0;
                                                            int n2 = i2 < v2Parts.length ? 
                                                                Integer.parseInt(v2Parts[i2]) : 0;
                                                            if (n1 != n2) {
                                                                // For example, new "4.0.0" against stored "1.0.0"
                                                                // gives n1=4, n2=1 and cmp=3, so the stored entry is
                                                                // replaced.
                                                                cmp = n1 - n2;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // Only a strictly newer version replaces the entry,
                                                // and it keeps the old position; equal versions keep
                                                // the first reply received.
                                                if (cmp > 0) {
                                                    ifacePrinters.set(i, printerInfo);
                                                }
                                                // Stops at the first entry with the same MAC, so
                                                // each MAC appears at most once per interface.
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            ifacePrinters.add(printerInfo);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Ignore receive exceptions
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                threads.add(thread);
                thread.start();
            }

            // Wait for all threads to complete
            for (Thread thread : threads) {
                // Blocks the caller for about the length of the listening window; an interruption
                // skips the merge and returns the current, usually empty, list.
                thread.join();
            }

            // Combine results from all interfaces
            for (List<PrinterInfo> ifacePrinters : allPrinterLists) {
                printers.addAll(ifacePrinters);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return printers;
    }
}

/*
 * Stand-in for a LAN printer: there is no printer here, so this small program answers the
 * discovery broadcast in its place. Run it as `java stubs/StandInPrinter.java MODEL UNIQUE_ID`
 * inside a printer namespace of the test LAN (stubs/testlan.sh).
 */
package com.starmicronics.lanprinterdiscoverytool.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Answers each discovery request on UDP port 22222 with a reply in the version it was asked,
 * reporting the MAC and IPv4 address of its own network interface and the model name and
 * unique ID given as arguments.
 */
public final class StandInPrinter {
    /** Offsets of structures A to D from the start of the reply, after the 34-byte header. */
    private static final int A = 34, B = 116, C = 138, D = 300;

    /** Listens for requests and answers each one until the process is stopped. */
    public static void main(String[] args) throws Exception {
        byte[] mac = null;
        byte[] ip = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (ni.isUp() && !ni.isLoopback() && ia.getAddress() instanceof Inet4Address) {
                    mac = ni.getHardwareAddress();
                    ip = ia.getAddress().getAddress();
                }
            }
        }
        try (DatagramSocket socket = new DatagramSocket(22222)) {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[64], 64);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(),
                        StandardCharsets.US_ASCII);
                if (!text.startsWith("STR_BCAST") || !text.startsWith("RQ", 16)) {
                    continue;
                }
                String version = text.substring(18, Math.min(24, text.length())).trim();
                byte[] reply = reply(version, mac, ip, args[0], args[1]);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        }
    }

    /**
     * Builds a reply: the header (tag, "RS" and the version, total length, offsets of the
     * structures), then each structure as a length word that counts itself and its fields.
     * A 1.0.0 reply is 302 bytes and its structure D holds no field; a newer one reaches the
     * unique ID. Fields that the program does not show stay zero.
     */
    static byte[] reply(String version, byte[] mac, byte[] ip, String model, String uniqueId) {
        boolean full = !version.equals("1.0.0");
        ByteBuffer reply = ByteBuffer.allocate(full ? 532 : 302);
        reply.put(ascii("STR_BCAST"));
        reply.position(16);
        reply.put(ascii("RS" + version));
        reply.position(24);
        reply.putShort((short) reply.capacity());
        reply.putShort((short) A).putShort((short) B).putShort((short) C).putShort((short) D);
        // Structure A: PAN, product, serial and module numbers and cassette precede the MAC
        // (a 10-byte field), then the IP address, subnet mask, gateway and DNS server.
        reply.putShort(A, (short) 82);
        reply.position(A + 2 + 16 + 8 + 8 + 8 + 2);
        reply.put(mac);
        reply.position(A + 2 + 16 + 8 + 8 + 8 + 2 + 10);
        reply.put(ip);
        reply.putShort(B, (short) 22);
        // Structure C: manufacturer and OEM names precede the model, then the firmware.
        reply.putShort(C, (short) 162);
        reply.position(C + 2 + 32 + 32);
        reply.put(ascii(model));
        // Structure D: SSID, Wi-Fi field, gateway IP, MAC list, gateway and LAN names precede
        // the unique ID.
        reply.putShort(D, (short) (full ? 232 : 2));
        if (full) {
            reply.position(D + 2 + 64 + 2 + 4 + 32 + 64 + 32);
            reply.put(uniqueId.getBytes(StandardCharsets.UTF_8));
        }
        return reply.array();
    }

    /** Returns the ASCII bytes of the text. */
    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}

package com.starmicronics.lanprinterdiscoverytool.probe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 
 * Builds broadcast packets for printer discovery. Constructs 
 * the packet based on the specified protocol version. 
 */
public final class PacketBuilder {
    /** Builds a broadcast packet for the specified protocol version.
     *  The packet includes the protocol version, a broadcast, and a fixed suffix. */
    public static byte[] buildBroadcastPacket(ProtocolVersion version) {
        // Use ArrayList for dynamic packet size handling
        List<Byte> packet = new ArrayList<>();
        String broadcast = "STR_BCAST";
        // Layout is a 16-byte zero-padded tag, an 8-byte zero-padded version field, then four
        // fixed bytes, for 28 bytes in all.
        byte[] bytes = broadcast.getBytes(StandardCharsets.US_ASCII);
        for (byte b : bytes) {
            packet.add(b);
        }

        // Pad the broadcast to a fixed length of 16 bytes
        for (int i = 0; i < 16 - broadcast.length(); i++) {
            // "STR_BCAST" is 9 ASCII bytes, so 7 zero bytes follow. String length equals byte
            // count only because the text is ASCII.
            packet.add((byte) 0x00);
        }

        // For example, "RQ4.0.0" is 7 bytes and gets one zero byte. Text longer than 8 gets no
        // padding and makes the packet longer.
        String protocolVersion = "RQ" + version.text;
        bytes = protocolVersion.getBytes(StandardCharsets.US_ASCII);
        for (byte b : bytes) {
            packet.add(b);
        }

        // Pad the protocol version to a fixed length of 8 bytes
        for (int i = 0; i < 8 - protocolVersion.length(); i++) {
            packet.add((byte) 0x00);
        }

        // The fixed bytes must stay last and in this order.
        packet.add((byte) 0x00); // Fixed value
        packet.add((byte) 0x1C); // Fixed value
        packet.add((byte) 0x64); // Fixed value
        packet.add((byte) 0x31); // Fixed value

        // Convert the List to a byte array and return it
        byte[] packetBytes = new byte[packet.size()];
        for (int i = 0; i < packet.size(); i++) {
            packetBytes[i] = packet.get(i);
        }
        return packetBytes;
    }
}

/*
 * Decodes one discovery reply into a PrinterInfo. parseResponse rejects replies that are shorter
 * than 302 bytes, that lack the STR_BCAST marker or that lack an "RS" version tag. It then reads a
 * two-byte total length at marker+24 and four two-byte structure offsets at marker+26 to
 * marker+33, all measured from the marker. Each of the four structures starts with a two-byte
 * length word followed by fixed-width fields, and each field is read only while the bytes consumed
 * so far stay below that length. Version, MAC, IP, model and unique ID are the values stored on
 * the result; readTrimmedString and toIpString turn field bytes into text.
 */
package com.starmicronics.lanprinterdiscoverytool.probe;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Parses printer discovery responses. Handles protocol versions 
 * 1.0.0 and 4.0.0.
 */
public final class ResponseParser {
    /**
     * Parses the provided response data and returns a PrinterInfo object.
     * Validates the data length and checks for the presence of the broadcast string.
     */
    public static PrinterInfo parseResponse(byte[] data, int length) {
        // Check if the response length meets the minimum requirement
        if (length < 302) {
            // length is the count of bytes actually received, and data may be a larger reused
            // buffer, so every length check uses this argument rather than data.length.
            return null;
        }

        // Convert byte array to string using ASCII charset
        String dataString = new String(data, StandardCharsets.US_ASCII);

        // Check if the response contains the required broadcast string
        int indexBcast = dataString.indexOf("STR_BCAST");
        // indexOf finds the first occurrence, and every later offset is measured from this index.
        if (indexBcast == -1) {
            return null;
        }

        // Extract the version information using regex
        String refString = "RS[0-9]\\.[0-9]\\.[0-9]";
        // The pattern allows one digit per part: "RS4.0.0" matches, but a tag with a two-digit
        // part such as "RS10.0.0" does not match at that spot.
        Pattern pattern = Pattern.compile(refString);
        Matcher matcher = pattern.matcher(dataString);
        if (matcher.find()) {
            // From here dataString holds only the matched tag, for example "RS4.0.0", which
            // substring(2) later turns into "4.0.0".
            dataString = matcher.group();
        } else {
            return null;
        }

        // Retrieve response length from the byte array
        byte[] responseLengthBytes = Arrays.copyOfRange(data, indexBcast + 24, indexBcast + 26);
        // BigInteger reads the two bytes as a big-endian signed value, so 0x01 0x2E gives 302,
        // while a first byte of 0x80 or more gives a negative number.
        int responseLength = new BigInteger(responseLengthBytes).intValue();
        // The declared response must fit inside the received bytes; with 302 received and the
        // marker at 0, a declared length of 310 is rejected.
        if (length < indexBcast + responseLength) {
            return null;
        }

        // Copy the relevant section of the byte array
        byte[] shortenedData = Arrays.copyOfRange(data, indexBcast, indexBcast + responseLength);

        // Create a new PrinterInfo object and set the version
        PrinterInfo printerInfo = new PrinterInfo();
        String version = dataString.substring(2);
        printerInfo.setVersion(version);

        // Extract the StructureA length and offset
        byte[] structureAStartBytes = Arrays.copyOfRange(shortenedData, 26, 28);
        // The offsets at 26, 28, 30 and 32 give where structures A, B, C and D begin within
        // shortenedData.
        int structureA = new BigInteger(structureAStartBytes).intValue();

        // Retrieve StructureA data length
        int structureAOffset = structureA;
        // The structure's first two bytes hold its declared length, and the length word itself
        // counts toward the bytes consumed.
        byte[] dataLengthAInBytes = Arrays.copyOfRange(shortenedData,
                structureAOffset,
                structureAOffset + 2);
        // If an offset points past the end of shortenedData, copyOfRange throws instead of
        // padding; a range that only runs past the end is padded with zeros.
        int dataLengthA = new BigInteger(dataLengthAInBytes).intValue();
        structureAOffset += 2;

        // Parse various fields in StructureA
        if (dataLengthA > (structureAOffset - structureA)) {
            byte[] structureAOffsetPANBytes = Arrays.copyOfRange(shortenedData,
                    structureAOffset,
                    structureAOffset + 16);
            String structureAOffsetPAN = readTrimmedString(structureAOffsetPANBytes);
            structureAOffset += 16;
            if (dataLengthA > (structureAOffset - structureA)) {
                byte[] structureAOffsetProductNumberBytes = Arrays.copyOfRange(shortenedData,
                        structureAOffset,
                        structureAOffset + 8);
                String structureAOffsetProductNumber = readTrimmedString(structureAOffsetProductNumberBytes);
                structureAOffset += 8;
                if (dataLengthA > (structureAOffset - structureA)) {
                    byte[] structureAOffsetSerialNumberBytes = Arrays.copyOfRange(shortenedData,
                            structureAOffset,
                            structureAOffset + 8);
                    String structureAOffsetSerialNumber = readTrimmedString(structureAOffsetSerialNumberBytes);
                    structureAOffset += 8;
                    if (dataLengthA > (structureAOffset - structureA)) {
                        byte[] structureAOffsetModuleNumberBytes = Arrays.copyOfRange(shortenedData,
                                structureAOffset,
                                structureAOffset + 8);
                        String structureAOffsetModuleNumber = readTrimmedString(structureAOffsetModuleNumberBytes);
                        structureAOffset += 8;
                        if (dataLengthA > (structureAOffset - structureA)) {
                            byte[] structureAOffsetCassetteBytes = Arrays.copyOfRange(shortenedData,
                                    structureAOffset,
                                    structureAOffset + 2);
                            Integer structureAOffsetCassette = null;
                            try {
                                String structureAOffsetCassetteString = readTrimmedString(structureAOffsetCassetteBytes);
                                // Two ASCII characters are parsed as a decimal number; blank or
                                // non-digit text throws NumberFormatException, which leaves the
                                // value null.
                                structureAOffsetCassette = Integer.parseInt(structureAOffsetCassetteString);
                            } catch (NumberFormatException e) {
                                // Leave the value unset
                            }
                            structureAOffset += 2;
                            if (dataLengthA > (structureAOffset - structureA)) {
                                // Extract MAC address from the data
                                byte[] macAddressBytes = Arrays.copyOfRange(shortenedData,
                                        structureAOffset,
                                        structureAOffset + 6);
                                // Each byte is written as two uppercase hex digits joined by
                                // colons, for example 00 11 22 AA BB CC gives "00:11:22:AA:BB:CC".
                                StringBuilder macAddressBuilder = new StringBuilder();
                                for(int j = 0; j < macAddressBytes.length; j++) {
                                  if (j > 0) {
                                    macAddressBuilder.append(":");
                                  }
                                  // For a Byte argument %X adds 256 to negative values, so 0xAB
                                  // prints as "AB" rather than a sign-extended int.
                                  macAddressBuilder.append(String.format("%02X", macAddressBytes[j]));
                                }
                                String macAddress = macAddressBuilder.toString();
                                printerInfo.setMac(macAddress);
                                // The offset advances 10 bytes though only 6 are read, so the 4
                                // bytes after the MAC are skipped.
                                structureAOffset += 10;
                                if (dataLengthA > (structureAOffset - structureA)) {
                                    // Extract IP address from the data
                                    byte[] ipAddressBytes = Arrays.copyOfRange(shortenedData,
                                            structureAOffset,
                                            structureAOffset + 4);
                                    String ipAddress = toIpString(ipAddressBytes);
                                    printerInfo.setIp(ipAddress);
                                    structureAOffset += 4;
                                    if (dataLengthA > (structureAOffset - structureA)) {
                                        byte[] structureAOffsetSubnetMaskBytes = Arrays.copyOfRange(shortenedData,
                                                structureAOffset,
                                                structureAOffset + 16);
                                        // This field is read as 16 bytes of text, unlike the
                                        // 4-byte binary addresses around it.
                                        String structureAOffsetSubnetMask = readTrimmedString(structureAOffsetSubnetMaskBytes);
                                        structureAOffset += 16;
                                        if (dataLengthA > (structureAOffset - structureA)) {
                                            byte[] structureAOffsetGatewayBytes = Arrays.copyOfRange(shortenedData,
                                                    structureAOffset,
                                                    structureAOffset + 4);
                                            String structureAOffsetGateway = toIpString(structureAOffsetGatewayBytes);
                                            structureAOffset += 4;
                                            if (dataLengthA > (structureAOffset - structureA)) {
                                                byte[] structureAOffsetDnsBytes = Arrays.copyOfRange(shortenedData,
                                                        structureAOffset,
                                                        structureAOffset + 4);
                                                String structureAOffsetDns = toIpString(structureAOffsetDnsBytes);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Parse StructureB data
        byte[] structureBStartBytes = Arrays.copyOfRange(shortenedData, 28, 30);
        // Structure B is parsed whatever happened in A, because each structure is found through
        // its own offset in the header.
        int structureB = new BigInteger(structureBStartBytes).intValue();

        // Retrieve StructureB data length
        int structureBOffset = structureB;
        byte[] dataLengthBInBytes = Arrays.copyOfRange(shortenedData,
                structureBOffset,
                structureBOffset + 2);
        int dataLengthB = new BigInteger(dataLengthBInBytes).intValue();
        structureBOffset += 2;

        // Parse various fields in StructureB
        if (dataLengthB > (structureBOffset - structureB)) {
            byte[] structureBOffsetDhcpBytes = Arrays.copyOfRange(shortenedData,
                    structureBOffset,
                    structureBOffset + 2);
            Boolean structureBOffsetDhcpBoolean = null;
            try {
                String structureBOffsetDhcp = readTrimmedString(structureBOffsetDhcpBytes);
                int dhcpValue = Integer.parseInt(structureBOffsetDhcp);
                // The text "0" maps to TRUE and "1" maps to FALSE; any other number leaves null.
                structureBOffsetDhcpBoolean = dhcpValue == 0 ? Boolean.TRUE : (dhcpValue == 1 ? Boolean.FALSE : null);
            } catch (NumberFormatException e) {
                // Leave the value unset
            }
            structureBOffset += 2;
            if (dataLengthB > (structureBOffset - structureB)) {
                byte[] structureBOffsetIPBytes = Arrays.copyOfRange(shortenedData,
                        structureBOffset,
                        structureBOffset + 4);
                String structureBOffsetIP = toIpString(structureBOffsetIPBytes);
                structureBOffset += 4;
                if (dataLengthB > (structureBOffset - structureB)) {
                    byte[] structureBOffsetNmBytes = Arrays.copyOfRange(shortenedData,
                            structureBOffset,
                            structureBOffset + 4);
                    String structureBOffsetNm = toIpString(structureBOffsetNmBytes);
                    structureBOffset += 4;
                    if (dataLengthB > (structureBOffset - structureB)) {
                        byte[] structureBOffsetGwBytes = Arrays.copyOfRange(shortenedData,
                                structureBOffset,
                                structureBOffset + 4);
                        String structureBOffsetGw = toIpString(structureBOffsetGwBytes);
                        structureBOffset += 4;
                        if (dataLengthB > (structureBOffset - structureB)) {
                            byte[] structureBOffsetRawAvailableBytes = Arrays.copyOfRange(shortenedData,
                                    structureBOffset,
                                    structureBOffset + 2);
                            Boolean structureBOffsetRawAvailableBoolean = null;
                            try {
                                String structureBOffsetRawAvailable = readTrimmedString(structureBOffsetRawAvailableBytes);
                                int rawAvailableValue = Integer.parseInt(structureBOffsetRawAvailable);
                                // Uses the same mapping as the field above: "0" gives TRUE, "1"
                                // gives FALSE, anything else gives null.
                                structureBOffsetRawAvailableBoolean = rawAvailableValue == 0 ? Boolean.TRUE
                                        : (rawAvailableValue == 1 ? Boolean.FALSE : null);
                            } catch (NumberFormatException e) {
                                // Leave the value unset
                            }
                            structureBOffset += 2;
                            if (dataLengthB > (structureBOffset - structureB)) {
                                byte[] structureBOffsetEncodeBytes = Arrays.copyOfRange(shortenedData,
                                        structureBOffset,
                                        structureBOffset + 2);
                                Boolean structureBOffsetEncodeBoolean = null;
                                try {
                                    String structureBOffsetEncode = readTrimmedString(structureBOffsetEncodeBytes);
                                    int encodeValue = Integer.parseInt(structureBOffsetEncode);
                                    structureBOffsetEncodeBoolean = encodeValue == 0 ? Boolean.TRUE
                                            : (encodeValue == 1 ? Boolean.FALSE : null);
                                } catch (NumberFormatException e) {
                                    // Leave the value unset
                                }
                                structureBOffset += 2;
                                if (dataLengthB > (structureBOffset - structureB)) {
                                    byte[] structureBOffsetAvahiBytes = Arrays.copyOfRange(shortenedData,
                                            structureBOffset,
                                            structureBOffset + 2);
                                    Boolean structureBOffsetAvahiBoolean = null;
                                    try {
                                        String structureBOffsetAvahi = readTrimmedString(structureBOffsetAvahiBytes);
                                        int avahiValue = Integer.parseInt(structureBOffsetAvahi);
                                        structureBOffsetAvahiBoolean = avahiValue == 0 ? Boolean.TRUE
                                                : (avahiValue == 1 ? Boolean.FALSE : null);
                                    } catch (NumberFormatException e) {
                                        // Leave the value unset
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Parse StructureC data
        byte[] structureCStartBytes = Arrays.copyOfRange(shortenedData, 30, 32);
        // In structure C the model text starts at C+2+32+32 = C+66, so it is read only when the
        // declared length of C is greater than 66.
        int structureC = new BigInteger(structureCStartBytes).intValue();

        // Retrieve StructureC data length
        int structureCOffset = structureC;
        byte[] dataLengthCInBytes = Arrays.copyOfRange(shortenedData,
                structureCOffset,
                structureCOffset + 2);
        int dataLengthC = new BigInteger(dataLengthCInBytes).intValue();
        structureCOffset += 2;

        // Parse various fields in StructureC
        if (dataLengthC > (structureCOffset - structureC)) {
            byte[] structureCOffsetManufacturerBytes = Arrays.copyOfRange(shortenedData,
                    structureCOffset,
                    structureCOffset + 32);
            String structureCOffsetManufacturer = readTrimmedString(structureCOffsetManufacturerBytes);
            structureCOffset += 32;
            if (dataLengthC > (structureCOffset - structureC)) {
                byte[] structureCOffsetOemBytes = Arrays.copyOfRange(shortenedData,
                        structureCOffset,
                        structureCOffset + 32);
                String structureCOffsetOem = readTrimmedString(structureCOffsetOemBytes);
                structureCOffset += 32;
                if (dataLengthC > (structureCOffset - structureC)) {
                    byte[] structureCOffsetPrinterBytes = Arrays.copyOfRange(shortenedData,
                            structureCOffset,
                            structureCOffset + 64);
                    String structureCOffsetPrinter = readTrimmedString(structureCOffsetPrinterBytes);
                    // Zero padding and surrounding spaces are already trimmed, so a model field of
                    // all zero bytes is stored as "".
                    printerInfo.setModel(structureCOffsetPrinter);
                    structureCOffset += 64;
                    if (dataLengthC > (structureCOffset - structureC)) {
                        byte[] structureCOffsetFirmwareBytes = Arrays.copyOfRange(shortenedData,
                                structureCOffset,
                                structureCOffset + 32);
                        String structureCOffsetFirmware = readTrimmedString(structureCOffsetFirmwareBytes);
                    }
                }
            }
        }

        // Parse StructureD data
        byte[] structureDStartBytes = Arrays.copyOfRange(shortenedData, 32, 34);
        // In structure D the unique ID starts at D+2+64+2+4+32+64+32 = D+200, so it is stored only
        // when the declared length of D is greater than 200.
        int structureD = new BigInteger(structureDStartBytes).intValue();

        // Retrieve StructureD data length
        int structureDOffset = structureD;
        byte[] dataLengthDInBytes = Arrays.copyOfRange(shortenedData,
                structureDOffset,
                structureDOffset + 2);
        int dataLengthD = new BigInteger(dataLengthDInBytes).intValue();
        structureDOffset += 2;

        // Parse various fields in StructureD
        if (dataLengthD > (structureDOffset - structureD)) {
            byte[] structureDOffsetSsidBytes = Arrays.copyOfRange(shortenedData,
                    structureDOffset,
                    structureDOffset + 64);
            String structureDOffsetSsid = readTrimmedString(structureDOffsetSsidBytes);
            structureDOffset += 64;
            if (dataLengthD > (structureDOffset - structureD)) {
                byte[] structureDOffsetWifiBytes = Arrays.copyOfRange(shortenedData,
                        structureDOffset,
                        structureDOffset + 2);
                // This two-byte field is read as a signed big-endian binary number, not as ASCII
                // digits like the flag fields in B.
                int structureDOffsetWifi = new BigInteger(structureDOffsetWifiBytes).intValue();
                structureDOffset += 2;
                if (dataLengthD > (structureDOffset - structureD)) {
                    byte[] structureDOffsetGwIpBytes = Arrays.copyOfRange(shortenedData,
                            structureDOffset,
                            structureDOffset + 4);
                    String structureDOffsetGwIp = toIpString(structureDOffsetGwIpBytes);
                    structureDOffset += 4;
                    if (dataLengthD > (structureDOffset - structureD)) {
                        byte[] structureDOffsetMacBytes = Arrays.copyOfRange(shortenedData,
                                structureDOffset,
                                structureDOffset + 32);
                        List<Byte> byteList = new ArrayList<>();
                        for (byte b : structureDOffsetMacBytes) {
                            byteList.add(b);
                        }
                        structureDOffset += 32;
                        if (dataLengthD > (structureDOffset - structureD)) {
                            byte[] structureDOffsetGatewayBytes = Arrays.copyOfRange(shortenedData,
                                    structureDOffset,
                                    structureDOffset + 64);
                            String structureDOffsetGateway = readTrimmedString(structureDOffsetGatewayBytes);
                            structureDOffset += 64;
                            if (dataLengthD > (structureDOffset - structureD)) {
                                byte[] structureDOffsetLanBytes = Arrays.copyOfRange(shortenedData,
                                        structureDOffset,
                                        structureDOffset + 32);
                                String structureDOffsetLan = readTrimmedString(structureDOffsetLanBytes);
                                structureDOffset += 32;
                                if (dataLengthD > (structureDOffset - structureD)) {
                                    try {
                                        byte[] structureDOffsetUlidBytes = Arrays.copyOfRange(shortenedData,
                                                structureDOffset,
                                                structureDOffset + 32);
                                        // Unlike the other text fields, this one is decoded as
                                        // UTF-8; trim() also removes trailing NUL characters,
                                        // because they are below U+0020.
                                        String structureDOffsetUlid = new String(structureDOffsetUlidBytes, StandardCharsets.UTF_8);
                                        printerInfo.setUniqueId(structureDOffsetUlid.trim());
                                    } catch (Exception e) {
                                        // An exception while reading the unique ID, such as a
                                        // start offset past the end of the data, stores an empty
                                        // string instead of null.
                                        printerInfo.setUniqueId("");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fields whose guards were never reached stay null on the result, and PrinterSearch never
        // merges replies whose MAC is null.
        return printerInfo;
    }

    /**
     * Helper method to read and trim strings from a byte array.
     * Removes leading and trailing null bytes.
     */
    private static String readTrimmedString(byte[] inputBytes) {
        // Zero bytes are stripped from both ends first, and trim() then removes whitespace; zero
        // bytes in the middle are kept.
        int startIndex = 0;
        int endIndex = inputBytes.length - 1;
        // Find the first non-null byte
        while (startIndex < inputBytes.length && inputBytes[startIndex] == 0) {
            // For example {0,'4','1',0,0} moves startIndex to 1 and endIndex to 2, which yields
            // "41".
            startIndex++;
        }
        // Find the last non-null byte
        while (endIndex >= 0 && inputBytes[endIndex] == 0) {
            // On an all-zero array startIndex ends at the length and endIndex at -1, so the check
            // below returns "".
            endIndex--;
        }
        // Check for empty string condition
        if (startIndex > endIndex) {
            // Return empty string if no non-null bytes are found
            return "";
        }
        // Extract and trim the string
        String trimmedString = new String(inputBytes, startIndex, endIndex - startIndex + 1,
                StandardCharsets.US_ASCII);
        return trimmedString.trim();
    }

    /** Helper method to convert a byte array to a string representation of an IP address. */
    private static String toIpString(byte[] bytes) {
        // Works for any number of bytes, and four bytes give a dotted quad.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // Masking with 0xFF makes each byte unsigned, so 0xC0 prints as 192 rather than -64.
            sb.append(bytes[i] & 0xFF);
        }
        return sb.toString();
    }
}

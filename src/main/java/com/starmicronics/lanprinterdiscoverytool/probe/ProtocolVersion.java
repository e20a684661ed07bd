package com.starmicronics.lanprinterdiscoverytool.probe;

/** 
 * Enum for the protocol version that is used for building 
 * the broadcast packet. 
 */
public enum ProtocolVersion {
    V1_0_0("1.0.0"),
    V4_0_0("4.0.0");

    /**
     * Appended after "RQ" in the request, so it must stay at most 6 ASCII characters to fit the
     * 8-byte field.
     */
    public final String text;

    /** Initializes the protocol version with the corresponding
     *  text value. */
    ProtocolVersion(String text) {
        this.text = text;
    }
}

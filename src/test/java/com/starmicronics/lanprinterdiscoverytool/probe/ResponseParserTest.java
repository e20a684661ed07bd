package com.starmicronics.lanprinterdiscoverytool.probe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Tests which discovery replies ResponseParser drops.
 */
public final class ResponseParserTest {
    /** Returns a 302-byte reply with the tag, "RS1.0.0" and the given declared length. */
    private static byte[] reply(int declaredLength) {
        byte[] data = new byte[302];
        byte[] tag = "STR_BCAST".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tag, 0, data, 0, tag.length);
        byte[] version = "RS1.0.0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, data, 16, version.length);
        data[24] = (byte) (declaredLength >> 8);
        data[25] = (byte) declaredLength;
        return data;
    }

    /** A reply that is too short, lacks the tag or the RS version, or is cut short gives null. */
    @Test
    public void dropsMalformedReplies() {
        assertNotNull(ResponseParser.parseResponse(reply(302), 302));

        assertNull(ResponseParser.parseResponse(reply(301), 301));

        byte[] noTag = reply(302);
        noTag[8] = 'X';
        assertNull(ResponseParser.parseResponse(noTag, 302));

        byte[] noVersion = reply(302);
        noVersion[17] = 'X';
        assertNull(ResponseParser.parseResponse(noVersion, 302));

        assertNull(ResponseParser.parseResponse(reply(303), 302));
    }
}

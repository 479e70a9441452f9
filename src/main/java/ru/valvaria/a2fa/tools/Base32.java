/*
 * Decodes base32 by shifting each character's 5-bit value into an int and emitting a byte whenever
 * 8 or more bits are waiting; bits left over at the end are dropped.
 */
package ru.valvaria.a2fa.tools;

import java.io.ByteArrayOutputStream;

/**
 * RFC 4648 base32, as otpauth secrets and jasticket keys are written. Letters of either case are
 * read, padding at the end is ignored; any other character throws IllegalArgumentException.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String str) {
        String data = str.trim().toUpperCase(java.util.Locale.ROOT).replaceAll("=+$", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : data.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0)
                throw new IllegalArgumentException("Not a base32 character: " + c);
            buffer = (buffer << 5) | value;
            bits += 5;
            // Example: "MY" gives 12 and 24, so the buffer is 408 with 10 bits. (408 >> 2) & 0xFF
            // = 102, the byte 'f', and the last 2 bits are dropped.
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}

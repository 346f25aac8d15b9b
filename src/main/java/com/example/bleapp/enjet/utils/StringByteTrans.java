/*
 * Turns byte arrays into upper-case hex text, two digits per byte, from a lookup table; the
 * service form reuses the spaced form and trims it.
 */
package com.example.bleapp.enjet.utils;

public class StringByteTrans {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Hex bytes with a space after each, for the log: {0x00, 0xAA} gives "00 AA ".
     */
    public static String byte2HexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask undoes sign extension: 0xAA is -86, -86 >> 4 is -6, and -6 & 0x0F is 10,
            // which gives 'A'. An empty array gives an empty string.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]).append(' ');
        }
        return sb.toString();
    }

    /**
     * The line written to the engine log file: the same hex bytes, with no trailing space.
     */
    public static String byte2HexStrService(byte[] data) {
        return byte2HexStr(data).trim();
    }
}

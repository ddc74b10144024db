/*
 * Patches a string inside a byte array in place, trying the old string's UTF-16LE bytes first and
 * its UTF-8 bytes second. replaceString finds the first match with findSequence, overwrites it
 * with the new string's bytes, and zero-fills the rest of the old span so the data keeps its size.
 * For UTF-16 it also rewrites a two-byte length just before the match. Every path returns the same
 * array it was given, whether edited or not.
 */
package com.sytebex.plugins.appmanager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BinaryXmlEditor {

    private static final String TAG = "CustomLog.BinaryXml";

    public static byte[] replaceString(byte[] data, String oldString, String newString) {
        if (data == null || oldString == null || newString == null) {
            return data;
        }

        // Compares char counts; since UTF-16LE uses two bytes per char, passing this check means
        // the new UTF-16 bytes fit in the old span, but UTF-8 byte lengths can still differ.
        if (newString.length() > oldString.length()) {
            PluginLogger.e(TAG, "Replacement string is longer than original, aborting edit to prevent corruption");
            return data;
        }

        byte[] oldBytesUtf16 = oldString.getBytes(StandardCharsets.UTF_16LE);
        byte[] oldBytesUtf8 = oldString.getBytes(StandardCharsets.UTF_8);

        // Only the lowest matching offset is used, so later copies of the string stay unchanged.
        int index = findSequence(data, oldBytesUtf16);

        if (index != -1) {
            PluginLogger.d(TAG, "Found placeholder string (UTF-16LE) at index: " + index);

            byte[] newStringBytes = newString.getBytes(StandardCharsets.UTF_16LE);

            if (index + newStringBytes.length > data.length) {
                PluginLogger.e(TAG, "Replacement would exceed buffer bounds");
                return data;
            }

            System.arraycopy(newStringBytes, 0, data, index, newStringBytes.length);

            // Example: "abc" (6 bytes) replaced by "xy" (4 bytes) writes 4 bytes, then zeroes
            // index+4 up to index+6.
            int nullStart = index + newStringBytes.length;
            int nullEnd = index + oldBytesUtf16.length;
            if (nullEnd <= data.length && nullStart < nullEnd) {
                Arrays.fill(data, nullStart, nullEnd, (byte) 0);
            }

            // The two bytes before the string are read as a little-endian character count.
            int lengthIndex = index - 2;
            if (lengthIndex >= 0 && index <= data.length) {
                short currentLength = ByteBuffer.wrap(data, lengthIndex, 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getShort();

                // The count is rewritten only when it equals the old length, so unrelated bytes
                // before a match are left alone; for "abc" to "xy" the prefix goes from 3 to 2.
                if (currentLength == oldString.length()) {
                    ByteBuffer.wrap(data, lengthIndex, 2)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) newString.length());

                    PluginLogger.d(TAG, "Updated string length prefix from " + currentLength + " to " + newString.length());
                }
            }

            return data;
        }

        // -------------------- UTF-8 Fallback --------------------
        int utf8Index = findSequence(data, oldBytesUtf8);
        if (utf8Index != -1) {
            PluginLogger.d(TAG, "Found placeholder string (UTF-8) at index: " + utf8Index);

            byte[] newStringBytes = newString.getBytes(StandardCharsets.UTF_8);

            // If the new bytes would overrun the old string's bytes, nothing is written, but the
            // data is still returned as if handled.
            if (newStringBytes.length <= oldBytesUtf8.length) {
                // The length prefix is left unchanged for UTF-8 strings
                System.arraycopy(newStringBytes, 0, data, utf8Index, newStringBytes.length);

                int nullStart = utf8Index + newStringBytes.length;
                int nullEnd = utf8Index + oldBytesUtf8.length;
                if (nullEnd <= data.length && nullStart < nullEnd) {
                    Arrays.fill(data, nullStart, nullEnd, (byte) 0);
                }
            }
            return data;
        }

        // Not found at all
        PluginLogger.w(TAG, "Placeholder string '" + oldString + "' NOT FOUND IN MANIFEST/RESOURCES.");

        return data;
    }

    /**
     * Returns -1 for a null or empty pattern or a source shorter than the pattern.
     */
    private static int findSequence(byte[] source, byte[] pattern) {
        if (source == null || pattern == null || pattern.length == 0 || source.length < pattern.length) {
            return -1;
        }

        // Naive scan that checks the first byte before comparing the rest and returns the first
        // full match.
        for (int i = 0; i <= source.length - pattern.length; i++) {
            if (source[i] == pattern[0]) {
                boolean match = true;
                for (int j = 1; j < pattern.length; j++) {
                    if (source[i + j] != pattern[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }
}

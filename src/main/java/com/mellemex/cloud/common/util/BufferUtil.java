package com.mellemex.cloud.common.util;

public class BufferUtil {

    /**
     * Upper-case hex of each byte, joined by the separator.
     */
    public static String dump(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}

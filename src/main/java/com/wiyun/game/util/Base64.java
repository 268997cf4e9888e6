package com.wiyun.game.util;

/**
 * Base64 without line breaks, as the local data files store it.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}

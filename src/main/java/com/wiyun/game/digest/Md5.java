/*
 * Wraps the platform MD5 MessageDigest and returns the 16-byte hash of a whole byte array in one
 * call.
 */
package com.wiyun.game.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array.
 */
public class Md5 {
    public static byte[] digest(byte[] data) {
        try {
            // Takes a new digest instance on each call, so no digest state is shared between
            // calls.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

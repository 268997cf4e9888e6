/*
 * Encrypts and decrypts byte arrays with TEA in CBC mode with PKCS#5 padding. encrypt packs the
 * key into four ints, may put a random IV in front, XORs each padded block with the previous
 * cipher block and enciphers it in place; decrypt undoes this and checks the padding. Both calls
 * must use the same deterministic setting, since it decides whether the first 8 bytes are read as
 * an IV.
 */
package com.wiyun.game.util;

import java.security.SecureRandom;

/**
 * TEA block cipher in CBC mode with PKCS#5 padding, keyed by 16 bytes. By default every encryption
 * starts from a random 8-byte IV, which is written in front of the cipher text. A deterministic
 * cipher uses a zero IV and writes none, so the same input always gives the same output.
 */
public class TeaCipher {
    private static final int DELTA = 0x9E3779B9;
    private static final int BLOCK = 8;

    private boolean deterministic;

    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public byte[] encrypt(byte[] data, byte[] key) {
        int[] k = toKey(key);
        byte[] iv = new byte[BLOCK];
        if (!deterministic) {
            new SecureRandom().nextBytes(iv);
        }
        // Padding is always 1 to 8 bytes, so decrypt can always read its length from the last
        // byte: a 5-byte input gets pad 3, and an 8-byte input gets a whole extra block of eight
        // 8s.
        int pad = BLOCK - data.length % BLOCK;
        int head = deterministic ? 0 : BLOCK;
        byte[] out = new byte[head + data.length + pad];
        System.arraycopy(iv, 0, out, 0, head);
        byte[] block = new byte[BLOCK];
        byte[] prev = iv;
        for (int off = 0; off < data.length + pad; off += BLOCK) {
            for (int i = 0; i < BLOCK; i++) {
                int idx = off + i;
                byte b = idx < data.length ? data[idx] : (byte) pad;
                block[i] = (byte) (b ^ prev[i]);
            }
            encipher(block, k);
            System.arraycopy(block, 0, out, head + off, BLOCK);
            // A copy is kept because block is overwritten in the next pass, and this cipher block
            // is the chain value for the next one.
            prev = block.clone();
        }
        return out;
    }

    /**
     * @return the plain bytes, or null if the data is not a whole number of blocks or its padding is wrong
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        int head = deterministic ? 0 : BLOCK;
        // At least one block must follow the IV, and the rest must split into whole blocks: a
        // 20-byte input with an IV leaves 12 bytes and returns null.
        if (data == null || data.length < head + BLOCK || (data.length - head) % BLOCK != 0) {
            return null;
        }
        int[] k = toKey(key);
        byte[] prev = new byte[BLOCK];
        System.arraycopy(data, 0, prev, 0, head);
        byte[] plain = new byte[data.length - head];
        byte[] block = new byte[BLOCK];
        for (int off = 0; off < plain.length; off += BLOCK) {
            System.arraycopy(data, head + off, block, 0, BLOCK);
            byte[] cipherBlock = block.clone();
            decipher(block, k);
            for (int i = 0; i < BLOCK; i++) {
                plain[off + i] = (byte) (block[i] ^ prev[i]);
            }
            prev = cipherBlock;
        }
        // The last byte gives the pad length, which must be 1 to 8 and must be repeated in each of
        // the last pad bytes.
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK) {
            return null;
        }
        for (int i = plain.length - pad; i < plain.length; i++) {
            if ((plain[i] & 0xff) != pad) {
                return null;
            }
        }
        byte[] result = new byte[plain.length - pad];
        System.arraycopy(plain, 0, result, 0, result.length);
        return result;
    }

    private static int[] toKey(byte[] key) {
        int[] k = new int[4];
        // Packs 16 key bytes big-endian into four ints; a shorter key repeats from its start, so
        // an 8-byte key gives k[2] and k[3] the same values as k[0] and k[1].
        for (int i = 0; i < 16; i++) {
            k[i / 4] = (k[i / 4] << 8) | (key[i % key.length] & 0xff);
        }
        return k;
    }

    private static void encipher(byte[] b, int[] k) {
        int v0 = toInt(b, 0), v1 = toInt(b, 4), sum = 0;
        for (int i = 0; i < 32; i++) {
            sum += DELTA;
            v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
            v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
        }
        putInt(b, 0, v0);
        putInt(b, 4, v1);
    }

    private static void decipher(byte[] b, int[] k) {
        // Starts from the sum reached after 32 wrapping additions of DELTA, and undoes the rounds
        // in reverse order, v1 before v0.
        int v0 = toInt(b, 0), v1 = toInt(b, 4), sum = DELTA * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
            sum -= DELTA;
        }
        putInt(b, 0, v0);
        putInt(b, 4, v1);
    }

    private static int toInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}

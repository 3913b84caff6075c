// Stand-in for the IntelliJ Platform's Ksuid (called members only).
package com.intellij.util.io;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/** K-sortable id: 4 bytes of seconds since 2014-05-13 and 16 random bytes, as 27 base62 characters. */
public final class Ksuid {
    private static final long EPOCH = 1_400_000_000L;
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Ksuid() {
    }

    public static String generate() {
        byte[] payload = new byte[16];
        RANDOM.nextBytes(payload);
        ByteBuffer bytes = ByteBuffer.allocate(20);
        bytes.putInt((int) (System.currentTimeMillis() / 1000 - EPOCH));
        bytes.put(payload);
        BigInteger n = new BigInteger(1, bytes.array());
        BigInteger base = BigInteger.valueOf(62);
        char[] out = new char[27];
        for (int i = out.length - 1; i >= 0; i--) {
            BigInteger[] qr = n.divideAndRemainder(base);
            out[i] = ALPHABET.charAt(qr[1].intValue());
            n = qr[0];
        }
        return new String(out);
    }
}

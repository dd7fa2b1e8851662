/*
 * Holds the 32 hello random bytes: all are filled from the SecureRandom, then the first four are
 * overwritten with the current Unix time in seconds, big-endian.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The hello random: gmt_unix_time and 28 random bytes (RFC 5246 7.4.1.2).
 */
final class HelloRandom {

    final byte[] randomBytes;

    HelloRandom(SecureRandom random) {
        randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        int time = (int) (System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
    }

    /**
     * Keeps the given array itself, as received from a peer.
     */
    HelloRandom(byte[] random) {
        randomBytes = random;
    }
}

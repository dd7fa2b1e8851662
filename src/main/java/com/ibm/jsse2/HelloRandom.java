package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The hello random: gmt_unix_time and 28 random bytes (RFC 5246 7.4.1.2).
 */
final class HelloRandom {

    final byte[] a;

    HelloRandom(SecureRandom random) {
        a = new byte[32];
        random.nextBytes(a);
        int time = (int) (System.currentTimeMillis() / 1000);
        a[0] = (byte) (time >> 24);
        a[1] = (byte) (time >> 16);
        a[2] = (byte) (time >> 8);
        a[3] = (byte) time;
    }

    HelloRandom(byte[] random) {
        a = random;
    }
}

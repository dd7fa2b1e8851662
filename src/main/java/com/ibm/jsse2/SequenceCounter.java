package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * A record sequence number (RFC 5246 §6.1): a 64-bit counter from 0 that must not wrap.
 */
final class SequenceCounter {

    private long value;

    byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * value is treated as unsigned, so -1L is the last value, 2^64 - 1. The call throws there
     * rather than wrapping to 0.
     */
    void increment() {
        if (value == -1L) {
            throw new IllegalStateException("sequence number overflow");
        }
        value++;
    }
}

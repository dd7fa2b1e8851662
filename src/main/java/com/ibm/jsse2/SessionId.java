/*
 * Wraps a session id byte array as a map key with content-based equals and hashCode. Both
 * constructors and getId copy the array, so a caller cannot change a key already held in a map.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A session id of 0 to 32 bytes.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    SessionId(SecureRandom random) {
        // Random ids always take the full 32 bytes.
        id = new byte[32];
        random.nextBytes(id);
    }

    int length() {
        return id.length;
    }

    byte[] getId() {
        return id.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionId && Arrays.equals(id, ((SessionId) other).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return Debug.toString(id);
    }
}

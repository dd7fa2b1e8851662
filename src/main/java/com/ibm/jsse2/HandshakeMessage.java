package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base of a hello extension (RFC 5246 7.4.1.4): its type, its encoded length and its encoding.
 */
abstract class HandshakeMessage {

    final ExtensionType type;

    HandshakeMessage(ExtensionType type) {
        this.type = type;
    }

    /** The whole encoded extension, 4-byte header included. */
    abstract int length();

    /**
     * Same as length(), header included.
     */
    int getLength() {
        return length();
    }

    abstract void writeTo(HandshakeOutput out) throws IOException;

    /**
     * Forwards to the HandshakeOutput form, so a subclass implements only that one.
     */
    void writeTo(HandshakeByteBuffer out) throws IOException {
        writeTo((HandshakeOutput) out);
    }
}

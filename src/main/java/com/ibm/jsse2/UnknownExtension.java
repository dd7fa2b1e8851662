/*
 * Keeps an extension body as raw bytes, so it can be carried and re-encoded without parsing. The
 * second constructor copies its array, so later changes to the caller's array don't reach it.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * An extension kept as its opaque bytes.
 */
final class UnknownExtension extends HandshakeMessage {

    private final byte[] data;

    UnknownExtension(HandshakeInput in, int len, ExtensionType type) throws IOException {
        super(type);
        data = in.readFully(len);
    }

    UnknownExtension(ExtensionType type, byte[] data) {
        super(type);
        this.data = data.clone();
    }

    @Override
    int length() {
        // Counts a 2-byte type and a 2-byte length ahead of the body.
        return 4 + data.length;
    }

    @Override
    void writeTo(HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        out.putBytes16(data);
    }

    @Override
    public String toString() {
        return "Extension " + type + ", data: " + Debug.toString(data);
    }
}

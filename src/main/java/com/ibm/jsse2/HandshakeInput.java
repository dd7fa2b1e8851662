/*
 * Wraps a stream and reads handshake fields from it. Integers are big-endian and built byte by
 * byte with readInt8, and vectors carry a 1-, 2- or 3-byte length prefix and are read through
 * readFully. Running out of data raises SSLProtocolException rather than returning -1 or a short
 * array.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads handshake data: big-endian integers and length-prefixed vectors (RFC 5246 4).
 */
class HandshakeInput extends InputStream {

    private final InputStream in;

    HandshakeInput(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    // hashes the handshake bytes read so far (the handshaker reads from an InputRecord)
    void digestNow() {
        ((InputRecord) in).flushPending();
    }

    int readInt8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Unexpected end of handshake data");
        }
        return b;
    }

    int readInt16() throws IOException {
        // Java evaluates the left operand first, so the first byte read is the high one: bytes
        // 0x01 0x02 give 258.
        return (readInt8() << 8) | readInt8();
    }

    int readInt24() throws IOException {
        return (readInt8() << 16) | readInt16();
    }

    /** Exactly len bytes. */
    byte[] readFully(int len) throws IOException {
        // readNBytes returns fewer bytes at the end of the stream instead of failing, hence the
        // length check.
        byte[] b = readNBytes(len);
        if (b.length != len) {
            throw new SSLProtocolException("Unexpected end of handshake data");
        }
        return b;
    }

    byte[] readBytes8() throws IOException {
        return readFully(readInt8());
    }

    byte[] readBytes16() throws IOException {
        return readFully(readInt16());
    }

    byte[] readBytes24() throws IOException {
        return readFully(readInt24());
    }

    /**
     * Same as readBytes16: a vector with a two-byte length.
     */
    byte[] readBytes() throws IOException {
        return readBytes16();
    }
}

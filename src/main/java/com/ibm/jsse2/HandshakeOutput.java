package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake data: big-endian integers and length-prefixed vectors (RFC 5246 4).
 * The put and write names are the same operations.
 */
class HandshakeOutput extends OutputStream {

    private final OutputStream out;

    HandshakeOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    // hashes the handshake bytes written so far (the handshaker writes to an OutputRecord)
    void updateHashes() {
        ((OutputRecord) out).doHashes();
    }

    void putInt8(int i) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so values above 255 wrap.
        write(i);
    }

    void putInt16(int i) throws IOException {
        // Big-endian: 0x1234 is written as 0x12 then 0x34.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) throws IOException {
        // b must be at most 255 bytes. Only the low 8 bits of its length are written.
        putInt8(b.length);
        write(b);
    }

    void putBytes16(byte[] b) throws IOException {
        // b must be at most 65535 bytes.
        putInt16(b.length);
        write(b);
    }

    void putBytes24(byte[] b) throws IOException {
        // b must be at most 16,777,215 bytes.
        putInt24(b.length);
        write(b);
    }

    /**
     * The write* names only forward to put*, so both give identical bytes.
     */
    void writeInt8(int i) throws IOException {
        putInt8(i);
    }

    void writeInt16(int i) throws IOException {
        putInt16(i);
    }

    void writeBytes16(byte[] b) throws IOException {
        putBytes16(b);
    }
}

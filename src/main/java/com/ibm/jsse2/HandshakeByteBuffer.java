/*
 * Lets HandshakeOutput write straight into a ByteBuffer at its position; a write beyond the
 * buffer's remaining space throws BufferOverflowException from put.
 */
package com.ibm.jsse2;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The handshake writer over a ByteBuffer (the engine's output).
 */
final class HandshakeByteBuffer extends HandshakeOutput {

    HandshakeByteBuffer(ByteBuffer buf) {
        super(new OutputStream() {
            @Override
            public void write(int b) {
                buf.put((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buf.put(b, off, len);
            }
        });
    }
}

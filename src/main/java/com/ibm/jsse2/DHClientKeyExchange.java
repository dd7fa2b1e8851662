/*
 * Carries the client's Diffie-Hellman public value as a handshake message of type 16. It is built
 * from a BigInteger on the sending side or read with a two-byte length on the receiving side. The
 * no-argument form sends an empty body, and messageLength and sendBody both depend on whether the
 * value is present.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * DH ClientKeyExchange: the client's public value Yc, or nothing when the client certificate holds it
 * (RFC 5246 7.4.7.2).
 */
final class DHClientKeyExchange extends Message {

    private final byte[] y;

    DHClientKeyExchange(BigInteger yc) {
        y = JsseUtil.unsigned(yc);
    }

    // implicit: an empty ClientDiffieHellmanPublic
    DHClientKeyExchange() {
        y = null;
    }

    DHClientKeyExchange(HandshakeInput in) throws IOException {
        // Reads a two-byte length, then the bytes of Yc.
        y = in.readBytes16();
    }

    BigInteger getClientPublicKey() {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or
        // more still gives a positive value.
        return new BigInteger(1, y);
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        // Two length bytes plus the value, e.g. 258 for a 256-byte Yc; 0 when implicit.
        return y == null ? 0 : 2 + y.length;
    }

    @Override
    void sendBody(HandshakeOutput out) throws IOException {
        if (y != null) {
            out.putBytes16(y);
        }
    }

    @Override
    void print(PrintStream out) {
        out.println("ClientKeyExchange (DH): Yc " + (y == null ? "implicit" : Debug.toString(y)));
    }
}

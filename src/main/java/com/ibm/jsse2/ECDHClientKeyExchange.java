/*
 * Carries the client's encoded elliptic-curve point as a handshake message of type 16. The point
 * is either encoded from an EC public key by ECDHCrypt or read with a one-byte length.
 * getPublicKey wraps the raw bytes in a PublicKey whose curve is left open, so the receiver
 * decides how to decode them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/**
 * ECDH ClientKeyExchange: the client's ephemeral point (RFC 4492 5.7).
 */
final class ECDHClientKeyExchange extends Message {

    private final byte[] point;

    ECDHClientKeyExchange(PublicKey ecPublicKey) {
        point = ECDHCrypt.encode((ECPublicKey) ecPublicKey);
    }

    ECDHClientKeyExchange(HandshakeInput in) throws IOException {
        // Reads a one-byte length, then the encoded point, so a point can be at most 255 bytes.
        point = in.readBytes8();
    }

    // the received point; ECDHCrypt.a(PublicKey) reads it on its own curve
    PublicKey getPublicKey() {
        return new Point(point);
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        // One length byte plus the point, e.g. 66 for a 65-byte point.
        return 1 + point.length;
    }

    @Override
    void sendBody(HandshakeOutput out) throws IOException {
        out.putBytes8(point);
    }

    @Override
    void print(PrintStream out) {
        out.println("ClientKeyExchange (ECDH): point " + Debug.toString(point));
    }

    // an EC public point whose curve is not known yet
    private static final class Point implements PublicKey {
        private static final long serialVersionUID = 1L;
        private final byte[] encoded;

        Point(byte[] encoded) {
            // Keeps the array as given; getPublicKey passes the message's own array.
            this.encoded = encoded;
        }

        @Override
        public String getAlgorithm() {
            return "EC";
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

        @Override
        public byte[] getEncoded() {
            // Returns a copy so callers cannot alter the stored point.
            return encoded.clone();
        }
    }
}

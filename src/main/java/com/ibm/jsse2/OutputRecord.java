package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One outgoing TLS record of a content type: the plaintext is written after room for the
 * 5-byte header, then MACed, encrypted in place and written out (RFC 5246 §6.2).
 */
class OutputRecord extends ByteArrayOutputStream {

    static final int headerSize = 5;
    static final int maxDataSize = 16384;
    // room for the largest MAC, an explicit IV or nonce, padding or a GCM tag
    private static final int maxExpansion = 48 + 64;

    private final byte contentType;
    private ProtocolDefaults version = ProtocolDefaults.DEFAULT_TLS;
    private HandshakeHash handshakeHash;
    private int lastHashed;

    OutputRecord(byte contentType) {
        // Sized for the header, a full 16384-byte fragment and the largest expansion, so a full
        // record normally needs no growth.
        super(headerSize + maxDataSize + maxExpansion);
        this.contentType = contentType;
        reset();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        // count starts past the header, so plaintext lands at offset 5 and write fills the header
        // in later.
        count = headerSize;
        lastHashed = count;
    }

    void setVersion(ProtocolDefaults version) {
        this.version = version;
    }

    void setHandshakeHash(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    boolean isEmpty() {
        // Empty means nothing has been written past the 5 header bytes.
        return count == headerSize;
    }

    // room left for plaintext in this record
    int availableDataBytes() {
        // Example: after 100 plaintext bytes count is 105, leaving 16384 - 100 = 16284.
        return maxDataSize - (count - headerSize);
    }

    // handshake bytes read by InputRecord go to the handshake hash
    void update(byte[] b, int off, int len) {
        handshakeHash.update(b, off, len);
    }

    // hashes the handshake bytes written since the last call
    void doHashes() {
        if (count > lastHashed) {
            // Only bytes past lastHashed are hashed, so a repeated call never hashes anything
            // twice.
            handshakeHash.update(buf, lastHashed, count - lastHashed);
            lastHashed = count;
        }
    }

    void addMAC(CipherSpec mac) {
        if (mac.macLength() != 0) {
            // The MAC covers only the plaintext after the header and is appended to it, so it must
            // come before encrypt.
            byte[] tag = mac.computeMac(contentType, buf, headerSize, count - headerSize, false);
            super.write(tag, 0, tag.length);
        }
    }

    void encrypt(CipherBox box) {
        // Grows the buffer so the cipher can expand the fragment in place.
        if (buf.length < count + maxExpansion) {
            buf = Arrays.copyOf(buf, count + maxExpansion);
        }
        // encrypt returns the new fragment length; count becomes the header plus that.
        count = headerSize + box.encrypt(buf, headerSize, count - headerSize, contentType);
    }

    // writes header and fragment, then starts the next record; content-free records are not sent
    void write(OutputStream out) throws IOException {
        if (isEmpty()) {
            return;
        }
        int length = count - headerSize;
        buf[0] = contentType;
        buf[1] = version.major;
        buf[2] = version.minor;
        // Big-endian two-byte length: 16384 gives 0x40, 0x00.
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
        out.write(buf, 0, count);
        // Leaves the buffer ready for the next record of the same content type.
        reset();
    }
}

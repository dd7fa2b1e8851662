package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of one direction of a connection (RFC 5246 §6.2.3.1, SSLv3 MAC), with its sequence number.
 */
final class CipherSpec {

    static final CipherSpec NULL = new CipherSpec();

    private final CipherSuite.MacAlg macAlg;
    private final ProtocolDefaults version;
    private final Mac mac;
    private final SequenceCounter sequence = new SequenceCounter();
    // seq_num, type, version (TLS only), length
    private final byte[] header;

    private CipherSpec() {
        macAlg = CipherSuite.M_NULL;
        version = null;
        mac = null;
        header = null;
    }

    CipherSpec(ProtocolDefaults version, CipherSuite.MacAlg macAlg, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.macAlg = macAlg;
        this.version = version;
        boolean tls = version.code >= ProtocolDefaults.TLS_10.code;
        // The header holds the 8-byte sequence number, the type and the 2-byte length. TLS adds
        // the 2-byte version, so it is 13 bytes instead of SSLv3's 11.
        header = new byte[tls ? 13 : 11];
        // A MAC of size 0 builds no Mac, and computeMac then returns an empty array.
        mac = macAlg.size == 0 ? null : Mac.getInstance((tls ? "Hmac" : "SslMac") + macAlg.name);
        if (mac != null) {
            mac.init(key);
        }
    }

    int macLength() {
        return macAlg.size;
    }

    int blockLength() {
        return macAlg.hashBlockSize;
    }

    int minimalPaddingLength() {
        return macAlg.minimalPaddingSize;
    }

    /**
     * The MAC of a record fragment; the sequence number steps on. With updateOnly, only hashes
     * the given bytes (constant-time dummy work) and leaves the sequence number alone.
     */
    byte[] computeMac(byte type, byte[] buf, int off, int len, boolean updateOnly) {
        if (mac == null) {
            return new byte[0];
        }
        if (!updateOnly) {
            // The current number is hashed and then stepped, so each record uses its number once.
            // The header and the Mac are shared by every call, so calls must not overlap.
            System.arraycopy(sequence.toBytes(), 0, header, 0, 8);
            header[8] = type;
            if (header.length == 13) {
                header[9] = version.major;
                header[10] = version.minor;
            }
            // Big-endian 16-bit length, e.g. 300 gives 0x01, 0x2c.
            header[header.length - 2] = (byte) (len >> 8);
            header[header.length - 1] = (byte) len;
            mac.update(header);
            sequence.increment();
        }
        // doFinal also resets the Mac, ready for the next record.
        mac.update(buf, off, len);
        return mac.doFinal();
    }
}

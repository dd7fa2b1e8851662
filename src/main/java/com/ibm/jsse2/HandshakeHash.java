package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The handshake hash: keeps all handshake bytes so far, so any hash can be taken over them
 * (MD5 and SHA-1 before TLS 1.2, the PRF hash in TLS 1.2).
 */
final class HandshakeHash {

    /**
     * Every byte is kept rather than fed to a running digest. That way the hash can be chosen
     * after the suite is known, as TLS 1.2 needs.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    void update(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    /**
     * Drops everything so far, so later digests cover only bytes added after this call.
     */
    void reset() {
        data.reset();
    }

    // MD5 over the handshake so far
    MessageDigest md5() {
        return hashed("MD5");
    }

    // SHA-1 over the handshake so far
    MessageDigest sha() {
        return hashed("SHA-1");
    }

    // all handshake bytes so far
    byte[] getData() {
        return data.toByteArray();
    }

    byte[] digest(String hashAlgorithm) {
        return hashed(hashAlgorithm).digest();
    }

    /**
     * Each call hashes the whole buffer anew. Callers may add more bytes to the returned digest
     * without changing this hash.
     */
    private MessageDigest hashed(String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data.toByteArray());
            return md;
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }
}

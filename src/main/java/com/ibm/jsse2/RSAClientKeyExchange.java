/*
 * Builds or parses the RSA ClientKeyExchange message. The client constructor makes a 48-byte
 * premaster secret, stamps the ClientHello version into its first two bytes and encrypts it with
 * the server's public key. The server constructor reads the ciphertext and decrypts it with its
 * private key, putting a random secret in its place on any problem. Both constructors leave the
 * secret in preMaster, and messageLength and sendBody frame the ciphertext one way for SSLv3 and
 * another for later versions.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLKeyException;

/**
 * RSA ClientKeyExchange: the premaster secret encrypted with the server's RSA key (RFC 5246 7.4.7.1).
 */
final class RSAClientKeyExchange extends Message {

    /**
     * The 48-byte premaster secret as a key of algorithm TlsRsaPremasterSecret, set by whichever
     * constructor ran.
     */
    SecretKey preMaster;
    private final ProtocolDefaults version;
    private final byte[] encrypted;

    // client: client_version (the ClientHello version) and 46 random bytes, encrypted
    RSAClientKeyExchange(ProtocolDefaults version, ProtocolDefaults helloVersion, SecureRandom random, PublicKey key) throws IOException {
        this.version = version;
        byte[] premaster = new byte[48];
        random.nextBytes(premaster);
        premaster[0] = helloVersion.major;
        premaster[1] = helloVersion.minor;
        try {
            Cipher cipher = JsseProviders.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = cipher.doFinal(premaster);
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLKeyException("RSA premaster secret encryption failed").initCause(e);
        }
        preMaster = new SecretKeySpec(premaster, "TlsRsaPremasterSecret");
    }

    // Server. A failed decryption, a wrong length or (when expected has a real code) a wrong version go on
    // with a random premaster, so that the handshake fails only at Finished (the RFC's countermeasure).
    RSAClientKeyExchange(ProtocolDefaults version, ProtocolDefaults expected, SecureRandom random, HandshakeInput in, int len,
            PrivateKey key) throws IOException {
        this.version = version;
        // SSLv3 carries the ciphertext bare, so all len bytes are read; later versions prefix it
        // with a two-byte length, which readBytes16 uses.
        encrypted = version.code == ProtocolDefaults.SSL_3_CODE ? in.readFully(len) : in.readBytes16();
        byte[] fallback = new byte[48];
        random.nextBytes(fallback);
        // The version bytes are compared only when expected is non-null with a positive code; the
        // fallback then gets the same two leading bytes, so it passes the same comparison a
        // correct secret would.
        boolean check = expected != null && expected.code > 0;
        if (check) {
            fallback[0] = expected.major;
            fallback[1] = expected.minor;
        }
        byte[] premaster;
        try {
            Cipher cipher = JsseProviders.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            premaster = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException | RuntimeException e) {
            premaster = null;
        }
        if (premaster == null || premaster.length != 48
                || check && (premaster[0] != expected.major || premaster[1] != expected.minor)) {
            premaster = fallback;
        }
        preMaster = new SecretKeySpec(premaster, "TlsRsaPremasterSecret");
    }

    @Override
    int messageType() {
        return 16;
    }

    // SSLv3 sends the encrypted secret without its length
    @Override
    int messageLength() {
        return version.code == ProtocolDefaults.SSL_3_CODE ? encrypted.length : 2 + encrypted.length;
    }

    @Override
    void sendBody(HandshakeOutput out) throws IOException {
        if (version.code == ProtocolDefaults.SSL_3_CODE) {
            out.write(encrypted);
        } else {
            out.putBytes16(encrypted);
        }
    }

    @Override
    void print(PrintStream out) {
        out.println("ClientKeyExchange (RSA): " + encrypted.length + " encrypted bytes");
    }
}

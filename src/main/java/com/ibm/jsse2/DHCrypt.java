/*
 * Runs Diffie-Hellman for the handshake. Each instance generates its own key pair, either in the
 * peer's group p, g (client) or in a fresh group of a given bit size (server), and keeps the group
 * parameters from the generated public key. getPublicKey, getModulus and getBase supply the values
 * to send. getAgreedSecret combines the private key with the peer's Y into the premaster secret.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Diffie-Hellman key agreement of the handshake (RFC 5246 8.1.2).
 */
final class DHCrypt {

    private final KeyPair pair;
    private final DHParameterSpec params;

    // client: the server's group
    DHCrypt(BigInteger p, BigInteger g, SecureRandom random) {
        this(generate(new DHParameterSpec(p, g), 0, random));
    }

    // server: a group of the given size
    DHCrypt(int modulusBits, SecureRandom random) {
        this(generate(null, modulusBits, random));
    }

    private DHCrypt(KeyPair pair) {
        this.pair = pair;
        // Reading the parameters back from the generated key gives the server side the group the
        // generator chose.
        this.params = ((DHPublicKey) pair.getPublic()).getParams();
    }

    private static KeyPair generate(DHParameterSpec spec, int bits, SecureRandom random) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            if (spec != null) {
                kpg.initialize(spec, random);
            } else {
                kpg.initialize(bits, random);
            }
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Any JCA failure here is rethrown unchecked, so construction never throws a checked
            // exception.
            throw new ProviderException(e);
        }
    }

    // own public value Y
    BigInteger getPublicKey() {
        return ((DHPublicKey) pair.getPublic()).getY();
    }

    BigInteger getModulus() {
        return params.getP();
    }

    BigInteger getBase() {
        return params.getG();
    }

    // the premaster secret: Z without its leading zero bytes; check asks for 1 < peerY < p - 1
    SecretKey getAgreedSecret(BigInteger peerY, boolean check) throws IOException {
        BigInteger p = params.getP();
        // With p = 23 only 2 to 21 pass: 1 and p - 1 (22) give trivial secrets, and 0 or values of
        // p and above are outside the group.
        if (check && (peerY.compareTo(BigInteger.ONE) <= 0 || peerY.compareTo(p.subtract(BigInteger.ONE)) >= 0)) {
            throw new SSLHandshakeException("DH public value out of range");
        }
        try {
            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(pair.getPrivate());
            // The peer key is rebuilt with this side's p and g, so only Y comes from the peer.
            ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(peerY, p, params.getG())), true);
            byte[] z = ka.generateSecret();
            int zeros = 0;
            // The loop stops one short of the end, so an all-zero secret keeps a single zero byte;
            // e.g. 00 00 AB CD becomes AB CD.
            while (zeros < z.length - 1 && z[zeros] == 0) {
                zeros++;
            }
            return new SecretKeySpec(Arrays.copyOfRange(z, zeros, z.length), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            // Wraps JCA errors in a handshake exception that keeps the cause.
            throw (IOException) new SSLHandshakeException("DH key agreement failed").initCause(e);
        }
    }
}

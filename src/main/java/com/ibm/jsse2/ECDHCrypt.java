/*
 * Makes or holds one elliptic-curve key pair and derives the TLS premaster secret from it and a
 * peer's public key. A key pair comes from curve parameters, from a named curve's OID through
 * params, or from a certificate's pair. getAgreedSecret turns a peer key that is not an
 * ECPublicKey into one with decode, using the curve of its own public key, and then runs ECDH.
 * encode and decode convert between an ECPublicKey and the byte form 0x04 || X || Y.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Elliptic-curve Diffie-Hellman key agreement of the handshake (RFC 4492 5.10), and the SEC1
 * uncompressed point form the messages carry.
 */
final class ECDHCrypt {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    /**
     * Generation failures become an unchecked ProviderException, so callers of either generating
     * constructor see no checked exception.
     */
    ECDHCrypt(ECParameterSpec params, SecureRandom random) {
        KeyPair pair;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(params, random);
            pair = kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        privateKey = pair.getPrivate();
        publicKey = pair.getPublic();
    }

    ECDHCrypt(String curveOid, SecureRandom random) {
        this(namedParams(curveOid), random);
    }

    // fixed ECDH: the key pair of the certificate
    ECDHCrypt(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    // the premaster secret; a peer key that is not an ECPublicKey is a bare point on our curve (ECDHClientKeyExchange)
    SecretKey getAgreedSecret(PublicKey peer) throws IOException {
        try {
            if (!(peer instanceof ECPublicKey)) {
                // The peer's encoded bytes are read as an uncompressed point on the curve of the
                // own public key, so that key must be an ECPublicKey.
                peer = decode(((ECPublicKey) publicKey).getParams(), peer.getEncoded());
            }
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(privateKey);
            ka.doPhase(peer, true);
            return new SecretKeySpec(ka.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            // Any provider or point-format failure, including a peer point that decode rejects,
            // surfaces as a handshake failure.
            throw (IOException) new SSLHandshakeException("ECDH key agreement failed").initCause(e);
        }
    }

    private static ECParameterSpec namedParams(String oid) {
        try {
            return params(oid);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    static ECParameterSpec params(String oid) throws GeneralSecurityException {
        // A null OID fails with a checked exception here, which namedParams turns into a
        // ProviderException.
        if (oid == null) {
            throw new InvalidKeySpecException("unsupported curve");
        }
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec(oid));
        return ap.getParameterSpec(ECParameterSpec.class);
    }

    static ECPublicKey decode(ECParameterSpec params, byte[] point) throws GeneralSecurityException {
        // Bytes per coordinate, rounded up: a 256-bit field gives n = 32 and a 521-bit field gives
        // n = 66, so points are 65 or 133 bytes long.
        int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
        if (point.length != 2 * n + 1 || point[0] != 4) {
            throw new InvalidKeySpecException("not an uncompressed point");
        }
        // Bytes 1 to n are X and the rest are Y, both read as unsigned so that a leading byte of
        // 0x80 or more stays positive.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, n + 1)),
                new BigInteger(1, Arrays.copyOfRange(point, n + 1, point.length)));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
    }

    static byte[] encode(ECPublicKey key) {
        int n = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] point = new byte[2 * n + 1];
        point[0] = 4;
        fill(point, 1, n, key.getW().getAffineX());
        fill(point, n + 1, n, key.getW().getAffineY());
        return point;
    }

    private static void fill(byte[] out, int off, int n, BigInteger value) {
        byte[] b = JsseUtil.unsigned(value);
        // Right-aligns the value in its n-byte slot, and the slot's leading bytes stay zero from
        // the new array; a value longer than n bytes makes arraycopy throw.
        System.arraycopy(b, 0, out, off + n - b.length, b.length);
    }
}

package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.interfaces.DHKey;

/**
 * Static helpers of the handshake: digests, signatures, key sizes, byte vectors.
 */
final class JsseUtil {

    private JsseUtil() {
    }

    // digest of the peer's end-entity certificate, kept for the renegotiation check
    static MessageDigest getCertificateDigest() {
        return digest("SHA-256");
    }

    static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    // keeps the pairs this provider can sign and verify with
    static SignatureAlgorithmList getPermittedAlgorithms(SignatureAlgorithmList list) {
        // Null in gives null out, not an empty list.
        if (list == null) {
            return null;
        }
        List<byte[]> kept = new ArrayList<>();
        for (Object o : list.getAlgorithms()) {
            byte[] pair = (byte[]) o;
            String name = SignatureAlgorithmList.getAlgorithmName(pair);
            // Pairs without a known name are dropped, and so is every pair whose hash byte is 1
            // (MD5 in RFC 5246).
            if (name == null || pair[0] == 1) {
                continue;
            }
            try {
                // This only probes availability and discards the returned Signature; a missing
                // algorithm drops just that pair.
                JsseProviders.getSignature(name);
                kept.add(pair);
            } catch (NoSuchAlgorithmException e) {
                // not available here
            }
        }
        return new SignatureAlgorithmList(kept);
    }

    // key size in bits, -1 if unknown
    static int getKeySize(PublicKey key) {
        return size(key);
    }

    static int size(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            // For EC this is the field size, e.g. 256 for a curve over a 256-bit prime field.
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        return -1;
    }

    static SecureRandom getSecureRandom() {
        return JsseProviders.getSecureRandom();
    }

    // the local signature algorithms of TLS 1.2, best first
    static SignatureAlgorithmList getDefaultSignatureAlgorithms() {
        // Each code is the hash byte then the signature byte, e.g. 0x0401 is SHA-256 with RSA and
        // 0x0202 is SHA-1 with DSA.
        return new SignatureAlgorithmList(new int[] { 0x0401, 0x0403, 0x0501, 0x0503, 0x0601, 0x0603, 0x0301, 0x0303, 0x0402,
                0x0201, 0x0203, 0x0202 });
    }

    // The signature over the concatenated data. A named algorithm is TLS 1.2; null is the older choice by
    // key type: RSA signs MD5 and SHA-1 hashes of the data, DSA and ECDSA sign with SHA-1.
    static byte[] sign(String algorithm, PrivateKey key, SecureRandom random, byte[]... data)
            throws GeneralSecurityException {
        Signature sig = signature(algorithm, key.getAlgorithm());
        sig.initSign(key, random);
        update(sig, algorithm, key.getAlgorithm(), data);
        return sig.sign();
    }

    static boolean verify(String algorithm, PublicKey key, byte[] signature, byte[]... data)
            throws GeneralSecurityException {
        Signature sig = signature(algorithm, key.getAlgorithm());
        sig.initVerify(key);
        update(sig, algorithm, key.getAlgorithm(), data);
        // A signature that does not match returns false, but a malformed one can still throw.
        return sig.verify(signature);
    }

    private static Signature signature(String algorithm, String keyAlgorithm) throws NoSuchAlgorithmException {
        if (algorithm != null) {
            return JsseProviders.getSignature(algorithm);
        }
        switch (keyAlgorithm) {
        case "RSA":
            // NONEwithRSA, because update() feeds this signature the already computed MD5 and
            // SHA-1 values.
            return JsseProviders.getSignature("NONEwithRSA");
        case "DSA":
            return JsseProviders.getSignature("SHA1withDSA");
        case "EC":
            return JsseProviders.getSignature("SHA1withECDSA");
        default:
            // Key algorithms other than RSA, DSA and EC have no signature before TLS 1.2.
            throw new NoSuchAlgorithmException(keyAlgorithm);
        }
    }

    private static void update(Signature sig, String algorithm, String keyAlgorithm, byte[][] data)
            throws GeneralSecurityException {
        // Before TLS 1.2, RSA signs 36 bytes: the 16-byte MD5 of all parts, then their 20-byte
        // SHA-1.
        if (algorithm == null && keyAlgorithm.equals("RSA")) {
            MessageDigest md5 = digest("MD5"), sha = digest("SHA-1");
            for (byte[] d : data) {
                md5.update(d);
                sha.update(d);
            }
            sig.update(md5.digest());
            sig.update(sha.digest());
        } else {
            for (byte[] d : data) {
                sig.update(d);
            }
        }
    }

    // Signature name for a CertificateVerify before TLS 1.2: the handshake hashes are signed as they are
    static String rawSignature(String keyAlgorithm) throws NoSuchAlgorithmException {
        switch (keyAlgorithm) {
        case "RSA":
            return "NONEwithRSA";
        case "DSA":
            return "NONEwithDSA";
        case "EC":
            return "NONEwithECDSA";
        default:
            throw new NoSuchAlgorithmException(keyAlgorithm);
        }
    }

    // SSLv3 hash (RFC 6101 5.6.8/5.6.9): hash(master + pad2 + hash(handshake + sender + master + pad1));
    // md already holds the handshake messages. TLS uses the plain digest.
    static byte[] ssl3Hash(ProtocolDefaults v, MessageDigest md, byte[] sender, byte[] master) {
        if (v.code != ProtocolDefaults.SSL_3_CODE) {
            // digest() resets md, so every branch consumes the state md has accumulated.
            return md.digest();
        }
        // MD5, with its 16-byte digest, takes 48 pad bytes; SHA-1 takes 40.
        int padLength = md.getDigestLength() == 16 ? 48 : 40;
        byte[] pad = new byte[padLength];
        // A null sender leaves it out, as the CertificateVerify hash needs.
        if (sender != null) {
            md.update(sender);
        }
        md.update(master);
        Arrays.fill(pad, (byte) 0x36);
        md.update(pad);
        // digest() has reset md, so the same object computes the outer hash.
        byte[] inner = md.digest();
        md.update(master);
        Arrays.fill(pad, (byte) 0x5c);
        md.update(pad);
        md.update(inner);
        return md.digest();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    // each part with its two-byte length, as the ServerDHParams / ServerRSAParams vectors
    static byte[] vectors16(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            // A two-byte big-endian length goes before each part: a 3-byte part {1,2,3} gives 00
            // 03 01 02 03.
            out.write(p.length >> 8);
            out.write(p.length);
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    // big-endian magnitude without a leading zero byte
    static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, so 255 gives {0x00,0xFF},
        // trimmed to {0xFF}. Zero stays {0x00}.
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}

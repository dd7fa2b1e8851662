package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * supported_signature_algorithms in wire form (RFC 5246 7.4.1.4.1): a list of {hash, signature} byte pairs.
 */
final class SignatureAlgorithmList {

    private static final String[] HASHES = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    private static final String[] SIGNATURES = { null, "RSA", "DSA", "ECDSA" };

    private final List<byte[]> pairs;

    // codes are hash << 8 | signature, e.g. 513 = {sha1, rsa}
    SignatureAlgorithmList(int[] codes) {
        pairs = new ArrayList<>(codes.length);
        for (int code : codes) {
            // The cast keeps the low 8 bits: 1027 (0x0403) gives {4, 3}.
            pairs.add(new byte[] { (byte) (code >> 8), (byte) code });
        }
    }

    /**
     * This keeps the caller's list, not a copy.
     */
    SignatureAlgorithmList(List<byte[]> pairs) {
        this.pairs = pairs;
    }

    List getAlgorithms() {
        return pairs;
    }

    // true if a pair uses the signature family (1 rsa, 2 dsa, 3 ecdsa)
    boolean containsSignature(byte family) {
        for (byte[] pair : pairs) {
            if (pair[1] == family) {
                return true;
            }
        }
        return false;
    }

    // the JCA signature name of a pair, null if unknown here
    static String getAlgorithmName(byte[] pair) {
        // Masking makes bytes of 0x80 and up positive, so they fail the bounds test instead of
        // indexing negatively. {4, 1} gives "SHA256withRSA", and a 0 in either byte gives null.
        int hash = pair[0] & 0xff, sig = pair[1] & 0xff;
        if (hash >= HASHES.length || sig >= SIGNATURES.length || HASHES[hash] == null || SIGNATURES[sig] == null) {
            return null;
        }
        return HASHES[hash] + "with" + SIGNATURES[sig];
    }

    // true if the collection is empty or null, or holds the algorithm of that JCA name
    static boolean contains(Collection<SignatureAndHashAlgorithm> algorithms, String name) {
        if (algorithms == null || algorithms.isEmpty()) {
            return true;
        }
        for (SignatureAndHashAlgorithm alg : algorithms) {
            if (alg.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte[] pair : pairs) {
            // An unknown pair appears as "null".
            sb.append(sb.length() == 0 ? "" : ", ").append(getAlgorithmName(pair));
        }
        return sb.toString();
    }
}

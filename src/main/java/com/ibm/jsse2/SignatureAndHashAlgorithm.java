/*
 * Models one signature-and-hash pair. Enum constants give the wire codes, valueOf builds a pair
 * and its JCA name from two codes, and valuesOf and toList convert between this type and the
 * byte-pair lists of SignatureAlgorithmList. Unknown combinations still get an object with a
 * descriptive name, so a peer's list is kept whole and in wire order.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A SignatureAndHashAlgorithm pair of RFC 5246 7.4.1.4.1 with its JCA signature name.
 */
final class SignatureAndHashAlgorithm {

    enum HashAlgorithm {
        NONE(0), MD5(1), SHA1(2), SHA224(3), SHA256(4), SHA384(5), SHA512(6);

        /**
         * The wire code; ordinal order matches it, which valueOf relies on when indexing values().
         */
        final int id;

        HashAlgorithm(int id) {
            this.id = id;
        }
    }

    enum SignatureAlgorithm {
        ANONYMOUS(0), RSA(1), DSA(2), ECDSA(3);

        final int id;

        SignatureAlgorithm(int id) {
            this.id = id;
        }
    }

    private final int hashId;

    private final int signatureId;

    private final String name;

    /**
     * valueOf sets this to the 1-based position in the peer's list.
     */
    final int priority;

    SignatureAndHashAlgorithm(HashAlgorithm hash, SignatureAlgorithm signature, String jcaName, int priority) {
        this(hash.id, signature.id, jcaName, priority);
    }

    private SignatureAndHashAlgorithm(int hashId, int signatureId, String name, int priority) {
        this.hashId = hashId;
        this.signatureId = signatureId;
        this.name = name;
        this.priority = priority;
    }

    /** The pair of the two codes; id is its place in the peer's list. */
    static SignatureAndHashAlgorithm valueOf(int hash, int signature, int id) {
        HashAlgorithm[] hashes = HashAlgorithm.values();
        SignatureAlgorithm[] signatures = SignatureAlgorithm.values();
        String name;
        // MD5 is only signed with RSA (MD5withRSA)
        if (hash > 0 && hash < hashes.length && signature > 0 && signature < signatures.length
                && (hash > 1 || signature == 1)) {
            // For example, hash 4 with signature 1 gives "SHA256withRSA" from the enum names. Hash
            // 1 with signature 3 falls to the else branch, since MD5 pairs only with RSA, and so
            // does code 0 on either side (NONE, ANONYMOUS).
            name = hashes[hash] + "with" + signatures[signature];
        } else {
            // Hex is lowercase and unpadded; hash 8 with signature 7 reads "Unknown (hash:0x8,
            // signature:0x7)".
            name = "Unknown (hash:0x" + Integer.toHexString(hash) + ", signature:0x"
                    + Integer.toHexString(signature) + ")";
        }
        return new SignatureAndHashAlgorithm(hash, signature, name, id);
    }

    /** The algorithms of a wire-form list, in its order; none for null. */
    static Collection<SignatureAndHashAlgorithm> valuesOf(SignatureAlgorithmList list) {
        List<SignatureAndHashAlgorithm> algorithms = new ArrayList<>();
        if (list != null) {
            for (Object pair : list.getAlgorithms()) {
                byte[] codes = (byte[]) pair;
                // The 0xff mask reads codes as 0 to 255 rather than negative bytes. size()+1,
                // taken before the add, numbers the entries 1, 2, 3 in list order.
                algorithms.add(valueOf(codes[0] & 0xff, codes[1] & 0xff, algorithms.size() + 1));
            }
        }
        return algorithms;
    }

    /** The wire-form list of the algorithms. */
    static SignatureAlgorithmList toList(Collection<SignatureAndHashAlgorithm> algorithms) {
        List<byte[]> pairs = new ArrayList<>();
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            // The byte cast keeps the low 8 bits, which hold every wire code below 256.
            pairs.add(new byte[] { (byte) algorithm.hashId, (byte) algorithm.signatureId });
        }
        return new SignatureAlgorithmList(pairs);
    }

    static int getEncodedSize() {
        // One hash byte and one signature byte.
        return 2;
    }

    int getHashId() {
        return hashId;
    }

    int getSignatureId() {
        return signatureId;
    }

    /** The JCA signature name, such as SHA256withRSA. */
    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Maps between a signature algorithm name and its two-byte {hash, signature} code by going through
 * SignatureAndHashAlgorithm, so both directions use that class's names.
 */
package com.ibm.jsse2;

/**
 * A JCA signature algorithm name and its two-byte {hash, signature} code of RFC 5246 7.4.1.4.1.
 */
final class ByteEncoding {

    private ByteEncoding() {
    }

    static byte[] encode(String name) {
        // Searches every hash id from 1 up to SHA512's id and every signature id from 1 up to
        // ECDSA's id; the first pair whose name matches case-insensitively wins.
        for (int hash = 1; hash <= SignatureAndHashAlgorithm.HashAlgorithm.SHA512.id; hash++) {
            for (int sig = 1; sig <= SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA.id; sig++) {
                if (SignatureAndHashAlgorithm.valueOf(hash, sig, 0).getName().equalsIgnoreCase(name)) {
                    return new byte[] { (byte) hash, (byte) sig };
                }
            }
        }
        throw new IllegalArgumentException("Unknown signature algorithm: " + name);
    }

    static String decode(byte[] code) {
        // Masks each byte to 0..255 so codes above 127 are not passed as negative ids.
        return SignatureAndHashAlgorithm.valueOf(code[0] & 0xff, code[1] & 0xff, 0).getName();
    }
}

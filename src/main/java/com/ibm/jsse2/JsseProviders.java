/*
 * Thin JCA lookups used by the package for randomness, ciphers and signatures, each taken from the
 * first installed provider that supports the requested algorithm.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import javax.crypto.Cipher;

/**
 * JCA lookups of the provider.
 */
final class JsseProviders {

    private JsseProviders() {
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }
}

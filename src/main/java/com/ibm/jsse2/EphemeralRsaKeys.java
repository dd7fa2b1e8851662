package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Ephemeral RSA keys for a server whose own key can't be used for the key exchange:
 * 512 bits for export suites (RFC 2246 7.4.3), 2048 otherwise. Made once per context.
 */
final class EphemeralRsaKeys {

    private KeyPair exportKeys;
    private KeyPair keys;

    // null if no RSA key pair can be made
    synchronized KeyPair getKeyPair(boolean export, SecureRandom random) {
        KeyPair pair = export ? exportKeys : keys;
        if (pair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // The size depends only on export: 512 or 2048 bits.
                generator.initialize(export ? 512 : 2048, random);
                pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                return null;
            }
            if (export) {
                exportKeys = pair;
            } else {
                keys = pair;
            }
        }
        return pair;
    }
}

package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * TLS 1.2 ServerKeyExchange with ECDH parameters, signed with a named signature algorithm.
 */
final class ib extends eb.k_ {

    ib(x ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, String sigAlgName)
            throws GeneralSecurityException {
        super(ecdh, key, clientRandom, serverRandom, random, eb.i_.pair(dc.b(sigAlgName)));
    }
}

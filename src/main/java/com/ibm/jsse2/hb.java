package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * TLS 1.2 ServerKeyExchange with DH parameters, signed with a named signature algorithm.
 */
final class hb extends eb.j_ {

    hb(u dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, String sigAlgName)
            throws GeneralSecurityException {
        super(dh, key, clientRandom, serverRandom, random, eb.i_.pair(dc.b(sigAlgName)));
    }
}

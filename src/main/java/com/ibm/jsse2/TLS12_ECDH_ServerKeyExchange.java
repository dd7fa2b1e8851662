/*
 * Builds a TLS 1.2 ECDH ServerKeyExchange by turning the JCA signature name into its
 * signature-and-hash pair through TlsClientHandshaker and ServerKeyExchange.pair. The ECDH
 * parameters, key, randoms and generator go unchanged to the superclass constructor.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * TLS 1.2 ServerKeyExchange with ECDH parameters, signed with a named signature algorithm.
 */
final class TLS12_ECDH_ServerKeyExchange extends Message.ECDH_ServerKeyExchange {

    TLS12_ECDH_ServerKeyExchange(ECDHCrypt ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, String sigAlgName)
            throws GeneralSecurityException {
        super(ecdh, key, clientRandom, serverRandom, random, Message.ServerKeyExchange.pair(TlsClientHandshaker.getSignatureAndHashAlgorithm(sigAlgName)));
    }
}

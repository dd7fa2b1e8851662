/*
 * Builds a TLS 1.2 DH ServerKeyExchange by turning the JCA signature name into its
 * signature-and-hash pair through TlsClientHandshaker and ServerKeyExchange.pair. All other
 * arguments pass unchanged to the superclass constructor.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * TLS 1.2 ServerKeyExchange with DH parameters, signed with a named signature algorithm.
 */
final class TLS12_DH_ServerKeyExchange extends Message.DH_ServerKeyExchange {

    TLS12_DH_ServerKeyExchange(DHCrypt dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, String sigAlgName)
            throws GeneralSecurityException {
        super(dh, key, clientRandom, serverRandom, random, Message.ServerKeyExchange.pair(TlsClientHandshaker.getSignatureAndHashAlgorithm(sigAlgName)));
    }
}

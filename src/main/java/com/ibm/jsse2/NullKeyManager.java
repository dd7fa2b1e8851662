/*
 * A key manager with no keys, shared through one instance. Every alias lookup and every alias
 * choice returns null, and no certificate chain or private key is ever returned, so a handshake
 * that needs local credentials finds none.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The key manager of a context given none: it has no keys.
 */
final class NullKeyManager extends X509ExtendedKeyManager {

    /**
     * The single shared instance; the private constructor below keeps any other from being made.
     */
    static final NullKeyManager INSTANCE = new NullKeyManager();

    private NullKeyManager() {
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return null;
    }
}

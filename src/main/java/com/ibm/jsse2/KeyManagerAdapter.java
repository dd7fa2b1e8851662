/*
 * Lets a plain X509KeyManager serve where the extended interface is required. Every call forwards
 * to the wrapped manager unchanged, except the two engine methods. These have no engine form in
 * the plain interface, so they call the socket variants with a null socket. Alias choice for
 * engines therefore cannot depend on the connection.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * An X509ExtendedKeyManager over a plain X509KeyManager; engines get the socket-less choice.
 */
final class KeyManagerAdapter extends X509ExtendedKeyManager {

    /**
     * The wrapped manager; it is set once and each method delegates to it.
     */
    private final X509KeyManager km;

    KeyManagerAdapter(X509KeyManager km) {
        this.km = km;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return km.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return km.chooseClientAlias(keyTypes, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // The engine is dropped, and the wrapped manager sees null as the socket, as for a choice
        // made with no connection.
        return km.chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return km.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return km.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return km.chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return km.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return km.getPrivateKey(alias);
    }
}

/*
 * Builds the default key managers from the keystore file and password system properties, using the
 * platform's default KeyManagerFactory algorithm.
 */
package com.ibm.jsse2;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The key managers of the default context, over the javax.net.ssl.keyStore* system properties.
 */
final class DefaultKeyManagers {

    private DefaultKeyManagers() {
    }

    static KeyManager[] getKeyManagers() throws Exception {
        String file = System.getProperty("javax.net.ssl.keyStore", "");
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        // Without a keystore property the factory is initialized with a null store, leaving the
        // choice to the factory.
        KeyStore store = file.isEmpty() ? null : KeyStoreLoader.load("javax.net.ssl.keyStore", file);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A missing password property is passed as null rather than as an empty array.
        factory.init(store, password == null ? null : password.toCharArray());
        return factory.getKeyManagers();
    }
}

package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Key stores named by the standard javax.net.ssl system properties.
 */
final class KeyStoreLoader {

    private KeyStoreLoader() {
    }

    // The default trust store: javax.net.ssl.trustStore*, else the JDK's jssecacerts or cacerts.
    static KeyStore loadKeyStore(String debugOption) throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            File dir = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
            File jssecacerts = new File(dir, "jssecacerts");
            // jssecacerts wins over cacerts when it exists. cacerts is taken even if it is
            // missing, and the load then fails.
            file = (jssecacerts.exists() ? jssecacerts : new File(dir, "cacerts")).getPath();
        }
        if (Debug.isOn(debugOption))
            System.out.println("trustStore is: " + file);
        // The default trust store still takes its type, provider and password from the
        // javax.net.ssl.trustStore properties.
        return load("javax.net.ssl.trustStore", file);
    }

    // The store in file, its type, provider and password from the properties prefix + "Type" etc.;
    // the file "NONE" gives a store loaded from no stream (a token).
    static KeyStore load(String prefix, String file) throws Exception {
        String type = System.getProperty(prefix + "Type", KeyStore.getDefaultType());
        // An empty provider means the first installed provider that offers the type.
        String provider = System.getProperty(prefix + "Provider", "");
        String password = System.getProperty(prefix + "Password");
        char[] secret = password == null ? null : password.toCharArray();
        KeyStore store = provider.isEmpty() ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
        if (file.equals("NONE")) {
            store.load(null, secret);
        } else {
            // The stream is closed even when load throws.
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, secret);
            }
        }
        return store;
    }
}

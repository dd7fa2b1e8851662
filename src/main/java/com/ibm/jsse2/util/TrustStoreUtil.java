package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The trusted certificates of a key store.
 */
public final class TrustStoreUtil {

    private TrustStoreUtil() {
    }

    /**
     * The X.509 certificates of the trusted-certificate entries and the end certificates of the key entries.
     */
    public static Set<X509Certificate> getTrustedCerts(KeyStore keyStore) throws KeyStoreException {
        // Duplicates across aliases collapse, since certificates are compared by encoded form.
        Set<X509Certificate> certs = new HashSet<>();
        // getCertificate gives the trusted certificate of a trusted entry and the first chain
        // certificate of a key entry. Entries without one are skipped by the instanceof test.
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                certs.add((X509Certificate) cert);
            }
        }
        return certs;
    }
}

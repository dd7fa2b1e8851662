package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: applications reach the TLS classes of this package through it.
 */
public final class Jsse2Provider extends Provider {

    private static final long serialVersionUID = 1L;

    public Jsse2Provider() {
        super("Jsse2", "1.0", "TLS 1.0-1.2 provider");
        put("TrustManagerFactory.PKIX", TrustManagerFactoryImpl.class.getName());
        put("Alg.Alias.TrustManagerFactory.X509", "PKIX");
    }
}

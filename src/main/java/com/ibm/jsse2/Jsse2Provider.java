/*
 * Registers the provider's services: a PKIX trust manager factory that also answers to the X509
 * alias, one SSLContext class under each TLS and SSL protocol name, and a separate class for the
 * default context.
 */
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
        for (String protocol : new String[] { "TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "SSL", "SSLv3" })
            put("SSLContext." + protocol, "com.ibm.jsse2.SSLContextImpl");
        put("SSLContext.Default", "com.ibm.jsse2.DefaultSSLContext");
    }
}

/*
 * A trust manager that accepts no peer: both checks throw CertificateException whatever chain or
 * auth type they get, and the list of accepted issuers is empty.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of a context given none: it trusts no one.
 */
final class NullTrustManager implements X509TrustManager {

    static final NullTrustManager INSTANCE = new NullTrustManager();

    private NullTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh zero-length array rather than null: no issuer is accepted.
        return new X509Certificate[0];
    }
}

package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that also checks the peer's host name with an endpoint identification algorithm.
 */
public abstract class TrustManagerBase implements X509TrustManager {

    /**
     * Throws CertificateException if the chain isn't trusted for authType or doesn't match
     * peerHost under identificationAlgorithm.
     */
    public abstract void checkClientTrusted(X509Certificate[] chain, String authType, String peerHost,
            String identificationAlgorithm) throws CertificateException;

    public abstract void checkServerTrusted(X509Certificate[] chain, String authType, String peerHost,
            String identificationAlgorithm) throws CertificateException;
}

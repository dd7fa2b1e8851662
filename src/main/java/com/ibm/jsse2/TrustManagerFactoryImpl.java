/*
 * Makes one PKIXTrustManager per init. A KeyStore init uses the simple validator type over the
 * store, loading one through KeyStoreLoader when given null. A parameters init uses the PKIX type
 * over the caller's PKIXBuilderParameters. Each init replaces the earlier manager, and
 * engineGetTrustManagers hands out the current one.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import com.ibm.jsse2.util.BaseChainValidator;

/**
 * TrustManagerFactory "PKIX": makes a PKIXTrustManager. A KeyStore (null: the default trust store) gives the simple validator
 * (CertChainValidator); CertPathTrustManagerParameters give PkixChainBuilder.
 */
public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {

    private TrustManager trustManager;

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            try {
                keyStore = KeyStoreLoader.loadKeyStore("trustmanager");
            } catch (Exception e) {
                // Any loading failure, checked or unchecked, is wrapped so the caller sees the
                // KeyStoreException that engineInit declares.
                throw new KeyStoreException(e);
            }
        }
        trustManager = new PKIXTrustManager(BaseChainValidator.TYPE_SIMPLE, keyStore);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Other parameter kinds, and CertPath parameters that do not hold PKIXBuilderParameters,
        // are rejected before any manager is made, leaving an earlier manager in place.
        if (!(spec instanceof CertPathTrustManagerParameters)
                || !(((CertPathTrustManagerParameters) spec).getParameters() instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("CertPathTrustManagerParameters with PKIXBuilderParameters expected");
        }
        PKIXBuilderParameters params = (PKIXBuilderParameters) ((CertPathTrustManagerParameters) spec).getParameters();
        trustManager = new PKIXTrustManager(BaseChainValidator.TYPE_PKIX, params);
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // A call before either init fails here instead of returning an empty array.
        if (trustManager == null) {
            throw new IllegalStateException("TrustManagerFactory not initialized");
        }
        return new TrustManager[] { trustManager };
    }
}

package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the certificate-chain validators: the chain check of a subclass, then the end-entity purpose check.
 */
public abstract class BaseChainValidator {

    // the kinds getInstance chooses by (the validators' own type names are hidden, and empty)
    public static final String TYPE_SIMPLE = CertChainValidator.class.getSimpleName();

    public static final String TYPE_PKIX = PkixChainBuilder.class.getSimpleName();

    /**
     * Passed to toArray so the result is typed X509Certificate[]. One shared instance serves every
     * call because a zero-length array cannot be changed.
     */
    static final X509Certificate[] chainTemplate = new X509Certificate[0];

    final String variant;

    /**
     * Null means the current time is used. The field is volatile because it may be set on another
     * thread than the one validating; a validation reads it once.
     */
    volatile Date validationDate;

    private final CertPurposeChecker purposeChecker;

    BaseChainValidator(String type, String variant) {
        this.variant = variant;
        // the purpose is the variant, passed second
        this.purposeChecker = CertPurposeChecker.of(type, variant);
    }

    /**
     * A validator of the given kind (TYPE_SIMPLE or TYPE_PKIX) for the given purpose, trusting the given certificates.
     */
    public static BaseChainValidator getInstance(String kind, String purpose, Collection<X509Certificate> trustedCerts) {
        if (TYPE_SIMPLE.equals(kind)) {
            return new CertChainValidator(purpose, trustedCerts);
        }
        if (TYPE_PKIX.equals(kind)) {
            return new PkixChainBuilder(purpose, trustedCerts);
        }
        throw new IllegalArgumentException("unknown validator kind: " + kind);
    }

    /**
     * A PKIX validator for the given purpose with the given parameters.
     */
    public static BaseChainValidator getInstance(String kind, String purpose, PKIXBuilderParameters params) {
        if (!TYPE_PKIX.equals(kind)) {
            throw new IllegalArgumentException("PKIXBuilderParameters need the PKIX kind, not " + kind);
        }
        return new PkixChainBuilder(purpose, params);
    }

    /**
     * Validates the chain and checks the end-entity certificate for the purpose; returns the validated chain.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        // buildPath may return a different array than the one given, for instance with a trusted
        // issuer appended, so everything after this uses the returned chain.
        chain = buildPath(chain, otherCerts, constraints, parameter);
        // A chain of one certificate skips the purpose check. Only an end entity with an issuer in
        // the returned chain is checked.
        if (chain.length > 1) {
            purposeChecker.verify(chain[0], parameter);
        }
        return chain;
    }

    public abstract Collection getTrustedCertificates();

    abstract X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}

package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import sun.security.util.KeyUtil;

/**
 * Checks certificates against a compliance rule set.
 */
public final class ComplianceChecker {

    public enum Mode {
        /** NIST SP 800-131A: RSA, DSA and DH keys of 2048 bits or more, EC keys of 224 bits or more, no MD5 or SHA-1 signatures. */
        SP800_131
    }

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private ComplianceChecker() {
    }

    /**
     * True if every certificate's key and signature meet the rules of the mode (and the constraints, if given).
     */
    public static boolean isCompliant(X509Certificate[] certs, Mode mode, AlgorithmConstraints constraints) {
        // An empty array is compliant.
        for (X509Certificate cert : certs) {
            PublicKey key = cert.getPublicKey();
            // Keys whose algorithm name starts with "EC" need 224 bits; all others need 2048.
            // Example: a 256-bit EC key passes, a 1024-bit RSA key fails.
            int minSize = key.getAlgorithm().startsWith("EC") ? 224 : 2048;
            if (KeyUtil.getKeySize(key) < minSize) {
                return false;
            }
            // Locale.ROOT keeps the upper-casing independent of the default locale. The "MD"
            // prefix catches MD2 and MD5 names, and "SHA1" catches SHA1withRSA but not
            // SHA256withRSA.
            String sigAlg = cert.getSigAlgName().toUpperCase(Locale.ROOT);
            if (sigAlg.startsWith("MD") || sigAlg.startsWith("SHA1")) {
                return false;
            }
            if (constraints != null && !constraints.permits(SIGNATURE, cert.getSigAlgName(), null)) {
                return false;
            }
        }
        return true;
    }
}

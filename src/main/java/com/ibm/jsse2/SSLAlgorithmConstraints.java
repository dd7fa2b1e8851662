/*
 * Combines two sets of algorithm constraints. A check passes only when the caller's constraints,
 * if there are any, permit it and the JDK's TLS disabled-algorithms list also permits it. All
 * three permits forms apply the same rule, so a null caller set leaves only the disabled list.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * TLS-level algorithm constraints: the caller's own (if any) and the JDK's TLS disabled algorithms
 * (the certificate-path defaults are applied by the validators' own algorithm checkers).
 */
final class SSLAlgorithmConstraints implements AlgorithmConstraints {

    /**
     * Built once from the TLS disabled-algorithms security property and shared by every instance.
     */
    private static final java.security.AlgorithmConstraints tlsDisabled =
            new DisabledAlgorithmConstraints(DisabledAlgorithmConstraints.PROPERTY_TLS_DISABLED_ALGS);

    private final AlgorithmConstraints userConstraints;

    SSLAlgorithmConstraints(AlgorithmConstraints userConstraints) {
        this.userConstraints = userConstraints;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // The caller's constraints are asked first; when they refuse, && stops there and the
        // disabled list is not consulted.
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, parameters))
                && tlsDisabled.permits(primitives, algorithm, parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return (userConstraints == null || userConstraints.permits(primitives, key))
                && tlsDisabled.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters))
                && tlsDisabled.permits(primitives, algorithm, key, parameters);
    }
}

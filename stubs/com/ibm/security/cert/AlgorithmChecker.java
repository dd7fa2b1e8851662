// Stand-in for the outside certificate-path algorithm checker; hands on to the JDK's sun.security.provider.certpath.AlgorithmChecker (default constraints: jdk.certpath.disabledAlgorithms).
package com.ibm.security.cert;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(TrustAnchor anchor) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, (String) null);
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null, null);
    }

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(constraints, null);
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}

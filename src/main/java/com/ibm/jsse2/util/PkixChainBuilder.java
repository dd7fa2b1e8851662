/*
 * Builds and checks X.509 certificate chains with the PKIX algorithm against a set of trusted
 * certificates. Both constructors turn the trust material into three shared structures: a set of
 * trusted certificates, PKIX builder parameters, and a map from subject name to trusted public
 * keys. buildPath first walks the given chain in order. If it reaches a trusted certificate, or a
 * last certificate whose issuer key is trusted, it runs validatePath on that part of the chain. If
 * the chain is out of order, or no anchor turns up, it gives every certificate to a PKIX path
 * builder in buildWithCertStore. Both routes return the checked chain with the anchor's
 * certificate appended.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class PkixChainBuilder extends BaseChainValidator {

    private static final boolean ENABLED;

    static {
        ENABLED = true;

    }

    /**
     * When the first constructor gets a Set, this holds the caller's own Set, not a copy. Later
     * changes to it show up here, but not in params or keysBySubject, which are built only once.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters params;
    private int chainLength = -1;
    /**
     * Several trusted certificates with the same subject add their keys to one list. A certificate
     * then counts as trusted when both its subject and its key match, even if it is not one of the
     * trusted certificates itself.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;
    /**
     * When false, verifyWithAnyKey accepts any issuer name that has keys, without checking the
     * signature.
     */
    private boolean verifySignatures = false;
    private static final String[] STRINGS;

    static {
        // Each entry is decoded once when the class loads, and the rest of the code uses entries
        // only by index.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so the character at index 5 uses the same
            // mask as the one at index 0.
            switch (i % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    PkixChainBuilder(String purpose, Collection<X509Certificate> trustedCertificates) {
        super(STRINGS[0], purpose);

        // A Set is stored as-is; any other collection is copied into a HashSet so that membership
        // checks are fast.
        if (trustedCertificates instanceof Set) {
            this.trustedCerts = (Set<X509Certificate>) trustedCertificates;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(trustedCertificates);
        }

        // Each anchor is made with no name constraints. PKIXBuilderParameters rejects an empty
        // anchor set, which ends up as the RuntimeException below.
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate trust : trustedCertificates) {
            trustAnchors.add(new TrustAnchor(trust, null));
        }
        try {
            this.params = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(STRINGS[8] + e.toString(), e);
        }

        // Only this constructor turns off revocation checking; the other one keeps the caller's
        // setting.
        disableRevocation(purpose);

        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustAnchor : trustedCertificates) {
            X500Principal subject = trustAnchor.getSubjectX500Principal();
            List<PublicKey> keys = null;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustAnchor.getPublicKey());
        }

        try {
            this.certFactory = CertificateFactory.getInstance(STRINGS[5]);
        } catch (CertificateException e) {
            throw new RuntimeException(STRINGS[7], e);
        }

        // Whether signatures are checked depends only on the purpose string, fixed at
        // construction.
        this.verifySignatures = purpose.equals(STRINGS[6]);
    }

    PkixChainBuilder(String purpose, PKIXBuilderParameters params) {
        super(STRINGS[0], purpose);

        this.trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor ta : params.getTrustAnchors()) {
            final X509Certificate trustedCertificate = ta.getTrustedCert();
            // Anchors given only as a name and a key have no certificate. They are left out of
            // trustedCerts and keysBySubject, but they remain anchors inside params.
            if (null != trustedCertificate) {
                trustedCerts.add(trustedCertificate);
            }
        }

        // The caller's parameters object is shared, not copied, so buildPath clones it before
        // every change.
        this.params = params;

        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustAnchor : trustedCerts) {
            X500Principal subject = trustAnchor.getSubjectX500Principal();
            List<PublicKey> keys = null;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustAnchor.getPublicKey());
        }

        try {
            this.certFactory = CertificateFactory.getInstance(STRINGS[5]);
        } catch (CertificateException e) {
            throw new RuntimeException(STRINGS[7], e);
        }

        this.verifySignatures = purpose.equals(STRINGS[6]);
    }

    @Override
    public Collection getTrustedCertificates() {
        return this.trustedCerts;
    }

    /**
     * @return the length of the last validated chain
     */
    public int getChainLength() {

        // Only validatePath sets this. A direct anchor hit or a cert-store build leaves the
        // previous value, and the value starts at -1.
        return this.chainLength;
    }

    private void disableRevocation(String purpose) {

        this.params.setRevocationEnabled(false);
    }

    /**
     * @return the builder parameters used for path validation
     */
    public PKIXBuilderParameters getParameters() {
        return params;
    }

    @Override
    X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> stores, AlgorithmConstraints constraints, Object param) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(STRINGS[9]);
        }
        // A clone is used so that the algorithm checker, date, target constraints, cert stores and
        // anchors added for this call stay out of the shared params.
        PKIXBuilderParameters buildParams = (PKIXBuilderParameters) this.params.clone();
        if (constraints != null) {
            buildParams.addCertPathChecker(new AlgorithmChecker(constraints));
        }

        // prev holds the issuer of the previous certificate. Each later subject must equal it, or
        // the chain is treated as unordered.
        X500Principal prev = null;
        int count = 0;
        for (; count < chain.length; count++) {
            X509Certificate cert = chain[count];
            X500Principal subject = cert.getSubjectX500Principal();

            if (count != 0 && !subject.equals(prev)) {
                // need to switch to unordered chain
                return buildWithCertStore(chain, stores, buildParams);

            }
            // check if trusted
            if (this.trustedCerts.contains(cert) || (keysBySubject.containsKey(subject) && keysBySubject.get(subject).contains(cert.getPublicKey()))) {
                // count now holds the index of the first trusted certificate, which is also the
                // number of certificates before it.
                break;
            }
            prev = cert.getIssuerX500Principal();
        }

        if (count == 0) {
            // the end cert is a direct trust anchor.
            return new X509Certificate[] { chain[0] };
        } else if (count < chain.length) {
            // create prefix chain of the certs before the trusted one,
            // excluding the trusted cert itself.

            X509Certificate[] shortchain = new X509Certificate[count];
            System.arraycopy(chain, 0, shortchain, 0, count);
            // For example, with chain [E, I, R] where only R is trusted, the scan stops at count
            // 2. It validates [E, I], and appendTrustAnchor adds R, giving [E, I, R].
            return validatePath(shortchain, buildParams);
        } else {
            // here if count == chain.length
            // did not find trust anchor or trusted cert by scanning
            // check if the last cert in chain can be verified by a trusted key
            // whose subject is the issuer of the last cert in chain
            X509Certificate last = chain[chain.length - 1];
            X500Principal lastIssuer = last.getIssuerX500Principal();
            X500Principal lastSubject = last.getSubjectX500Principal();
            // A self-issued last certificate is left out here: it would have matched the subject
            // check during the scan if its key were trusted.
            if (this.keysBySubject.containsKey(lastIssuer) && !lastIssuer.equals(lastSubject)) {
                List<PublicKey> candidates = this.keysBySubject.get(lastIssuer);
                // Even when a key matches, the whole chain still goes through full PKIX
                // validation; this check only decides which path to take.
                if (verifyWithAnyKey(candidates, last)) {
                    return validatePath(chain, buildParams);
                }
            }
            if (verifySignatures) {
                // validate the rest of the chain against its last cert so that a specific error is reported
                if (chain.length > 1) {
                    X509Certificate[] reducedChain = new X509Certificate[chain.length - 1];
                    System.arraycopy(chain, 0, reducedChain, 0, reducedChain.length);
                    try {
                        // The chain's last certificate becomes the only anchor, so validatePath
                        // reports exactly which link inside the chain fails.
                        buildParams.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                    } catch (InvalidAlgorithmParameterException e) {
                        // invalid algorithm as a result of a bad given chain
                        throw new CertificateException(e);
                    }
                    validatePath(reducedChain, buildParams);
                }
                // Reached even when the reduced chain validates, because the chain still does not
                // lead to a trusted certificate.
                throw new CertChainException(CertChainException.genericFailure);
            } else {
                // cert stores only
                return buildWithCertStore(chain, stores, buildParams);
            }
        }

    }

    private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert) {

        // The first key whose verify call raises no exception wins. Any exception, including a
        // provider or key-type failure, just moves on to the next key.
        if (verifySignatures) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    // try with next key
                }
            }
            return false;
        } else { // bypass verification
            return true;
        }
    }

    private static X509Certificate[] appendTrustAnchor(CertPath path, TrustAnchor anchor) throws CertificateException {

        List<? extends Certificate> certList = path.getCertificates();
        // There is one extra slot for the anchor. toArray fills the leading slots and the anchor
        // goes into the last one.
        X509Certificate[] result = new X509Certificate[certList.size() + 1];
        certList.toArray(result);
        X509Certificate anchorCert = anchor.getTrustedCert();
        // An anchor made only from a name and a key has no certificate to append, so the result
        // cannot be completed.
        if (null == anchorCert) {
            throw new CertChainException(STRINGS[10]);
        }
        result[result.length - 1] = anchorCert;
        return result;
    }

    private void applyDate(PKIXBuilderParameters buildParams) {

        Date date = this.validationDate;
        // With no date set, PKIX checks validity against the current time.
        if (null != date) { // if time is set, apply it
            buildParams.setDate(date);
        }
    }

    private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters buildParams) throws CertificateException {

        try {

            applyDate(buildParams);
            CertPathValidator validator = CertPathValidator.getInstance(STRINGS[0], STRINGS[3]);

            CertPath cp = certFactory.generateCertPath(Arrays.asList(chain));
            // Recorded before validate runs, so a chain that then fails still leaves its length
            // here.
            this.chainLength = chain.length;
            // Only the given prefix is validated; the trust anchor itself is not part of cp.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(cp, buildParams);

            TrustAnchor anchor = result.getTrustAnchor();
            return appendTrustAnchor(cp, anchor);
        } catch (GeneralSecurityException e) {
            throw new CertChainException(STRINGS[4] + e.toString(), e);
        }
    }

    private X509Certificate[] buildWithCertStore(X509Certificate[] chain, Collection<X509Certificate> stores, PKIXBuilderParameters buildParams) throws CertificateException {

        try {
            applyDate(buildParams);
            X509CertSelector selector = new X509CertSelector();
            // Pins the builder's target to the end certificate, so any path it finds must start
            // from chain[0].
            selector.setCertificate(chain[0]);
            buildParams.setTargetCertConstraints(selector);
            Collection<X509Certificate> allCerts = new ArrayList<X509Certificate>();
            // The chain's own certificates and any extra ones go into one collection store. This
            // lets the builder reorder them and fill in gaps while searching for a path to any
            // anchor in buildParams.
            allCerts.addAll(Arrays.asList(chain));
            if (null != stores) {
                allCerts.addAll(stores);
            }
            CertStore store = CertStore.getInstance(STRINGS[1], new CollectionCertStoreParameters(allCerts), STRINGS[3]);
            buildParams.addCertStore(store);

            CertPathBuilder builder = CertPathBuilder.getInstance(STRINGS[0], STRINGS[3]);
            // A build failure raises a GeneralSecurityException, which is wrapped below with the
            // same context prefix each time.
            PKIXCertPathBuilderResult pathBuilderResult = (PKIXCertPathBuilderResult) builder.build(buildParams);

            return appendTrustAnchor(pathBuilderResult.getCertPath(), pathBuilderResult.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertChainException(STRINGS[2] + e.toString(), e);
        }
    }

}

/*
 * Makes 256-bit EC key pairs and X.509 v3 certificates signed with SHA256withECDSA, using the
 * JDK's internal sun.security.x509 classes. cert() sets each certificate's serial, names,
 * validity, key and extensions, and signs it. It then re-encodes the result and parses it back
 * through CertificateFactory, so callers get a standard X509Certificate. The static serial counter
 * is shared by all calls.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** Keys and certificates made at test time. */
public final class TestCerts {

    private static final long DAY = 86_400_000L;
    private static int serial = 1;

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** Valid from yesterday for the given days; a negative count gives one that ended that many days ago. */
    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, int days,
            boolean ca, GeneralNameInterface... altNames) throws Exception {
        long now = System.currentTimeMillis();
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        // Serials start at 1 and rise with each call in the JVM, so certificates made here carry
        // distinct serials.
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(serial++));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withECDSA")));
        info.set(X509CertInfo.SUBJECT, new X500Name(subject));
        info.set(X509CertInfo.ISSUER, new X500Name(issuer));
        // For days = 30, the certificate is valid from one day ago until 30 days ahead. For days =
        // -5, it starts 10 days ago and ends 5 days ago.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(now - (days < 0 ? -2 * days : 1) * DAY),
                new Date(now + days * DAY)));
        info.set(X509CertInfo.KEY, new CertificateX509Key(key));
        CertificateExtensions extensions = new CertificateExtensions();
        if (ca) {
            extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, -1));
        }
        // The SubjectAlternativeName extension is added only when names are given, so a
        // certificate made without them has one name, its subject.
        if (altNames.length > 0) {
            GeneralNames names = new GeneralNames();
            for (GeneralNameInterface name : altNames) {
                names.add(new GeneralName(name));
            }
            extensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(names));
        }
        info.set(X509CertInfo.EXTENSIONS, extensions);
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(signer, "SHA256withECDSA");
        // Parsed from its DER encoding so that callers get the certificate factory's object rather
        // than the internal one that signed it.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
}

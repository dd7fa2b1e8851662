/*
 * Checks both HostnameChecker types against certificates from TestCerts. All the certificates are
 * signed with one key pair made once in setUp, are valid for one day and are not CA certificates.
 * The wildcard type is tested with DNS wildcards and IP address names. The token type is tested
 * for falling back to the common name only when no DNS name is present, and for keeping its
 * wildcards inside one label.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCerts;

import sun.security.x509.DNSName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.IPAddressName;

class HostnameCheckerTest {

    static KeyPair keys;
    final HostnameChecker wildcard = HostnameChecker.forType(HostnameChecker.TYPE_WILDCARD);
    final HostnameChecker token = HostnameChecker.forType(HostnameChecker.TYPE_TOKEN);

    @BeforeAll
    static void setUp() throws Exception {
        keys = TestCerts.keys();
    }

    static X509Certificate cert(String cn, GeneralNameInterface... altNames) throws Exception {
        // The issuer name differs from the subject, but the same key signs every certificate;
        // these tests check only the names.
        return TestCerts.cert("CN=" + cn, keys.getPublic(), "CN=Test CA", keys.getPrivate(), 1, false, altNames);
    }

    @Test
    void wildcardMatchesOneLeftmostLabel() throws Exception {
        // Named unused because the match comes from the DNS name; the true argument lets that name
        // hold a wildcard.
        X509Certificate cert = cert("unused", new DNSName("*.example.com", true));
        wildcard.verify("www.example.com", cert);
        assertThrows(CertificateException.class, () -> wildcard.verify("a.b.example.com", cert));
        assertThrows(CertificateException.class, () -> wildcard.verify("example.org", cert));
    }

    @Test
    void ipAddressName() throws Exception {
        X509Certificate cert = cert("unused", new IPAddressName("10.1.2.3"));
        wildcard.verify("10.1.2.3", cert);
        assertThrows(CertificateException.class, () -> wildcard.verify("10.1.2.4", cert));
    }

    @Test
    void commonNameOnlyWithoutDnsName() throws Exception {
        token.verify("host.example.com", cert("host.example.com"));
        // An IP address name does not stop the common-name fallback; the DNS name below does.
        token.verify("host.example.com", cert("host.example.com", new IPAddressName("10.1.2.3")));
        X509Certificate withDns = cert("host.example.com", new DNSName("other.example.com"));
        assertThrows(CertificateException.class, () -> token.verify("host.example.com", withDns));
    }

    @Test
    void tokenWildcardStaysInOneLabel() throws Exception {
        X509Certificate cert = cert("unused", new DNSName("*.example.com", true));
        token.verify("www.example.com", cert);
        assertThrows(CertificateException.class, () -> token.verify("a.b.example.com", cert));
        // The partial wildcard in the common name covers www but not a.
        X509Certificate partial = cert("w*.example.com");
        token.verify("www.example.com", partial);
        assertThrows(CertificateException.class, () -> token.verify("a.example.com", partial));
    }
}

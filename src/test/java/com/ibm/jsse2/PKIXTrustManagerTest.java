/*
 * Builds one certificate hierarchy with TestCerts and checks this provider's PKIX trust manager
 * against it. A self-signed CA is the only entry in an empty PKCS12 store, an intermediate is
 * signed by the CA's key, and leaves are signed by the intermediate's key. Chains are passed leaf
 * first, without the root, for both server and client checks. The other tests change one link and
 * expect CertificateException: an intermediate signed by an unknown CA, an expired leaf, and an
 * intermediate made with the last argument false.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKIXTrustManagerTest {

    static final String CA = "CN=Test CA, O=Jsse2", INTER = "CN=Test Intermediate, O=Jsse2";
    static KeyPair caKeys, interKeys, leafKeys;
    static X509Certificate inter;
    static X509TrustManager tm;

    @BeforeAll
    static void setUp() throws Exception {
        caKeys = TestCerts.keys();
        interKeys = TestCerts.keys();
        leafKeys = TestCerts.keys();
        X509Certificate ca = TestCerts.cert(CA, caKeys.getPublic(), CA, caKeys.getPrivate(), 30, true);
        inter = TestCerts.cert(INTER, interKeys.getPublic(), CA, caKeys.getPrivate(), 30, true);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream gives an empty store, so the CA is the only trust anchor.
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", new Jsse2Provider());
        factory.init(store);
        // setUp runs once, so every test shares this trust manager and these key pairs.
        tm = (X509TrustManager) factory.getTrustManagers()[0];
    }

    static X509Certificate leaf(String cn, int days) throws Exception {
        // All leaves share one key pair; days of -1 gives the expired leaf used by
        // expiredLeafFails.
        return TestCerts.cert("CN=" + cn, leafKeys.getPublic(), INTER, interKeys.getPrivate(), days, false);
    }

    @Test
    void trustedChainPasses() throws Exception {
        tm.checkServerTrusted(new X509Certificate[] { leaf("server", 10), inter }, "ECDHE_ECDSA");
        tm.checkClientTrusted(new X509Certificate[] { leaf("client", 10), inter }, "EC");
    }

    @Test
    void chainToAnotherCaFails() throws Exception {
        KeyPair otherKeys = TestCerts.keys();
        String other = "CN=Other CA";
        // Same subject and key as the trusted intermediate but signed by a CA outside the store,
        // so a matching name and key alone must not be enough.
        X509Certificate otherInter = TestCerts.cert(INTER, interKeys.getPublic(), other, otherKeys.getPrivate(), 30, true);
        X509Certificate[] chain = { leaf("server", 10), otherInter };
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));
    }

    @Test
    void expiredLeafFails() throws Exception {
        X509Certificate[] chain = { leaf("server", -1), inter };
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));
    }

    @Test
    void intermediateNotCaFails() throws Exception {
        X509Certificate notCa = TestCerts.cert(INTER, interKeys.getPublic(), CA, caKeys.getPrivate(), 30, false);
        X509Certificate[] chain = { leaf("server", 10), notCa };
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));
    }
}

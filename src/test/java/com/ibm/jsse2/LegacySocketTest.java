/*
 * Runs real handshakes over loopback sockets between this provider and SunJSSE, using the Peers
 * helpers to build contexts and exchange a ping and a pong. Each test fixes the suite, the
 * protocol or both on one side. It then checks the protocol or suite that a session reports, or
 * expects SSLHandshakeException. Every serve call accepts exactly one connection, so each
 * connection attempt needs its own serve. served.get() waits for the server thread and rethrows
 * any failure it hit.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.Peers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Choices the JDK disables by default: older protocol, RSA key exchange, DHE, and anonymous DH for this provider's
 * server (its key types are hidden, so it can't pick a certificate). Surefire runs this class in its own JVM.
 */
class LegacySocketTest {

    static {
        // The static block runs before any context in this class is made, so every test sees this
        // list. The list still disables SSLv3, RC4, DES, 3DES and NULL, but leaves TLSv1, TLSv1.1,
        // RSA key exchange, DHE and anonymous suites usable.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, 3DES_EDE_CBC, NULL");
    }

    /** Our client against a JDK server restricted to the given suite and protocol; gives the JDK's session. */
    private static SSLSession toJdkServer(String suite, String protocol) throws Exception {
        // The JDK server is keyed with the self-signed "server" store, and the client from this
        // provider trusts that same store, so the certificate can validate.
        try (SSLServerSocket server = (SSLServerSocket) context(false, store("server"), null)
                .getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(new String[] { suite });
            server.setEnabledProtocols(new String[] { protocol });
            FutureTask<SSLSession> served = serve(server);
            // The suite is checked on the client side here, and the JDK server's session is
            // returned for the protocol check.
            assertEquals(suite, call(context(true, null, store("server")).getSocketFactory(), server.getLocalPort()).getCipherSuite());
            return served.get();
        }
    }

    @Test
    void dheRsa() throws Exception {
        assertEquals("TLSv1.2", toJdkServer("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2").getProtocol());
    }

    @Test
    void rsaKeyExchange() throws Exception {
        assertEquals("TLSv1.2", toJdkServer("TLS_RSA_WITH_AES_128_CBC_SHA256", "TLSv1.2").getProtocol());
    }

    @Test
    void tls10() throws Exception {
        assertEquals("TLSv1", toJdkServer("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1").getProtocol());
    }

    // with this provider's PKIX trust manager the client refuses an anonymous server
    @Test
    void pkixTrustManagerRefusesAnonymousServer() throws Exception {
        String suite = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
        // The client uses this provider's own PKIX trust manager instead of the JDK one that
        // context() supplies.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", JSSE2);
        tmf.init(store("server"));
        SSLContext client = SSLContext.getInstance("TLS", JSSE2);
        client.init(null, tmf.getTrustManagers(), null);
        // The server has no key managers, so the anonymous suite is the only one it can offer.
        try (SSLServerSocket server = (SSLServerSocket) context(false, null, null)
                .getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(new String[] { suite });
            serve(server);
            assertThrows(SSLHandshakeException.class, () -> call(client.getSocketFactory(), server.getLocalPort(), suite));
        }
    }

    // anonymous ECDH from our server before TLS 1.2 (no signature algorithms), refused when a client certificate is needed
    @Test
    void ecdhAnonServer() throws Exception {
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        // A TLSv1.1 context limits the JDK client to TLS 1.1, a version that has no
        // signature_algorithms extension.
        SSLContext client = SSLContext.getInstance("TLSv1.1", "SunJSSE");
        client.init(null, null, null);
        try (SSLServerSocket server = (SSLServerSocket) context(true, null, null)
                .getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(new String[] { suite });
            serve(server);
            assertEquals("TLSv1.1", call(client.getSocketFactory(), server.getLocalPort(), suite).getProtocol());
            // The JDK client was initialised with no key managers, so once client authentication
            // is required the same anonymous handshake must fail.
            server.setNeedClientAuth(true);
            serve(server);
            assertThrows(SSLHandshakeException.class, () -> call(client.getSocketFactory(), server.getLocalPort(), suite));
        }
    }

    @Test
    void jdkClientToServerAndResumption() throws Exception {
        String suite = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
        // Both sides are built without key managers or trust stores, which the anonymous suite
        // allows.
        SSLContext client = context(false, null, null);
        try (SSLServerSocket server = (SSLServerSocket) context(true, null, null)
                .getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(new String[] { suite });
            SSLSession[] first = null;
            // The second pass reconnects with the same client context, so equal session ids on
            // both sides show that both providers resumed the first session from their caches.
            for (int i = 0; i < 2; i++) {
                FutureTask<SSLSession> served = serve(server);
                SSLSession jdk = call(client.getSocketFactory(), server.getLocalPort(), suite);
                SSLSession ours = served.get();
                assertEquals("TLSv1.2", jdk.getProtocol());
                assertEquals(suite, ours.getCipherSuite());
                if (first == null) {
                    first = new SSLSession[] { ours, jdk };
                } else {
                    assertArrayEquals(first[0].getId(), ours.getId());
                    assertArrayEquals(first[1].getId(), jdk.getId());
                }
            }
        }
    }
}

/*
 * Tests this provider's client sockets against JDK server sockets on a free port. In each test,
 * serve() returns a future holding the JDK side's session and call() connects our client, and the
 * test compares what the two sides report. The tests cover session resumption, renegotiation on a
 * live connection, an untrusted server certificate, and the Default context reading its trust
 * store from system properties.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.Peers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** This provider's client socket against a JDK server with the JDK's default settings. */
class SocketTest {

    private static SSLServerSocket jdkServer(String alias) throws Exception {
        // The JDK context gets the alias's keys as key material; port 0 takes any free port, which
        // the tests read back with getLocalPort.
        return (SSLServerSocket) context(false, store(alias), null).getServerSocketFactory().createServerSocket(0);
    }

    @Test
    void ecdheRsaCbcAndResumption() throws Exception {
        SSLContext client = context(true, null, store("server"));
        try (SSLServerSocket server = jdkServer("server")) {
            SSLSession[] first = null;
            // Two connections from one client context, so the second can resume the first session.
            for (int i = 0; i < 2; i++) {
                FutureTask<SSLSession> served = serve(server);
                SSLSession ours = call(client.getSocketFactory(), server.getLocalPort());
                SSLSession jdk = served.get();
                assertEquals("TLSv1.2", jdk.getProtocol());
                assertEquals(jdk.getCipherSuite(), ours.getCipherSuite());
                // The regex accepts either AES key size and any MAC suffix, since the JDK server
                // chooses among them.
                assertTrue(ours.getCipherSuite().matches("TLS_ECDHE_RSA_WITH_AES_(128|256)_CBC_.*"), ours.getCipherSuite());
                assertEquals("CN=server", ours.getPeerPrincipal().getName());
                if (first == null) {
                    first = new SSLSession[] { ours, jdk };
                } else {
                    // Equal session IDs on both sides show that the second handshake resumed the
                    // first session rather than making a new one.
                    assertArrayEquals(first[0].getId(), ours.getId());
                    assertArrayEquals(first[1].getId(), jdk.getId());
                }
            }
        }
    }

    // the second handshake on a connection carries the renegotiation_info (RFC 5746) the JDK server checks
    @Test
    void secureRenegotiation() throws Exception {
        SSLContext client = context(true, null, store("server"));
        try (SSLServerSocket server = jdkServer("server")) {
            // The server echoes three lines back over a single connection.
            FutureTask<Void> served = new FutureTask<>(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    for (int i = 0; i < 3; i++)
                        send(s, line(s));
                }
                return null;
            });
            new Thread(served).start();
            // Counts the first handshake and the one started by startHandshake below.
            CountDownLatch handshakes = new CountDownLatch(2);
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                s.addHandshakeCompletedListener(e -> handshakes.countDown());
                send(s, "one");
                assertEquals("one", line(s));
                // On a connection that is already up, this starts a second handshake, which
                // completes while the next exchanges run.
                s.startHandshake();
                for (String text : new String[] { "two", "three" }) {
                    send(s, text);
                    assertEquals(text, line(s));
                }
            }
            served.get();
            assertTrue(handshakes.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void untrustedServerFailsBothSides() throws Exception {
        try (SSLServerSocket server = jdkServer("stranger")) {
            FutureTask<SSLSession> served = serve(server);
            SSLContext client = context(true, null, store("server"));
            assertThrows(SSLHandshakeException.class, () -> call(client.getSocketFactory(), server.getLocalPort()));
            // The server's own handshake failure reaches the test wrapped in the future's
            // ExecutionException.
            assertInstanceOf(SSLHandshakeException.class, assertThrows(ExecutionException.class, served::get).getCause());
        }
    }

    @Test
    void defaultContextUsesTrustStoreProperty() throws Exception {
        store("server");
        System.setProperty("javax.net.ssl.trustStore", Path.of("target", "keys", "server.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (SSLServerSocket server = jdkServer("server")) {
            // The Default context takes its trust store from the two properties set above.
            SSLContext client = SSLContext.getInstance("Default", JSSE2);
            FutureTask<SSLSession> served = serve(server);
            call(client.getSocketFactory(), server.getLocalPort());
            assertEquals("TLSv1.2", served.get().getProtocol());
        } finally {
            // Cleared in finally so that later tests in the same JVM do not see them.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}

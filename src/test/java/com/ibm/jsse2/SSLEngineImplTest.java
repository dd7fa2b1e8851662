/*
 * Tests this provider's SSLEngine against a SunJSSE engine by moving TLS records between them in
 * memory, with no sockets. engine() builds one side, connect() starts both handshakes and calls
 * pump(), and send() and exchangeAndClose() build on pump(). pump() runs delegated tasks and then
 * wraps and unwraps on each engine until neither produces or consumes bytes. The engine, net, app
 * and out arrays are state shared by all of these, so both engines must exist before pump or send
 * runs. Two tests flip bits in net[1] and check that the tampered bytes are rejected.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * This provider's engines against the JDK's, records passed by hand between the two. Our server can't pick a
 * certificate (its key types are hidden), so it runs anonymous DH, which the JDK allows only with its disabled
 * algorithms relaxed: Surefire runs this class in its own JVM.
 */
class SSLEngineImplTest {

    static {
        // The list leaves out anon, so the JDK engine will negotiate the TLS_DH_anon suite; it is
        // set when the class loads, before any engine here is created.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, 3DES_EDE_CBC, NULL");
    }

    /**
     * connect enables ECDHE when our engine is the client and ANON when it is the server, each
     * engine enabling only that one suite, so the session must report it.
     */
    private static final String ECDHE = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    // [0] client, [1] server; net[i] holds what engine i wrote, app[i] what it unwrapped, out[i] what it is to send
    private final SSLEngine[] engine = new SSLEngine[2];
    /**
     * Each net buffer stays in write mode between calls: pump flips it only to unwrap and compacts
     * it after, so a partial record is kept for the next pass.
     */
    private final ByteBuffer[] net = { ByteBuffer.allocate(1 << 16), ByteBuffer.allocate(1 << 16) };
    private final ByteBuffer[] app = { ByteBuffer.allocate(1 << 16), ByteBuffer.allocate(1 << 16) };
    /**
     * Empty at first, so wrap emits only handshake or close records; send swaps in the text to
     * carry.
     */
    private final ByteBuffer[] out = { ByteBuffer.allocate(0), ByteBuffer.allocate(0) };

    // ours trusts the server's certificate; the JDK's has the server's key
    private static SSLEngine engine(boolean ours, boolean client, String suite) throws Exception {
        KeyStore keys = Peers.store("server");
        // The JDK side names the SunJSSE provider, so it cannot resolve to this provider's engine.
        SSLContext context = ours ? Peers.context(true, null, keys) : SSLContext.getInstance("TLSv1.2", "SunJSSE");
        if (!ours) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, Peers.PASSWORD);
            context.init(kmf.getKeyManagers(), null, null);
        }
        // Host and port are only hints to the engine; no connection is opened.
        SSLEngine e = context.createSSLEngine("localhost", 4433);
        e.setUseClientMode(client);
        e.setEnabledCipherSuites(new String[] { suite });
        return e;
    }

    private void connect(boolean oursIsClient) throws Exception {
        String suite = oursIsClient ? ECDHE : ANON;
        engine[0] = engine(oursIsClient, true, suite);
        engine[1] = engine(!oursIsClient, false, suite);
        engine[0].beginHandshake();
        engine[1].beginHandshake();
        pump();
        for (SSLEngine e : engine) {
            assertEquals(HandshakeStatus.NOT_HANDSHAKING, e.getHandshakeStatus());
            assertEquals(suite, e.getSession().getCipherSuite());
        }
        assertEquals("TLSv1.2", engine[oursIsClient ? 1 : 0].getSession().getProtocol());
    }

    // wraps and unwraps on both sides until no record moves
    private void pump() throws SSLException {
        // Ends after the first full pass over both engines in which no record was produced or
        // consumed.
        for (boolean moved = true; moved; ) {
            moved = false;
            for (int i = 0; i < 2; i++) {
                // Tasks run first, because an engine waiting on a task makes no progress in wrap
                // or unwrap.
                for (Runnable task; (task = engine[i].getDelegatedTask()) != null; )
                    task.run();
                moved |= engine[i].wrap(out[i], net[i]).bytesProduced() > 0;
                // Flip to read what the peer wrote; compact keeps any unread bytes and returns the
                // buffer to write mode.
                net[1 - i].flip();
                moved |= engine[i].unwrap(net[1 - i], app[i]).bytesConsumed() > 0;
                net[1 - i].compact();
            }
        }
    }

    private void send(int from, String text) throws SSLException {
        out[from] = ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
        pump();
        assertEquals(0, out[from].remaining());
        app[1 - from].flip();
        assertEquals(text, StandardCharsets.US_ASCII.decode(app[1 - from]).toString());
        // Cleared so that the next send reads only its own text.
        app[1 - from].clear();
    }

    private void exchangeAndClose(boolean oursIsClient) throws Exception {
        connect(oursIsClient);
        send(0, "ping");
        send(1, "pong");
        // pump carries the client's close_notify and the server's reply, after which both engines
        // are done in both directions.
        engine[0].closeOutbound();
        pump();
        for (SSLEngine e : engine)
            assertTrue(e.isInboundDone() && e.isOutboundDone());
    }

    @Test
    void ourClientWithJdkServer() throws Exception {
        exchangeAndClose(true);
    }

    @Test
    void jdkClientWithOurServer() throws Exception {
        exchangeAndClose(false);
    }

    // a full-size record from the peer fits a buffer of the session's application buffer size
    @Test
    void fullRecordFitsApplicationBuffer() throws Exception {
        connect(true);
        // 16384 bytes is the largest plaintext a single TLS record carries, so the JDK server
        // writes one full record.
        engine[1].wrap(ByteBuffer.allocate(16384), net[1]);
        net[1].flip();
        ByteBuffer dst = ByteBuffer.allocate(engine[0].getSession().getApplicationBufferSize());
        SSLEngineResult r = engine[0].unwrap(net[1], dst);
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(16384, r.bytesProduced());
    }

    /**
     * The engines are set up by hand, without connect, so the handshake can be stopped after the
     * server's first flight.
     */
    @Test
    void tamperedServerKeyExchangeFailsHandshake() throws Exception {
        engine[0] = engine(true, true, ECDHE);
        engine[1] = engine(false, false, ECDHE);
        engine[0].wrap(out[0], net[0]);
        net[0].flip();
        engine[1].unwrap(net[0], app[1]);
        net[0].compact();
        for (Runnable task; (task = engine[1].getDelegatedTask()) != null; )
            task.run();
        while (engine[1].getHandshakeStatus() == HandshakeStatus.NEED_WRAP)
            engine[1].wrap(out[1], net[1]);
        // the last byte of the ServerKeyExchange (type 12) is its signature's
        for (int r = 0; r < net[1].position(); r += 5 + net[1].getShort(r + 3)) {
            for (int m = r + 5, last; m < r + 5 + net[1].getShort(r + 3); m = last + 1) {
                // A handshake message has a type byte and a 3-byte length, so masking getInt to 24
                // bits gives the length and last is the message's final byte. For example, m = 10
                // with length 200 gives last = 213.
                last = m + 3 + (net[1].getInt(m) & 0xffffff);
                if (net[1].get(m) == 12)
                    net[1].put(last, (byte) (net[1].get(last) ^ 1));
            }
        }
        net[1].flip();
        // our client refuses it before it answers the flight
        assertThrows(SSLHandshakeException.class, () -> {
            while (net[1].hasRemaining())
                engine[0].unwrap(net[1], app[0]);
        });
    }

    @Test
    void tamperedRecordGivesFatalAlert() throws Exception {
        connect(true);
        engine[1].wrap(ByteBuffer.wrap(new byte[100]), net[1]);
        net[1].put(net[1].position() - 1, (byte) (net[1].get(net[1].position() - 1) ^ 1));
        net[1].flip();
        assertThrows(SSLException.class, () -> engine[0].unwrap(net[1], app[0]));
        // After the failed unwrap, our engine holds a fatal alert to send.
        assertEquals(HandshakeStatus.NEED_WRAP, engine[0].getHandshakeStatus());
        engine[0].wrap(out[0], net[0]);
        net[0].flip();
        // The JDK side reports the alert our engine sent, which must name bad_record_mac.
        SSLException e = assertThrows(SSLException.class, () -> engine[1].unwrap(net[0], app[1]));
        assertTrue(e.getMessage().contains("bad_record_mac"), e.getMessage());
        assertTrue(engine[0].isInboundDone() && engine[0].isOutboundDone());
    }
}

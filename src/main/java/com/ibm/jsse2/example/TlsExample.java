package com.ibm.jsse2.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.jsse2.Jsse2Provider;

/**
 * Installs the provider, serves one TLS connection from its server socket on loopback, connects to it with the
 * JDK's own client, exchanges a line each way and prints what was negotiated. The provider's server can't name
 * the key types of its certificates (hidden strings), so the two agree on anonymous Diffie-Hellman, which the JDK
 * allows once its disabled algorithms let it.
 */
public final class TlsExample {

    private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    public static void main(String[] args) throws Exception {
        // This list leaves out the anon and DH entries so the JDK client may use the anonymous
        // suite. It is set before any context is created.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, TLSv1, TLSv1.1, RC4, DES, 3DES_EDE_CBC, NULL");
        Security.addProvider(new Jsse2Provider());

        SSLContext server = SSLContext.getInstance("TLS", "Jsse2");
        server.init(null, null, null);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, which the client reads back with getLocalPort. A backlog of 1
        // suits the single connection.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            listener.setEnabledCipherSuites(new String[] { SUITE });
            // Accepting happens on its own thread because this thread is busy connecting and
            // handshaking as the client.
            Thread serving = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    System.out.println("server got: " + reader(s).readLine());
                    writer(s).println("hello from Jsse2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serving.start();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(loopback, listener.getLocalPort())) {
                // Both ends enable only this suite, so the handshake can settle on nothing else.
                s.setEnabledCipherSuites(new String[] { SUITE });
                writer(s).println("hello from the JDK");
                System.out.println("client got: " + reader(s).readLine());
                SSLSession session = s.getSession();
                System.out.println("protocol " + session.getProtocol() + ", cipher suite " + session.getCipherSuite());
            }
            // Waiting here lets the server thread finish before the listener is closed.
            serving.join();
        }
    }

    private static BufferedReader reader(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
    }

    private static PrintWriter writer(Socket s) throws Exception {
        // Autoflush sends each println at once. Without it the line stays buffered and the peer's
        // readLine blocks.
        return new PrintWriter(s.getOutputStream(), true);
    }
}

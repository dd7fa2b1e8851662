package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Key material made with keytool under target/, contexts of both providers, and a one-line exchange each way. */
final class Peers {

    static final Provider JSSE2 = new Jsse2Provider();
    static final char[] PASSWORD = "changeit".toCharArray();

    /** A PKCS12 store, target/keys/ALIAS.p12, with an RSA key and self-signed certificate "CN=alias" (made once). */
    static synchronized KeyStore store(String alias) throws Exception {
        // The store is kept under target/ across runs and never regenerated while the file exists,
        // so a file older than the 30-day validity holds an expired certificate.
        Path file = Path.of("target", "keys", alias + ".p12");
        if (!Files.exists(file)) {
            // keytool writes to a temp file that is moved into place only after keytool exits with
            // 0, so a failed run never leaves a partial store at the final path.
            Path tmp = Files.createDirectories(file.getParent()).resolve(alias + ".tmp");
            // keytool would otherwise open a leftover temp file as an existing store.
            Files.deleteIfExists(tmp);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", tmp.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "30")
                    .inheritIO().start();
            assertEquals(0, p.waitFor());
            // synchronized guards only this JVM; another JVM may have made the file meanwhile, and
            // replacing it keeps the move from failing.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // This password must match the -storepass given to keytool.
        return KeyStore.getInstance(file.toFile(), PASSWORD);
    }

    /** A context of this provider (ours) or of the JDK's with the JDK's key and trust managers; null keys: no key managers. */
    static SSLContext context(boolean ours, KeyStore keys, KeyStore trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // This runs even for null keys; its managers are then left unused.
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext context = ours ? SSLContext.getInstance("TLS", JSSE2) : SSLContext.getInstance("TLS", "SunJSSE");
        // A null trust store makes the JDK's factory fall back to its default trust.
        context.init(keys == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** Accepts one connection in a thread: reads a line, answers "pong", gives the session. */
    static FutureTask<SSLSession> serve(SSLServerSocket server) throws Exception {
        // This bounds accept, so a client that never connects makes get() fail instead of hanging.
        server.setSoTimeout(20000);
        FutureTask<SSLSession> task = new FutureTask<>(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                assertEquals("ping", line(s));
                send(s, "pong");
                return s.getSession();
            }
        });
        // Failures inside the thread, assertions included, surface only through the task's get().
        new Thread(task).start();
        return task;
    }

    /** Connects to localhost:port (enabling only the given suites, if any), sends "ping", reads the answer; gives the session. */
    static SSLSession call(SSLSocketFactory factory, int port, String... suites) throws Exception {
        try (SSLSocket s = (SSLSocket) factory.createSocket("localhost", port)) {
            s.setSoTimeout(20000);
            // This is set before the first write starts the handshake, so the suite list takes
            // effect.
            if (suites.length > 0)
                s.setEnabledCipherSuites(suites);
            send(s, "ping");
            assertEquals("pong", line(s));
            return s.getSession();
        }
    }

    static void send(SSLSocket s, String line) throws Exception {
        OutputStream out = s.getOutputStream();
        // The newline ends the line that line() reads.
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static String line(SSLSocket s) throws Exception {
        // A fresh reader is made each call, and bytes it buffers past the line are lost; that is
        // fine with one line each way.
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }
}

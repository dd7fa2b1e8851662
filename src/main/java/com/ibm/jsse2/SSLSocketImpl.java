/*
 * Runs TLS over the TCP connection of the socket it extends. When a read or write on the
 * application streams arrives before DATA, it first drives the handshake, then passes through
 * readData and writeData, which work record by record under separate read and write locks. The
 * handshaker built by newHandshaker gets cipher switching, version setting and renegotiation data
 * through the Connection methods, and handshakeDone installs its session and moves the state to
 * DATA. Any error other than a timeout goes through fail and fatal, which send a fatal alert,
 * invalidate the session and close the socket, so later calls see CLOSED and rethrow closeReason.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A TLS socket: records in and out over the plain socket it extends, the handshake run synchronously by
 * TlsClientHandshaker (client) or ServerHandshaker (server), alerts, and the application data streams.
 */
final class SSLSocketImpl extends SSLSocket implements Connection {

    // connection states; a renegotiation runs in DATA with a handshaker set
    private static final int START = 0, HANDSHAKE = 1, DATA = 2, CLOSED = 3;

    private final SSLContextImpl context;
    private boolean serverMode;
    private String host;
    private InputStream sockIn;
    private OutputStream sockOut;
    /**
     * Moves from START to HANDSHAKE to DATA, and to CLOSED from any state; it is volatile because
     * startHandshake, readData and writeData test it outside the locks.
     */
    private volatile int state = START;
    private volatile Handshaker handshaker;
    /**
     * Stays nullSession until the first handshake completes; each later handshake replaces it.
     */
    private volatile SSLSessionImpl session = SSLSessionImpl.nullSession;
    /**
     * Set when a fatal error is sent or received and left null by a clean close, which lets
     * checkOpen tell a normal end of stream from a failure.
     */
    private SSLException closeReason;

    // read side, guarded by readLock; write side, guarded by writeLock
    private final Object readLock = new Object(), writeLock = new Object();
    private final InputRecord input = new InputRecord();
    private CipherBox readCipher = CipherBox.NULL_BOX, writeCipher = CipherBox.NULL_BOX;
    private CipherSpec readMac = CipherSpec.NULL, writeMac = CipherSpec.NULL;
    private ProtocolDefaults version = ProtocolDefaults.DEFAULT_TLS;
    /**
     * True while input still holds decrypted application bytes that readData has not yet handed
     * out.
     */
    private boolean appData;
    /**
     * A single reusable application-data record, which is only written under writeLock.
     */
    private final OutputRecord dataRecord = new OutputRecord((byte) 23);

    private String[] enabledCipherSuites;
    private String[] enabledProtocols;
    /**
     * Holds 0 for none, 1 for want and 2 for need; since it is one field, setting need or want
     * replaces the other.
     */
    private byte clientAuth;
    private boolean enableSessionCreation = true;
    private String identificationAlgorithm;
    private final List<HandshakeCompletedListener> listeners = new ArrayList<>();

    // renegotiation data (RFC 5746) and the peer certificate digest
    private byte[] clientVerifyData = new byte[0], serverVerifyData = new byte[0], peerCertDigest;
    private boolean secureRenegotiation;

    private final InputStream appIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking to 0..255 keeps a 0xFF byte from being mistaken for the -1 that marks end of
            // stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return readData(b, off, len);
        }

        @Override
        public int available() {
            synchronized (readLock) {
                // Counts only bytes that are already decrypted and never reads from the network,
                // so it returns 0 before the handshake.
                return appData ? input.available() : 0;
            }
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    };

    private final OutputStream appOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            writeData(b, off, len);
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    };

    SSLSocketImpl(SSLContextImpl context, boolean serverMode) {
        this.context = context;
        this.serverMode = serverMode;
        enabledCipherSuites = context.getSSLConfig().getEnabledCipherSuites();
        enabledProtocols = context.defaultProtocols.clone();
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        super.connect(endpoint, timeout);
        // The host string is the name or literal the InetSocketAddress was built with, so no
        // reverse lookup takes place.
        connected(endpoint instanceof InetSocketAddress ? ((InetSocketAddress) endpoint).getHostString() : null);
    }

    // the plain socket is connected (by connect or by the server socket's accept)
    void connected(String peerHost) throws IOException {
        // Called once the plain socket is connected; the rest of the class treats a non-null
        // sockIn as meaning connected.
        host = peerHost;
        sockIn = super.getInputStream();
        sockOut = super.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return appIn;
    }

    @Override
    public OutputStream getOutputStream() {
        return appOut;
    }

    // ---- handshake

    @Override
    public void startHandshake() throws IOException {
        // sockIn is still null until connect or accept has run.
        if (sockIn == null)
            throw new SocketException("Socket is not connected");
        // Starts a renegotiation: only the first message is sent here, under writeLock so that it
        // does not interleave with application records. readRecord processes the rest as the
        // application reads, and if a handshake is already running, nothing is done.
        if (state == DATA) {
            synchronized (writeLock) {
                if (handshaker == null) {
                    try {
                        newHandshaker().kickstart();
                    } catch (IOException | RuntimeException e) {
                        fail(e);
                    }
                }
            }
            return;
        }
        synchronized (readLock) {
            checkOpen();
            try {
                // Only the first caller creates a handshaker; a client sends the first message,
                // while a server waits for the peer's. Other threads waiting on readLock find the
                // state is no longer HANDSHAKE and fall straight through.
                if (state == START) {
                    state = HANDSHAKE;
                    Handshaker hs = newHandshaker();
                    if (!serverMode)
                        hs.kickstart();
                }
                // Reads records until handshakeDone sets DATA; errors leave the loop through fail.
                while (state == HANDSHAKE)
                    readRecord();
            } catch (IOException | RuntimeException e) {
                fail(e);
            }
        }
    }

    private Handshaker newHandshaker() {
        // A handshaker made while in DATA is a renegotiation, whether it was started by
        // startHandshake or by a handshake record from the peer.
        boolean renegotiation = state == DATA;
        ProtocolList protocols = new ProtocolList(enabledProtocols);
        Handshaker hs = serverMode ? new ServerHandshaker(this, context, protocols, clientAuth, renegotiation)
                : new TlsClientHandshaker(this, context, protocols, renegotiation);
        // The settings are read at this point, so changing them later affects only the next
        // handshake.
        hs.setEnabledCipherSuites(new CipherSuiteList(enabledCipherSuites));
        hs.setEnableSessionCreation(enableSessionCreation);
        hs.setInputRecord(input);
        handshaker = hs;
        return hs;
    }

    private void handshakeDone(Handshaker hs) {
        session = hs.getSession();
        handshaker = null;
        state = DATA;
        synchronized (listeners) {
            if (listeners.isEmpty())
                return;
            List<HandshakeCompletedListener> targets = new ArrayList<>(listeners);
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            // The listeners are copied under the lock and notified on a new thread, so a slow
            // listener cannot hold up the read path; with no listeners, no thread is started.
            new Thread(() -> targets.forEach(l -> l.handshakeCompleted(event)), "HandshakeCompletedNotify").start();
        }
    }

    // ---- records in

    // Reads and handles one record (caller holds readLock); true when it left application data in input.
    private boolean readRecord() throws IOException {
        try {
            // An EOF during a handshake is fatal. Otherwise it counts as the peer closing: the
            // socket closes without sending close_notify, and readData then returns -1.
            input.readRecord(sockIn, sockOut);
        } catch (EOFException e) {
            if (handshaker != null)
                fatal((byte) 40, "Remote host closed connection during handshake", e);
            closeInternal(false);
            return false;
        }
        try {
            // A MAC or padding failure becomes a fatal alert with description 20 before the
            // content type is looked at.
            input.decryptAndVerify(readMac, readCipher);
        } catch (BadPaddingException e) {
            fatal((byte) 20, e.getMessage(), e);
        }
        byte type = input.getContentType();
        switch (type) {
        case 22:
            // Having no handshaker here means the peer started a renegotiation while in DATA, so
            // one is created on the spot.
            Handshaker hs = handshaker;
            if (hs == null)
                hs = newHandshaker();
            hs.processRecord(input);
            if (hs.isDone())
                handshakeDone(hs);
            return false;
        case 20:
            // The ChangeCipherSpec body must be exactly one byte with the value 1, and it must
            // arrive while a handshake is running.
            if (handshaker == null || input.available() != 1 || input.read() != 1)
                fatal((byte) 10, "Unexpected ChangeCipherSpec");
            handshaker.changeReadCiphers();
            return false;
        case 21:
            receiveAlert();
            return false;
        case 23:
            if (state != DATA)
                fatal((byte) 10, "Data received before the handshake finished");
            // An empty application record returns false, so readData keeps on reading.
            return input.available() > 0;
        default:
            fatal((byte) 10, "Illegal record content type " + type);
            return false;
        }
    }

    private void receiveAlert() throws IOException {
        // If the record is shorter than two bytes, description reads as -1.
        int level = input.read(), description = input.read();
        if (description < 0)
            fatal((byte) 10, "Short alert message");
        // Level 1 with description 0 is close_notify, and it is answered with a close_notify of
        // our own. Other level-1 alerts go to a running handshaker and are otherwise ignored. Any
        // other level ends the connection without a reply alert.
        if (level == 1 && description == 0) {
            if (state == HANDSHAKE)
                fatal((byte) 10, "Received close_notify during handshake");
            closeInternal(true);
        } else if (level == 1) {
            if (handshaker != null)
                handshaker.handshakeAlert((byte) description);
        } else {
            String reason = "Received fatal alert: " + Alerts.alertDescription((byte) description);
            closeReason = handshaker != null ? new SSLHandshakeException(reason) : new SSLException(reason);
            closeInternal(false);
            throw closeReason;
        }
    }

    private int readData(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns before any handshake is started.
        if (len == 0)
            return 0;
        if (state < DATA)
            startHandshake();
        synchronized (readLock) {
            try {
                // Reads records until one leaves application data behind. After a clean close,
                // checkOpen passes and -1 marks the end of stream; after a fatal error, checkOpen
                // throws.
                while (!appData) {
                    if (state == CLOSED) {
                        checkOpen();
                        return -1;
                    }
                    appData = readRecord();
                }
                // Hands out no more than the current record holds, so one call never spans two
                // records; for example, len 100 against 30 buffered bytes returns 30.
                int n = input.read(b, off, Math.min(len, input.available()));
                appData = input.available() > 0;
                return n;
            } catch (IOException | RuntimeException e) {
                fail(e);
                return -1;
            }
        }
    }

    // ---- records out

    @Override
    public void writeRecord(OutputRecord r) throws IOException {
        synchronized (writeLock) {
            // Empty records are dropped, which also means a zero-length writeData sends nothing.
            if (r.isEmpty())
                return;
            // The MAC is added first and encryption follows, both using the ciphers that
            // changeWriteCiphers last set; holding writeLock keeps a cipher change from landing
            // between the two steps.
            r.addMAC(writeMac);
            r.encrypt(writeCipher);
            r.write(sockOut);
        }
    }

    private void writeData(byte[] b, int off, int len) throws IOException {
        if (state < DATA)
            startHandshake();
        synchronized (writeLock) {
            checkOpen();
            try {
                dataRecord.setVersion(version);
                // Splits the data over records of the size that availableDataBytes reports; if
                // that is 16384, 40000 bytes go out as 16384, 16384 and 7232.
                do {
                    int n = Math.min(len, dataRecord.availableDataBytes());
                    dataRecord.write(b, off, n);
                    writeRecord(dataRecord);
                    off += n;
                    len -= n;
                } while (len > 0);
            } catch (IOException | RuntimeException e) {
                fail(e);
            }
        }
    }

    private void sendAlert(byte level, byte description) throws IOException {
        OutputRecord r = new OutputRecord((byte) 21);
        r.setVersion(version);
        r.write(level);
        r.write(description);
        writeRecord(r);
    }

    @Override
    public void changeWriteCiphers(CipherBox box, CipherSpec mac) {
        synchronized (writeLock) {
            writeCipher = box;
            writeMac = mac;
        }
    }

    @Override
    public void changeReadCiphers(CipherBox box, CipherSpec mac) {
        readCipher = box;
        readMac = mac;
    }

    @Override
    public void setVersion(ProtocolDefaults v) {
        version = v;
        input.setVersion(v);
    }

    // ---- failure and close

    @Override
    public void fatal(byte description, String msg, Throwable cause) throws IOException {
        // Only the first failure sends an alert and sets closeReason; once the socket is CLOSED,
        // the call just throws.
        if (state != CLOSED) {
            boolean handshaking = handshaker != null;
            // An SSLException cause is kept as it is, unless a handshake is running and the cause
            // is not an SSLHandshakeException; in every other case a new exception of the type
            // that fits the phase wraps the cause.
            if (cause instanceof SSLException && (!handshaking || cause instanceof SSLHandshakeException)) {
                closeReason = (SSLException) cause;
            } else {
                closeReason = handshaking ? new SSLHandshakeException(msg) : new SSLException(msg);
                closeReason.initCause(cause);
            }
            try {
                // Errors from sending the alert or draining are ignored, so the close and the
                // throw still happen.
                sendAlert((byte) 2, description);
                drain();
            } catch (IOException ignored) {
                // the peer may be gone already
            }
            // Invalidating the session keeps the session of a failed connection from being
            // resumed; nullSession is left alone.
            if (session != SSLSessionImpl.nullSession)
                session.invalidate();
            closeInternal(false);
        }
        // After a clean close, closeReason is null, so a new SSLException is thrown in its place.
        throw closeReason != null ? closeReason : new SSLException(msg, cause);
    }

    // Reads what the peer still sends until it closes or is silent for a second: closing with unread input
    // would reset the connection, and the peer could lose the alert.
    private void drain() throws IOException {
        // Output is shut down first so the peer sees end of stream. The one-second timeout ends
        // the loop with a SocketTimeoutException, which fatal's catch takes as an IOException.
        shutdownOutput();
        setSoTimeout(1000);
        byte[] skipped = new byte[1024];
        while (sockIn.read(skipped) >= 0) {
            // nothing
        }
    }

    @Override
    public void fatal(byte description, String msg) throws IOException {
        fatal(description, msg, null);
    }

    @Override
    public void fatal(byte description, Throwable cause) throws IOException {
        fatal(description, cause.getMessage(), cause);
    }

    @Override
    public void warning(byte description) throws IOException {
        sendAlert((byte) 1, description);
    }

    // a timeout leaves the connection as it is; anything else ends it with an alert
    private void fail(Exception e) throws IOException {
        // A timeout on an open socket is rethrown as it is, and the connection is left unchanged.
        if (e instanceof InterruptedIOException && state != CLOSED)
            throw (InterruptedIOException) e;
        if (state != CLOSED) {
            // The description is 40 for handshake exceptions, 10 for other SSLExceptions and 80
            // for everything else. fatal always throws, so the lines below run only when the
            // socket was already CLOSED, and they rethrow the original error.
            byte description = e instanceof SSLHandshakeException ? (byte) 40 : e instanceof SSLException ? (byte) 10 : (byte) 80;
            fatal(description, e);
        }
        if (e instanceof IOException)
            throw (IOException) e;
        throw (RuntimeException) e;
    }

    private void checkOpen() throws IOException {
        if (state == CLOSED && closeReason != null)
            throw new SSLException("Connection has been shutdown: " + closeReason, closeReason);
    }

    private void closeInternal(boolean closeNotify) {
        // Repeated closes do nothing.
        if (state == CLOSED)
            return;
        try {
            // close_notify is sent before the state changes and before the plain socket closes,
            // while sockOut can still write.
            if (closeNotify)
                sendAlert((byte) 1, (byte) 0);
        } catch (IOException ignored) {
            // closing anyway
        }
        state = CLOSED;
        input.close();
        try {
            // Errors from closing the plain socket are ignored.
            super.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    @Override
    public void close() throws IOException {
        // An unconnected socket has no TLS state to close, and a socket that is already closed
        // only has its plain socket closed again.
        if (state == CLOSED || sockIn == null) {
            super.close();
            return;
        }
        // close_notify is sent only after a completed handshake; closing in the middle of a
        // handshake sends no alert.
        closeInternal(state == DATA);
    }

    // ---- Connection: peer and renegotiation data

    @Override
    public String getPeerHost() {
        // Client sockets report the host they connected to. Accepted sockets have no host and
        // report the peer's IP address, or null when not connected.
        return host != null ? host : getInetAddress() == null ? null : getInetAddress().getHostAddress();
    }

    @Override
    public int getPeerPort() {
        return getPort();
    }

    @Override
    public String getSessionHost() {
        return getPeerHost();
    }

    @Override
    public String getEndpointIdentificationAlgorithm() {
        return identificationAlgorithm;
    }

    @Override
    public SessionId getSessionId() {
        return session.getSessionId();
    }

    @Override
    public void setClientVerifyData(byte[] data) {
        clientVerifyData = data;
    }

    @Override
    public void setServerVerifyData(byte[] data) {
        serverVerifyData = data;
    }

    @Override
    public void setPeerCertificateHash(byte[] digest) {
        peerCertDigest = digest;
    }

    @Override
    public void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    @Override
    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    @Override
    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    @Override
    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    @Override
    public byte[] getPeerCertificateHash() {
        return peerCertDigest;
    }

    // ---- SSLSocket settings

    @Override
    public SSLSession getSession() {
        // Starts the handshake if needed; a failure is swallowed and the session stays
        // nullSession, whose isValid is false.
        if (state < DATA) {
            try {
                startHandshake();
            } catch (IOException e) {
                // the null session below
            }
        }
        return session;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLConfig.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledCipherSuites.clone();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // SSLConfig checks the list, and the next handshaker picks it up, since newHandshaker
        // reads it at creation time.
        enabledCipherSuites = SSLConfig.checkCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolDefaults.SUPPORTED_PROTOCOL_NAMES.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = SSLConfig.checkProtocols(protocols);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // The client or server role is fixed once the handshake has started.
        if (state != START)
            throw new IllegalArgumentException("Cannot change mode after the handshake started");
        serverMode = !mode;
    }

    @Override
    public boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // Because need and want share clientAuth, this replaces any want setting, and
        // setNeedClientAuth(false) clears want as well.
        clientAuth = need ? (byte) 2 : 0;
    }

    @Override
    public boolean getNeedClientAuth() {
        return clientAuth == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        clientAuth = want ? (byte) 1 : 0;
    }

    @Override
    public boolean getWantClientAuth() {
        return clientAuth == 1;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public SSLParameters getSSLParameters() {
        SSLParameters params = super.getSSLParameters();
        // Endpoint identification is kept in this class; SSLSocket's own methods carry the other
        // parameters through the getters and setters here.
        params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
        return params;
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never registered is an error, not a no-op.
            if (!listeners.remove(listener))
                throw new IllegalArgumentException("listener not registered");
        }
    }
}

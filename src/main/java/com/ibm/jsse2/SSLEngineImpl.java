/*
 * Implements SSLEngine over buffers. wrap turns caller data into one application_data record and
 * moves queued records into the destination, while unwrap takes exactly one complete record,
 * decrypts and verifies it, and dispatches it by content type. Every outgoing record goes through
 * writeRecord, which protects it with the current write state and appends it to the outbound
 * queue; handshakers change the read and write state through the Connection methods. A failure
 * queues a fatal alert, keeps the exception in failure and closes both directions.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * An SSLEngine on the record layer and the handshakers TlsClientHandshaker and ServerHandshaker. The
 * handshake runs synchronously inside wrap and unwrap (no delegated tasks); every record written goes into a queue
 * that wrap drains into the caller's buffer, and unwrap reads one complete record per call.
 */
final class SSLEngineImpl extends SSLEngine implements Connection {

    /**
     * Record content types, alert levels and alert descriptions, as their wire values.
     */
    private static final byte CHANGE_CIPHER_SPEC = 20, ALERT = 21, HANDSHAKE = 22, APPLICATION_DATA = 23;
    private static final byte WARNING = 1, FATAL = 2;
    private static final byte CLOSE_NOTIFY = 0, UNEXPECTED_MESSAGE = 10, BAD_RECORD_MAC = 20,
            HANDSHAKE_FAILURE = 40, INTERNAL_ERROR = 80;
    /**
     * The record header: content type, two version bytes, two length bytes.
     */
    private static final int HEADER = 5;
    // room a record may need beyond its plaintext and MAC: explicit IV and padding, or nonce and tag
    private static final int CIPHER_EXPANSION = 32;

    private final SSLContextImpl context;
    private boolean clientMode;
    private byte clientAuth; // 0 none, 1 wanted, 2 needed
    private boolean sessionCreation = true;
    /**
     * Both lists are handed to each handshaker when it is made, so setting them affects the next
     * handshake, not one already running.
     */
    private CipherSuiteList enabledSuites;
    private ProtocolList enabledProtocols;
    private String identificationAlgorithm;

    /**
     * Non-null while a handshake runs; newHandshaker sets it, and it is cleared when the handshake
     * reports done or the engine shuts.
     */
    private Handshaker handshaker;
    /**
     * established means a first handshake has completed; finishedPending means the next result
     * with an empty queue reports FINISHED.
     */
    private boolean started, established, finishedPending;
    private boolean inboundDone, outboundDone, closeNotifyReceived;
    /**
     * The first fatal error; once it is set, fatal rethrows it instead of sending another alert.
     */
    private SSLException failure;
    private SSLSessionImpl session = SSLSessionImpl.nullSession;

    private final InputRecord inputRecord = new InputRecord();
    private final OutputRecord appRecord = new OutputRecord(APPLICATION_DATA);
    private final OutputRecord alertRecord = new OutputRecord(ALERT);
    /**
     * Complete records in send order; wrap moves each one whole into the caller's buffer, never
     * split.
     */
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    private ProtocolDefaults version = ProtocolDefaults.DEFAULT_TLS;
    /**
     * No cipher and no MAC at first, for the unprotected first handshake; the change methods
     * replace them.
     */
    private CipherBox readBox = CipherBox.NULL_BOX, writeBox = CipherBox.NULL_BOX;
    private CipherSpec readMac = CipherSpec.NULL, writeMac = CipherSpec.NULL;

    // RFC 5746 state and the peer certificate digest, kept from one handshake to the next
    private boolean secureRenegotiation;
    private byte[] clientVerifyData = new byte[0], serverVerifyData = new byte[0];
    private byte[] peerCertDigest;

    SSLEngineImpl(SSLContextImpl context) {
        this(context, null, -1);
    }

    SSLEngineImpl(SSLContextImpl context, String host, int port) {
        super(host, port);
        this.context = context;
        enabledSuites = new CipherSuiteList(context.getSSLConfig().getEnabledCipherSuites());
        enabledProtocols = new ProtocolList(context.defaultProtocols);
    }

    // ---- wrap and unwrap

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
            throws SSLException {
        int consumed = 0, produced = 0;
        try {
            // The first wrap starts the handshake; once outbound is closed it does not, and wrap
            // only drains the queue.
            if (!started && !outboundDone) {
                start();
            }
            // Data is taken only when no record waits and a handshake has completed, so data never
            // overtakes queued handshake or alert records.
            if (outbound.isEmpty() && established && !outboundDone) {
                int available = 0;
                for (int i = offset; i < offset + length; i++) {
                    available += srcs[i].remaining();
                }
                // Plaintext space left after setting aside the header, the MAC and the largest
                // cipher expansion. Example: 1000 bytes remaining and a 20-byte MAC give 1000 - 5
                // - 20 - 32 = 943.
                int room = dst.remaining() - HEADER - writeMac.macLength() - CIPHER_EXPANSION;
                if (available > 0) {
                    // One record per call, at most 16384 bytes and at most room; a room of zero or
                    // less means the destination is too small.
                    consumed = Math.min(Math.min(available, appRecord.availableDataBytes()), room);
                    if (consumed <= 0) {
                        return result(Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    byte[] data = new byte[consumed];
                    // Gathers the consumed bytes across the source buffers in order, taking only
                    // part of a buffer that holds more than is still needed.
                    for (int i = offset, n = 0; n < consumed; i++) {
                        int part = Math.min(srcs[i].remaining(), consumed - n);
                        srcs[i].get(data, n, part);
                        n += part;
                    }
                    appRecord.setVersion(version);
                    appRecord.write(data, 0, consumed);
                    writeRecord(appRecord);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any error queues a fatal alert and closes the engine; the exception is thrown here,
            // and a later wrap can deliver the alert.
            throw fail(e);
        }
        // Whole records move while they fit; a record larger than the space left stays queued for
        // the next call.
        while (!outbound.isEmpty() && outbound.peek().length <= dst.remaining()) {
            byte[] record = outbound.poll();
            dst.put(record);
            produced += record.length;
        }
        // Records wait but none fitted: the caller must offer a larger buffer.
        if (produced == 0 && !outbound.isEmpty()) {
            return result(Status.BUFFER_OVERFLOW, 0, 0);
        }
        // CLOSED once outbound is closed and the queue, close_notify included, has been drained.
        return result(outboundDone && outbound.isEmpty() ? Status.CLOSED : Status.OK, consumed, produced);
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
            throws SSLException {
        // Set by close_notify, closeInbound, closeOutbound before start, or a failure.
        if (inboundDone) {
            return result(Status.CLOSED, 0, 0);
        }
        int produced = 0;
        try {
            if (!started) {
                start();
            }
            int pos = src.position();
            // Nothing is consumed until a whole record is present.
            if (src.remaining() < HEADER) {
                return result(Status.BUFFER_UNDERFLOW, 0, 0);
            }
            int b0 = src.get(pos) & 0xff;
            // the first record may be an SSLv2-format ClientHello: two-byte header with the high bit set
            int total = !inputRecord.readStarted && (b0 & 0x80) != 0
                    ? 2 + ((b0 & 0x7f) << 8 | src.get(pos + 1) & 0xff)
                    : HEADER + ((src.get(pos + 3) & 0xff) << 8 | src.get(pos + 4) & 0xff);
            // Example: a header whose length bytes are 0 and 64 gives total 5 + 64 = 69.
            if (src.remaining() < total) {
                return result(Status.BUFFER_UNDERFLOW, 0, 0);
            }
            int room = 0;
            for (int i = offset; i < offset + length; i++) {
                room += dsts[i].remaining();
            }
            // Application data yields at most the body less the MAC, capped at 16384; if all
            // destination buffers together cannot hold that, nothing is consumed. Example: total
            // 1061 with a 20-byte MAC needs 1036 bytes of room.
            if (b0 == APPLICATION_DATA && Math.min(total - HEADER - readMac.macLength(), OutputRecord.maxDataSize) > room) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            byte[] record = new byte[total];
            src.get(record);
            inputRecord.readRecord(new ByteArrayInputStream(record), OutputStream.nullOutputStream());
            try {
                inputRecord.decryptAndVerify(readMac, readBox);
            } catch (BadPaddingException e) {
                // A padding or MAC failure becomes a fatal bad_record_mac alert.
                fatal(BAD_RECORD_MAC, e.getMessage(), e);
            }
            switch (inputRecord.getContentType()) {
            case HANDSHAKE:
                if (handshaker == null) {
                    // the peer starts a new handshake: HelloRequest to a client, ClientHello to a server
                    newHandshaker(true);
                }
                handshaker.processRecord(inputRecord);
                break;
            case CHANGE_CIPHER_SPEC:
                // ChangeCipherSpec is accepted only while a handshake runs and only as the single
                // byte 1.
                if (handshaker == null || inputRecord.available() != 1 || inputRecord.read() != 1) {
                    fatal(UNEXPECTED_MESSAGE, "unexpected change_cipher_spec", null);
                }
                handshaker.changeReadCiphers();
                break;
            case ALERT:
                readAlert(inputRecord.read(), inputRecord.read());
                break;
            case APPLICATION_DATA:
                // established stays true through a renegotiation, so data keeps flowing then.
                if (!established) {
                    fatal(UNEXPECTED_MESSAGE, "application data before the first handshake", null);
                }
                byte[] data = inputRecord.readAllBytes();
                for (int i = offset; produced < data.length; i++) {
                    int part = Math.min(dsts[i].remaining(), data.length - produced);
                    dsts[i].put(data, produced, part);
                    produced += part;
                }
                break;
            default:
                fatal(UNEXPECTED_MESSAGE, "record of content type " + inputRecord.getContentType(), null);
            }
            // A done handshaker hands over its session and is dropped; result then reports
            // FINISHED once the queue is empty.
            if (handshaker != null && handshaker.isDone()) {
                session = handshaker.getSession();
                handshaker = null;
                established = finishedPending = true;
            }
            // The whole record counts as consumed, even when it yields no data.
            return result(inboundDone ? Status.CLOSED : Status.OK, total, produced);
        } catch (IOException | RuntimeException e) {
            throw fail(e);
        }
    }

    /**
     * close_notify, at any level, closes inbound and queues the engine's own close_notify through
     * closeOutbound. Any other fatal alert shuts the engine without answering. Other alerts go to
     * the running handshaker, or are dropped when none runs.
     */
    private void readAlert(int level, int description) throws IOException {
        if (description == CLOSE_NOTIFY) {
            closeNotifyReceived = inboundDone = true;
            closeOutbound();
        } else if (level == FATAL) {
            throw shut(new SSLException("received fatal alert: " + Alerts.alertDescription((byte) description)));
        } else if (handshaker != null) {
            handshaker.handshakeAlert((byte) description);
        }
    }

    /**
     * FINISHED replaces the computed status exactly once: on the first result after completion
     * with nothing left to wrap.
     */
    private SSLEngineResult result(Status status, int consumed, int produced) {
        HandshakeStatus hs = getHandshakeStatus();
        if (finishedPending && outbound.isEmpty()) {
            finishedPending = false;
            hs = HandshakeStatus.FINISHED;
        }
        return new SSLEngineResult(status, hs, consumed, produced);
    }

    // ---- handshake

    private void start() throws IOException {
        started = true;
        // A start after a completed handshake is a renegotiation.
        newHandshaker(established);
        // A client, or either side renegotiating, acts first; a fresh server waits for the
        // ClientHello.
        if (clientMode || established) {
            handshaker.kickstart();
        }
    }

    private void newHandshaker(boolean renegotiation) {
        // Client authentication settings reach only a server handshaker.
        handshaker = clientMode ? new TlsClientHandshaker(this, context, enabledProtocols, renegotiation)
                : new ServerHandshaker(this, context, enabledProtocols, clientAuth, renegotiation);
        handshaker.setEnabledCipherSuites(enabledSuites);
        handshaker.setEnableSessionCreation(sessionCreation);
        handshaker.setInputRecord(inputRecord);
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        if (outboundDone || inboundDone) {
            throw new SSLException("engine closed");
        }
        if (handshaker == null) {
            try {
                start();
            } catch (IOException | RuntimeException e) {
                throw fail(e);
            }
        }
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued records must be wrapped first, even after the handshake is over.
        if (!outbound.isEmpty()) {
            return HandshakeStatus.NEED_WRAP;
        }
        return handshaker != null ? HandshakeStatus.NEED_UNWRAP : HandshakeStatus.NOT_HANDSHAKING;
    }

    // the handshake runs inside wrap and unwrap
    @Override
    public Runnable getDelegatedTask() {
        return null;
    }

    // ---- alerts and closing

    // a failure out of the record layer or a handshaker: fatal unless an alert already closed the engine
    private SSLException fail(Exception e) {
        // The first failure picks the alert: handshake_failure during a handshake, otherwise
        // internal_error. fatal records the exception and throws it; it is caught here and
        // returned for the caller to throw. A later failure returns the first one.
        if (failure == null) {
            try {
                fatal(handshaker != null ? HANDSHAKE_FAILURE : INTERNAL_ERROR, e.getMessage(), e);
            } catch (SSLException closed) {
                // failure is set now
            }
        }
        return failure;
    }

    @Override
    public void fatal(byte description, String message, Throwable cause) throws SSLException {
        // fatal sends at most one alert; any later call rethrows the first exception.
        if (failure != null) {
            throw failure;
        }
        // A handshake in progress gives SSLHandshakeException; otherwise the exception is a plain
        // SSLException.
        SSLException e = handshaker != null ? new SSLHandshakeException(message) : new SSLException(message);
        if (cause != null) {
            e.initCause(cause);
        }
        // The alert is queued before the engine shuts, so a later wrap can still deliver it.
        sendAlert(FATAL, description);
        throw shut(e);
    }

    /**
     * Closes both directions and drops any handshaker; an established session is invalidated.
     */
    private SSLException shut(SSLException e) {
        failure = e;
        handshaker = null;
        inboundDone = outboundDone = true;
        if (session != SSLSessionImpl.nullSession) {
            session.invalidate();
        }
        return e;
    }

    private void sendAlert(byte level, byte description) {
        alertRecord.setVersion(version);
        alertRecord.write(level);
        alertRecord.write(description);
        try {
            writeRecord(alertRecord);
        } catch (IOException e) {
            // the queue takes every record
        }
    }

    @Override
    public synchronized void closeOutbound() {
        if (!outboundDone) {
            outboundDone = true;
            // After start, a close_notify is queued for wrap; an engine that never started has
            // nothing to send and closes inbound too.
            if (started) {
                sendAlert(WARNING, CLOSE_NOTIFY);
            } else {
                inboundDone = true;
            }
        }
    }

    @Override
    public synchronized boolean isOutboundDone() {
        // Not done while records, such as close_notify, still wait for wrap.
        return outboundDone && outbound.isEmpty();
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if (inboundDone) {
            return;
        }
        // After start, closing inbound without the peer's close_notify is fatal with
        // internal_error; fatal throws, so the lines below run only in the other cases.
        if (started && !closeNotifyReceived) {
            fatal(INTERNAL_ERROR, "inbound closed before the peer's close_notify", null);
        }
        inboundDone = true;
        closeOutbound();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    // ---- Connection: the connection as the handshakers see it

    @Override
    public void fatal(byte description, String message) throws SSLException {
        fatal(description, message, null);
    }

    @Override
    public void fatal(byte description, Throwable cause) throws SSLException {
        fatal(description, cause.getMessage(), cause);
    }

    @Override
    public void warning(byte description) {
        sendAlert(WARNING, description);
    }

    @Override
    public void setClientVerifyData(byte[] clientVerifyData) {
        this.clientVerifyData = clientVerifyData;
    }

    @Override
    public void setServerVerifyData(byte[] serverVerifyData) {
        this.serverVerifyData = serverVerifyData;
    }

    @Override
    public void setPeerCertificateHash(byte[] peerCertDigest) {
        this.peerCertDigest = peerCertDigest;
    }

    @Override
    public void setSecureRenegotiation(boolean secureRenegotiation) {
        this.secureRenegotiation = secureRenegotiation;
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

    // MAC and encrypt with the current write state, queue for wrap
    @Override
    public void writeRecord(OutputRecord record) throws IOException {
        if (record.isEmpty()) {
            return;
        }
        // The MAC is computed over the plaintext and appended, the whole is encrypted in place,
        // and the record's write then adds the header and resets the record for its next use.
        record.addMAC(writeMac);
        record.encrypt(writeBox);
        ByteArrayOutputStream out = new ByteArrayOutputStream(record.size());
        record.write(out);
        outbound.add(out.toByteArray());
    }

    @Override
    public void changeWriteCiphers(CipherBox box, CipherSpec mac) {
        // Applies from the next record written; records already queued keep their protection.
        writeBox = box;
        writeMac = mac;
    }

    @Override
    public void changeReadCiphers(CipherBox box, CipherSpec mac) {
        readBox = box;
        readMac = mac;
    }

    @Override
    public void setVersion(ProtocolDefaults version) {
        // Outgoing headers and the input record both follow the negotiated version.
        this.version = version;
        inputRecord.setVersion(version);
    }

    // ---- configuration

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLConfig.getSupportedCipherSuites();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // Building the list checks the names, so an unknown suite throws before the old list is
        // replaced.
        enabledSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolDefaults.SUPPORTED_PROTOCOL_NAMES.clone();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // ProtocolList refuses a bad name before the old list is replaced.
        enabledProtocols = new ProtocolList(protocols);
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        // The mode is fixed once the handshake has started.
        if (started) {
            throw new IllegalArgumentException("handshake already started");
        }
        clientMode = mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return clientMode;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        // need and want share one field, so each setter overrides the other, and clearing either
        // one leaves none.
        clientAuth = need ? (byte) 2 : 0;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuth == 2;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        clientAuth = want ? (byte) 1 : 0;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuth == 1;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    // SSLEngine's own forms carry suites, protocols and client authentication; this adds endpoint identification
    @Override
    public synchronized SSLParameters getSSLParameters() {
        SSLParameters params = super.getSSLParameters();
        params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
        return params;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        // A null algorithm in the parameters clears endpoint identification.
        identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
    }
}

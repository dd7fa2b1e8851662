package com.ibm.jsse2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base of the client (TlsClientHandshaker) and server (ServerHandshaker) handshakers: version and suite
 * negotiation, key derivation, ChangeCipherSpec and Finished, and the connection-facing calls.
 */
abstract class Handshaker {

    // negotiated version (the highest enabled one until then)
    ProtocolDefaults protocolVersion;
    ProtocolList activeProtocols;
    Connection conn;
    HandshakeHash handshakeHash;
    HandshakeInput input;
    HandshakeOutput output;
    // highest handshake message type processed; 19 and 20 mark the Finished messages
    int state = -1;
    int i = -1;
    SSLContextImpl sslContext;
    HelloRandom clientRandom;
    HelloRandom serverRandom;
    SSLSessionImpl session;
    // Delegated-task mode stays off: the keys the tasks are stored under in o are hidden strings that all
    // decode to "", so the tasks would overwrite each other.
    boolean n;
    Map<String, DelegatedTask> o = new HashMap<>();
    CipherSuiteList enabledCipherSuites;
    SignatureAlgorithmList localAlgorithmList;
    Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchange keyExchangeAlg;
    boolean resumingSession;
    boolean enableNewSession = true;

    static final Debug E = Debug.getInstance("handshaker");
    // renegotiation: 0 secure only, 1 legacy allowed, 2 legacy only to resume (server), 3 none
    static final int renegotiationPolicy = Integer.getInteger("jsse2.renegotiationPolicy", 0);
    // the peer must show renegotiation_info or the SCSV: 1 for the client, 2 for the server, 3 both
    static final int requireRenegotiationInfo = Integer.getInteger("jsse2.requireRenegotiationInfo", 0);
    // a renegotiation must not change the peer's certificate
    static final boolean checkPeerCertificate = Debug.getBooleanProperty("jsse2.checkPeerCertificateOnRenegotiation", true);

    private final boolean clientMode;
    // received handshake bytes not yet parsed; they reach the handshake hash through output.update
    private final InputRecord received = new InputRecord();
    private final HandshakeRecord handshakeRecord = new HandshakeRecord();
    private SecretKey clientMacKey;
    private SecretKey serverMacKey;
    private SecretKey clientWriteKey;
    private SecretKey serverWriteKey;
    private IvParameterSpec clientWriteIv;
    private IvParameterSpec serverWriteIv;

    Handshaker(Connection conn, SSLContextImpl context, ProtocolList enabledProtocols, boolean needPeerAuth, boolean isClient) {
        this.conn = conn;
        sslContext = context;
        activeProtocols = enabledProtocols;
        clientMode = isClient;
        // The highest enabled version serves until the hellos pick one. The record below is told
        // the same version.
        protocolVersion = activeProtocols.max;
        handshakeHash = new HandshakeHash();
        // The record needs the hash before received is linked to it, because received passes its
        // bytes through it.
        handshakeRecord.setHandshakeHash(handshakeHash);
        handshakeRecord.setVersion(protocolVersion);
        received.setOutputRecord(handshakeRecord);
        input = new HandshakeInput(received);
        output = new HandshakeOutput(handshakeRecord);
        localAlgorithmList = JsseUtil.getDefaultSignatureAlgorithms();
        localSupportedSignAlgs = SignatureAndHashAlgorithm.valuesOf(localAlgorithmList);
    }

    // ---- the connection's calls ----

    void setEnabledCipherSuites(CipherSuiteList suites) {
        enabledCipherSuites = suites;
    }

    void setEnableSessionCreation(boolean allowed) {
        enableNewSession = allowed;
    }

    // the connection's read record hashes an SSLv2-format ClientHello through this handshake
    void setInputRecord(InputRecord record) {
        record.setOutputRecord(handshakeRecord);
    }

    /**
     * Takes the bytes of a handshake record and processes every complete message; a HelloRequest
     * is left out of the handshake hash.
     */
    void processRecord(InputRecord record) throws IOException {
        received.appendRecord(record);
        while (true) {
            // Bytes of messages already handled are hashed before the next header is looked at, so
            // the hash follows message order.
            input.digestNow();
            if (received.available() < 4) {
                return;
            }
            // Marks the 4-byte header (1-byte type, 24-bit length), so the header can be reread
            // when the body has not fully arrived.
            received.mark(4);
            byte type = (byte) received.read();
            int len = received.read() << 16 | received.read() << 8 | received.read();
            // The message is incomplete: the header is put back and the rest waits for the next
            // record.
            if (received.available() < len) {
                received.reset();
                return;
            }
            // rest is what follows this message. It lets the loop skip any body bytes
            // processMessage left unread.
            int rest = received.available() - len;
            if (type == 0) {
                // Type 0 (HelloRequest): the header is consumed here so it stays out of the
                // handshake hash.
                received.reset();
                received.consume(4);
            }
            processMessage(type, len);
            received.skip(received.available() - rest);
        }
    }

    // a ChangeCipherSpec arrived: the peer's next records use the new keys
    void changeReadCiphers() throws IOException {
        // No keys have been derived yet, so a ChangeCipherSpec now is refused with alert 10
        // (unexpected_message).
        if (clientWriteKey == null) {
            conn.fatal((byte) 10, "unexpected ChangeCipherSpec");
        }
        // !clientMode selects the peer's write keys, which are our read keys.
        conn.changeReadCiphers(newCipher(!clientMode), newMac(!clientMode));
    }

    boolean isDone() {
        // State 20 is the last Finished processed.
        return state == 20;
    }

    SSLSessionImpl getSession() {
        return session;
    }

    // ---- what TlsClientHandshaker and ServerHandshaker implement ----

    abstract void processMessage(byte type, int len) throws IOException;

    abstract Message getKickstartMessage() throws SSLException;

    abstract void handshakeAlert(byte alert) throws SSLProtocolException;

    abstract HandshakeStatus continueAfterTasks() throws IOException;

    abstract HandshakeStatus getHandshakeStatus() throws IOException;

    // ---- what they call ----

    void setVersion(ProtocolDefaults version) {
        protocolVersion = version;
        handshakeRecord.setVersion(version);
        conn.setVersion(version);
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchangeAlg = suite.keyExchange;
    }

    boolean isNegotiable(CipherSuite suite) {
        return isNegotiable(suite, protocolVersion);
    }

    boolean isNegotiable(CipherSuite suite, ProtocolDefaults version) {
        return enabledCipherSuites.contains(suite) && suite.isAvailable() && suite.isUsableWith(version);
    }

    Collection<SignatureAndHashAlgorithm> getLocalSupportedSignAlgs() {
        return localSupportedSignAlgs;
    }

    // starts a handshake: ClientHello from a client, HelloRequest from a server
    void kickstart() throws IOException {
        getKickstartMessage().send(output);
        output.flush();
        // The server's HelloRequest is not hashed, so its hash starts empty again.
        state = clientMode ? 1 : 0;
        if (!clientMode) {
            handshakeHash.reset();
        }
    }

    void throwSSLException(String message, GeneralSecurityException cause) throws SSLException {
        throw (SSLException) new SSLHandshakeException(message).initCause(cause);
    }

    /**
     * Master secret and key block from the premaster secret. For RSA key exchange the premaster must carry
     * the ClientHello version (RFC 5246 7.4.7.1); a wrong one is replaced by random bytes, with no alert.
     */
    void calculateKeys(SecretKey preMaster, ProtocolDefaults clientHelloVersion) {
        byte[] secret = preMaster.getEncoded();
        // The check runs only for RSA key exchange and only when the ClientHello version is given.
        // Null skips it.
        if (clientHelloVersion != null && (keyExchangeAlg == CipherSuite.KeyExchange.K_RSA || keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT)
                && (secret.length != 48 || secret[0] != clientHelloVersion.major || secret[1] != clientHelloVersion.minor)) {
            secret = new byte[48];
            sslContext.getSecureRandom().nextBytes(secret);
            secret[0] = clientHelloVersion.major;
            secret[1] = clientHelloVersion.minor;
        }
        // The master secret seed is client random then server random. The key expansion below uses
        // the reverse order.
        byte[] seed = concat(clientRandom.randomBytes, serverRandom.randomBytes);
        byte[] master = protocolVersion == ProtocolDefaults.SSL_3 ? ssl3Expand(secret, seed, 48)
                : prf(protocolVersion, cipherSuite, secret, "master secret", seed, 48);
        SecretKey masterKey = new SecretKeySpec(master, "TlsMasterSecret");
        session.setMasterSecret(masterKey);
        calculateConnectionKeys(masterKey);
    }

    // key block from the master secret (RFC 5246 6.3); the IVs are taken for every version
    void calculateConnectionKeys(SecretKey master) {
        CipherSuite.BulkCipher cipher = cipherSuite.cipher;
        int macLen = cipherSuite.macAlg.size;
        int keyLen = cipher.keySize;
        int ivLen = cipher.ivSize;
        byte[] seed = concat(serverRandom.randomBytes, clientRandom.randomBytes);
        // Example with HMAC-SHA1 (20), AES-128 (16) and a 16-byte IV: total 2 * (20 + 16 + 16) =
        // 104 bytes.
        int total = 2 * (macLen + keyLen + ivLen);
        byte[] block = protocolVersion == ProtocolDefaults.SSL_3 ? ssl3Expand(master.getEncoded(), seed, total)
                : prf(protocolVersion, cipherSuite, master.getEncoded(), "key expansion", seed, total);
        String keyAlg = cipher.algorithm;
        // Block layout: client MAC, server MAC, client key, server key, client IV, server IV. With
        // the example sizes they start at 0, 20, 40, 56, 72 and 88.
        clientMacKey = key(block, 0, macLen, "Mac");
        serverMacKey = key(block, macLen, macLen, "Mac");
        clientWriteKey = key(block, 2 * macLen, keyLen, keyAlg);
        serverWriteKey = key(block, 2 * macLen + keyLen, keyLen, keyAlg);
        int ivs = 2 * (macLen + keyLen);
        clientWriteIv = ivLen == 0 ? null : new IvParameterSpec(block, ivs, ivLen);
        serverWriteIv = ivLen == 0 ? null : new IvParameterSpec(block, ivs + ivLen, ivLen);
    }

    private static SecretKey key(byte[] block, int offset, int len, String algorithm) {
        // A zero length, such as no MAC or no IV, gives null rather than an empty key.
        return len == 0 ? null : new SecretKeySpec(block, offset, len, algorithm);
    }

    private CipherBox newCipher(boolean clientWrite) throws SSLException {
        try {
            // The last argument is true when the cipher is for this side's own writes.
            return cipherSuite.cipher.newCipher(protocolVersion, clientWrite ? clientWriteKey : serverWriteKey,
                    clientWrite ? clientWriteIv : serverWriteIv, sslContext.getSecureRandom(), clientWrite == clientMode);
        } catch (GeneralSecurityException e) {
            throw new SSLException("cannot create cipher " + cipherSuite.cipher, e);
        }
    }

    private CipherSpec newMac(boolean clientWrite) throws SSLException {
        try {
            return cipherSuite.macAlg.newMac(protocolVersion, clientWrite ? clientMacKey : serverMacKey);
        } catch (GeneralSecurityException e) {
            throw new SSLException("cannot create MAC " + cipherSuite.macAlg, e);
        }
    }

    /**
     * Sends ChangeCipherSpec, switches to the new write keys and sends the Finished message.
     */
    void sendChangeCipherAndFinished(Message.Finished finished, boolean lastFlight) throws IOException {
        // Pending handshake bytes go out under the old keys before the ChangeCipherSpec.
        output.flush();
        OutputRecord ccs = new OutputRecord((byte) 20);
        ccs.setVersion(protocolVersion);
        // ChangeCipherSpec is a record of content type 20 holding the single byte 1.
        ccs.write(1);
        conn.writeRecord(ccs);
        // The write keys change after the ChangeCipherSpec and before Finished, so Finished is the
        // first record under the new keys.
        conn.changeWriteCiphers(newCipher(clientMode), newMac(clientMode));
        finished.send(output);
        output.flush();
    }

    /**
     * RFC 5746 check of a hello on a secure renegotiation: a ServerHello must carry client and server
     * verify data of the last handshake (3.5), a ClientHello the client verify data (3.7).
     */
    void checkRenegotiationInfo(Message hello) throws IOException {
        ExtensionList extensions = hello instanceof Message.ClientHello ? ((Message.ClientHello) hello).extensions : ((Message.ServerHello) hello).extensions;
        RenegotiationInfoExtension info = (RenegotiationInfoExtension) extensions
                .getExtension(ExtensionType.RENEGOTIATION_INFO);
        // A client expects both verify data values of the last handshake, and a server expects
        // only the client's.
        byte[] expected = clientMode ? concat(conn.getClientVerifyData(), conn.getServerVerifyData()) : conn.getClientVerifyData();
        if (info == null || !MessageDigest.isEqual(info.getRenegotiatedConnection(), expected)) {
            // A missing extension or a mismatch gets alert 40 (handshake_failure).
            conn.fatal((byte) 40, "renegotiation_info does not match the last handshake");
        }
    }

    // ---- delegated tasks (unused while n is false) ----

    Runnable getDelegatedTask() {
        for (DelegatedTask task : o.values()) {
            // d == 0 marks a task not yet run.
            if (task.d == 0) {
                return (Runnable) task;
            }
        }
        return null;
    }

    // a message is partly received
    boolean hasPendingInput() {
        return received.available() > 0;
    }

    // false while the task under the key is pending; its failure is thrown
    boolean isTaskDone(String taskKey) throws IOException {
        DelegatedTask task = o.get(taskKey);
        // A task that failed (d == 2) rethrows its error to the handshake.
        if (task != null && task.d == 2 && task.error != null) {
            throw task.error;
        }
        // A key with no task counts as done.
        return task == null || task.d != 0;
    }

    String stateName(int state) {
        return "state " + state;
    }

    // key block of a resumed session
    class KeyBlockTask extends DelegatedTask implements Runnable {

        private final SecretKey master;

        KeyBlockTask(SecretKey masterSecret) {
            master = masterSecret;
        }

        @Override
        public void run() {
            // Runs at most once: d moves from 0 to 1 after the keys are derived.
            if (d == 0) {
                Handshaker.this.calculateConnectionKeys(master);
                d = 1;
            }
        }
    }

    // ---- PRF ----

    // TLS 1.2 PRF: P_hash with the HMAC of hashAlg ("SHA-256", "SHA-384")
    static byte[] prf(String hashAlg, byte[] secret, String label, byte[] seed, int len) {
        // "SHA-256" becomes "HmacSHA256". The label goes in front of the seed.
        return pHash("Hmac" + hashAlg.replace("-", ""), secret, concat(label.getBytes(StandardCharsets.US_ASCII), seed), len);
    }

    // TLS 1.0 and 1.1 PRF: P_MD5 of the first half of the secret XOR P_SHA1 of the second half
    static byte[] prf(byte[] secret, String label, byte[] seed, int len) {
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        // For an odd length, the halves share the middle byte. A 48-byte secret gives bytes 0-23
        // and 24-47.
        int half = (secret.length + 1) / 2;
        byte[] result = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, len);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, len);
        for (int x = 0; x < len; x++) {
            result[x] ^= sha[x];
        }
        return result;
    }

    static byte[] prf(ProtocolDefaults version, CipherSuite suite, byte[] secret, String label, byte[] seed, int len) {
        return version.code >= ProtocolDefaults.TLS_12.code ? prf(suite.prfAlg.hashAlg, secret, label, seed, len)
                : prf(secret, label, seed, len);
    }

    private static byte[] pHash(String macAlg, byte[] secret, byte[] seed, int len) {
        try {
            Mac mac = Mac.getInstance(macAlg);
            mac.init(new SecretKeySpec(secret, macAlg));
            byte[] result = new byte[len];
            byte[] chain = seed;
            // P_hash: A(i) = HMAC(A(i-1)) with A(0) = seed, and each output chunk is HMAC(A(i) +
            // seed). The last chunk is cut to len.
            for (int off = 0; off < len;) {
                chain = mac.doFinal(chain);
                mac.update(chain);
                byte[] chunk = mac.doFinal(seed);
                System.arraycopy(chunk, 0, result, off, Math.min(chunk.length, len - off));
                off += chunk.length;
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    // SSLv3 key expansion: MD5(secret + SHA("A" + secret + seed)) + MD5(secret + SHA("BB" + ...)) + ...
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int len) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] result = new byte[len];
            // Every round gives 16 MD5 bytes. A 104-byte block needs 7 rounds, the last cut to 8
            // bytes.
            for (int round = 0; round * 16 < len; round++) {
                for (int x = 0; x <= round; x++) {
                    // Round r puts the letter 'A' + r, r + 1 times: "A", "BB", "CCC" and so on.
                    sha.update((byte) ('A' + round));
                }
                sha.update(secret);
                md5.update(secret);
                // digest() resets both digests, so each round starts clean.
                byte[] chunk = md5.digest(sha.digest(seed));
                System.arraycopy(chunk, 0, result, round * 16, Math.min(16, len - round * 16));
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // the handshake record: it splits messages at the record size and is sent on flush
    private final class HandshakeRecord extends OutputRecord {

        HandshakeRecord() {
            super((byte) 22);
        }

        @Override
        public void write(int b) {
            // A full record is sent before the next byte, so one message may span several records.
            if (availableDataBytes() < 1) {
                send();
            }
            super.write(b);
        }

        @Override
        public void write(byte[] data, int off, int len) {
            while (len > 0) {
                int chunk = Math.min(len, availableDataBytes());
                // With no room left, the record is sent and the loop retries with the emptied
                // record.
                if (chunk == 0) {
                    send();
                    continue;
                }
                super.write(data, off, chunk);
                off += chunk;
                len -= chunk;
            }
        }

        @Override
        public void flush() throws IOException {
            if (!isEmpty()) {
                // The bytes are hashed just before they go out, so the hash holds exactly what was
                // sent.
                doHashes();
                Handshaker.this.conn.writeRecord(this);
            }
        }

        private void send() {
            try {
                flush();
            } catch (IOException e) {
                // The write overrides cannot throw IOException, so the error is wrapped in an
                // unchecked one.
                throw new UncheckedIOException(e);
            }
        }
    }
}

/*
 * Runs the server side of an SSL/TLS handshake. It reads each client handshake message, negotiates
 * the version, then either resumes a cached session or picks a cipher suite with the keys it
 * needs, sends the server's flight, checks client certificates and verifies the Finished exchange.
 * processMessage dispatches incoming messages by type and keeps the state field moving forward.
 * processClientHello drives everything up to ServerHelloDone, using chooseCipherSuite and
 * tryCipherSuite to select keys. When n is set, costly steps are wrapped in DelegatedTask
 * subclasses registered in o, and the counter i records where continueAfterTasks and
 * getHandshakeStatus must pick up; checks that must wait for key calculation are parked in
 * pendingTasks. Fields such as privateKey, certChain, the DH and ECDH agreements and
 * signatureAlgorithms are filled while the ClientHello is handled and are read by the later key
 * exchange, CertificateVerify and Finished steps.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

/**
 * Inherited fields such as conn, input, output, session, handshakeHash, protocolVersion and
 * keyExchangeAlg are read and written directly throughout; only the server-specific state is
 * declared here.
 */
final class ServerHandshaker extends Handshaker {

    /**
     * Client authentication mode. 0 means none, 1 means optional (an empty certificate list or a
     * no_certificate alert is accepted) and 2 means required (anonymous suites are skipped and
     * resumption needs a verified peer).
     */
    private byte clientAuth;

    /**
     * True when this handshake runs over an already established connection. It selects the
     * renegotiation rules in processClientHello and the certificate-hash comparison in
     * processCertificate.
     */
    private boolean renegotiation;

    // flag to check for clientCertificateVerify message
    private boolean certVerifyPending = false;

    /**
     * Server certificate chain and its private key. Only setupPrivateKeyAndChain sets them, and
     * only after the key type and, for EC keys, the curve have been checked; tryCipherSuite clears
     * both before each attempt.
     */
    private X509Certificate[] certChain;
    /**
     * Once an ephemeral RSA ServerKeyExchange has been built, this is replaced by
     * ephemeralPrivateKey, so the client's RSA key exchange is then decrypted with the ephemeral
     * key rather than the certificate key.
     */
    private PrivateKey privateKey;

    /**
     * Set only in the second pass of cipher suite selection for the RSA suites. It makes the
     * ServerKeyExchange step send the ephemeral RSA public key.
     */
    private boolean useEphemeralKey = false;
    /**
     * Ephemeral RSA key pair filled by generateKeyPair. tryCipherSuite resets both fields to null
     * before each attempt, so after an attempt they are non-null only if that attempt generated a
     * pair.
     */
    private PrivateKey ephemeralPrivateKey;
    private PublicKey ephemeralPublicKey;

    /**
     * DH agreement created by initDhAgreement for the DHE and DH_anon suites. Its public value
     * goes into ServerKeyExchange, and deriveDhSecret completes it with the client's value.
     */
    private DHCrypt dhAgreement;
    /**
     * ECDH agreement, holding either a fresh key on a negotiated curve (initEcdhAgreement) or the
     * certificate's static key (initEcdhFromCert); deriveEcdhSecret completes it.
     */
    private ECDHCrypt ecdhAgreement;

    /**
     * The version offered in the ClientHello, kept apart from the negotiated version and passed to
     * calculateKeys, both directly and from the key tasks.
     */
    private ProtocolDefaults clientHelloVersion;

    // curves supported by the client, null if client did not send
    // the Supported Elliptic Curves Extension
    private SupportedGroupsExtension supportedCurves;

    /**
     * Verifiers that must wait until key calculation is done, keyed by messages[64] (CertVerifier)
     * and messages[73] (FinishedVerifier). continueAfterTasks and getHandshakeStatus run them and
     * then remove them.
     */
    private HashMap pendingTasks = new HashMap();

    final boolean enabledFlag = true;

    final boolean disabledFlag = false;

    ServerHandshaker(Connection conn, SSLContextImpl context, ProtocolList enabledProtocols,
            byte clientAuth, boolean renegotiation) {
        // The boolean passed to the superclass is true for both authentication modes 1 and 2; the
        // exact mode is kept in clientAuth.
        super(conn, context, enabledProtocols, (clientAuth != 0), false);
        this.clientAuth = clientAuth;
        this.renegotiation = renegotiation;
    }

    /**
     * Set the client authentication mode.
     */
    void setClientAuth(byte clientAuth) {
        // Only the checks made after this call see the new mode; the flag given to the superclass
        // in the constructor is not updated here.
        this.clientAuth = clientAuth;
    }

    /**
     * Reads one client handshake message of the given type and length from input, handles it and
     * advances state. The types follow TLS numbering: 1 ClientHello, 11 Certificate, 15
     * CertificateVerify, 16 ClientKeyExchange and 20 Finished; any other type is a protocol error.
     */
    @Override
    void processMessage(byte type, int messageLen)
            throws IOException {

        // Ordering check. A type not above the current state is refused, except CertificateVerify
        // (15), and nothing is refused while state is 16. For example, a second Certificate (11)
        // arriving at state 11 throws SSLProtocolException.
        if ((this.state >= type) && (this.state != 16) && (type != 15)) {
            throw new SSLProtocolException(messages[60] + this.state +
                    messages[58] + type);
        }

        switch (type) {

        case 1:
            Message.ClientHello clientHello = null;
            try {
                clientHello = new Message.ClientHello(input, messageLen);
            } catch (SSLProtocolException ex) {
                // A malformed ClientHello is reported with alert 50 (decode_error).
                conn.fatal((byte) 50, ex.getMessage());
            }
            processClientHello(clientHello);
            break;

        // ClientKeyExchange: the premaster secret is derived according to the negotiated key
        // exchange, then calculateKeys turns it into session keys. calculateKeys runs here even
        // when a delegated key task is also registered.
        case 16:
            SecretKey preMasterSecret;
            switch (keyExchangeAlg) {
            case K_RSA:
            case K_RSA_EXPORT:
                // The encrypted premaster is decrypted with privateKey, which is the ephemeral key
                // when one was sent in ServerKeyExchange.
                RSAClientKeyExchange pms = new RSAClientKeyExchange(protocolVersion,
                        ProtocolDefaults.UNKNOWN, JsseUtil.getSecureRandom(), input, messageLen,
                        privateKey);
                preMasterSecret = deriveRsaSecret(pms);
                break;
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON:
                DHClientKeyExchange dhMsg = new DHClientKeyExchange(input);
                preMasterSecret = deriveDhSecret(dhMsg);
                // With n set, a DhKeyTask is also registered in o under messages[61];
                // processCertificateVerify looks there to decide whether to defer its check.
                if (n) {
                    DhKeyTask dhKeyAgreement = new DhKeyTask(preMasterSecret,
                            clientHelloVersion);
                    o.put(messages[61], dhKeyAgreement);
                    if (Debug.isOn(messages[25])) {
                        Debug.println(Debug.c, messages[56]);
                    }
                }
                break;
            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                ECDHClientKeyExchange ecdhMsg = new ECDHClientKeyExchange(input);
                preMasterSecret = deriveEcdhSecret(ecdhMsg);
                // The ECDH counterpart is registered under messages[62], the second key that
                // processCertificateVerify checks.
                if (n) {
                    EcdhKeyTask keyTask = new EcdhKeyTask(preMasterSecret,
                            clientHelloVersion);
                    o.put(messages[62], keyTask);
                    if (Debug.isOn(messages[25])) {
                        Debug.println(Debug.c, messages[59]);
                    }
                }
                break;
            default:
                throw new SSLProtocolException(messages[57] + keyExchangeAlg);
            }

            calculateKeys(preMasterSecret, clientHelloVersion);
            break;

        case 15:
            // CertificateVerify is parsed against the locally supported signature algorithms.
            Collection certificatePossession = SignatureAndHashAlgorithm.valuesOf(localAlgorithmList);
            Message.CertificateVerify vmsg = new Message.CertificateVerify(input,
                    certificatePossession, protocolVersion);
            processCertificateVerify(vmsg);
            break;

        case 11:
            // A Certificate message is only expected when client authentication was requested;
            // otherwise alert 10 (unexpected_message) is raised.
            if (clientAuth == 0) {
                conn.fatal((byte) 10,
                        messages[55]);
            }
            Message.CertificateMsg certmsg = new Message.CertificateMsg(input);
            processCertificate(certmsg);
            break;

        case 20:
            Message.Finished cfm = new Message.Finished(protocolVersion, input,
                    cipherSuite);
            processFinished(cfm);
            break;

        default:
            throw new SSLProtocolException(messages[54] + type);

        }
        // State only moves forward. CertificateVerify sets it to 17 rather than 15, so from then
        // on only a message above 17, the Finished (20), passes the ordering check. For example,
        // state 11 followed by type 15 gives 17, while at state 16 a CertificateVerify leaves
        // state at 16.
        if (this.state < type) {
            if (type == 15) {
                this.state = type + 2;
            } else {
                this.state = type;
            }
        }
    }

    /**
     * The client has sent us a ClientHello: negotiate the version, resume a session or
     * choose a cipher suite for a new one, and send the server's hello flight.
     */
    private void processClientHello(Message.ClientHello mesg) throws IOException {

        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        // Folds the ClientHello bytes into the handshake hash now, before any server message is
        // written, so the hash order matches the wire order.
        input.digestNow();

        Message.ServerHello m2 = new Message.ServerHello();

        // the version proposed by the client must not be below our minimum
        clientHelloVersion = mesg.protocolVersion;
        if (clientHelloVersion.code < this.activeProtocols.min.code) {
            throw new SSLHandshakeException(messages[23] +
                    clientHelloVersion + messages[12]);
        }

        // use the client's version unless it is above our maximum
        ProtocolDefaults chosenVersion = (clientHelloVersion.code <= this.activeProtocols.max.code) ? clientHelloVersion
                : this.activeProtocols.max;

        // Example: with an enabled range from TLS 1.0 to TLS 1.2, a ClientHello for TLS 1.1 is
        // answered with TLS 1.1, one above TLS 1.2 gets TLS 1.2, and one below TLS 1.0 was already
        // refused above.
        setVersion(chosenVersion);

        m2.protocolVersion = protocolVersion; // set the server_version field.

        clientRandom = mesg.random;

        // A fresh server random is made for every ServerHello, resumed or not. Both randoms feed
        // the key derivation and the ServerKeyExchange signatures.
        serverRandom = new HelloRandom(sslContext.getSecureRandom());

        m2.random = serverRandom;

        boolean renegotiateIndication;
        // Initial handshake: secure renegotiation is recorded on the connection when the client
        // signalled it, and the ServerHello then carries an empty renegotiation_info extension.
        if (!renegotiation) {
            renegotiateIndication = isSecureRenegotiation(mesg);

            conn.setSecureRenegotiation(renegotiateIndication);
            if (renegotiateIndication) {
                m2.extensions.addExtension(RenegotiationInfoExtension.EMPTY);
            } else if ((requireRenegotiationInfo != 0) && (requireRenegotiationInfo != 1)) {
                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[29]);
                }
                conn.fatal((byte) 40,
                        messages[17]);
            } else {
                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[1]);
                }
            }
        } else {
            // renegotiationPolicy 3 refuses any renegotiation. From TLS 1.0 upward a
            // no_renegotiation warning (100) precedes the fatal alert; below TLS 1.0 only the
            // fatal alert is sent.
            if ((renegotiationPolicy == 3) && (protocolVersion.code >= ProtocolDefaults.TLS_10.code)) {
                conn.warning((byte) 100);
                conn.fatal((byte) 40,
                        messages[6]);
            } else if (renegotiationPolicy == 3) {
                conn.fatal((byte) 40,
                        messages[6]);
            }
            // Whether the earlier handshake on this connection was secure decides which rules
            // apply to this renegotiation.
            renegotiateIndication = conn.isSecureRenegotiation();

            if (renegotiateIndication) {
                // In a secure renegotiation the SCSV must not be offered again. The extension is
                // then checked by checkRenegotiationInfo, and the reply carries both stored
                // Finished verify data values.
                if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
                    if ((E != null) && Debug.isOn(messages[0])) {
                        System.out.println(messages[34]);
                    }
                    conn.fatal((byte) 40,
                            messages[34]);
                }

                checkRenegotiationInfo(mesg);

                m2.extensions.addExtension(new RenegotiationInfoExtension(conn.getClientVerifyData(),
                        conn.getServerVerifyData()));
            } else if (renegotiationPolicy != 0) {
                // Insecure renegotiation under a nonzero policy: a client that now sends the SCSV
                // or renegotiation_info, although the first handshake had neither, is rejected;
                // otherwise the handshake proceeds.
                if ((mesg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV))
                        || (mesg.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO) != null)) {
                    conn.fatal((byte) 40,
                            messages[21]);
                }

                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[10]);
                }
            } else {
                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[38]);
                }

                // Policy 0 refuses insecure renegotiation outright, again with the
                // no_renegotiation warning only from TLS 1.0 upward.
                if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
                    conn.warning((byte) 100);
                    conn.fatal((byte) 40, messages[27]);
                } else {
                    conn.fatal((byte) 40, messages[27]);
                }
            }
        }

        // session is reset so that only a successful resumption below leaves it non-null; the
        // new-session branch tests exactly this.
        session = null;
        // A non-empty session ID asks for resumption, and the server session cache is searched by
        // its bytes.
        if (mesg.sessionId.length() != 0) { // client requests session resume
            SSLSessionImpl previous = ((SessionContextImpl) sslContext
                    .engineGetServerSessionContext()).get(mesg.sessionId
                    .getId());
            // Unknown ID: a full handshake follows, but during insecure renegotiation
            // sendHandshakeFailure is called, which aborts unless renegotiationPolicy is 1.
            if (previous == null) {
                resumingSession = false;
                if (renegotiation && !renegotiateIndication) {
                    if ((E != null) && Debug.isOn(messages[0])) {
                        System.out.println(messages[15]);
                    }
                    sendHandshakeFailure();
                }
            }

            SessionId sessionId = conn.getSessionId();
            // During insecure renegotiation the client may only offer the connection's current
            // session ID; any other ID disables resumption and goes through sendHandshakeFailure.
            if ((!(mesg.sessionId.equals(sessionId)))
                    && renegotiation && !renegotiateIndication) {
                previous = null;
                resumingSession = false;
                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[4]);
                }
                sendHandshakeFailure();
            }

            // only the current protocol version may resume a session
            if (previous != null) {
                // Resumption also needs a rejoinable session, a verified peer when clientAuth is
                // 2, and a cached suite that is still negotiable and offered by the client. Each
                // failed condition clears resumingSession.
                resumingSession = previous.isRejoinable();
                if (resumingSession && (previous.getProtocolVersion() != protocolVersion)) {
                    if (renegotiation && !renegotiateIndication) {
                        if ((E != null) && Debug.isOn(messages[0])) {
                            System.out.println(messages[32]);
                        }
                    }
                    resumingSession = false;
                }

                // previous.getPeerPrincipal throws SSLPeerUnverifiedException when the cached
                // session has no verified peer, which rules out resuming while authentication is
                // required.
                if (resumingSession && (clientAuth == 2)) {
                    try {
                        previous.getPeerPrincipal();
                    } catch (SSLPeerUnverifiedException e) {
                        if (renegotiation && !renegotiateIndication) {
                            if ((E != null) && Debug.isOn(messages[0])) {
                                System.out.println(messages[20]);
                            }
                        }
                        resumingSession = false;
                    }
                }

                if (resumingSession) {
                    CipherSuite s1 = previous.getSuite();
                    if (isNegotiable(s1) && mesg.getCipherSuites().contains(s1)) {

                        // Resuming during insecure renegotiation goes through
                        // sendCertificateUnexpected, which aborts unless renegotiationPolicy is 1
                        // or 2.
                        if (renegotiation && !renegotiateIndication) {
                            if ((E != null) && Debug.isOn(messages[0])) {
                                System.out.println(messages[37]);
                            }
                            sendCertificateUnexpected();
                        }

                        // Use the suite from the previous session;
                        // ignore what the client prefers.
                        setCipherSuite(s1);
                    } else {
                        if (renegotiation && !renegotiateIndication) {
                            // can't resume the session
                            if ((E != null) && Debug.isOn(messages[0])) {
                                System.out.println(messages[9]);
                            }
                        }

                        resumingSession = false;
                    }
                }

                // Resumption accepted: the cached session object is reused, master secret
                // included, and no new keys are negotiated.
                if (resumingSession) {
                    session = previous;
                    if ((E != null)
                            && (Debug.isOn(messages[0]) || Debug.isOn(messages[26]))) {
                        System.out.println(messages[14] + session);
                    }
                } else if (renegotiation && !renegotiateIndication) {
                    if ((E != null) && Debug.isOn(messages[0])) {
                        System.out.println(messages[3]);
                    }
                    sendHandshakeFailure();
                }
            }
        } else if (renegotiation && !renegotiateIndication) {
            if ((E != null) && Debug.isOn(messages[0])) {
                System.out.println(messages[31]);
            }
            sendHandshakeFailure();
        }

        // no session to resume: choose a cipher suite and create a new session
        if (session == null) {

            // A new session is needed but the context forbids creating one, so the handshake ends
            // with SSLException.
            if (enableNewSession == false) {
                throw new SSLException(messages[19]);
            }

            // The client's supported groups are stored before suite selection, because
            // initEcdhAgreement and setupPrivateKeyAndChain test curves against them; the field is
            // null when the extension is absent.
            supportedCurves = (SupportedGroupsExtension) mesg.extensions
                    .getExtension(ExtensionType.SUPPORTED_GROUPS);

            // read the client's signature algorithms when negotiating TLS 1.2
            if (chosenVersion.code == ProtocolDefaults.TLS_12.code) {
                HandshakeMessage ext = mesg.extensions
                        .getExtension(ExtensionType.SIGNATURE_ALGORITHMS);
                if (ext != null) {
                    if (!(ext instanceof SignatureAlgorithmsExtension)) {
                        throw new IOException(messages[8]);
                    }
                    // The client's list is converted and then narrowed to the permitted
                    // algorithms; checkSigAlgSupported and the ServerKeyExchange code later read
                    // it.
                    signatureAlgorithms = SignatureAndHashAlgorithm
                            .toList(((SignatureAlgorithmsExtension) ext).getAlgorithms());
                    signatureAlgorithms = JsseUtil
                            .getPermittedAlgorithms(signatureAlgorithms);
                }
            }

            // With n set, suite choice and session creation move into a SessionCreateTask that
            // keeps m2. Setting i to 2 tells continueAfterTasks to send the ServerHello once the
            // task is done, so nothing is written here.
            if (n) {
                SessionCreateTask sessionCreationKeyAgreement = new SessionCreateTask(
                        mesg, m2, chosenVersion);
                o.put(messages[36],
                        sessionCreationKeyAgreement);
                i = 2;
                if (Debug.isOn(messages[25])) {
                    Debug.println(Debug.c, messages[24]);
                }
                return;
            }

            // choose a cipher suite
            chooseCipherSuite(mesg, chosenVersion);

            // have a valid cipher suite selected, create a new session
            Collection certificatePossession = SignatureAndHashAlgorithm
                    .valuesOf(signatureAlgorithms);
            // The new session records the negotiated version and suite, the signature algorithms
            // taken from the client, and the peer host and port; the chosen server private key is
            // attached to it right after.
            session = new SSLSessionImpl(protocolVersion, cipherSuite,
                    certificatePossession, sslContext.getSecureRandom(), conn.getSessionHost(),
                    conn.getPeerPort());
            session.setLocalPrivateKey(privateKey);
        }

        // The ServerHello fields come from the session; a resumed session was found by the
        // client's own ID, so that ID is echoed back.
        m2.cipherSuite = cipherSuite;
        m2.sessionId = session.getSessionId();
        m2.compressionMethod = session.getCompression();

        if ((E != null) && Debug.isOn(messages[0])) {
            m2.print(System.out);
            System.out.println(messages[13] + session.getSuite());
        }

        // send it off
        m2.send(output);

        // Abbreviated handshake: the server sends ChangeCipherSpec and Finished straight after
        // ServerHello, using the cached master secret. With n set, a KeyBlockTask computes the
        // keys instead and i = 3 lets continueAfterTasks resume.
        if (resumingSession) {
            // the session is resumed: go straight to the Finished message
            if (n) {
                KeyBlockTask keyAgreement = new KeyBlockTask(session.getMasterSecret());
                o.put(messages[2], keyAgreement);
                i = 3;
                if (Debug.isOn(messages[25])) {
                    Debug.println(Debug.c, messages[30]);
                }
                return;
            }
            calculateConnectionKeys(session.getMasterSecret());
            // buffer is false here, so state is not set to 20 and the client's Finished is still
            // expected through processMessage.
            sendFinished(false);
            return;
        }

        // send the server certificate chain unless the key exchange is anonymous
        if (keyExchangeAlg != CipherSuite.KeyExchange.K_DH_ANON
                && keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_ANON) {
            // Non-anonymous suites must have a chain from setupPrivateKeyAndChain, and anonymous
            // suites must have none; either mismatch raises a RuntimeException rather than an
            // alert.
            if (certChain != null) {
                Message.CertificateMsg m4 = new Message.CertificateMsg(
                        certChain);

                // The chain is recorded in the session as its local certificates.
                session.setLocalCertificates(certChain);

                if ((E != null) && Debug.isOn(messages[0])) {
                    m4.print(System.out);
                }
                m4.send(output);
            } else {
                throw new RuntimeException(messages[18]);
            }
        } else if (certChain != null) {
            throw new RuntimeException(messages[7]);
        }

        // server key exchange message, if the key exchange needs one
        Message.ServerKeyExchange m5;
        // At most one ServerKeyExchange is sent. m5 stays null for static RSA with the certificate
        // key, for export RSA with a certificate key of 512 bits or less, and for static ECDH.
        switch (keyExchangeAlg) {
        case K_RSA:
            if (!(useEphemeralKey)) {
                m5 = null;
                break;
            }
            try {
                // The ephemeral key is signed with the certificate key first, and only then is
                // privateKey switched to the ephemeral private key for decrypting the premaster.
                // Swapping earlier would sign with the wrong key.
                m5 = new Message.RSA_ServerKeyExchange(
                        ephemeralPublicKey, privateKey, clientRandom,
                        serverRandom, sslContext.getSecureRandom());
                privateKey = ephemeralPrivateKey;
            } catch (GeneralSecurityException e) {
                throwSSLException(messages[35], e);
                m5 = null;
            }
            break;
        case K_RSA_EXPORT:
            // Export RSA example: a 512-bit certificate key sends no ServerKeyExchange, while a
            // 1024-bit key sends the ephemeral key generated in tryCipherSuite.
            if (!(useEphemeralKey)) {
                PublicKey publicKey = certChain[0].getPublicKey();
                if (JsseUtil.getKeySize(publicKey) <= 512) {
                    m5 = null;
                    break;
                }
            }

            try {
                m5 = new Message.RSA_ServerKeyExchange(
                        ephemeralPublicKey, privateKey, clientRandom,
                        serverRandom, sslContext.getSecureRandom());
                privateKey = ephemeralPrivateKey;
            } catch (GeneralSecurityException e) {
                throwSSLException(messages[35], e);
                m5 = null;
            }
            break;
        case K_DHE_RSA:
        case K_DHE_DSS:
            try {
                // TLS 1.2 DHE: the signature algorithm name comes from the leaf certificate's own
                // signature algorithm, or from the first entry of signatureAlgorithms when there
                // is no chain; with neither, an IOException is thrown.
                if (protocolVersion.code == ProtocolDefaults.TLS_12.code) {
                    String algorithm = null;
                    if (certChain != null) {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[22]);
                        }

                        algorithm = certChain[0].getSigAlgName();
                    } else {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[11]);
                        }

                        if (signatureAlgorithms == null) {
                            throw new IOException(messages[39]);
                        }

                        algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                                .iterator().next());
                    }

                    if ((E != null) && Debug.isOn(messages[0])) {
                        E.println(messages[28] + algorithm);
                    }

                    m5 = new TLS12_DH_ServerKeyExchange(
                            dhAgreement, privateKey,
                            clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getSecureRandom(),
                            algorithm);
                } else {
                    String algorithm = null;
                    if (certChain != null) {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[22]);
                        }

                        algorithm = certChain[0].getSigAlgName();
                    } else {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[11]);
                        }

                        if (signatureAlgorithms == null) {
                            throw new IOException(messages[39]);
                        }

                        algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                                .iterator().next());
                    }

                    // Before TLS 1.2 the chosen name is turned into a SignatureAndHashAlgorithm
                    // through TlsClientHandshaker before building the message.
                    SignatureAndHashAlgorithm signatureScheme = TlsClientHandshaker
                            .getSignatureAndHashAlgorithm(algorithm);

                    m5 = new Message.DH_ServerKeyExchange(
                            dhAgreement, privateKey,
                            clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getSecureRandom(),
                            signatureScheme, protocolVersion);
                }
            } catch (GeneralSecurityException e) {
                throwSSLException(messages[16], e);
                m5 = null;
            }
            break;
        case K_DH_ANON:
            // Anonymous DH sends its parameters unsigned.
            m5 = new Message.DH_ServerKeyExchange(dhAgreement,
                    protocolVersion);
            break;
        // Static ECDH: the server's ECDH key is in its certificate, so no ServerKeyExchange is
        // sent.
        case K_ECDH_RSA:
        case K_ECDH_ECDSA:
            m5 = null;
            break;
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
            // ECDHE under TLS 1.2 is signed as in the DHE case; on older versions control falls
            // through into the K_ECDH_ANON code.
            if (protocolVersion.code == ProtocolDefaults.TLS_12.code) {
                try {
                    String algorithm = null;
                    if (certChain != null) {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[22]);
                        }

                        algorithm = certChain[0].getSigAlgName();
                    } else {
                        if ((E != null)
                                && Debug.isOn(messages[0])) {
                            E.println(messages[11]);
                        }

                        if (signatureAlgorithms == null) {
                            throw new IOException(messages[39]);
                        }

                        algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                                .iterator().next());
                    }

                    if ((E != null) && Debug.isOn(messages[0])) {
                        E.println(messages[28] + algorithm);
                    }

                    m5 = new TLS12_ECDH_ServerKeyExchange(
                            ecdhAgreement, privateKey,
                            clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getSecureRandom(),
                            algorithm);
                } catch (GeneralSecurityException e) {
                    throwSSLException(messages[5], e);
                    m5 = null;
                }
                break;
            }
            // otherwise handled like K_ECDH_ANON
        case K_ECDH_ANON:
            try {
                String algorithm = null;
                if (certChain != null) {
                    if ((E != null) && Debug.isOn(messages[0])) {
                        E.println(messages[22]);
                    }

                    algorithm = certChain[0].getSigAlgName();
                } else if (privateKey != null) { // none when anonymous
                    if ((E != null) && Debug.isOn(messages[0])) {
                        E.println(messages[11]);
                    }

                    if (signatureAlgorithms == null) {
                        throw new IOException(messages[39]);
                    }

                    algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                            .iterator().next());
                }

                SignatureAndHashAlgorithm signatureScheme = algorithm == null ? null : TlsClientHandshaker
                        .getSignatureAndHashAlgorithm(algorithm);

                m5 = new Message.ECDH_ServerKeyExchange(
                        ecdhAgreement, privateKey,
                        clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getSecureRandom(),
                        signatureScheme, protocolVersion);
            } catch (GeneralSecurityException e) {
                throwSSLException(messages[5], e);
                m5 = null;
            }
            break;
        default:
            // A suite was selected whose key exchange this switch does not handle; this is treated
            // as an internal error.
            throw new RuntimeException(messages[33] + keyExchangeAlg);
        }
        if (m5 != null) {
            if ((E != null) && Debug.isOn(messages[0])) {
                m5.print(System.out);
            }

            m5.send(output);
        }

        // with client authentication, ask for the client's certificate
        if ((clientAuth != 0)
                && (keyExchangeAlg != CipherSuite.KeyExchange.K_DH_ANON)
                && (keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_ANON)) {
            // CertificateRequest names the trust manager's accepted issuers as CAs and is only
            // sent when authentication is on and the suite is not anonymous.
            X509Certificate[] CAs = sslContext.getTrustManager()
                    .getAcceptedIssuers();
            Collection certificatePossession = SignatureAndHashAlgorithm
                    .valuesOf(signatureAlgorithms);
            Message.CertificateRequest m7 = new Message.CertificateRequest(CAs, keyExchangeAlg,
                    certificatePossession, protocolVersion);
            if ((E != null) && Debug.isOn(messages[0])) {
                m7.print(System.out);
            }
            m7.send(output);
        }

        Message.ServerHelloDone m3 = new Message.ServerHelloDone();

        if ((E != null) && Debug.isOn(messages[0])) {
            m3.print(System.out);
        }
        m3.send(output);
        // The whole flight from ServerHello to ServerHelloDone is pushed out together here.
        output.flush();
        return;
    }

    /**
     * Chooses the cipher suite from the client's list. A first pass only accepts suites that
     * work with the configured keys; a second pass also allows the fallback ones.
     */
    private void chooseCipherSuite(Message.ClientHello m1,
            ProtocolDefaults version) throws IOException {
        // Pass 0 (optimal) needs the suite to work with a configured certificate key; pass 1 only
        // retries the ephemeral RSA and DH_anon fallbacks. Suites are tried in the client's order,
        // so within a pass the client's preference wins.
        boolean optimal = true;

        for (int pass = 0; pass <= 1; pass++) {
            // From cipher suite list received from the client
            for (Iterator i = m1.cipherSuites.iterator(); i
                    .hasNext();) {
                CipherSuite s1 = (CipherSuite) i.next();

                // Suites not negotiable for the chosen version are skipped in both passes.
                if (!isNegotiable(s1, version)) {
                    continue;
                }
                // anonymous (EC)DH is not allowed when client authentication is required
                if ((clientAuth == 2)
                        && (s1.keyExchange == CipherSuite.KeyExchange.K_DH_ANON
                                || s1.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
                    continue;
                }
                // On success tryCipherSuite has already set the suite and its keys, so returning
                // is enough.
                if (tryCipherSuite(s1, optimal, version)) {
                    return;
                }
            }
            optimal = false;
        }

        // No suite worked in either pass, so alert 40 (handshake_failure) is raised.
        conn.fatal((byte) 40,
                messages[63]);
    }

    /**
     * Checks whether the cipher suite can be used and, if so, sets up the keys it needs and
     * selects it.
     */
    boolean tryCipherSuite(CipherSuite s1, boolean optimal,
            ProtocolDefaults version) throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            E.println(messages[85]);
        }

        // While resuming, any suite is accepted without touching keys.
        if (resumingSession) {
            return true;
        }

        if (!s1.isAvailable()) {
            return false;
        }

        CipherSuite.KeyExchange keyExchangeAlgorithm = s1.keyExchange;
        // Keys left by a previously rejected suite are cleared, so they cannot end up in the
        // handshake of the suite finally chosen.
        privateKey = null;
        certChain = null; // server certificate chain
        dhAgreement = null; // server side DH key agreement
        ephemeralPrivateKey = null;
        ephemeralPublicKey = null;

        if (optimal) {
            if ((E != null) && Debug.isOn(messages[0])) {
                E.println(messages[82]);
            }

            switch (keyExchangeAlgorithm) {
            case K_RSA_EXPORT:
            case K_RSA:
            case K_DHE_RSA:
            case K_ECDHE_RSA:
                // RSA-authenticated suites need RSA signatures to be allowed under TLS 1.2 (family
                // byte 1) and an RSA key from the key manager for the key type messages[43].
                if (!checkSigAlgSupported(version, (byte) 1)) {
                    return false; // cannot continue
                }

                if (!setupPrivateKeyAndChain(messages[43])) {
                    return false;
                }

                if (keyExchangeAlgorithm == CipherSuite.KeyExchange.K_RSA_EXPORT) {
                    try {
                        // A certificate key above 512 bits needs an export ephemeral key generated
                        // now. A RuntimeException while sizing or generating rejects the suite
                        // instead of failing the handshake.
                        if (JsseUtil.getKeySize(certChain[0].getPublicKey()) > 512 && !generateKeyPair(s1.exportable)) {
                            return false;
                        }
                    } catch (RuntimeException e) {
                        return false;
                    }
                } else if (keyExchangeAlgorithm == CipherSuite.KeyExchange.K_DHE_RSA) {
                    initDhAgreement(s1.exportable, privateKey);
                } else if (keyExchangeAlgorithm == CipherSuite.KeyExchange.K_ECDHE_RSA) {
                    if (!initEcdhAgreement()) {
                        return false;
                    }
                }

                // If the client sent no signature_algorithms under TLS 1.2, a one-entry default
                // list is used. 513 is 0x0201, and its low byte 1 matches the family byte checked
                // above.
                if (version.code == ProtocolDefaults.TLS_12.code
                        && signatureAlgorithms == null) {
                    signatureAlgorithms = new SignatureAlgorithmList(new int[] {
                            513 });
                }
                break;

            // DH_anon has no certificate key, so the DH size is chosen without one.
            case K_DH_ANON:
                initDhAgreement(s1.exportable, null);
                break;

            case K_ECDH_RSA:
                if (!checkSigAlgSupported(version, (byte) 1)) {
                    return false; // cannot continue
                }

                if (!setupPrivateKeyAndChain(messages[84])) {
                    return false;
                }

                // Static ECDH uses the certificate's key pair directly for the agreement, so no
                // fresh curve is negotiated.
                initEcdhFromCert();

                // signatureAlgorithms not set in ClientHello
                if (version.code == ProtocolDefaults.TLS_12.code
                        && signatureAlgorithms == null) {
                    signatureAlgorithms = new SignatureAlgorithmList(new int[] {
                            513 });
                }
                break;

            case K_ECDH_ECDSA:
                if (!checkSigAlgSupported(version, (byte) 3)) {
                    return false; // cannot continue
                }

                if (!setupPrivateKeyAndChain(messages[83])) {
                    return false;
                }

                initEcdhFromCert();

                // signatureAlgorithms not set in ClientHello
                if (version.code == ProtocolDefaults.TLS_12.code
                        && signatureAlgorithms == null) {
                    // 515 is 0x0203, and its low byte 3 matches the family byte checked for this
                    // suite.
                    signatureAlgorithms = new SignatureAlgorithmList(new int[] {
                            515 });
                }
                break;

            case K_DHE_DSS:
                if (!checkSigAlgSupported(version, (byte) 2)) {
                    return false; // cannot continue
                }

                if (!setupPrivateKeyAndChain(messages[52])) {
                    return false;
                }

                initDhAgreement(s1.exportable, privateKey);

                if (version.code == ProtocolDefaults.TLS_12.code
                        && signatureAlgorithms == null) {
                    // 514 is 0x0202, and its low byte 2 matches the DSA family byte checked above.
                    signatureAlgorithms = new SignatureAlgorithmList(new int[] {
                            514 });
                }
                break;

            case K_ECDHE_ECDSA:
                if (!checkSigAlgSupported(version, (byte) 3)) {
                    return false; // cannot continue
                }

                if (!setupPrivateKeyAndChain(messages[83])) {
                    return false;
                }

                if (!initEcdhAgreement()) {
                    return false;
                }

                // signatureAlgorithms not set in ClientHello
                if (version.code == ProtocolDefaults.TLS_12.code
                        && signatureAlgorithms == null) {
                    signatureAlgorithms = new SignatureAlgorithmList(new int[] {
                            515 });
                }
                break;

            case K_ECDH_ANON:
                // ECDH_anon only needs a curve that both sides support.
                if (!initEcdhAgreement()) {
                    return false;
                }
                break;

            default:
                throw new RuntimeException(
                        messages[86]
                                + s1);
            }
        } else {

            /*
             * Second pass: RSA key exchanges use a generated ephemeral key, DH_ANON needs
             * its DH agreement.
             */
            switch (keyExchangeAlgorithm) {
            // Fallback pass: static RSA and export RSA use a freshly generated ephemeral RSA key
            // (useEphemeralKey), and DH_anon is tried again; every other key exchange is rejected
            // here.
            case K_RSA:
            case K_RSA_EXPORT:
            case K_DH_ANON:
                if (keyExchangeAlgorithm == CipherSuite.KeyExchange.K_DH_ANON) {
                    initDhAgreement(s1.exportable, null);
                } else {
                    if (!setupPrivateKeyAndChain(messages[43])) {
                        return false;
                    }

                    if (!generateKeyPair(s1.exportable)) {
                        return false;
                    }
                    useEphemeralKey = true;
                }
                break;

            default:
                return false;
            }
        }

        // Only reached once every key the suite needs is in place.
        setCipherSuite(s1);
        return true;
    }

    /**
     * Asks the context for an ephemeral RSA key pair, passing the suite's exportable flag. If none
     * is available it returns false and leaves the ephemeral fields unchanged.
     */
    private boolean generateKeyPair(boolean useExportString) {
        // Generate ephemeral keys on demand.
        KeyPair kp = sslContext.getEphemeralRsaKeys().getKeyPair(useExportString, sslContext.getSecureRandom());
        if (kp == null) {
            return false;
        }

        ephemeralPublicKey = kp.getPublic();
        ephemeralPrivateKey = kp.getPrivate();
        return true;
    }

    /**
     * Check if the specific signature algorithm is supported or not.
     */
    private boolean checkSigAlgSupported(ProtocolDefaults version,
            byte algFamily) {
        // Before TLS 1.2 every family is accepted. Under TLS 1.2 the family byte must appear in
        // the client's list or, when the client sent none, in JsseUtil's default list.
        boolean supported = true;

        if (version.code == ProtocolDefaults.TLS_12.code) {
            if ((E != null) && Debug.isOn(messages[0])) {
                E.println(messages[79]);
            }

            if (signatureAlgorithms != null) {
                if ((E != null) && Debug.isOn(messages[0])) {
                    E.println(messages[81]);
                }

                if (!signatureAlgorithms.containsSignature(algFamily)) {
                    return false;
                } else if ((E != null) && Debug.isOn(messages[0])) {
                    E.println(messages[78]
                            + algFamily);
                }
            } else {
                if ((E != null) && Debug.isOn(messages[0])) {
                    E.println(messages[80]);
                }

                if (!(JsseUtil.getDefaultSignatureAlgorithms()
                        .containsSignature(algFamily))) {
                    return false;
                }
            }
        }

        return supported;
    }

    /**
     * Initialize server side of a Diffie-Hellman key exchange. The modulus size is 512 bits
     * for export suites, otherwise it follows the configured key size setting.
     */
    private void initDhAgreement(boolean export, Key publicKey) {
        // Precedence is export, then legacy, then certificate-matched, then a custom size, else
        // 1024. Example: a non-export DHE_RSA suite with a 2048-bit RSA key and certificate
        // matching gives 2048, a 1024-bit key gives 1024, and DH_anon (null key) keeps 1024.
        int inputDhKeySize = 1024;

        if (export) {
            inputDhKeySize = 512;
        } else {
            if (useLegacyDhKeySize) {
                inputDhKeySize = 1024;
            } else if (useCertKeySize) { // match the certificate key size
                if (publicKey != null) { // has cert
                    int certRelatedKeySize = KeyUtil.getKeySize(publicKey);

                    if (certRelatedKeySize <= 1024) {
                        inputDhKeySize = 1024;
                    } else {
                        inputDhKeySize = 2048;
                    }
                }
            } else if (customDhKeySize > 0) { // use configured keysize
                inputDhKeySize = customDhKeySize;
            }
        }
        // The agreement generates its key pair here with the context's secure random, so the
        // chosen size is fixed for this handshake.
        dhAgreement = new DHCrypt(inputDhKeySize,
                sslContext.getSecureRandom());
    }

    /**
     * Uses the first curve in the client's list that is supported locally. If the client lists
     * none that is usable, the suite is refused; without the extension, the first default curve is
     * used. Example: a list of [unsupported, A, B] picks A.
     */
    private boolean initEcdhAgreement() {
        int preferableNamedCurve = -1;
        if (supportedCurves != null) { // if have supported_elliptic_curves
                                       // ext
            for (int curveId : supportedCurves.getCurveIds()) {
                boolean isGood = SupportedGroupsExtension.isSupported(curveId);
                if (isGood) {
                    preferableNamedCurve = curveId;
                    break;
                }
            }

            if (preferableNamedCurve < 0) {
                return false;
            }
        } else {
            preferableNamedCurve = SupportedGroupsExtension.DEFAULT.getCurveIds()[0];
        }

        String curveOid = SupportedGroupsExtension.getCurveOid(preferableNamedCurve);
        ecdhAgreement = new ECDHCrypt(curveOid,
                sslContext.getSecureRandom());

        return true;
    }

    /**
     * Builds the static ECDH agreement from the server's private key and the leaf certificate's
     * public key, so setupPrivateKeyAndChain must have succeeded first.
     */
    private void initEcdhFromCert() {
        ecdhAgreement = new ECDHCrypt(privateKey,
                certChain[0].getPublicKey());
    }

    /**
     * Looks up a server key and certificate chain for the key type and keeps them if usable.
     */
    private boolean setupPrivateKeyAndChain(String keyString) {
        X509ExtendedKeyManager km = sslContext.getKeyManager();
        // The key manager picks an alias for the key type with no issuer list or socket. A missing
        // alias, a missing key or an empty chain rejects the suite.
        String alias = km.chooseServerAlias(keyString, null, null);
        if (alias == null) {
            return false;
        }

        PrivateKey privateKey = km.getPrivateKey(alias);
        if (privateKey == null) {
            return false;
        }

        X509Certificate[] certChain = km.getCertificateChain(alias);

        if ((certChain == null) || (certChain.length == 0)) {
            return false;
        }

        // The part of the key type before the first underscore must equal the algorithm of both
        // the private key and the leaf public key; for example a type "X_Y" requires "X" keys.
        String signatureType = keyString.split("_")[0];

        PublicKey publicKey = certChain[0].getPublicKey();
        if (!privateKey.getAlgorithm().equals(signatureType)
                || !publicKey.getAlgorithm().equals(signatureType)) {
            return false;
        }

        // For the key type messages[44], the leaf key must be an EC key whose curve is supported
        // here and, when the client sent supported groups, also listed by the client.
        if (signatureType.equals(messages[44])) {
            if (!(publicKey instanceof ECPublicKey)) {
                return false;
            }

            int curveId = SupportedGroupsExtension.getCurveId(((ECPublicKey) publicKey).getParams());
            if (!SupportedGroupsExtension.isSupported(curveId)) {
                return false;
            }

            if ((supportedCurves != null) && !supportedCurves.contains(curveId)) {
                return false;
            }
        }

        // The fields are set only after every check passes, so a rejected alias leaves them as
        // tryCipherSuite cleared them.
        this.privateKey = privateKey;
        this.certChain = certChain;

        return true;
    }

    /**
     * Derives the premaster secret from the client's DH key exchange message.
     */
    private SecretKey deriveDhSecret(DHClientKeyExchange mesg) throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        // The message just contains the public key to use.
        return dhAgreement.getAgreedSecret(mesg.getClientPublicKey(), false);
    }

    // process the ECDH key exchange message
    private SecretKey deriveEcdhSecret(ECDHClientKeyExchange mesg) throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        // The message just contains the public key to use.
        return ecdhAgreement.getAgreedSecret(mesg.getPublicKey());
    }

    /**
     * Verifies the client's CertificateVerify message, or defers the check while the key
     * agreement task is still pending.
     */
    private void processCertificateVerify(Message.CertificateVerify mesg)
            throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        try {
            // The client's public key is taken from the first certificate stored by
            // processCertificate.
            PublicKey publicKey = session.getPeerCertificates()[0]
                    .getPublicKey();

            if (!(n)) {
                // The signature is checked over the handshake hash so far. A bad signature raises
                // alert 42 (bad_certificate).
                boolean valid = mesg.verify(protocolVersion, this.handshakeHash,
                        publicKey, session.getMasterSecret());
                if (!valid) {
                    conn.fatal((byte) 42,
                            messages[66]);
                }
            } else {
                // The DH key task is looked up first, then the ECDH one. If neither exists or the
                // task has left status 0, the check is done at once.
                DelegatedTask dhKeyTask = o.containsKey(messages[61]) ? o.get(messages[61]) : o.get(messages[62]);
                if (dhKeyTask != null && dhKeyTask.getStatus() == 0) {
                    // Key calculation is still pending, so CertVerifier takes the digests and hash
                    // data at this point; the check then runs later in continueAfterTasks or
                    // getHandshakeStatus.
                    CertVerifier verifier = new CertVerifier(mesg, this.handshakeHash,
                            publicKey);
                    pendingTasks.put(messages[64], verifier);
                    if (Debug.isOn(messages[25])) {
                        Debug.println(Debug.c, messages[65]);
                    }
                } else { // keyTask was completed.
                    boolean valid = mesg.verify(protocolVersion, this.handshakeHash,
                            publicKey, session.getMasterSecret());
                    if (!valid) {
                        conn.fatal((byte) 42,
                                messages[66]);
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            conn.fatal((byte) 42,
                    messages[67], e);
        }

        // Cleared even when the check is deferred; processFinished only needs to know that a
        // CertificateVerify arrived.
        certVerifyPending = false;
        return;
    }

    private void processFinished(Message.Finished mesg)
            throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        // With authentication required, getPeerPrincipal is expected to throw
        // SSLPeerUnverifiedException, as handled in processClientHello, when no peer was verified,
        // which ends a handshake whose client sent no certificate.
        if (clientAuth == 2) {
            session.getPeerPrincipal();
        }

        // a client certificate was received but never verified
        if (certVerifyPending) {
            conn.fatal((byte) 40,
                    messages[69]);
        }

        // With the master secret available, the client's Finished is verified at once and its
        // verify data is stored for later renegotiation_info checks.
        if (session.getMasterSecret() != null) { // we have secrets
            // verify finished message from Client
            boolean verified = mesg.verify(handshakeHash, 1,
                    session.getMasterSecret());
            conn.setClientVerifyData(mesg.getVerifyData());
            if (!verified) {
                conn.fatal((byte) 40,
                        messages[71]);
            }

            // With n set, i becomes 20 when resuming, because the server already sent its
            // Finished, or 19 so that continueAfterTasks sends it.
            if (n) {
                if (resumingSession) {
                    i = 20;
                    session.setLastAccessedTime(System.currentTimeMillis());
                } else {
                    i = 19;
                }
                return;
            }

        } else if (n) {
            // No master secret yet, because a key task is still running: the check is parked as a
            // FinishedVerifier and run in step 19.
            FinishedVerifier keyAgreement = new FinishedVerifier(mesg);
            pendingTasks.put(messages[73], keyAgreement);
            i = 19;
            if (Debug.isOn(messages[25])) {
                Debug.println(Debug.c, messages[70]);
            }
            return;
        } else {
            conn.fatal((byte) 40,
                    messages[71]);
        }
        // Full handshake: the client's Finished is hashed before the server's Finished is computed
        // from the hash. When resuming, the server already sent its Finished.
        if (!resumingSession) {
            input.digestNow();

            sendFinished(true);
        }

        // update the session
        session.setLastAccessedTime(System.currentTimeMillis());

        // Only newly created rejoinable sessions are added to the cache; resumed ones were taken
        // from it.
        if (!resumingSession && session.isRejoinable()) {
            // add the session into session cache
            ((SessionContextImpl) sslContext
                    .engineGetServerSessionContext()).put(session);
            if ((E != null) && Debug.isOn(messages[26])) {
                System.out.println(messages[72] + session);
            }
        } else if ((!resumingSession) && (E != null) && Debug.isOn(messages[26])) {
            System.out.println(messages[68] + session);
        }
    }

    /**
     * Sends the server's Finished message.
     */
    private void sendFinished(boolean buffer) throws IOException {
        // send pending writes, to preserve the hash
        output.flush();

        // generate finished message from Server
        Message.Finished serverFinished = new Message.Finished(protocolVersion, handshakeHash, 2,
                session.getMasterSecret(), cipherSuite);
        // The server's verify data is kept on the connection for a later renegotiation_info
        // extension.
        conn.setServerVerifyData(serverFinished.getVerifyData());

        sendChangeCipherAndFinished(serverFinished, buffer);

        // buffer is true when the server's Finished closes a full handshake, so state jumps to 20.
        if (buffer) {
            state = 20;
        }
    }

    /**
     * A server starts renegotiation by sending HelloRequest.
     */
    @Override
    Message getKickstartMessage() {
        return new Message.HelloRequest();
    }

    /**
     * A warning alert during the handshake: no_certificate is ignored when client authentication is
     * optional, any other alert is refused.
     */
    @Override
    void handshakeAlert(byte type)
            throws SSLProtocolException {
        String mesgName = Alerts.alertDescription(type);
        if ((E != null) && Debug.isOn(messages[0])) {
            System.out.println(messages[90] + mesgName);
        }

        // Example: a no_certificate (41) warning with clientAuth 1 is ignored, while the same
        // warning with clientAuth 2 throws SSLProtocolException.
        if ((type == 41)
                && (clientAuth == 1)) {
            return;
        } else {
            throw new SSLProtocolException(messages[91] + mesgName);
        }
    }

    /**
     * Returns the premaster secret carried by the client's RSA key exchange message.
     */
    private SecretKey deriveRsaSecret(RSAClientKeyExchange mesg)
            throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }
        // The premaster secret is read from the message that processMessage built with privateKey;
        // no further work happens here.
        return mesg.preMaster;
    }

    /**
     * As server, verify the client's certificates.
     */
    private void processCertificate(Message.CertificateMsg mesg)
            throws IOException {
        if ((E != null) && Debug.isOn(messages[0])) {
            mesg.print(System.out);
        }

        X509Certificate[] peerCerts = mesg.getCertificateChain();

        if (peerCerts.length == 0) {
            // an empty certificate list is only acceptable when client authentication is optional
            if (clientAuth == 1) {
                // With checkPeerCertificate, a renegotiation may not drop a certificate the first
                // handshake stored a hash for, while an initial handshake clears the stored hash.
                if (checkPeerCertificate) {
                    if (renegotiation) {
                        if (conn.getPeerCertificateHash() != null) {
                            conn.fatal((byte) 40,
                                    messages[46]);
                        }
                    } else {
                        conn.setPeerCertificateHash(null);
                    }
                }

                return;
            } else {
                // clientAuth 0 was already refused in processMessage, so this is the required
                // mode, where an empty chain raises alert 40.
                conn.fatal((byte) 40,
                        messages[41]);
            }
        }

        if (checkPeerCertificate) {
            MessageDigest md = JsseUtil.getCertificateDigest();
            byte[] digest = null;
            try {
                // A digest of the encoded leaf certificate ties the client's identity across
                // renegotiations.
                digest = md.digest(peerCerts[0].getEncoded());
            } catch (CertificateEncodingException e) {
                conn
                        .fatal((byte) 40,
                                messages[51]);
            }

            if (renegotiation) {
                // A renegotiation must present the same leaf certificate as before, compared with
                // MessageDigest.isEqual; a different certificate, or no stored hash, is fatal.
                if ((conn.getPeerCertificateHash() == null)
                        || !(MessageDigest.isEqual(conn.getPeerCertificateHash(), digest))) {
                    conn.fatal((byte) 40,
                            messages[48]);
                }
            } else {
                conn.setPeerCertificateHash(digest);
            }
        }

        if (n) {
            // With n set, the trust check runs in a CertCheckTask, while certVerifyPending and the
            // session's peer certificates are still set below.
            CertCheckTask checkKeyAgreement = new CertCheckTask(peerCerts);
            o.put(messages[42], checkKeyAgreement);
            if (Debug.isOn(messages[25])) {
                Debug.println(Debug.c, messages[53]);
            }
        } else {
            X509TrustManager tm = sslContext.getTrustManager();
            try {
                // find out the types of client authentication used
                PublicKey publicKey = peerCerts[0].getPublicKey();
                String keyAlgorithm = publicKey.getAlgorithm();
                String authType;

                // authType follows the key: RSA and DSA by key class, EC by algorithm name, and a
                // fallback entry for anything else.
                if (publicKey instanceof RSAPublicKey) {
                    authType = messages[43];
                } else if (publicKey instanceof DSAPublicKey) {
                    authType = messages[52];
                } else if (keyAlgorithm.equals(messages[44])) {
                    authType = messages[44];
                } else {
                    authType = messages[49];
                }

                String identificationAlgorithm = conn.getEndpointIdentificationAlgorithm();
                // A TrustManagerBase can also check the peer host against the endpoint
                // identification algorithm. A plain X509TrustManager cannot, so having an
                // identification algorithm set with one is a RuntimeException.
                if (tm instanceof TrustManagerBase) {
                    X509Certificate[] certs = null;
                    if (peerCerts != null) {
                        // The trust manager receives a clone, not the array later stored in the
                        // session.
                        certs = peerCerts.clone();
                    }
                    ((TrustManagerBase) tm).checkClientTrusted(certs, authType,
                            conn.getPeerHost(), identificationAlgorithm);
                } else if (identificationAlgorithm != null) {
                    throw new RuntimeException(messages[45]);
                } else {
                    tm.checkClientTrusted(peerCerts != null ? peerCerts.clone() : peerCerts, authType);
                }
            } catch (CertificateException e) {
                // The error text picks the alert: 45 for either of two phrases, then 44 for a
                // third, with 46 as the general case.
                String errorString = e.getMessage();
                if (errorString != null) {
                    if (errorString.contains(messages[40])
                            || errorString.contains(messages[50])) {
                        conn.fatal((byte) 45, e);
                    }
                    if (errorString.contains(messages[47])) {
                        conn.fatal((byte) 44, e);
                    }
                }
                conn.fatal((byte) 46, e);
            }
        }
        // A CertificateVerify must now arrive before the Finished, or processFinished aborts.
        certVerifyPending = true;

        session.setPeerCertificates(peerCerts);
    }

    /**
     * Resumes the handshake after delegated tasks, starting from the step recorded in i, and tells
     * the engine what to do next. Several cases fall through, so one call finishes as much of the
     * flight as is ready.
     */
    @Override
    HandshakeStatus continueAfterTasks() throws IOException {

        switch (i) {
        // Resumed session: the ServerHello written earlier is flushed and i moves to 18, where the
        // Finished is sent once the key block task is done.
        case 3:
            output.flush();
            i = 18;

            if (!(isTaskDone(messages[2]))) {
                return HandshakeStatus.NEED_TASK;
            }
            return HandshakeStatus.NEED_WRAP;

        case 2: // Send this as response to clientHello
            // Waits for SessionCreateTask. Its ServerHello, the m2 from processClientHello, is
            // then completed with the chosen suite and new session and sent.
            if (!(isTaskDone(messages[36]))) {
                return HandshakeStatus.NEED_TASK;
            }

            Message.ServerHello m2 = ((SessionCreateTask) o
                    .get(messages[36])).getResponse();

            m2.cipherSuite = cipherSuite;
            m2.sessionId = session.getSessionId();
            m2.compressionMethod = session.getCompression();

            if (Debug.isOn(messages[25])) {
                m2.print(System.out);
                Debug.println(Debug.c, messages[13] + session.getSuite());
            }

            // send it off
            m2.send(output);

            // Falls straight into case 11 to send the certificate and key exchange messages in the
            // same call.
            i = 11;
            // continue with the certificate and key exchange messages

        case 11:

            // Same certificate rules as in processClientHello: non-anonymous suites need a chain
            // and anonymous ones must have none.
            if (keyExchangeAlg != CipherSuite.KeyExchange.K_DH_ANON
                    && keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_ANON) {
                if (certChain != null) {
                    Message.CertificateMsg m4 = new Message.CertificateMsg(
                            certChain);

                    session.setLocalCertificates(certChain);

                    if (Debug.isOn(messages[25])) {
                        Debug.print(Debug.c, "");
                        m4.print(System.out);
                    }
                    m4.send(output);
                } else {
                    throw new RuntimeException(messages[18]);
                }
            } else if (certChain != null) {
                throw new RuntimeException(messages[7]);
            }

            // server key exchange message, if the key exchange needs one
            Message.ServerKeyExchange m5;
            if (keyExchangeAlg == CipherSuite.KeyExchange.K_RSA) {
                if (!(useEphemeralKey)) {
                    m5 = null;
                } else {
                    try {
                        m5 = new Message.RSA_ServerKeyExchange(
                                ephemeralPublicKey, privateKey, clientRandom,
                                serverRandom, sslContext.getSecureRandom());
                        privateKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        throwSSLException(messages[35], e);
                        m5 = null;
                    }
                }
            } else if (keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT) {

                PublicKey publicKey = certChain[0]
                        .getPublicKey();
                // The export size test here reads the RSA modulus bit length directly; a
                // certificate key of 512 bits or less sends no ServerKeyExchange unless an
                // ephemeral key is in use.
                if ((!useEphemeralKey)
                        && (((RSAPublicKey) publicKey)
                                .getModulus().bitLength() <= 512)) {
                    m5 = null;
                } else {
                    try {
                        m5 = new Message.RSA_ServerKeyExchange(
                                ephemeralPublicKey, privateKey, clientRandom,
                                serverRandom, sslContext.getSecureRandom());
                        privateKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        throwSSLException(messages[35], e);
                        m5 = null;
                    }
                }
            } else if ((keyExchangeAlg == CipherSuite.KeyExchange.K_DHE_DSS)
                    || (keyExchangeAlg == CipherSuite.KeyExchange.K_DHE_RSA)) {
                try {
                    if (protocolVersion.code == ProtocolDefaults.TLS_12.code) {
                        String algorithm = null;
                        if (certChain != null) {
                            if ((E != null)
                                    && Debug.isOn(messages[0])) {
                                E.println(messages[22]);
                            }

                            algorithm = certChain[0].getSigAlgName();
                        } else {
                            if ((E != null)
                                    && Debug.isOn(messages[0])) {
                                E.println(messages[11]);
                            }

                            if (signatureAlgorithms == null) {
                                throw new IOException(messages[39]);
                            }

                            algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                                    .iterator().next());
                        }

                        if ((E != null) && Debug.isOn(messages[0])) {
                            E.println(messages[28] + algorithm);
                        }

                        m5 = new TLS12_DH_ServerKeyExchange(
                                dhAgreement, privateKey, clientRandom.randomBytes,
                                serverRandom.randomBytes, sslContext.getSecureRandom(), algorithm);
                    } else {
                        String algorithm = null;
                        if (certChain != null) {
                            if ((E != null)
                                    && Debug.isOn(messages[0])) {
                                E.println(messages[22]);
                            }

                            algorithm = certChain[0].getSigAlgName();
                        } else {
                            if ((E != null)
                                    && Debug.isOn(messages[0])) {
                                E.println(messages[11]);
                            }

                            if (signatureAlgorithms == null) {
                                throw new IOException(messages[39]);
                            }

                            algorithm = SignatureAlgorithmList.getAlgorithmName((byte[]) signatureAlgorithms.getAlgorithms()
                                    .iterator().next());
                        }

                        SignatureAndHashAlgorithm signatureScheme = TlsClientHandshaker
                                .getSignatureAndHashAlgorithm(algorithm);

                        m5 = new Message.DH_ServerKeyExchange(
                                dhAgreement, privateKey, clientRandom.randomBytes,
                                serverRandom.randomBytes, sslContext.getSecureRandom(), signatureScheme,
                                protocolVersion);
                    }
                } catch (GeneralSecurityException e) {
                    throwSSLException(messages[16], e);
                    m5 = null;
                }
            } else if (keyExchangeAlg == CipherSuite.KeyExchange.K_DH_ANON) {
                m5 = new Message.DH_ServerKeyExchange(
                        dhAgreement, protocolVersion);
            } else if ((keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_RSA)
                    || (keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_ECDSA)) {
                m5 = null;
            } else if ((keyExchangeAlg == CipherSuite.KeyExchange.K_ECDHE_RSA)
                    || (keyExchangeAlg == CipherSuite.KeyExchange.K_ECDHE_ECDSA)
                    || (keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_ANON)) {
                try {
                    // Under TLS 1.2 with a chain, the ECDHE parameters are signed using the
                    // certificate's signature algorithm; otherwise the older message is built with
                    // no signature scheme.
                    m5 = (protocolVersion.code == ProtocolDefaults.TLS_12.code) && (certChain != null)
                            ? new TLS12_ECDH_ServerKeyExchange(ecdhAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes,
                                    sslContext.getSecureRandom(), certChain[0].getSigAlgName())
                            : new Message.ECDH_ServerKeyExchange(ecdhAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes,
                                    sslContext.getSecureRandom(), null, protocolVersion);
                } catch (GeneralSecurityException e) {
                    throwSSLException(messages[5], e);
                    m5 = null;
                }
            } else {
                throw new RuntimeException(messages[33] + keyExchangeAlg);
            }
            if (m5 != null) {
                if (Debug.isOn(messages[25])) {
                    Debug.print(Debug.c, "");
                    m5.print(System.out);
                }

                m5.send(output);
            }
            // Falls into case 12 for the CertificateRequest and ServerHelloDone.
            i = 12;

        case 12:
            if ((clientAuth != 0)
                    && (keyExchangeAlg != CipherSuite.KeyExchange.K_DH_ANON)
                    && (keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_ANON)) {

                DelegatedTask q2 = o
                        .get(messages[74]);

                // The issuers task under messages[74] must reach status 1 before the
                // CertificateRequest can list its CA names.
                if (q2.getStatus() != 1) {
                    return HandshakeStatus.NEED_TASK;
                }

                Collection certificatePossession = SignatureAndHashAlgorithm
                        .valuesOf(localAlgorithmList);

                Message.CertificateRequest m7 = new Message.CertificateRequest(
                        ((IssuersTask) q2).getIssuers(),
                        keyExchangeAlg, certificatePossession, protocolVersion);

                if (Debug.isOn(messages[25])) {
                    Debug.print(Debug.c, "");
                    m7.print(System.out);
                }
                m7.send(output);
            }

            Message.ServerHelloDone m3 = new Message.ServerHelloDone();

            if (Debug.isOn(messages[25])) {
                Debug.print(Debug.c, "");
                m3.print(System.out);
            }
            m3.send(output);
            output.flush();

            // Flight complete: i = 14 waits for the client's messages.
            i = 14;
            return HandshakeStatus.NEED_UNWRAP;

        case 14:
            // A delegated task created while reading the client's messages makes control fall into
            // case 18.
            if (getDelegatedTask() == null) {
                return HandshakeStatus.NEED_UNWRAP;
            }
            // a task is pending: continue as in state 18

        case 18:
            // Waits until the key block task under messages[2] leaves status 0, then sends
            // ChangeCipherSpec and Finished and moves to step 19.
            if (o.get(messages[2]).getStatus() == 0) {
                return HandshakeStatus.NEED_TASK;
            }

            sendFinished(true);
            i = 19;
            return HandshakeStatus.NEED_WRAP;

        case 19:
            // A resumed session has nothing left to send, so the client's Finished is awaited.
            if (resumingSession) {
                return HandshakeStatus.NEED_UNWRAP;
            }

            if (getDelegatedTask() != null) {
                return HandshakeStatus.NEED_TASK;
            }

            // Deferred checks now run with the keys in place: first the CertificateVerify, then
            // the client's Finished. Each is removed after running and is fatal on failure.
            Object pendingSessionTask = pendingTasks
                    .get(messages[64]);
            if (pendingSessionTask != null) {
                boolean verified = ((CertVerifier) pendingSessionTask)
                        .verify();
                pendingTasks.remove(messages[64]);
                if (!verified) {
                    conn.fatal((byte) 42,
                            messages[66]);
                }
            }

            pendingSessionTask = pendingTasks
                    .get(messages[73]);
            if (pendingSessionTask != null) {
                boolean verified = ((FinishedVerifier) pendingSessionTask)
                        .verifyFinished();
                pendingTasks.remove(messages[73]);
                if (!verified) {
                    conn.fatal((byte) 40,
                            messages[71]);
                }
            }

            // The client's Finished is hashed before the server's Finished is made; after that the
            // session is cached if it is new and rejoinable.
            input.digestNow();
            sendFinished(false);

            // update the session
            session.setLastAccessedTime(System.currentTimeMillis());

            if (!resumingSession && session.isRejoinable()) {
                // add the session into session cache
                ((SessionContextImpl) sslContext
                        .engineGetServerSessionContext()).put(session);
                if (Debug.isOn(messages[25])) {
                    Debug.println(Debug.c, messages[72] + session);
                }
            } else if ((!resumingSession) && Debug.isOn(messages[25])) {
                Debug.println(Debug.c, messages[68] + session);
            }
            i = 20;
            return HandshakeStatus.FINISHED;

        default:
            // An unknown step yields null.
            return null;
        }
    }

    /**
     * Reports what the engine must do next without advancing i, although in steps 14 and 19 it
     * runs deferred verifiers.
     */
    @Override
    HandshakeStatus getHandshakeStatus() throws IOException {

        HandshakeStatus status;

        // Unread input always comes first.
        if (hasPendingInput()) {
            status = HandshakeStatus.NEED_UNWRAP;
        } else {
            switch (i) {
            // Step -1 asks for a wrap.
            case -1:
                status = HandshakeStatus.NEED_WRAP;
                break;

            // Steps 2, 11, 12 and 18 need a task run when one is pending and a wrap otherwise, as
            // does step 3.
            case 2:
            case 11:
            case 12:
            case 18:
                if (getDelegatedTask() != null) {
                    status = HandshakeStatus.NEED_TASK;
                    break;
                }

                // otherwise fall through
            case 3:
                status = HandshakeStatus.NEED_WRAP;
                break;

            case 14:
                if (getDelegatedTask() != null) {
                    status = HandshakeStatus.NEED_TASK;
                    break;
                }

                // Waiting for the client's flight: after ClientHello, Certificate or
                // ClientKeyExchange more input is needed, while after CertificateVerify the
                // deferred CertVerifier is run here.
                switch (state) {
                case 1:
                case 11:
                case 16:
                    status = HandshakeStatus.NEED_UNWRAP;
                    break;

                case 15:
                    Object pendingSessionTask = pendingTasks
                            .get(messages[64]);
                    if (pendingSessionTask != null) {
                        boolean verified = ((CertVerifier) pendingSessionTask)
                                .verify();
                        pendingTasks.remove(messages[64]);
                        if (!verified) {
                            conn.fatal((byte) 42,
                                    messages[66]);
                        }
                    }
                    status = HandshakeStatus.NEED_UNWRAP;
                    break;

                default:
                    status = HandshakeStatus.NEED_WRAP;
                    break;
                }
                break;

            case 19:
                if (getDelegatedTask() != null) {
                    status = HandshakeStatus.NEED_TASK;
                    break;
                }
                if (resumingSession) {
                    status = HandshakeStatus.NEED_UNWRAP;
                    break;
                }

                // The deferred FinishedVerifier is run here, then a wrap sends the server's
                // Finished.
                Object pendingSessionTask = pendingTasks
                        .get(messages[73]);
                if (pendingSessionTask != null) {
                    boolean verified = ((FinishedVerifier) pendingSessionTask)
                            .verifyFinished();
                    pendingTasks.remove(messages[73]);
                    if (!verified) {
                        conn.fatal((byte) 40,
                                messages[71]);
                    }
                }
                status = HandshakeStatus.NEED_WRAP;
                break;

            case 20:
                status = HandshakeStatus.FINISHED;
                break;

            default:
                status = HandshakeStatus.NEED_UNWRAP;
                break;
            }
        }

        if (Debug.isOn(messages[25])) {
            Debug.println(Debug.c, messages[88] + status +
                    messages[89] + stateName(i));
        }

        return status;
    }

    /**
     * Applies renegotiationPolicy to a refused insecure renegotiation. Policy 1 only logs, and the
     * handshake goes on as a full one; any other policy sends no_renegotiation from TLS 1.0 upward
     * and then fatal alert 40.
     */
    private void sendHandshakeFailure() throws IOException {

        if (renegotiationPolicy == 1) {
            if ((E != null) && Debug.isOn(messages[0])) {
                System.out.println(messages[75]);
            }
        } else {
            if ((E != null) && Debug.isOn(messages[0])) {
                System.out.println(messages[76]);
            }

            if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
                conn.warning((byte) 100);
                conn.fatal((byte) 40,
                        messages[77]);
            } else {
                conn.fatal((byte) 40,
                        messages[77]);
            }
        }
    }

    /**
     * Same pattern for resuming during insecure renegotiation, which is tolerated under policies 1
     * and 2.
     */
    private void sendCertificateUnexpected() throws IOException {

        if ((renegotiationPolicy == 1) || (renegotiationPolicy == 2)) {
            if ((E != null) && Debug.isOn(messages[0])) {
                System.out.println(messages[92]);
            }
        } else {
            if ((E != null) && Debug.isOn(messages[0])) {
                System.out.println(messages[93]);
            }

            if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
                conn.warning((byte) 100);
                conn.fatal((byte) 40,
                        messages[77]);
            } else {
                conn.fatal((byte) 40,
                        messages[77]);
            }
        }
    }

    /**
     * Returns true when the client signalled secure renegotiation by the SCSV suite, an empty
     * renegotiation_info extension, or both.
     */
    private boolean isSecureRenegotiation(Message.ClientHello mesg) throws IOException {
        boolean needFinishedCheck = false;
        if (mesg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            needFinishedCheck = true;
        }

        // check the SSL_RENEGOTIATE_INFO extension
        RenegotiationInfoExtension renegoExt = (RenegotiationInfoExtension) mesg.extensions
                .getExtension(ExtensionType.RENEGOTIATION_INFO);

        if (renegoExt != null) {
            // a non-empty "renegotiated_connection" value is rejected
            if (renegoExt.dataLength == 0) {
                needFinishedCheck = true;
            } else {
                if ((E != null) && Debug.isOn(messages[0])) {
                    System.out.println(messages[87]);
                }

                conn.fatal((byte) 40,
                        messages[87]);
            }
        }
        return needFinishedCheck;
    }

    // first step of the string table decoding; a one-character value gets its character masked,
    // an empty value stays empty
    private static char[] toCipherChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length >= 2 || chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x69;
        return chars;
    }

    // XOR-decodes every character with the five-value key cycle and interns the result
    private static String decipher(char[] chars, int key0, int key1, int key2, int key3, int key4) {
        // The key cycles with index % 5; for example positions 0 and 5 use key0 and position 7
        // uses key2. The array passed in is changed in place.
        if (chars.length == 0) {
            return "";
        }
        int index = 0;
        do {
            int key;
            switch (index % 5) {
            case 0:
                key = key0;
                break;
            case 1:
                key = key1;
                break;
            case 2:
                key = key2;
                break;
            case 3:
                key = key3;
                break;
            default:
                key = key4;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    private static String decipher(char[] chars) {
        // The one-argument form fixes the five keys used for the messages table.
        return decipher(chars, 84, 34, 77, 11, 105);
    }

    /**
     * Holds a CertificateVerify check that must wait for the master secret. verify() treats a
     * GeneralSecurityException as a failed check.
     */
    class CertVerifier {

        private Message.CertificateVerify certVerifyMsg;
        private MessageDigest md5Digest;
        private MessageDigest shaDigest;
        private byte[] sessionHash;
        private PublicKey peerKey;
        static final String label;

        static {
            label = ServerHandshaker.decipher("".toCharArray(), 27, 106, 58, 45, 78);
        }

        CertVerifier(Message.CertificateVerify certVerifyMsg,
                HandshakeHash handshakeHash, PublicKey peerKey) {

            this.certVerifyMsg = certVerifyMsg;
            this.peerKey = peerKey;
            // The digests and hash data are taken when the CertificateVerify arrives, not when
            // verify() runs.
            this.md5Digest = handshakeHash.md5();
            this.shaDigest = handshakeHash.sha();
            this.sessionHash = handshakeHash.getData();
        }

        boolean verify() {
            try {
                // Reads the session's master secret when verify() runs, so it must only be called
                // after key calculation.
                return (certVerifyMsg.verify(protocolVersion, md5Digest,
                        shaDigest, sessionHash, peerKey,
                        session.getMasterSecret()));
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    /**
     * Deferred check of the client's Finished, run once the master secret exists.
     */
    class FinishedVerifier {

        private Message.Finished finishedMsg;
        static final String finishedLabel;

        static {
            finishedLabel = ServerHandshaker.decipher("".toCharArray(), 53, 6, 39, 58, 111);
        }

        FinishedVerifier(Message.Finished finishedMsg) {
            this.finishedMsg = finishedMsg;
        }

        boolean verifyFinished() {

            // hash this before finished message
            conn.setClientVerifyData(finishedMsg.getVerifyData());

            // The client's verify data is stored before comparing, as processFinished does.
            return finishedMsg.verify(handshakeHash, 1,
                    session.getMasterSecret());
        }
    }

    /**
     * Checks the client's certificate chain with the trust manager as a separate task.
     */
    class CertCheckTask extends DelegatedTask implements Runnable {

        private X509Certificate[] peerChain;
        static final String name;
        private static final String[] lookups;

        static {
            name = ServerHandshaker.decipher("".toCharArray(), 113, 7, 89, 42, 60);
            String[] container = new String[7];
            for (int index = 0; index < container.length; index++) {
                container[index] = ServerHandshaker.decipher("".toCharArray(), 113, 7, 89, 42, 60);
            }
            lookups = container;
        }

        public CertCheckTask(X509Certificate[] peerChain) {
            this.peerChain = peerChain;
        }

        @Override
        public void run() {
            // Runs only while d is 0; success sets d to 1.
            if (d == 0) {
                X509TrustManager tm = ServerHandshaker.this.sslContext.getTrustManager();
                try {
                    PublicKey publicKey = peerChain[0].getPublicKey();
                    String authType;

                    // authType distinguishes RSA and DSA keys and uses a single entry for every
                    // other key.
                    if (publicKey instanceof RSAPublicKey) {
                        authType = lookups[2];
                    } else if (publicKey instanceof DSAPublicKey) {
                        authType = lookups[5];
                    } else {
                        authType = lookups[0];
                    }
                    tm.checkClientTrusted(peerChain, authType);

                    d = 1;
                } catch (CertificateException e) {
                    if (Debug.isOn(lookups[3])) {
                        Debug.println(Debug.c, e.toString());
                    }
                    try {
                        String errorString = e.getMessage();
                        if (errorString != null) {
                            // The alert choice mirrors processCertificate: 45 for either of two
                            // phrases, then 44, with 46 as the general case.
                            if (errorString.contains(lookups[6]) || errorString.contains(lookups[1])) {
                                ServerHandshaker.this.conn.fatal((byte) 45, e);
                            }
                            if (errorString.contains(lookups[4])) {
                                ServerHandshaker.this.conn.fatal((byte) 44, e);
                            }
                        }
                        ServerHandshaker.this.conn.fatal((byte) 46, e);
                    } catch (IOException io) {
                        // ignored: the failure is reported through the task state below
                    }
                    // d = 2 marks failure, and error wraps the certificate error's message and
                    // cause for the engine.
                    d = 2;
                    this.error = (IOException) new IOException(e.getMessage()).initCause(e);
                }
            }
        }
    }

    class IssuersTask extends DelegatedTask implements Runnable {

        private X509Certificate[] issuers;
        static final String tag;

        static {
            tag = ServerHandshaker.decipher("".toCharArray(), 43, 32, 110, 104, 22);
        }

        @Override
        public void run() {
            // Fetches the trust manager's accepted issuers once; d = 1 lets continueAfterTasks
            // build the CertificateRequest.
            if (d == 0) {
                issuers = ServerHandshaker.this.sslContext.getTrustManager()
                        .getAcceptedIssuers();
                d = 1;
            }
        }

        public X509Certificate[] getIssuers() {
            return issuers;
        }
    }

    class SessionCreateTask extends DelegatedTask implements Runnable {

        private Message.ClientHello clientHello;
        private Message.ServerHello response;
        private ProtocolDefaults version;
        static final String tag;
        private static final String key;

        static {
            key = ServerHandshaker.decipher("".toCharArray(), 80, 12, 102, 115, 24);
            tag = ServerHandshaker.decipher("".toCharArray(), 80, 12, 102, 115, 24);
        }

        SessionCreateTask(Message.ClientHello clientHello,
                Message.ServerHello response,
                ProtocolDefaults version) {
            this.clientHello = clientHello;
            this.response = response;
            this.version = version;
        }

        @Override
        public void run() {
            // Runs the suite choice and session creation that processClientHello skips when n is
            // set; here the session takes localAlgorithmList.
            if (d == 0) {
                try {
                    chooseCipherSuite(clientHello, version);

                    // have a valid cipher suite selected, create a new session
                    ServerHandshaker.this.session = new SSLSessionImpl(
                            ServerHandshaker.this.protocolVersion, ServerHandshaker.this.cipherSuite,
                            SignatureAndHashAlgorithm.valuesOf(ServerHandshaker.this.localAlgorithmList),
                            ServerHandshaker.this.sslContext.getSecureRandom(),
                            ServerHandshaker.this.conn.getSessionHost(),
                            ServerHandshaker.this.conn.getPeerPort());
                    d = 1;

                    // With client authentication and a non-DH_anon suite, an IssuersTask is
                    // registered so that the CertificateRequest step can list CA names.
                    if (ServerHandshaker.this.clientAuth != 0
                            && ServerHandshaker.this.keyExchangeAlg != CipherSuite.KeyExchange.K_DH_ANON) {
                        IssuersTask issuersTask = new IssuersTask();
                        ServerHandshaker.this.o.put(key, issuersTask);
                    }
                } catch (IOException e) {
                    // A failure in chooseCipherSuite, such as no common suite, is stored as error
                    // with d = 2.
                    this.error = e;
                    d = 2;
                }
            }
        }

        public Message.ServerHello getResponse() {
            return response;
        }
    }

    class DhKeyTask extends DelegatedTask implements Runnable {

        SecretKey premaster;
        ProtocolDefaults clientVersion;
        static final String tag;

        static {
            tag = ServerHandshaker.decipher("".toCharArray(), 18, 65, 1, 52, 25);
        }

        public DhKeyTask(SecretKey premaster, ProtocolDefaults clientVersion) {
            this.premaster = premaster;
            this.clientVersion = clientVersion;
        }

        @Override
        public void run() {
            // Computes the session keys from the premaster once, using clientHelloVersion.
            if (d == 0) {
                ServerHandshaker.this.calculateKeys(premaster, ServerHandshaker.this.clientHelloVersion);
                d = 1;
            }
        }
    }

    class EcdhKeyTask extends DelegatedTask implements Runnable {

        SecretKey premaster;
        ProtocolDefaults clientVersion;
        static final String tag;

        static {
            tag = ServerHandshaker.decipher("".toCharArray(), 125, 42, 101, 88, 100);
        }

        public EcdhKeyTask(SecretKey premaster, ProtocolDefaults clientVersion) {
            this.premaster = premaster;
            this.clientVersion = clientVersion;
        }

        @Override
        public void run() {
            // Same as DhKeyTask: key calculation from the ECDH premaster, run only while d is 0.
            if (d == 0) {
                ServerHandshaker.this.calculateKeys(premaster, ServerHandshaker.this.clientHelloVersion);
                d = 1;
            }
        }
    }

    /**
     * DH modulus settings, read once in the static initializer from a system property;
     * customDhKeySize stays -1 unless a number is given.
     */
    static private int customDhKeySize = -1;
    static private boolean useCertKeySize = false;
    static private boolean useLegacyDhKeySize = false;
    /**
     * TLS 1.2 signature algorithms: filled from the client's extension or a one-entry default set
     * by tryCipherSuite, and null otherwise.
     */
    SignatureAlgorithmList signatureAlgorithms;
    /**
     * Message texts and lookup keys, indexed by number throughout the class; filled in the static
     * block below before any instance exists.
     */
    private static final String[] messages;

    static {
        // 97 entries, indexes 0 to 96, each produced by decipher.
        String[] table = new String[97];
        for (int index = 0; index < table.length; index++) {
            table[index] = decipher(toCipherChars(""));
        }
        messages = table;

        // The DH size property is read through AccessController.doPrivileged; an empty property
        // name skips the lookup.
        String property = messages[94].isEmpty() ? null : AccessController.doPrivileged(
                new GetPropertyAction(messages[94]));

        // A missing or empty value keeps the defaults: 1024-bit DH for non-export suites.
        if ((property == null) || (property.length() == 0)) {
            useLegacyDhKeySize = false;
            useCertKeySize = false;
            customDhKeySize = -1;
        } else if (decipher(toCipherChars("")).equals(property)) {
            useLegacyDhKeySize = false;
            useCertKeySize = true;
            customDhKeySize = -1;
        } else if (decipher(toCipherChars("")).equals(property)) {
            useLegacyDhKeySize = true;
            useCertKeySize = false;
            customDhKeySize = -1;
        } else {
            useLegacyDhKeySize = false;
            useCertKeySize = false;
            try {
                // Any other value must be the number 1024 or 2048. For example 3072, or a value
                // that is not a number, throws IllegalArgumentException, which makes class
                // initialization fail.
                customDhKeySize = Integer.parseInt(property);
                if (customDhKeySize != 1024 && customDhKeySize != 2048) {
                    throw new IllegalArgumentException(
                            messages[95]);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        messages[96]);
            }
        }
    }
}

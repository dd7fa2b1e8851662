/*
 * Drives the client half of an SSL/TLS handshake. createClientHello builds the first message,
 * decides whether to offer a cached session, and records the client random. processMessage then
 * takes each server message in order and hands it to a handler that fills shared fields:
 * serverHello fixes version, suite and session; processCertificate validates the chain; the key
 * exchange handlers store RSA, DH or ECDH parameters. ServerHelloDone triggers
 * sendClientKeyExchange, which derives keys and sends the client flight, and processFinished
 * verifies the server and caches the session. Per-connection values are read from conn when it is
 * non-null, otherwise from engine.
 */
package com.ibm.jsse2;

import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

/**
 * Client side of the SSL/TLS handshake state machine.
 */
final class ClientHandshaker extends Handshaker
{
    // public key from the server's certificate
    private PublicKey                   serverPublicKey;
    // server's Diffie-Hellman public value
    private BigInteger                  dhPublicValue;
    /**
     * Built from the modulus and base of a DH ServerKeyExchange. Its public value goes into
     * ClientKeyExchange, and it later agrees the pre-master secret with dhPublicValue. It stays
     * null when no such message arrived, and sendClientKeyExchange rejects that for DHE and
     * anonymous DH suites.
     */
    private DHCrypt dhKeyExchange;
    // public key sent in the ServerKeyExchange message
    private PublicKey ephemeralPublicKey;
    /**
     * Set from the curve parameters of the server's ephemeral key when an ECDH ServerKeyExchange
     * arrives, or from the certificate key's curve for fixed ECDH suites at ClientKeyExchange
     * time. Null for an ECDHE or anonymous ECDH suite means the server sent no parameters.
     */
    private ECDHCrypt ecdhKeyExchange;
    /**
     * Elliptic curves extension taken from the ServerHello under TLS 1.2 or later. Only
     * serverHello reads it, to check the curve policy.
     */
    private EllipticCurvesExtension ellipticCurves;

    /**
     * Stays -1 unless the curve policy is active and the ServerHello names exactly one accepted
     * curve. In that case it holds that curve's identifier.
     */
    protected int negotiatedCurve = -1;

    /**
     * Non-null once the server has asked for a client certificate. sendClientKeyExchange reads it
     * to decide whether a Certificate message, or for SSLv3 a warning, goes out before
     * ClientKeyExchange.
     */
    private HandshakeMessage.CertificateRequest        certificateRequest;
    /**
     * The CertificateRequest's signature algorithms that this side also supports, in list form. It
     * is set only under TLS 1.2 or later, and only when that intersection is non-empty.
     */
    SignatureAlgorithmList     trustedAuthorities = null;
    /**
     * Cleared by every ServerHello and set when a ServerKeyExchange arrives. For K_RSA it decides
     * whether the certificate key or the ephemeral key encrypts the pre-master secret. It also
     * decides whether an RSA_EXPORT chain is checked under the plain RSA name.
     */
    private boolean                     serverKeyExchangeSeen;
    /**
     * The version written into the ClientHello. It is the current protocol version, or that of a
     * cached session being offered. It is later passed to RSAClientKeyExchange alongside the
     * negotiated protocolVersion.
     */
    private ProtocolVersion                 negotiatedVersion;
    /**
     * Set once from a boolean system property in the static initializer. While it is true,
     * createClientHello does not keep the cached session's peer chain, so processCertificate skips
     * its certificatesMatch comparison on renegotiation.
     */
    private static boolean                 debugEnabled;
    /**
     * Peer chain of the cached session, captured by createClientHello on renegotiation. When
     * certificate hashing is off, processCertificate compares its first entry with the new server
     * certificate.
     */
    private X509Certificate resumedPeerCerts[] = null;
    /**
     * Copied from the constructor's secureRenegotiation argument. When true, serverHello,
     * createClientHello and processCertificate take their renegotiation paths: renegotiation_info
     * carries the saved client verify data, the SCSV is removed from the offer, and the server
     * certificate must match the earlier one.
     */
    private boolean reuseSession;
    private ServerKeyInfo serverKeyInfo;

    /**
     * Texts for exceptions, alerts and debug output, addressed by index throughout the class. All
     * 110 entries are built once in the static initializer, before any handshaker instance exists.
     */
    private static final String[] messageTable;

    static {
        // Each entry is passed through toXorChars and then toDecodedString. Both steps must run in
        // that order for every slot the class indexes later.
        messageTable = new String[110];
        messageTable[0] = toDecodedString(toXorChars(""));
        messageTable[1] = toDecodedString(toXorChars(""));
        messageTable[2] = toDecodedString(toXorChars(""));
        messageTable[3] = toDecodedString(toXorChars(""));
        messageTable[4] = toDecodedString(toXorChars(""));
        messageTable[5] = toDecodedString(toXorChars(""));
        messageTable[6] = toDecodedString(toXorChars(""));
        messageTable[7] = toDecodedString(toXorChars(""));
        messageTable[8] = toDecodedString(toXorChars(""));
        messageTable[9] = toDecodedString(toXorChars(""));
        messageTable[10] = toDecodedString(toXorChars(""));
        messageTable[11] = toDecodedString(toXorChars(""));
        messageTable[12] = toDecodedString(toXorChars(""));
        messageTable[13] = toDecodedString(toXorChars(""));
        messageTable[14] = toDecodedString(toXorChars(""));
        messageTable[15] = toDecodedString(toXorChars(""));
        messageTable[16] = toDecodedString(toXorChars(""));
        messageTable[17] = toDecodedString(toXorChars(""));
        messageTable[18] = toDecodedString(toXorChars(""));
        messageTable[19] = toDecodedString(toXorChars(""));
        messageTable[20] = toDecodedString(toXorChars(""));
        messageTable[21] = toDecodedString(toXorChars(""));
        messageTable[22] = toDecodedString(toXorChars(""));
        messageTable[23] = toDecodedString(toXorChars(""));
        messageTable[24] = toDecodedString(toXorChars(""));
        messageTable[25] = toDecodedString(toXorChars(""));
        messageTable[26] = toDecodedString(toXorChars(""));
        messageTable[27] = toDecodedString(toXorChars(""));
        messageTable[28] = toDecodedString(toXorChars(""));
        messageTable[29] = toDecodedString(toXorChars(""));
        messageTable[30] = toDecodedString(toXorChars(""));
        messageTable[31] = toDecodedString(toXorChars(""));
        messageTable[32] = toDecodedString(toXorChars(""));
        messageTable[33] = toDecodedString(toXorChars(""));
        messageTable[34] = toDecodedString(toXorChars(""));
        messageTable[35] = toDecodedString(toXorChars(""));
        messageTable[36] = toDecodedString(toXorChars(""));
        messageTable[37] = toDecodedString(toXorChars(""));
        messageTable[38] = toDecodedString(toXorChars(""));
        messageTable[39] = toDecodedString(toXorChars(""));
        messageTable[40] = toDecodedString(toXorChars(""));
        messageTable[41] = toDecodedString(toXorChars(""));
        messageTable[42] = toDecodedString(toXorChars(""));
        messageTable[43] = toDecodedString(toXorChars(""));
        messageTable[44] = toDecodedString(toXorChars(""));
        messageTable[45] = toDecodedString(toXorChars(""));
        messageTable[46] = toDecodedString(toXorChars(""));
        messageTable[47] = toDecodedString(toXorChars(""));
        messageTable[48] = toDecodedString(toXorChars(""));
        messageTable[49] = toDecodedString(toXorChars(""));
        messageTable[50] = toDecodedString(toXorChars(""));
        messageTable[51] = toDecodedString(toXorChars(""));
        messageTable[52] = toDecodedString(toXorChars(""));
        messageTable[53] = toDecodedString(toXorChars(""));
        messageTable[54] = toDecodedString(toXorChars(""));
        messageTable[55] = toDecodedString(toXorChars(""));
        messageTable[56] = toDecodedString(toXorChars(""));
        messageTable[57] = toDecodedString(toXorChars(""));
        messageTable[58] = toDecodedString(toXorChars(""));
        messageTable[59] = toDecodedString(toXorChars(""));
        messageTable[60] = toDecodedString(toXorChars(""));
        messageTable[61] = toDecodedString(toXorChars(""));
        messageTable[62] = toDecodedString(toXorChars(""));
        messageTable[63] = toDecodedString(toXorChars(""));
        messageTable[64] = toDecodedString(toXorChars(""));
        messageTable[65] = toDecodedString(toXorChars(""));
        messageTable[66] = toDecodedString(toXorChars(""));
        messageTable[67] = toDecodedString(toXorChars(""));
        messageTable[68] = toDecodedString(toXorChars(""));
        messageTable[69] = toDecodedString(toXorChars(""));
        messageTable[70] = toDecodedString(toXorChars(""));
        messageTable[71] = toDecodedString(toXorChars(""));
        messageTable[72] = toDecodedString(toXorChars(""));
        messageTable[73] = toDecodedString(toXorChars(""));
        messageTable[74] = toDecodedString(toXorChars(""));
        messageTable[75] = toDecodedString(toXorChars(""));
        messageTable[76] = toDecodedString(toXorChars(""));
        messageTable[77] = toDecodedString(toXorChars(""));
        messageTable[78] = toDecodedString(toXorChars(""));
        messageTable[79] = toDecodedString(toXorChars(""));
        messageTable[80] = toDecodedString(toXorChars(""));
        messageTable[81] = toDecodedString(toXorChars(""));
        messageTable[82] = toDecodedString(toXorChars(""));
        messageTable[83] = toDecodedString(toXorChars(""));
        messageTable[84] = toDecodedString(toXorChars(""));
        messageTable[85] = toDecodedString(toXorChars(""));
        messageTable[86] = toDecodedString(toXorChars(""));
        messageTable[87] = toDecodedString(toXorChars(""));
        messageTable[88] = toDecodedString(toXorChars(""));
        messageTable[89] = toDecodedString(toXorChars(""));
        messageTable[90] = toDecodedString(toXorChars(""));
        messageTable[91] = toDecodedString(toXorChars(""));
        messageTable[92] = toDecodedString(toXorChars(""));
        messageTable[93] = toDecodedString(toXorChars(""));
        messageTable[94] = toDecodedString(toXorChars(""));
        messageTable[95] = toDecodedString(toXorChars(""));
        messageTable[96] = toDecodedString(toXorChars(""));
        messageTable[97] = toDecodedString(toXorChars(""));
        messageTable[98] = toDecodedString(toXorChars(""));
        messageTable[99] = toDecodedString(toXorChars(""));
        messageTable[100] = toDecodedString(toXorChars(""));
        messageTable[101] = toDecodedString(toXorChars(""));
        messageTable[102] = toDecodedString(toXorChars(""));
        messageTable[103] = toDecodedString(toXorChars(""));
        messageTable[104] = toDecodedString(toXorChars(""));
        messageTable[105] = toDecodedString(toXorChars(""));
        messageTable[106] = toDecodedString(toXorChars(""));
        messageTable[107] = toDecodedString(toXorChars(""));
        messageTable[108] = toDecodedString(toXorChars(""));
        messageTable[109] = toDecodedString(toXorChars(""));
        // the flag follows a boolean system property whose name is kept encoded
        if (((Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {
            // Property name, unmasked by XOR with a key that cycles through five values by
            // position. This is the same scheme toDecodedString uses, but with a different set of
            // keys.
            private static final String debugProperty;

            static {
                char[] chars = "".toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    // The character's position modulo 5 picks the key. For example, index 7 gives
                    // 7 % 5 = 2, so the key is 40.
                    switch (i % 5) {
                        case 0:
                            key = 90;
                            break;
                        case 1:
                            key = 15;
                            break;
                        case 2:
                            key = 40;
                            break;
                        case 3:
                            key = 83;
                            break;
                        default:
                            key = 39;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                debugProperty = new String(chars).intern();
            }

            @Override
            public Object run() {
                // Runs inside doPrivileged so the property read uses this code's own permissions.
                // false is passed as the value to use when the property gives none.
                return Debug.getBooleanProperty(debugProperty, false);
            }
        })).booleanValue()) {
            // The confirmation line is printed only when debug output is on for the category in
            // messageTable[1] and useServerCertHash is false. debugEnabled is assigned whether or
            // not anything is printed.
            if (debug != null && Debug.isOn(messageTable[1]) && !useServerCertHash) {
                System.out.println(toDecodedString(toXorChars("")));
            }
            debugEnabled = true;
        } else {
            if (debug != null && Debug.isOn(messageTable[1]) && !useServerCertHash) {
                System.out.println(toDecodedString(toXorChars("")));
            }
            debugEnabled = false;
        }
    }
    /*
     * Constructors
     */
    ClientHandshaker(SSLSocketImpl socket, SSLContextImpl context, HandshakeContext handshakeContext, ProtocolVersion maximumActiveVersion, boolean isInitialHandshake, boolean secureRenegotiation) {
        // Hands the socket to the shared Handshaker setup and keeps the secure-renegotiation flag
        // as reuseSession, which selects the renegotiation checks later on.
        super(socket, context, handshakeContext, true, true, maximumActiveVersion, isInitialHandshake);
        this.reuseSession = secureRenegotiation;
    }
    /**
     * Same as the socket constructor but for an SSLEngineImpl. The methods below therefore read
     * per-connection values from engine whenever conn is null.
     */
    ClientHandshaker(SSLEngineImpl engine, SSLContextImpl context, HandshakeContext handshakeContext, ProtocolVersion maximumActiveVersion, boolean isInitialHandshake, boolean secureRenegotiation) {
        super(engine, context, handshakeContext, true, true, maximumActiveVersion, isInitialHandshake);
        this.reuseSession = secureRenegotiation;
    }

    /*
     * Dispatches one handshake message received from the server.
     */
    @Override
    void processMessage(byte type, int message_len) throws IOException
    {
        // check the current handshake state; a HelloRequest may come at any time
        if (state >= type) {
            // Handshake types rise through the exchange (2, 11, 12, 13, 14, 20), so a type not
            // above the stored state is a repeat or out of order. For example, with state 12 a
            // Certificate (11) is rejected, while a HelloRequest (0) always passes.
            if (type != 0) {
                throw new SSLProtocolException(messageTable[45] + type);
            }
        }

        switch (type) {
        case 0: // hello_request
            {
                HandshakeMessage.HelloRequest helloRequestMsg =
                    new HandshakeMessage.HelloRequest(input);
                processHelloRequest(helloRequestMsg);
            }
            break;
        case 2: // server_hello
            {
                HandshakeMessage.ServerHello serverHelloMsg =
                    new HandshakeMessage.ServerHello(input, message_len);
                serverHello(serverHelloMsg);
            }
            break;
        case 11: // certificate
            // Anonymous and Kerberos suites carry no server certificate. A Certificate message
            // under them ends the handshake with unexpected_message (alert 10).
            if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
                || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)
                || (keyExchange == CipherSuite.KeyExchange.K_KRB5)
                || (keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {

                fatal((byte) 10, messageTable[40]);
            }
            HandshakeMessage.CertificateMsg serverCertificate =
                new HandshakeMessage.CertificateMsg(input);
            processCertificate(serverCertificate);
            // Takes the end-entity key from the chain that processCertificate just stored in the
            // session. The ServerKeyExchange handlers and sendClientKeyExchange read this field
            // later.
            serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
            break;
        case 12: // server_key_exchange
            // Recorded before the per-suite parsing. sendClientKeyExchange uses it to choose the
            // ephemeral key over the certificate key for K_RSA.
            serverKeyExchangeSeen = true;

            switch (keyExchange) {
            case K_RSA:
                if (serverPublicKey instanceof RSAPublicKey) {
                    throw new SSLProtocolException(messageTable[35]);
                }
                try {
                    HandshakeMessage.RSA_ServerKeyExchange rsaServerKeyExchange =
                        new HandshakeMessage.RSA_ServerKeyExchange(input, serverPublicKey);
                    processRsaKeyExchange(rsaServerKeyExchange);
                    break;
                } catch (GeneralSecurityException e) {
                    // A GeneralSecurityException from parsing or signature checking is handed to
                    // throwSSLException with one shared message. The same pattern repeats for
                    // every suite below, so callers see only the SSL exception path.
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_RSA_EXPORT:
                // the server sends a short ephemeral RSA key for export suites
                if (serverPublicKey == null) {
                    throw new SSLProtocolException(
                        messageTable[42]);
                }
                try {
                    HandshakeMessage.RSA_ServerKeyExchange rsaServerKeyExchange =
                        new HandshakeMessage.RSA_ServerKeyExchange(input, serverPublicKey);
                    processRsaKeyExchange(rsaServerKeyExchange);
                    break;
                } catch (GeneralSecurityException e) {
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_DH_ANON:
                /*
                 * Anonymous Diffie-Hellman: the parameters are not signed.
                 */
                try {
                    HandshakeMessage.DH_ServerKeyExchange dhKeyExchangeMsg =
                            new HandshakeMessage.DH_ServerKeyExchange(input, protocolVersion, cipherSuite.exportable);
                    processDhKeyExchange(dhKeyExchangeMsg);
                    break;
                } catch (GeneralSecurityException e) {
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_DHE_DSS:
            case K_DHE_RSA:
                /*
                 * Ephemeral Diffie-Hellman parameters signed with the
                 * server's certificate key.
                 */
                try {
                    // The signed form needs the server key and both randoms because a TLS
                    // ServerKeyExchange signature covers the randoms and the parameters. The
                    // message length and the locally supported signature algorithms are passed on
                    // for parsing and verification.
                    HandshakeMessage.DH_ServerKeyExchange dhKeyExchangeMsg =
                            new HandshakeMessage.DH_ServerKeyExchange(input, serverPublicKey,
                                               clientRandom.randomBytes,
                                               serverRandom.randomBytes, message_len, getLocalSupportedSignAlgs(),
                                               protocolVersion, cipherSuite.exportable);
                    processDhKeyExchange(dhKeyExchangeMsg);
                    break;
                } catch (GeneralSecurityException e) {
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_ECDH_ANON:
                try {
                    // Anonymous ECDH uses the same constructor as the signed ECDHE suites. For it,
                    // serverPublicKey is still null, because a Certificate message under this
                    // suite is refused.
                    HandshakeMessage.ECDH_ServerKeyExchange ecdhKeyExchangeMsg =
                        new HandshakeMessage.ECDH_ServerKeyExchange(input, serverPublicKey,
                                           clientRandom.randomBytes, serverRandom.randomBytes,
                                           getLocalSupportedSignAlgs(), protocolVersion);
                    processEcdhKeyExchange(ecdhKeyExchangeMsg);
                    break;
                } catch (GeneralSecurityException e) {
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
                /*
                 * The ECDHE key exchanges.  The server should have sent
                 * the ECParameters.
                 */
                try {
                    HandshakeMessage.ECDH_ServerKeyExchange ecdhKeyExchangeMsg =
                        new HandshakeMessage.ECDH_ServerKeyExchange(input, serverPublicKey,
                                           clientRandom.randomBytes, serverRandom.randomBytes,
                                           getLocalSupportedSignAlgs(), protocolVersion);

                    processEcdhKeyExchange(ecdhKeyExchangeMsg);
                    break;
                } catch (GeneralSecurityException e) {
                    throwSSLException(messageTable[46], e);
                }
                break;

            case K_ECDH_ECDSA:
            case K_ECDH_RSA:
                /*
                 * The ECDH key exchanges. The server should not have sent
                 * the ServerKeyExchange message.
                 */
                throw new SSLProtocolException(
                    messageTable[37] + keyExchange);

            case K_DH_RSA:
            case K_DH_DSS:
                /*
                 * Fixed Diffie-Hellman key exchanges. The server should not
                 * have sent the ServerKeyExchange message.
                 */
                throw new SSLProtocolException(
                        messageTable[37] + keyExchange);

            case K_KRB5:
            case K_KRB5_EXPORT:
                /*
                 * The Kerberos key exchanges. The server should not have sent
                 * the ServerKeyExchange message.
                 */
                throw new SSLProtocolException(
                                messageTable[33]);

            // Any key exchange not listed above is reported by name as a protocol error.
            default:
                throw new SSLProtocolException(
                        messageTable[44] + keyExchange);
            }
            break;

        case 13: // certificate_request
            // Anonymous and Kerberos suites do not take a client certificate here. A
            // CertificateRequest under them fails the handshake, each group with its own message.
            if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
                || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
                throw new SSLHandshakeException(
                            messageTable[39]);
            }
            if ((keyExchange == CipherSuite.KeyExchange.K_KRB5)
                || (keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {
                throw new SSLHandshakeException(
                            messageTable[34]);
            }
            // Parsed with the negotiated version because from TLS 1.2 the message also carries a
            // signature algorithm list.
            certificateRequest = new HandshakeMessage.CertificateRequest(input, protocolVersion);
            if (debug != null && Debug.isOn(messageTable[1])) {
                certificateRequest.print(System.out);
            }
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // keep only the signature algorithms both sides support
                Collection peerSignAlgs = certificateRequest.getSignatureAlgorithms();
                // An absent or empty list is fatal. Under TLS 1.2 the client's CertificateVerify
                // must be signed with one of the listed algorithms.
                if (peerSignAlgs == null || peerSignAlgs.isEmpty()) {
                    throw new SSLHandshakeException(
                        messageTable[41]);
                }
                // Intersection with the locally supported algorithms. For example, a server list
                // holding SHA256withRSA plus one algorithm unknown here leaves only SHA256withRSA.
                Collection supportedPeerSignAlgs =
                    SignatureAndHashAlgorithm.getSupportedAlgorithms(peerSignAlgs);

                if (supportedPeerSignAlgs != null && !supportedPeerSignAlgs.isEmpty()) {
                    trustedAuthorities = SignatureAndHashAlgorithm.toAlgorithmList(supportedPeerSignAlgs);
                    // The intersection is filtered again through the algorithm constraints, and
                    // nothing surviving is fatal. The survivors become both the handshaker's and
                    // the session's peer algorithms, from which getPreferableAlgorithm picks when
                    // CertificateVerify is signed.
                    Collection checkedKeyTypes =
                        SignatureAndHashAlgorithm.getPermittedAlgorithms(algorithmConstraints, supportedPeerSignAlgs);
                    if (checkedKeyTypes.isEmpty()) {
                        throw new SSLHandshakeException(
                            messageTable[47]);
                    }
                    setPeerSupportedSignAlgs(checkedKeyTypes);
                    session.setPeerSupportedSignatureAlgorithms(checkedKeyTypes);
                } else {
                    throw new SSLHandshakeException(
                        messageTable[36]);
                }
            }

            break;
        case 14: // server_hello_done
            // ServerHelloDone closes the server flight, so the whole client flight is produced
            // here. Any IOException while doing so is turned into a fatal handshake_failure alert
            // (40).
            try {
                HandshakeMessage.ServerHelloDone serverHelloDone =
                    new HandshakeMessage.ServerHelloDone(input);
                sendClientKeyExchange(serverHelloDone);
            } catch (IOException e) {
                fatal((byte) 40, e);
            }
            break;
        case 20: // finished
            // A Finished that does not follow the server's ChangeCipherSpec is fatal with alert
            // 40.
            if (!receivedChangeCipherSpec()) {
                fatal((byte) 40,
                            messageTable[43]);
            }
            HandshakeMessage.Finished serverFinished =
                new HandshakeMessage.Finished(protocolVersion, input, cipherSuite);
            processFinished(serverFinished);
            break;

        default:
            throw new SSLProtocolException(
                messageTable[38] + type);
        }

        // update the handshake state
        if (state < type) {
            // The state only ever rises. A HelloRequest leaves it unchanged, and after serverHello
            // sets 19 on resumption the check at the top still admits Finished (20) but nothing
            // earlier.
            state = type;
        }
    }
    /**
     * Handles a HelloRequest, which processMessage admits in any state. One that arrives after a
     * ServerHello has raised the state is logged and otherwise has no effect.
     */
    private void processHelloRequest(HandshakeMessage.HelloRequest helloRequest)
            throws IOException {

        if (debug != null && Debug.isOn(messageTable[1])) {
            helloRequest.print(System.out);
        }

        // start a new handshake only if no server hello has been received yet
        if (state < 1) {
            kickstart();
        }
    }

    /*
     * Processes the ServerHello: checks version, cipher suite, compression
     * and renegotiation state, then either resumes the cached session or
     * creates a new one.
     */
    private void serverHello(HandshakeMessage.ServerHello serverHelloMessage)
            throws IOException
    {

        // Reset at every ServerHello so that only a ServerKeyExchange belonging to this handshake
        // counts.
        serverKeyExchangeSeen = false;

        if (debug != null && Debug.isOn(messageTable[1])) {
            serverHelloMessage.print(System.out);
        }

        /*
         * Check if the server selected a cypher suite which uses anonymous key exchange.
         */
        if (   serverHelloMessage.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON
            || serverHelloMessage.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
            /*
             * Only accept a cypher suite which uses anonymous key exchange if the configuration allows it.
             */
            X509TrustManager trustManager = sslContext.getX509TrustManager();
            // The PKIX trust manager refuses anonymous suites outright. Any other trust manager
            // decides through checkServerTrusted below, where the null chain marks the anonymous
            // case.
            if (trustManager instanceof PKIXTrustManager) {
                throw new SSLHandshakeException(messageTable[22] + serverHelloMessage.cipherSuite);
            }
            // The key exchange name is the authType handed to the trust manager.
            String authType = serverHelloMessage.cipherSuite.keyExchange.name;
            try {
                /*
                 * The server selected a cipher suite which uses anonymous key exchange. We will call
                 * the checkServerTrusted() method with a null certificate chain.
                 */
                trustManager.checkServerTrusted((X509Certificate[]) null, authType);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException and CertificateException both become the same handshake
                // exception, naming the trust manager class and the suite.
                throw new SSLHandshakeException(messageTable[13] + trustManager.getClass().getName() 
                        + messageTable[4] + serverHelloMessage.cipherSuite);
            } catch (CertificateException ce) {
                throw new SSLHandshakeException(messageTable[13] + trustManager.getClass().getName()
                        + messageTable[4] + serverHelloMessage.cipherSuite);
            }
            /*
             * An anonymous server has no certificate: fail a renegotiation with a server that had one,
             * and clear the remembered certificate hash otherwise.
             */
            if (useServerCertHash) {
                // The certificate hash is kept on the socket or engine, so it outlives this
                // handshaker. It is the value processCertificate compares against on the next
                // renegotiation.
                if (reuseSession) {
                    if (conn != null) {
                        if (conn.getServerCertificateHash() != null) {
                            fatal((byte) 40, 
                                    messageTable[26]);
                        }
                    } else {
                        if (engine.getServerCertificateHash() != null) {
                            fatal((byte) 40,
                                    messageTable[26]);
                        }
                    }
                } else {
                    if (conn != null) {
                        conn.setServerCertificateHash(null);
                    } else {
                        engine.setServerCertificateHash(null);
                    }
                }
            }
        }
        // The server's chosen version is checked against the locally enabled range before anything
        // depends on it.
        ProtocolVersion mediatedVersion = serverHelloMessage.protocolVersion;
        /*
         * Check if we are enabled to use the version chosen by the server.
         */
        if (!isVersionNegotiable(mediatedVersion)) {
            throw new SSLHandshakeException(
                        messageTable[17] + mediatedVersion +
                        messageTable[8] +
                        messageTable[30]);
        }
        
        // The handshake hash learns the version first. From TLS 1.2 its Finished algorithm is then
        // taken from the suite's PRF below.
        this.handshakeHash.protocolDetermined(mediatedVersion);
        setVersion(mediatedVersion);
        // serverRandom is saved before the later checks. The signed ServerKeyExchange verification
        // and the key calculation both read it.
        serverRandom = serverHelloMessage.random;
        // A suite this side did not offer or cannot use raises illegal_parameter (alert 47).
        if (!isSuiteNegotiable(serverHelloMessage.cipherSuite)) {
            fatal((byte) 47, messageTable[21]
                            + serverHelloMessage.cipherSuite);
        }
        setCipherSuite(serverHelloMessage.cipherSuite);
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            handshakeHash.setFinishedAlg(cipherSuite.prfAlg.getPRFHashAlg());
        }
        // Only the null compression method (0) is accepted. Any other value raises
        // illegal_parameter.
        if (serverHelloMessage.compressionMethod != 0) {
            fatal((byte) 47, messageTable[12] + serverHelloMessage.compressionMethod);
        }

        /*
         * Initial handshake: record whether the server supports secure renegotiation.
         */
        if (!reuseSession) {
            // True only for an empty renegotiation_info extension. The result is saved on the
            // socket or engine, where the next renegotiation reads it to choose its checks.
            boolean isSecureReneg = checkSecureRenegotiation(serverHelloMessage);
            if (conn != null) {
                conn.setSecureRenegotiation(isSecureReneg);
            } else {
                engine.setSecureRenegotiation(isSecureReneg);
            }
            // fail if the configuration requires secure renegotiation
            if (!isSecureReneg) {
                // Modes 1 and 3 make a server without secure renegotiation fatal. Any other mode
                // only notes it in debug output.
                if ((renegotiationIndicatorMode == 1) || (renegotiationIndicatorMode == 3)) {
                    fatal((byte) 40, messageTable[3]);
                } else {
                if (debug != null && Debug.isOn(messageTable[1])) {
                    System.out.println(messageTable[25]);
                }
                }
            }
        } else {
            /*
             * Renegotiation: check it is permitted and, if the connection uses
             * secure renegotiation, check the server's renegotiation data.
             */
            if (renegotiationMode == 3) {
                // Mode 3 refuses every renegotiation. From TLS 1.0 a no_renegotiation warning
                // (100) goes out before the fatal alert; SSLv3 has no such alert, so only the
                // fatal one is sent.
                if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                    warning((byte) 100);
                    fatal((byte) 40,
                        messageTable[16]);
                } else {
                    fatal((byte) 40,
                        messageTable[16]);
                }
            }
            // Holds whether secure renegotiation was established earlier on this connection. When
            // true, checkRenegotiationInfo examines the server's extension.
            boolean allowUnsafeServerCertChange;
            if (conn != null) {
                allowUnsafeServerCertChange = conn.isSecureRenegotiation();
            } else {
                allowUnsafeServerCertChange = engine.isSecureRenegotiation();
            }
            if (allowUnsafeServerCertChange) {
                checkRenegotiationInfo(serverHelloMessage);
            } else {
                // Without secure renegotiation, mode 1 permits a legacy renegotiation only if the
                // server also omits renegotiation_info. Any other mode refuses it with the same
                // warning-then-fatal pattern as above.
                if (renegotiationMode == 1) {
                    // legacy renegotiation: the server must not send the renegotiation_info extension
                    if (serverHelloMessage.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO) != null) {
                        fatal((byte) 40,
                            messageTable[7]);
                    }
                    if (debug != null && Debug.isOn(messageTable[1])) {
                        System.out.println(messageTable[29]);
                    }
                } else {
                    if (debug != null && Debug.isOn(messageTable[1])) {
                        System.out.println(messageTable[20]);
                    }
                    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                        warning((byte) 100);
                        fatal((byte) 40,
                            messageTable[11]);
                    } else {
                        fatal((byte) 40,
                            messageTable[11]);
                    }
                }
            }
        }
        // The server can elect to reuse this SSLSession.
        if (session != null) {
            // If we are resuming, check the session id and the negotiated parameters.
            if (session.getSessionId().equals(serverHelloMessage.sessionId)) {
                // A resumed session must match the suite and version just negotiated, because its
                // cached master secret was made under them. Either mismatch is a protocol error.
                CipherSuite sessionSuite = session.getSuite();
                // If the cipherSuite returned does not match
                // the expected cipherSuite, throw an exception.
                if (cipherSuite != sessionSuite) {
                    throw new SSLProtocolException(
                                messageTable[32]);
                }
                ProtocolVersion sessionVersion = session.getProtocolVersion();
                // The resumed session must use the negotiated version.
                if (protocolVersion != sessionVersion) {
                    throw new SSLProtocolException(
                                messageTable[24]);
                }

                if ((sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5) ||
                    (sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {
                    Principal clientPrincipal = session.getLocalPrincipal();

                    //  With a Kerberos cipher, the session's local principal
                    //  must be one of the principals of the current
                    //  client subject.
                    Subject kerbClientSubject;
                    try {
                        // The subject lookup runs privileged. A failure is logged and treated as a
                        // missing subject, which the next check rejects.
                        kerbClientSubject = AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>() {
                            @Override
                            public Subject run() throws Exception {
                                return Krb5Helper.getClientSubject(getAccessControlContext());
                            }});
                    } catch (PrivilegedActionException e) {
                        kerbClientSubject = null;

                        if (debug != null && Debug.isOn(messageTable[15])) {
                            System.out.println(messageTable[6]);
                        }
                    }

                    if (kerbClientSubject == null) {
                        if (debug != null && Debug.isOn(messageTable[15])) {
                            System.out.println(messageTable[10]);
                        }

                        throw new SSLProtocolException(
                            messageTable[31]);
                    }

                    if (!kerbClientSubject.getPrincipals(Principal.class).contains(clientPrincipal)) {
                        throw new SSLProtocolException(
                            messageTable[28]);
                    }

                    if (debug != null && Debug.isOn(messageTable[15])) {
                        System.out.println(messageTable[19]);
                    }
                }

                // Set resuming as true.
                resumingSession = true;
                // consider the session rejoined.
                state = 19;
                // With the state at 19, processMessage next accepts only Finished (20). The
                // connection keys come straight from the cached master secret because no key
                // exchange follows.
                calculateConnectionKeys(session.getMasterSecret());

                if (debug != null && Debug.isOn(messageTable[15])) {
                    System.out.println(messageTable[23] + session);
                }
            } else {
                // The server did not resume the cached session.
                session.invalidate();
                session = null;
                // With new sessions disabled, a refused resumption leaves nothing to fall back to,
                // so the handshake ends here.
                if (!enableNewSession) {
                    throw new SSLException(
                        messageTable[14]);
                }
            }
        }

        // A resumed handshake returns early. The extension checks and the new session below apply
        // only to a full handshake, and from TLS 1.2 no CertificateVerify hash is kept.
        if (resumingSession && session != null) {
            // no extensions are checked when resuming
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeHash.setCertificateVerifyAlg(null);
            }
            setHandshakeSession(session);
            return;
        }

        // Any extension other than elliptic curves, point formats, server name and
        // renegotiation_info is answered with unsupported_extension (alert 110).
        for (HelloExtension se : serverHelloMessage.extensions.list()) {
            ExtensionType type = se.type;
            if ((type != ExtensionType.EXT_ELLIPTIC_CURVES) && (type != ExtensionType.EXT_EC_POINT_FORMATS) && (type != ExtensionType.EXT_SERVER_NAME) && (type != ExtensionType.EXT_RENEGOTIATION_INFO)) {
                fatal((byte) 110, messageTable[5] + type);
            }
        }

        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            ellipticCurves = (EllipticCurvesExtension) serverHelloMessage.extensions.get(ExtensionType.EXT_ELLIPTIC_CURVES);

            // Applies only under TLS 1.2 or later, when the server sent the curves extension and
            // curve mode is 1 or 2.
            if (ellipticCurves != null && (EcPolicy.curveMode == 1 || EcPolicy.curveMode == 2)) {
                int[] curves = ellipticCurves.curveIds();

                // the server must name exactly one curve
                if (curves.length != 1) {
                    throw new SSLProtocolException(messageTable[18]);
                }

                if (EcPolicy.curveMode == 1) {
                    // curve 23 or 24 is accepted
                    if ((ellipticCurves.contains(23) == false) && (ellipticCurves.contains(24) == false)) {
                        throw new SSLProtocolException(messageTable[27]);
                    }
                    // For example, a single-entry list {24} passes mode 1 and mode 2 and sets
                    // negotiatedCurve to 24, while {23} passes only mode 1.
                    negotiatedCurve = curves[0]; 
                } else if (EcPolicy.curveMode == 2) {
                    // only curve 24 is accepted
                    if (ellipticCurves.contains(24) == false) {
                        throw new SSLProtocolException(messageTable[27]);
                    }
                    negotiatedCurve = curves[0];
                }
            }
        }

        // A full handshake starts a fresh session with the server's session ID and the local
        // signature algorithms. It is bound to the peer host and port, which is how
        // createClientHello finds it in the cache later.
        session = new SSLSessionImpl(protocolVersion, cipherSuite, getLocalSupportedSignAlgs(),
                                            serverHelloMessage.sessionId, getPeerHost(), getPeerPort());
        setHandshakeSession(session);
        if (debug != null && Debug.isOn(messageTable[1])) {
            System.out.println(
                messageTable[9]
                + cipherSuite);
        }
    }

    /**
     * Verifies the server's signature over the ephemeral RSA key, using the certificate key and
     * both randoms. The key is then stored as ephemeralPublicKey, and rejected if the algorithm
     * constraints forbid key agreement with it. sendClientKeyExchange later encrypts the
     * pre-master secret to that key.
     */
    private void processRsaKeyExchange(HandshakeMessage.RSA_ServerKeyExchange rsaKeyExchange)
        throws IOException, GeneralSecurityException {

        if (debug != null && Debug.isOn(messageTable[1])) {
            rsaKeyExchange.print(System.out);
        }
        // verify the server's signature over the ephemeral key
        if (!rsaKeyExchange.verify(serverPublicKey, clientRandom, serverRandom)) {
            fatal((byte) 40,
                                messageTable[98]);
        }
        ephemeralPublicKey = rsaKeyExchange.getPublicKey();
        // check algorithm constraints
        if (!algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), ephemeralPublicKey)) {
            fatal((byte) 40, new SSLHandshakeException(messageTable[97]));
        }
    }

    /*
     * Records the server's Diffie-Hellman parameters and public value.
     */
    private void processDhKeyExchange(HandshakeMessage.DH_ServerKeyExchange dhKeyExchangeMsg) throws IOException {
        if (debug != null && Debug.isOn(messageTable[1])) {
            dhKeyExchangeMsg.print(System.out);
        }

        // A new DHCrypt on the server's modulus and base gives the client its own value. Its
        // public part goes into ClientKeyExchange, and it later agrees with dhPublicValue.
        dhKeyExchange = new DHCrypt(dhKeyExchangeMsg.getModulus(), dhKeyExchangeMsg.getBase(), sslContext.getSecureRandom());
        dhPublicValue = dhKeyExchangeMsg.getServerPublicKey();
        try {
            // The server's public value is checked against the algorithm constraints. A rejection
            // becomes a fatal alert 40 rather than propagating as is.
            dhKeyExchange.checkConstraints(algorithmConstraints, dhPublicValue);
        } catch (SSLHandshakeException e) {
            fatal((byte) 40, e);
        }
    }

    /*
     * Records the server's ephemeral ECDH public key.
     */
    private void processEcdhKeyExchange(HandshakeMessage.ECDH_ServerKeyExchange ecdhKeyExchangeMsg)
            throws IOException {
        if (debug != null && Debug.isOn(messageTable[1])) {
            ecdhKeyExchangeMsg.print(System.out);
        }

        /*
         * Get the server's ephemeral public key and record it for later use when we go to agree on a session key.
         */
        ECPublicKey key = ecdhKeyExchangeMsg.getPublicKey();
        ECParameterSpec params = key.getParams();
        // The client's ECDHCrypt is built on the server key's own curve parameters, since both
        // ECDH keys must lie on the same curve.
        ecdhKeyExchange = new ECDHCrypt(params, sslContext.getSecureRandom());
        ephemeralPublicKey = key;
        // A received key the constraints do not permit for key agreement ends the handshake with
        // alert 40.
        if (!algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), ephemeralPublicKey)) {
            fatal((byte) 40, new SSLHandshakeException(messageTable[96]));
        }
    }

    /*
     * Handles ServerHelloDone: sends the client certificate if one was
     * requested, the ClientKeyExchange message, the CertificateVerify
     * message if a signing key is available, and finally ChangeCipherSpec
     * and Finished.
     */
    private void sendClientKeyExchange(HandshakeMessage.ServerHelloDone serverHelloDone) throws IOException {
        if (debug != null && Debug.isOn(messageTable[1])) {
            serverHelloDone.print(System.out);
        }
        input.digestNow();

        boolean needClientVerify = false;
        PrivateKey signingKey = null;
        PublicKey publicKey = null;

        // The client certificate step runs only when the server sent a CertificateRequest.
        if (certificateRequest != null) {
            X509ExtendedKeyManager km = sslContext.getX509KeyManager();

            if (debug != null && Debug.isOn(messageTable[1])) {
                System.out.println(messageTable[54] + km.getClass().getName());
            }

            ArrayList<String> sc_algorithms = new ArrayList<String>(4);

            // collect the key types for the certificate types the server asked for
            for (int i = 0; i < certificateRequest.types.length; i++) {
                String param = null;
                switch (certificateRequest.types[i]) {
                    case 1:
                        param = messageTable[48];
                        break;
                    case 2:
                        param = messageTable[61];
                        break;
                    case 3:
                    case 4:
                        param = null;
                        break;
                    case 64:
                        if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                            param =
                                JsseUtil.isEcAvailable() ? messageTable[56] : null;
                        } else {
                            param =
                                JsseUtil.isEcAvailable() ? messageTable[50] : null;
                        }
                        break;
                    default:
                        param = null;
                }
                if ((param != null) && !sc_algorithms.contains(param)) {
                    sc_algorithms.add(param);
                }
            }

            // Ask the key manager for an alias matching those key types
            String preferred = null;
            int size = sc_algorithms.size();
            // With no usable key type the key manager is not asked. preferred then stays null and
            // an empty certificate reply follows.
            if (size != 0) {
                String[] algorithms = sc_algorithms.toArray(new String[size]);
                if (conn != null) {
                    preferred = km.chooseClientAlias(algorithms, certificateRequest.getAuthorities(), conn);
                } else {
                    preferred = km.chooseEngineClientAlias(algorithms, certificateRequest.getAuthorities(), engine);
                }
            }

            HandshakeMessage.CertificateMsg certificateMessage = null;
            if (preferred != null) {
                X509Certificate[] certificates = km.getCertificateChain(preferred);
                // Only a non-empty chain counts. Its first certificate supplies the key that is
                // checked here and whose private key signs CertificateVerify.
                if (certificates != null && certificates.length != 0 ) {
                    publicKey = certificates[0].getPublicKey();
                    if (publicKey instanceof ECPublicKey) {
                        // Drop the client key if its curve is not supported
                        ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
                        // An EC key on a curve this side does not support is dropped, which leads
                        // to the empty certificate reply below.
                        int index = EllipticCurvesExtension.getCurveIndex(params);
                        if (!EllipticCurvesExtension.isSupported(index)) {
                            publicKey = null;
                        }
                        if (needClientVerify) {
                            if (serverPublicKey instanceof ECPublicKey) {
                                params = ((ECPublicKey)serverPublicKey).getParams();
                                if (index != EllipticCurvesExtension.getCurveIndex(params)) {
                                    publicKey = null;
                                    // client and server keys must use the same curve
                                    fatal((byte) 40, messageTable[63]);
                                }
                            }
                            if (debug != null && Debug.isOn(messageTable[1])) {
                                System.out.println(messageTable[58]);
                            }
                        }
                    }

                    // Only a surviving key produces a Certificate message. The chain and its
                    // private key are also stored in the session.
                    if (publicKey != null) {
                        certificateMessage = new HandshakeMessage.CertificateMsg(certificates);
                        signingKey = km.getPrivateKey(preferred);

                        session.setLocalPrivateKey(signingKey);
                        session.setLocalCertificates(certificates);
                    }
                }
            }

            // Send client certificate or 'no_certificate' alert
            if (certificateMessage == null) {
                if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                    // TLS: send an empty certificate list
                    certificateMessage = new HandshakeMessage.CertificateMsg(new X509Certificate[0]);
                } else {
                    // SSLv3: send a no_certificate warning
                    warning((byte) 41);
                }
            }

            // Under SSLv3 with no certificate, certificateMessage is still null here, so only the
            // warning was sent.
            if (certificateMessage != null) {
                if (debug != null && Debug.isOn(messageTable[1])) {
                    certificateMessage.print(System.out);
                }
                certificateMessage.send(output);
            }
        }

        HandshakeMessage clientKeyExchange;
        SecretKey preMasterSecret;

        // This switch builds ClientKeyExchange by suite. The second switch, after sending, derives
        // the pre-master secret from the same objects, so the two must stay in step.
        switch (keyExchange) {
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            // A null dhKeyExchange means no DH ServerKeyExchange arrived, and these suites require
            // one.
            if (dhKeyExchange == null) {
                throw new SSLProtocolException(messageTable[65]);
            }

            clientKeyExchange = new DHClientKeyExchange(dhKeyExchange.getPublicKey());
            break;

        case K_RSA:
        case K_RSA_EXPORT:
            if (serverPublicKey == null) {
                throw new SSLProtocolException(messageTable[42]);
            }

            PublicKey key;
            if (keyExchange == CipherSuite.KeyExchange.K_RSA) {
                /*
                 * Use the certificate key unless the server sent a
                 * ServerKeyExchange message.
                 */
                key = !serverKeyExchangeSeen ? serverPublicKey : ephemeralPublicKey;
            } else { // K_RSA_EXPORT

                /*
                 * A certificate key of 512 bits or less is used directly;
                 * otherwise the ephemeral key from the ServerKeyExchange
                 * message is required.
                 */
                if ((serverPublicKey instanceof RSAPublicKey)
                    && (JsseUtil.getKeySize(serverPublicKey) <= 512)) {
                    // For example, a 512-bit RSA certificate key is used as is, while a 1024-bit
                    // one needs the ephemeral key from ServerKeyExchange.
                    key = serverPublicKey;
                } else {
                    if (ephemeralPublicKey == null) {
                        throw new SSLProtocolException(messageTable[52]);
                    }
                    key = ephemeralPublicKey;
                }
            }

            // The ClientHello version (negotiatedVersion) is passed beside the negotiated one. The
            // pre-master secret made inside is read back from preMaster after sending.
            clientKeyExchange = new RSAClientKeyExchange(protocolVersion,
                    negotiatedVersion,
                    sslContext.getSecureRandom(), key);

            break;

        case K_KRB5:
        case K_KRB5_EXPORT:
            String serverName = getPeerHost();
            if (serverName == null) {
                throw new IOException(messageTable[49]);
            }
            // Besides the message, the Kerberos exchange yields both principals, which go into the
            // session before sending. serverHello compares the local principal with the client
            // subject when this session is later resumed.
            Krb5ClientKeyExchange krb5KeyExchange = new Krb5ClientKeyExchange(serverName,
                                        getPeerAddress(),
                                        getAccessControlContext(),
                                        protocolVersion,
                                        sslContext.getSecureRandom());
            session.setPeerPrincipal(krb5KeyExchange.getPeerPrincipal());
            session.setLocalPrincipal(krb5KeyExchange.getLocalPrincipal());
            clientKeyExchange = krb5KeyExchange;
            break;

        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
            // A null ecdhKeyExchange means no ECDH ServerKeyExchange arrived.
            if (ecdhKeyExchange == null) {
                throw new SSLProtocolException(messageTable[60]);
            }
            clientKeyExchange = new ECDHClientKeyExchange(ecdhKeyExchange.getPublicKey());
            break;

        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            // Fixed ECDH suites agree with the certificate key itself, so that key must be present
            // and must be an EC key.
            if (serverPublicKey == null) {
                throw new SSLProtocolException(messageTable[42]);
            }
            if (serverPublicKey instanceof ECPublicKey == false) {
               throw new SSLProtocolException(messageTable[55]);
            }
            if (needClientVerify == false) {
                ECParameterSpec params = ((ECPublicKey)serverPublicKey).getParams();
                ecdhKeyExchange =
                    new ECDHCrypt(params, sslContext.getSecureRandom());
                clientKeyExchange = new ECDHClientKeyExchange(ecdhKeyExchange.getPublicKey());
            } else {
                ecdhKeyExchange = new ECDHCrypt(signingKey, publicKey);
                clientKeyExchange = new ECDHClientKeyExchange();
            }
            break;

        case K_DH_RSA:
        case K_DH_DSS:
            clientKeyExchange = new DHClientKeyExchange();
            break;

        default:
            throw new RuntimeException(messageTable[62] + keyExchange);
        }
        if (debug != null && Debug.isOn(messageTable[1])) {
            clientKeyExchange.print(System.out);
        }
        // send the key exchange message to the server
        clientKeyExchange.send(output);
        output.updateHashes();
        output.flush();

        // compute the pre-master secret
        switch (keyExchange) {
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            preMasterSecret = dhKeyExchange.getAgreedSecret(dhPublicValue, true);
            break;

        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
            // ECDHE and anonymous ECDH agree with the server's ephemeral key. Fixed ECDH below
            // uses the certificate key instead.
            preMasterSecret = ecdhKeyExchange.getAgreedSecret(ephemeralPublicKey);
            break;

        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            preMasterSecret = ecdhKeyExchange.getAgreedSecret(serverPublicKey);
            break;

        case K_KRB5:
        case K_KRB5_EXPORT:
            byte pms[] = ((Krb5ClientKeyExchange)clientKeyExchange).getPreMasterSecret();
            // The Kerberos pre-master bytes are wrapped as a SecretKeySpec under the algorithm
            // name in messageTable[57].
            preMasterSecret = new SecretKeySpec(pms, messageTable[57]);
            break;

        case K_RSA:
        case K_RSA_EXPORT:
            preMasterSecret = ((RSAClientKeyExchange)clientKeyExchange).preMaster;
            break;

        default:
            throw new IOException(messageTable[51] + keyExchange);
        }
        // Must run before CertificateVerify and Finished, both of which read
        // session.getMasterSecret().
        calculateKeys(preMasterSecret, null);

        // has client certificate
        if ((signingKey != null) && !needClientVerify) {
            HandshakeMessage.CertificateVerify certificateVerifyMessage = null;

            try {
                SignatureAndHashAlgorithm signAlg = null;
                // From TLS 1.2 the signature algorithm is picked from the peer list stored when
                // CertificateRequest was processed. Its hash then becomes the handshake hash's
                // CertificateVerify algorithm, and a null or empty hash name is fatal.
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    signAlg = SignatureAndHashAlgorithm.getPreferableAlgorithm(getPeerSupportedSignAlgs(),
                                                      signingKey.getAlgorithm(),
                                                      signingKey);
                    if (signAlg == null) {
                        throw new SSLHandshakeException(
                            messageTable[64]);
                    }
                    String hashAlg =
                        SignatureAndHashAlgorithm.getHashAlgorithmName(signAlg);
                    if (hashAlg == null || hashAlg.length() == 0) {
                        throw new SSLHandshakeException(
                            messageTable[59]);
                    }
                    handshakeHash.setCertificateVerifyAlg(hashAlg);
                }

                certificateVerifyMessage = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash,
                                                                      signingKey, 
                                                                      session.getMasterSecret(),
                                                                      sslContext.getSecureRandom(),
                                                                      signAlg);
            } catch (GeneralSecurityException e) {
                fatal((byte) 40,
                                    messageTable[53], e);
                certificateVerifyMessage = null;
            }
            if (debug != null && Debug.isOn(messageTable[1])) {
                certificateVerifyMessage.print(System.out);
            }
            certificateVerifyMessage.send(output);
            output.updateHashes();
        } else {
            if(protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // no CertificateVerify message is sent
                handshakeHash.setCertificateVerifyAlg(null);
            }	    
        }

        // The false flag marks a full handshake. Here the client's ChangeCipherSpec and Finished
        // precede the server's, which processMessage then expects.
        sendChangeCipherAndFinished(false);
    }

    /*
     * Verifies the server's Finished message and caches the new session.
     */
    private void processFinished(HandshakeMessage.Finished finishedMessage)
            throws IOException {

        if (debug != null && Debug.isOn(messageTable[1])) {
            finishedMessage.print(System.out);
        }

        // Verifies with sender value 2, where the client's own Finished uses 1. The server verify
        // data is stored on the socket or engine before the verification result is acted on.
        boolean verified = finishedMessage.verify(handshakeHash,
                            2, session.getMasterSecret());
        if (conn != null) {
            conn.setServerVerifyData(finishedMessage.getVerifyData());
        } else {
            engine.setServerVerifyData(finishedMessage.getVerifyData());
        }
        if (!verified) {
            fatal((byte) 47,
                                messageTable[107]);
        }

        /*
         * When resuming, the client sends its Finished after the server's.
         */
        if (resumingSession) {
            // In a resumption the server's Finished is taken into the digest first, because the
            // client's Finished must cover it.
            input.digestNow();
            sendChangeCipherAndFinished(true);
        }

        // The access time is updated in every case. Only a full handshake with a rejoinable
        // session puts it into the client cache, where createClientHello looks it up by host and
        // port.
        session.setLastAccessedTime(System.currentTimeMillis());
        if (!resumingSession) {
            if (session.isRejoinable()) {
                SSLSessionContextImpl sessionCache = (SSLSessionContextImpl)sslContext.engineGetClientSessionContext();
                sessionCache.put(session);

                if (debug != null && Debug.isOn(messageTable[15])) {
                    System.out.println(messageTable[105] + session);
                }
            } else {
                if (debug != null && Debug.isOn(messageTable[15])) {
                    System
                        .println(messageTable[106] + session);
                }
            }
        }
    }

    /**
     * Computes the client Finished with sender value 1 and the master secret. Its verify data is
     * saved on the socket or engine, where a later renegotiation's ClientHello reads it for
     * renegotiation_info. ChangeCipherSpec and Finished are then sent, and finishedTag is passed
     * through: true for a resumption, false for a full handshake.
     */
    private void sendChangeCipherAndFinished(boolean finishedTag)
            throws IOException {

        HandshakeMessage.Finished finishedMsg = new HandshakeMessage.Finished(protocolVersion, handshakeHash, 1, session.getMasterSecret(), cipherSuite);
        if (conn != null) {
            conn.setClientVerifyData(finishedMsg.getVerifyData());
        } else {
            engine.setClientVerifyData(finishedMsg.getVerifyData());
        }
        sendChangeCipherSpec(finishedMsg, finishedTag);

        /*
         * Move the state to connected.
         */
        state = 19;
    }

    /*
     * Builds the ClientHello, offering a cached session when one can be resumed.
     */
    @Override
    HandshakeMessage createClientHello() throws SSLException {
        // Starts from the null session's ID, so a new session is requested unless a cached one
        // survives the checks below.
        SessionId sessionId = SSLSessionImpl.nullSession.getSessionId();
        CipherSuiteList cipherSuites = getActiveCipherSuites();
        // Defaults to the current version and changes only when a cached session is offered.
        negotiatedVersion = protocolVersion;

        // look up a cached session for this host and port
        session = ((SSLSessionContextImpl)sslContext.engineGetClientSessionContext()).get(getPeerHost(), getPeerPort());

        if (debug != null && Debug.isOn(messageTable[15])) {
            if (session != null) {
                System.out.println(messageTable[87] +
                    session + (session.isRejoinable() ? "" : messageTable[92]));
            } else {
                System.out.println(messageTable[89]);
            }
        }

        if(session != null) {
          // on renegotiation remember the peer certificates to compare them later
          if (!debugEnabled && reuseSession) {
            try {
                // Captured before the rejoinable check, so even a session not offered for
                // resumption supplies the chain for the later comparison. An unverified session
                // leaves resumedPeerCerts null, and the comparison is skipped.
                resumedPeerCerts =
                    (X509Certificate [])session.getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                // ignore
            }
          }

          if(!session.isRejoinable()) {
            session = null; 
          }
        }
    
        /*
         * A cached session is offered only if its cipher suite and the
         * current protocol version can still be negotiated.
         */
        if (session != null) {
            CipherSuite cs = session.getSuite();
            ProtocolVersion sessionVersion = protocolVersion;

            // A cached session whose suite or version can no longer be negotiated is dropped, and
            // only its ID would have been offered otherwise.
            if (!isSuiteNegotiable(cs)) {
                if (debug != null && Debug.isOn(messageTable[15])) {
                    System.out.println(messageTable[95]);
                }
                session = null;
            }
            if ((session != null) && !isVersionNegotiable(sessionVersion)) {
                if (debug != null && Debug.isOn(messageTable[15])) {
                    System.out.println(messageTable[93]);
                }
                session = null;
            }
            if (session != null) {
                if (debug != null && 
                        (Debug.isOn(messageTable[1]) ||
                        Debug.isOn(messageTable[15]))) {
                    System.out.println(messageTable[90] +
                                    session + messageTable[86] + getConnectionInfo());
                }
                // Offering the session puts its ID in the hello and sets the version through
                // setVersion.
                sessionId = session.getSessionId();
                negotiatedVersion = sessionVersion;
                setVersion(negotiatedVersion);
            }
            // With new sessions disabled, the hello offers only the cached session's suite. The
            // renegotiation SCSV is kept alongside it on an initial handshake when it was enabled.
            // Without a surviving session this fails at once.
            if (!enableNewSession) {
                if (session == null) {
                    throw new SSLException(
                            messageTable[94]);
                }

                // only the cipher suite of the cached session is offered
                ArrayList<CipherSuite> cipherList = new ArrayList<CipherSuite>(2);
                cipherList.add(cs);
                // on an initial handshake, also keep the renegotiation SCSV if enabled
                if (!reuseSession && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                    cipherList.add(CipherSuite.RENEGOTIATION_SCSV);
                }
                cipherSuites = new CipherSuiteList(cipherList);
            }
        }
        // With no session to resume and new sessions disabled, there is nothing to negotiate.
        if ((session == null) && !enableNewSession) {
            throw new SSLHandshakeException(
                        messageTable[91]);
        }
        /*
         * On renegotiation the renegotiation SCSV is removed from the offered suites.
         */
        if (reuseSession && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            // The capacity is the size minus one because exactly one SCSV entry is removed. For
            // example, 10 suites including the SCSV give a list of 9.
            ArrayList<CipherSuite> suites = 
                new ArrayList<CipherSuite>(cipherSuites.size() - 1);
            for (CipherSuite suite : cipherSuites.collection()) {
                if (suite != CipherSuite.RENEGOTIATION_SCSV)
                    suites.add(suite);
            }

            cipherSuites = new CipherSuiteList(suites);
        }

        // make sure the specified cipher suite is available
        boolean foundCipherSuite = false;
        // At least one offered suite must be negotiable, otherwise no ClientHello is built.
        for (CipherSuite suite : cipherSuites.collection()) {
            if (isSuiteNegotiable(suite)) {
                foundCipherSuite = true;
                break;
            }
        }
        if (foundCipherSuite == false) {
            throw new SSLHandshakeException(messageTable[88]);
        }

        // Curve modes 1 and 2 narrow the offered suites through restrictToCurveMode.
        if ((EcPolicy.curveMode == 1) ||
            (EcPolicy.curveMode == 2)) {								
            cipherSuites.restrictToCurveMode();
        }

        // The hello carries negotiatedVersion, so a cached session is offered at the version
        // chosen above.
        HandshakeMessage.ClientHello chm = new HandshakeMessage.ClientHello(sslContext.getSecureRandom(),
                            negotiatedVersion, sessionId, cipherSuites);

        /* On renegotiation send the client verify data in the renegotiation_info extension. */
        if (reuseSession) {
            if (conn != null) {
                chm.extensions.add(new RenegotiationInfoExtension(conn.getClientVerifyData()));
            } else {
                chm.extensions.add(new RenegotiationInfoExtension(engine.getClientVerifyData()));
            }
        } else {
            // send an empty renegotiation_info unless the SCSV is offered
            if (!cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                // The renegotiation SCSV and an empty renegotiation_info both signal secure
                // renegotiation support, so only one of them is sent.
                chm.extensions.add(RenegotiationInfoExtension.EMPTY);
            }
        }

        // TLS 1.2: advertise the supported signature algorithms
        if (negotiatedVersion.value >= ProtocolVersion.TLS12.value) {
            Collection signatureAlgorithms = getLocalSupportedSignAlgs();
            // An empty local signature algorithm list cannot fill the TLS 1.2 extension, so it is
            // an error.
            if (signatureAlgorithms.isEmpty()) {
                throw new SSLHandshakeException(messageTable[64]);
            }
            chm.addSignatureAlgorithmsExtension(signatureAlgorithms);
        }

        // Saved from the built hello. ServerKeyExchange verification and the key calculation read
        // clientRandom later.
        clientRandom = chm.random;

        return chm;
    }

    /*
     * Rejects a handshake message the client does not expect.
     */
    @Override
    void processUnexpectedMessage(byte type) throws SSLProtocolException {
        // Maps the type to its name for both the debug line and the exception text. The exception
        // is thrown on every call.
        String event = HandshakeTypes.nameOf(type);
        if (debug != null && Debug.isOn(messageTable[1])) {
            System.out.println(messageTable[108] + event);
        }
        throw new SSLProtocolException(messageTable[109] + event);
    }

    /**
     * Validates the server's Certificate message. It refuses an empty chain, applies the signature
     * and curve checks under TLS 1.2, and matches key to key exchange under earlier versions. It
     * then consults the trust manager and, on renegotiation, requires the same server certificate
     * before storing the chain.
     */
    private void processCertificate(HandshakeMessage.CertificateMsg certificate)
            throws IOException {

        if (debug != null && Debug.isOn(messageTable[1])) {
            certificate.print(System.out);
        }

        X509Certificate[] peerCertificates = certificate.getCertificateChain();
        // An empty chain raises bad_certificate (alert 42).
        if (peerCertificates.length == 0) {
            fatal((byte) 42,
                messageTable[69]);
        }

        // TLS 1.2: check the certificate signatures and elliptic curves

        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            try {
                // Each TLS 1.2 check turns any failure into bad_certificate with its own message.
                checkCertificateSignatures(peerCertificates, getLocalSupportedSignAlgs());
            } catch (CertificateException ce) {
                fatal((byte) 42, messageTable[83]);
            }

            try {
                checkCurveConsistency(peerCertificates);
            } catch (Exception e) {
                fatal((byte) 42,
                    messageTable[78]);   
            }

            try {
                checkPublicKeyCurves(peerCertificates);
            } catch (Exception e) {
                fatal((byte) 42,
                    messageTable[72]);
            }
        }
        X509TrustManager tm = sslContext.getX509TrustManager();

        try {
            // find out the key exchange algorithm used
            // use "RSA" for non-ephemeral "RSA_EXPORT"
            String keyExchangeString;
            // Certificate (11) precedes ServerKeyExchange (12), so in an ordered handshake
            // serverKeyExchangeSeen is still false here. An RSA_EXPORT chain is therefore checked
            // as plain RSA.
            if ((keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT)
                    && !serverKeyExchangeSeen) {
                keyExchangeString = CipherSuite.KeyExchange.K_RSA.name;
            } else {
                keyExchangeString = keyExchange.name;
            }


            // before TLS 1.2, check that the certificate key fits the key exchange
            if (protocolVersion.value < ProtocolVersion.TLS12.value) {
                // The upper-cased key algorithm and signature algorithm names are compared with
                // table entries chosen by key exchange name. A key of the listed type, or a
                // signature name containing the listed text, passes; anything else raises
                // bad_certificate.
                String keyExchangeAlg = peerCertificates[0].getPublicKey().getAlgorithm().toUpperCase(Locale.ENGLISH);
                String sigAlg = peerCertificates[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                if (keyExchangeString.equals(messageTable[85])
                    || keyExchangeString.equals(messageTable[80])) {
                    if (!keyExchangeAlg.equals(messageTable[56])
                        && !sigAlg.contains(messageTable[75])) {
                        fatal((byte) 42, messageTable[68]);
                    }
                } else if (keyExchangeString.equals(messageTable[82])) {
                    if (!keyExchangeAlg.equals(messageTable[56])
                        && !sigAlg.contains(messageTable[77])) {
                        fatal((byte) 42, messageTable[71]);
                    }
                } else if (keyExchangeString.equals(messageTable[84])) {
                    if (!keyExchangeAlg.equals(messageTable[48])
                        && !sigAlg.contains(messageTable[77])) {
                        fatal((byte) 42, messageTable[79]);
                    }
                }
            }

            // Endpoint identification is handed only to TrustManagerBase. With any other trust
            // manager, a configured identification algorithm is a runtime error.
            String trustType = getEndpointIdentificationAlgorithm();
            if (tm instanceof TrustManagerBase) {
                TrustManagerBase xtm = (TrustManagerBase)tm;
                // A clone of the chain is passed, so the trust manager cannot alter the array that
                // is later stored in the session.
                xtm.checkServerTrusted(peerCertificates != null ? (X509Certificate[]) peerCertificates.clone() : null, keyExchangeString, getPeerHost(), trustType);
            } else {
                // other trust managers cannot do endpoint identification
                if (trustType != null) {
                    throw new RuntimeException(messageTable[74]);
                }
                tm.checkServerTrusted(peerCertificates != null ? (X509Certificate[]) peerCertificates.clone() : peerCertificates, keyExchangeString);
            }
        } catch (CertificateException e) {
            // map the failure to the matching alert
            String message = e.getMessage();
            if (message != null) {
                if (message.contains(messageTable[67])
                    || message.contains(messageTable[81])) {
                    fatal((byte) 45, e);
                }
                if (message.contains(messageTable[76])) {
                    fatal((byte) 44, e);
                }
            }
                fatal((byte) 46, e);
        }

        /*
         * On renegotiation the server certificate must not change.
         */
        if (useServerCertHash) {
            // The end-entity certificate's encoding is digested. A renegotiation needs a saved
            // digest equal to this one, and a missing saved digest is also fatal. An initial
            // handshake saves the digest for next time.
            MessageDigest md = JsseUtil.getCertificateDigest();
            byte[] certBytes = null;
            try {
                certBytes = md.digest(peerCertificates[0].getEncoded());
            } catch (CertificateEncodingException cee) {
                fatal((byte) 40,
                    messageTable[70]);
            }

            if (reuseSession) {
                if (conn != null) {
                    if (conn.getServerCertificateHash() == null ||
                        !(MessageDigest.isEqual(conn.getServerCertificateHash(), certBytes))) {
                        fatal((byte) 40,
                            messageTable[73]);
                    }
                } else {
                    if (engine.getServerCertificateHash() == null ||
                        !(MessageDigest.isEqual(engine.getServerCertificateHash(), certBytes))) {
                        fatal((byte) 40,
                            messageTable[73]);
                    }
                }
            } else {
                if (conn != null) {
                    conn.setServerCertificateHash(certBytes);
                } else {
                    engine.setServerCertificateHash(certBytes);
                }
            }
        } else if (!debugEnabled && reuseSession &&
                resumedPeerCerts != null) {
          if (!certificatesMatch(peerCertificates[0], resumedPeerCerts[0])) {
            fatal((byte) 42,
            messageTable[66]);
          }
        }

        // The chain is stored only after every check has passed. processMessage then reads its
        // first key as serverPublicKey.
        session.setPeerCertificates(peerCertificates);
    }

    /*
     * Two certificates match if they are equal, have the same IP address
     * or DNS subject alternative name, or have the same non-empty subject
     * and the same issuer.
     */
    private static boolean certificatesMatch(X509Certificate cert1, X509Certificate cert2) {
        // Equal certificates match at once. Otherwise, if both carry an IP address name (type 7),
        // the result depends on those alone. For example, two certificates with different IP names
        // fail even if their DNS names agree.
        if (cert1.equals(cert2)) {
            return true;
        }

        Object value1 = getSubjectAltNameValue(cert1, 7);
        Object value2 = getSubjectAltNameValue(cert2, 7);
        if (value1 != null && value2 != null) {
            return value1.equals(value2);
        }

        // DNS names (type 2) decide next, and only when both certificates carry one.
        value1 = getSubjectAltNameValue(cert1, 2);
        value2 = getSubjectAltNameValue(cert2, 2);
        if (value1 != null && value2 != null) {
            return value1.equals(value2);
        }
            
        X500Principal subjectX500_1 = cert1.getSubjectX500Principal();
        X500Principal subjectX500_2 = cert2.getSubjectX500Principal();
        X500Principal issuerX500_1 = cert1.getIssuerX500Principal();
        X500Principal issuerX500_2 = cert2.getIssuerX500Principal();
        // Last, a non-empty subject equal on both sides, together with an equal issuer, counts as
        // a match. Empty subjects never match this way.
        if (!subjectX500_1.getName().isEmpty() &&
                !subjectX500_2.getName().isEmpty() &&
                subjectX500_1.equals(subjectX500_2) &&
                issuerX500_1.equals(issuerX500_2)) {
            return true;
        }

        return false;
    }
	
	/*
     * Returns the value of the first subject alternative name of the
     * given type in the certificate, or null.
     */
    private static Object getSubjectAltNameValue(X509Certificate cert, int type) {
        Collection<List<?>> subjAltNames;
        try {			
            // A parse failure is logged and treated as having no name of the requested type.
            subjAltNames = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            if (debug != null && Debug.isOn(messageTable[1])) {
                System.out.println(messageTable[0]);
            }
            return null;
        }
        if (subjAltNames != null) {
            for (List<?> next : subjAltNames) {
                // Each entry is a list holding the integer type and then the value, and the first
                // entry of the requested type wins. getSubjectAlternativeNames returns null when
                // the extension is absent, which also yields null.
                if (((Integer)next.get(0)).intValue() == type) {
                    return next.get(1);
                }
            }
        }
        return null;
    }

    /**
     * Returns true if the server sent an empty renegotiation_info extension;
     * a non-empty one is a fatal error.
     */
    private boolean checkSecureRenegotiation(HandshakeMessage.ServerHello mesg) throws IOException {
        boolean isInitialHandshake = false;

        RenegotiationInfoExtension re = (RenegotiationInfoExtension)
                mesg.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO);
        // Absent extension returns false, meaning the server lacks secure renegotiation. Present
        // and empty returns true. Present with data on this handshake is fatal with alert 40.
        if (re == null) {
            return isInitialHandshake;
        }
        if (re.infoLength == 0) {
            isInitialHandshake = true;
        } else {
            if (debug != null && Debug.isOn(messageTable[1])) {
                System.out.println(messageTable[2]);
            }
            fatal((byte) 40, messageTable[2]);
        }

        return isInitialHandshake;
    }

    private void checkPublicKeyCurves(X509Certificate[] peerCerts) throws Exception {
        /*
         * Checks the curve of every elliptic curve key in the chain.
         */
        if ((EcPolicy.certificateCurveMode == 1) ||
            (EcPolicy.certificateCurveMode == 2)) {								
            // Applies when certificate curve mode is 1 or 2. Non-EC keys pass. An EC key with no
            // parameters, or on a curve refused by isPermittedCertificateCurve, throws, and
            // processCertificate turns that into bad_certificate.
            for (int i=0; i<peerCerts.length; i++){
                // gives a key parsed from the certificate
                PublicKey key = peerCerts[i].getPublicKey();
                if (key == null) {
                    throw new Exception(messageTable[104]);
                }
                if (key instanceof ECPublicKey) { // is an elliptic curve public key
                    ECParameterSpec param = ((ECPublicKey) key).getParams();
                    if (param == null) {
                        throw new Exception(messageTable[103]);
                    }         
                    int id = EllipticCurvesExtension.getCurveIndex(param);
                    if (!EllipticCurvesExtension.isPermittedCertificateCurve(id)) {
                        throw new Exception(messageTable[102]);
                    }
                }
			}
		}
	}

    private void checkCurveConsistency(X509Certificate[] peerCerts) throws Exception {
        /*
         * Every certificate in the chain must have an elliptic curve key,
         * compatible with the curve of the end-entity certificate.
         */
        if ((EcPolicy.curveMode == 1) ||
            (EcPolicy.curveMode == 2)) {
            // curve of the end-entity certificate
            int id = -1;
            // Unlike checkPublicKeyCurves, a non-EC key anywhere in the chain fails here. The
            // end-entity curve (i == 0) must be permitted and sets id, and every issuer curve must
            // be compatible with it. For example, a chain of three EC certificates makes two
            // compatibility checks against the first curve.
            for (int i =0; i<peerCerts.length; i++){
                // gives a key parsed from the certificate
                PublicKey key = peerCerts[i].getPublicKey();
                if (key == null) {
                    throw new Exception(messageTable[99]);
                }
                if (key instanceof ECPublicKey == false){
                   throw new Exception(messageTable[99]);
                }
                ECParameterSpec param = ((ECPublicKey) key).getParams();
                if (param == null) {
                    throw new Exception(messageTable[99]);
                }         
                int curveId = EllipticCurvesExtension.getCurveIndex(param);			
			
				if (i==0) {		
					id = curveId;
					if (!EllipticCurvesExtension.isPermittedEndEntityCurve(curveId)) {
						throw new Exception(messageTable[100]);
					}
			    }
                else {
                    if (!EllipticCurvesExtension.isCompatibleCurve(curveId, id)) {
                        throw new Exception(messageTable[101]);
                    }
 			    }
		    }
 	    }
    }

    // First step of decoding the message table: a single character is masked with 0x13.
    private static char[] toXorChars(String encodedString) {
        // Strings of two or more characters come back unchanged; only a one-character string has
        // its character altered.
        char[] encodedChars = encodedString.toCharArray();
        if (encodedChars.length < 2) {
            encodedChars[0] ^= 0x13;
        }
        return encodedChars;
    }

    // Second step: every character is masked with a five-value key.
    private static String toDecodedString(char[] encodedChars) {
        // The key cycles with position modulo 5; for example, position 6 uses key 33. Applying XOR
        // with the same key twice restores the input, so the mapping is its own inverse.
        for (int i = 0; i < encodedChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 19;
                    break;
            }
            encodedChars[i] = (char) (encodedChars[i] ^ key);
        }
        // Interned so that equal texts share one String instance.
        return (new String(encodedChars)).intern();
    }
}

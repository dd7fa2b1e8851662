/*
 * Drives the client side of an SSL/TLS handshake. processMessage takes each server handshake
 * message, checks its order against state, and hands it to a handler that validates it and fills
 * the fields shared across the exchange: server keys, the DH or ECDH agreement, the certificate
 * request and the negotiated session. When ServerHelloDone arrives, sendClientKeyExchange answers
 * with the client Certificate, ClientKeyExchange, CertificateVerify and Finished. processFinished
 * then checks the server's Finished and caches a new session. getKickstartMessage builds the
 * opening ClientHello and offers a cached session when one still fits. When n is set, the costly
 * steps are queued as inner-class tasks in o instead, and continueAfterTasks and
 * getHandshakeStatus move i through the remaining sends once those tasks report done.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client side of the SSL/TLS handshake.
 */
final class TlsClientHandshaker extends Handshaker {

	/**
	 * The server's public key from its certificate
	 */
	private PublicKey serverPublicKey;

	/**
	 * Public key sent by the server in its ServerKeyExchange message.
	 */
	private PublicKey ephemeralPublicKey;

	/**
	 * The server's Diffie-Hellman public value and the Diffie-Hellman agreement.
	 */
	private BigInteger dhPublicValue;
	private DHCrypt dhKeyExchange;

	/**
	 * ECDH agreement.
	 */
	private ECDHCrypt ecdhKeyExchange;

	/**
	 * The server's certificate request.
	 */
	private Message.CertificateRequest certificateRequest;

	/**
	 * If the certificate request specifies the signature algorithms, this is the client signature
	 * algs that we must pick from, to sign the verification
	 */
	SignatureAlgorithmList requestedSignatureAlgorithms = null;
	/**
	 * Set only on the inline path; the TLS 1.2 CertificateVerify reads its public key there to
	 * pick a signature algorithm.
	 */
	X509Certificate clientCertificate = null;

	/**
	 * Reset by each ServerHello and set once a ServerKeyExchange arrives. For RSA suites it
	 * decides whether the premaster is encrypted to ephemeralPublicKey or to the certificate key,
	 * and for RSA_EXPORT it also picks the auth type given to the trust manager.
	 */
	private boolean serverKeyExchangeSeen;

	/**
	 * True when this handshaker renegotiates an existing connection. It switches
	 * certificate-digest and renegotiation_info handling from recording values to comparing them
	 * with the earlier handshake.
	 */
	private boolean renegotiation;

	/**
	 * Extensions of the ClientHello last built by getKickstartMessage. serverHello uses them to
	 * check that the server only echoes offered extensions, and verifySignatureAlgorithms reads
	 * the offered signature algorithms from them.
	 */
	private ExtensionList clientHelloExtensions;

	/**
	 * Message and key-name table indexed throughout the class, filled once by the static
	 * initializer below.
	 */
	private static final String[] strings;

	static {
		// Builds the table one entry per outer pass: each literal's characters are XORed in place
		// with a key picked by position mod 5, interned, and stored at slot. The switch on
		// nextCase then picks the next slot. The first pass takes the default branch and writes
		// slot 0, and case k writes slot k+1, so case 102 writes slot 103, the last of the 104
		// slots, and publishes the table.
		String[] table = new String[104];
		int slot = 0;
		String encoded = "";
		int nextCase = -1;
		decode: while (true) {
			int current = nextCase;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean decodeNow = length == 1;
			while (true) {
				if (decodeNow) {
					char[] work = chars;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						// Keys repeat every five characters; for example position 7 gives 7 % 5 =
						// 2 and key 63.
						switch (pos % 5) {
						case 0:
							key = 114;
							break;
						case 1:
							key = 42;
							break;
						case 2:
							key = 63;
							break;
						case 3:
							key = 113;
							break;
						default:
							key = 20;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = chars;
						at = limit;
					}
					decodeNow = false;
					continue;
				}
				// The inner loop ends once pos reaches the literal's length, after one XOR step
				// per character.
				if (limit <= pos) {
					break;
				}
				decodeNow = true;
			}
			String decoded = new String(chars).intern();
			switch (current) {
			case 0:
				table[slot] = decoded;
				encoded = "";
				slot = 2;
				nextCase = 1;
				break;
			case 1:
				table[slot] = decoded;
				encoded = "";
				slot = 3;
				nextCase = 2;
				break;
			case 2:
				table[slot] = decoded;
				encoded = "";
				slot = 4;
				nextCase = 3;
				break;
			case 3:
				table[slot] = decoded;
				encoded = "";
				slot = 5;
				nextCase = 4;
				break;
			case 4:
				table[slot] = decoded;
				encoded = "";
				slot = 6;
				nextCase = 5;
				break;
			case 5:
				table[slot] = decoded;
				encoded = "";
				slot = 7;
				nextCase = 6;
				break;
			case 6:
				table[slot] = decoded;
				encoded = "";
				slot = 8;
				nextCase = 7;
				break;
			case 7:
				table[slot] = decoded;
				encoded = "";
				slot = 9;
				nextCase = 8;
				break;
			case 8:
				table[slot] = decoded;
				encoded = "";
				slot = 10;
				nextCase = 9;
				break;
			case 9:
				table[slot] = decoded;
				encoded = "";
				slot = 11;
				nextCase = 10;
				break;
			case 10:
				table[slot] = decoded;
				encoded = "";
				slot = 12;
				nextCase = 11;
				break;
			case 11:
				table[slot] = decoded;
				encoded = "";
				slot = 13;
				nextCase = 12;
				break;
			case 12:
				table[slot] = decoded;
				encoded = "";
				slot = 14;
				nextCase = 13;
				break;
			case 13:
				table[slot] = decoded;
				encoded = "";
				slot = 15;
				nextCase = 14;
				break;
			case 14:
				table[slot] = decoded;
				encoded = "";
				slot = 16;
				nextCase = 15;
				break;
			case 15:
				table[slot] = decoded;
				encoded = "";
				slot = 17;
				nextCase = 16;
				break;
			case 16:
				table[slot] = decoded;
				encoded = "";
				slot = 18;
				nextCase = 17;
				break;
			case 17:
				table[slot] = decoded;
				encoded = "";
				slot = 19;
				nextCase = 18;
				break;
			case 18:
				table[slot] = decoded;
				encoded = "";
				slot = 20;
				nextCase = 19;
				break;
			case 19:
				table[slot] = decoded;
				encoded = "";
				slot = 21;
				nextCase = 20;
				break;
			case 20:
				table[slot] = decoded;
				encoded = "";
				slot = 22;
				nextCase = 21;
				break;
			case 21:
				table[slot] = decoded;
				encoded = "";
				slot = 23;
				nextCase = 22;
				break;
			case 22:
				table[slot] = decoded;
				encoded = "";
				slot = 24;
				nextCase = 23;
				break;
			case 23:
				table[slot] = decoded;
				encoded = "";
				slot = 25;
				nextCase = 24;
				break;
			case 24:
				table[slot] = decoded;
				encoded = "";
				slot = 26;
				nextCase = 25;
				break;
			case 25:
				table[slot] = decoded;
				encoded = "";
				slot = 27;
				nextCase = 26;
				break;
			case 26:
				table[slot] = decoded;
				encoded = "";
				slot = 28;
				nextCase = 27;
				break;
			case 27:
				table[slot] = decoded;
				encoded = "";
				slot = 29;
				nextCase = 28;
				break;
			case 28:
				table[slot] = decoded;
				encoded = "";
				slot = 30;
				nextCase = 29;
				break;
			case 29:
				table[slot] = decoded;
				encoded = "";
				slot = 31;
				nextCase = 30;
				break;
			case 30:
				table[slot] = decoded;
				encoded = "";
				slot = 32;
				nextCase = 31;
				break;
			case 31:
				table[slot] = decoded;
				encoded = "";
				slot = 33;
				nextCase = 32;
				break;
			case 32:
				table[slot] = decoded;
				encoded = "";
				slot = 34;
				nextCase = 33;
				break;
			case 33:
				table[slot] = decoded;
				encoded = "";
				slot = 35;
				nextCase = 34;
				break;
			case 34:
				table[slot] = decoded;
				encoded = "";
				slot = 36;
				nextCase = 35;
				break;
			case 35:
				table[slot] = decoded;
				encoded = "";
				slot = 37;
				nextCase = 36;
				break;
			case 36:
				table[slot] = decoded;
				encoded = "";
				slot = 38;
				nextCase = 37;
				break;
			case 37:
				table[slot] = decoded;
				encoded = "";
				slot = 39;
				nextCase = 38;
				break;
			case 38:
				table[slot] = decoded;
				encoded = "";
				slot = 40;
				nextCase = 39;
				break;
			case 39:
				table[slot] = decoded;
				encoded = "";
				slot = 41;
				nextCase = 40;
				break;
			case 40:
				table[slot] = decoded;
				encoded = "";
				slot = 42;
				nextCase = 41;
				break;
			case 41:
				table[slot] = decoded;
				encoded = "";
				slot = 43;
				nextCase = 42;
				break;
			case 42:
				table[slot] = decoded;
				encoded = "";
				slot = 44;
				nextCase = 43;
				break;
			case 43:
				table[slot] = decoded;
				encoded = "";
				slot = 45;
				nextCase = 44;
				break;
			case 44:
				table[slot] = decoded;
				encoded = "";
				slot = 46;
				nextCase = 45;
				break;
			case 45:
				table[slot] = decoded;
				encoded = "";
				slot = 47;
				nextCase = 46;
				break;
			case 46:
				table[slot] = decoded;
				encoded = "";
				slot = 48;
				nextCase = 47;
				break;
			case 47:
				table[slot] = decoded;
				encoded = "";
				slot = 49;
				nextCase = 48;
				break;
			case 48:
				table[slot] = decoded;
				encoded = "";
				slot = 50;
				nextCase = 49;
				break;
			case 49:
				table[slot] = decoded;
				encoded = "";
				slot = 51;
				nextCase = 50;
				break;
			case 50:
				table[slot] = decoded;
				encoded = "";
				slot = 52;
				nextCase = 51;
				break;
			case 51:
				table[slot] = decoded;
				encoded = "";
				slot = 53;
				nextCase = 52;
				break;
			case 52:
				table[slot] = decoded;
				encoded = "";
				slot = 54;
				nextCase = 53;
				break;
			case 53:
				table[slot] = decoded;
				encoded = "";
				slot = 55;
				nextCase = 54;
				break;
			case 54:
				table[slot] = decoded;
				encoded = "";
				slot = 56;
				nextCase = 55;
				break;
			case 55:
				table[slot] = decoded;
				encoded = "";
				slot = 57;
				nextCase = 56;
				break;
			case 56:
				table[slot] = decoded;
				encoded = "";
				slot = 58;
				nextCase = 57;
				break;
			case 57:
				table[slot] = decoded;
				encoded = "";
				slot = 59;
				nextCase = 58;
				break;
			case 58:
				table[slot] = decoded;
				encoded = "";
				slot = 60;
				nextCase = 59;
				break;
			case 59:
				table[slot] = decoded;
				encoded = "";
				slot = 61;
				nextCase = 60;
				break;
			case 60:
				table[slot] = decoded;
				encoded = "";
				slot = 62;
				nextCase = 61;
				break;
			case 61:
				table[slot] = decoded;
				encoded = "";
				slot = 63;
				nextCase = 62;
				break;
			case 62:
				table[slot] = decoded;
				encoded = "";
				slot = 64;
				nextCase = 63;
				break;
			case 63:
				table[slot] = decoded;
				encoded = "";
				slot = 65;
				nextCase = 64;
				break;
			case 64:
				table[slot] = decoded;
				encoded = "";
				slot = 66;
				nextCase = 65;
				break;
			case 65:
				table[slot] = decoded;
				encoded = "";
				slot = 67;
				nextCase = 66;
				break;
			case 66:
				table[slot] = decoded;
				encoded = "";
				slot = 68;
				nextCase = 67;
				break;
			case 67:
				table[slot] = decoded;
				encoded = "";
				slot = 69;
				nextCase = 68;
				break;
			case 68:
				table[slot] = decoded;
				encoded = "";
				slot = 70;
				nextCase = 69;
				break;
			case 69:
				table[slot] = decoded;
				encoded = "";
				slot = 71;
				nextCase = 70;
				break;
			case 70:
				table[slot] = decoded;
				encoded = "";
				slot = 72;
				nextCase = 71;
				break;
			case 71:
				table[slot] = decoded;
				encoded = "";
				slot = 73;
				nextCase = 72;
				break;
			case 72:
				table[slot] = decoded;
				encoded = "";
				slot = 74;
				nextCase = 73;
				break;
			case 73:
				table[slot] = decoded;
				encoded = "";
				slot = 75;
				nextCase = 74;
				break;
			case 74:
				table[slot] = decoded;
				encoded = "";
				slot = 76;
				nextCase = 75;
				break;
			case 75:
				table[slot] = decoded;
				encoded = "";
				slot = 77;
				nextCase = 76;
				break;
			case 76:
				table[slot] = decoded;
				encoded = "";
				slot = 78;
				nextCase = 77;
				break;
			case 77:
				table[slot] = decoded;
				encoded = "";
				slot = 79;
				nextCase = 78;
				break;
			case 78:
				table[slot] = decoded;
				encoded = "";
				slot = 80;
				nextCase = 79;
				break;
			case 79:
				table[slot] = decoded;
				encoded = "";
				slot = 81;
				nextCase = 80;
				break;
			case 80:
				table[slot] = decoded;
				encoded = "";
				slot = 82;
				nextCase = 81;
				break;
			case 81:
				table[slot] = decoded;
				encoded = "";
				slot = 83;
				nextCase = 82;
				break;
			case 82:
				table[slot] = decoded;
				encoded = "";
				slot = 84;
				nextCase = 83;
				break;
			case 83:
				table[slot] = decoded;
				encoded = "";
				slot = 85;
				nextCase = 84;
				break;
			case 84:
				table[slot] = decoded;
				encoded = "";
				slot = 86;
				nextCase = 85;
				break;
			case 85:
				table[slot] = decoded;
				encoded = "";
				slot = 87;
				nextCase = 86;
				break;
			case 86:
				table[slot] = decoded;
				encoded = "";
				slot = 88;
				nextCase = 87;
				break;
			case 87:
				table[slot] = decoded;
				encoded = "";
				slot = 89;
				nextCase = 88;
				break;
			case 88:
				table[slot] = decoded;
				encoded = "";
				slot = 90;
				nextCase = 89;
				break;
			case 89:
				table[slot] = decoded;
				encoded = "";
				slot = 91;
				nextCase = 90;
				break;
			case 90:
				table[slot] = decoded;
				encoded = "";
				slot = 92;
				nextCase = 91;
				break;
			case 91:
				table[slot] = decoded;
				encoded = "";
				slot = 93;
				nextCase = 92;
				break;
			case 92:
				table[slot] = decoded;
				encoded = "";
				slot = 94;
				nextCase = 93;
				break;
			case 93:
				table[slot] = decoded;
				encoded = "";
				slot = 95;
				nextCase = 94;
				break;
			case 94:
				table[slot] = decoded;
				encoded = "";
				slot = 96;
				nextCase = 95;
				break;
			case 95:
				table[slot] = decoded;
				encoded = "";
				slot = 97;
				nextCase = 96;
				break;
			case 96:
				table[slot] = decoded;
				encoded = "";
				slot = 98;
				nextCase = 97;
				break;
			case 97:
				table[slot] = decoded;
				encoded = "";
				slot = 99;
				nextCase = 98;
				break;
			case 98:
				table[slot] = decoded;
				encoded = "";
				slot = 100;
				nextCase = 99;
				break;
			case 99:
				table[slot] = decoded;
				encoded = "";
				slot = 101;
				nextCase = 100;
				break;
			case 100:
				table[slot] = decoded;
				encoded = "";
				slot = 102;
				nextCase = 101;
				break;
			case 101:
				table[slot] = decoded;
				encoded = "";
				slot = 103;
				nextCase = 102;
				break;
			case 102:
				table[slot] = decoded;
				// strings is assigned only here, after every slot is filled, which meets the
				// language rule that a static final field is assigned exactly once.
				strings = table;
				break decode;
			default:
				table[slot] = decoded;
				encoded = "";
				slot = 1;
				nextCase = 0;
			}
		}
	}

	/**
	 * Create the Client end of the SSL handshake protocol.
	 */
	TlsClientHandshaker(Connection conn, SSLContextImpl context, ProtocolList enabledProtocols, boolean renegotiation) {
		super(conn, context, enabledProtocols, true, true);
		// This flag later decides whether certificate digests and renegotiation_info are compared
		// with the earlier handshake or recorded fresh.
		this.renegotiation = renegotiation;
	}

	/**
	 * Processes one handshake message from the server.
	 */
	@Override
	void processMessage(byte type, int len) throws IOException {
		// Handshake messages must arrive with strictly rising type numbers, because state holds
		// the highest type seen. For example, after a Certificate (11) a second Certificate or a
		// ServerHello (2) is rejected, while a ServerKeyExchange (12) is accepted. HelloRequest
		// (0) is exempt and may arrive at any point.
		if (state >= type && type != 0) {
			throw new SSLProtocolException(strings[43] + type);
		}
		switch (type) {
		case 0:
			Message.HelloRequest rm = new Message.HelloRequest(input);
			processHelloRequest(rm);
			break;
		case 2:
			Message.ServerHello sm = new Message.ServerHello(input, len);
			serverHello(sm);
			break;
		case 11:
			// Anonymous suites carry no server certificate, so a Certificate message there gets
			// alert 10 (unexpected_message).
			if (keyExchangeAlg == CipherSuite.KeyExchange.K_DH_ANON || keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_ANON)
				conn.fatal((byte) 10, strings[40]);
			// With n set, the chain is still checked here for emptiness and TLS 1.2 signature
			// algorithms. The trust manager call moves into a CertCheckTask stored in o under
			// strings[19].
			if (n) {
				Message.CertificateMsg cm = new Message.CertificateMsg(input);
				X509Certificate[] chain = cm.getCertificateChain();
				if (E != null && Debug.isOn(strings[18])) {
					cm.print(System.out);
				}
				// An empty chain gets alert 42 (bad_certificate). So does a TLS 1.2 chain whose
				// signatures fall outside the algorithms offered in the ClientHello.
				if (chain.length == 0)
					conn.fatal((byte) 42, strings[32]);
				if (protocolVersion.code == ProtocolDefaults.TLS_12.code && !verifySignatureAlgorithms(chain)) {
					conn.fatal((byte) 42, strings[27]);
				}
				CertCheckTask trustTask = new CertCheckTask(chain);
				o.put(strings[19], trustTask);
				// The leaf certificate's digest ties handshakes on one connection together. A
				// first handshake records it, and a renegotiation must present a leaf with the
				// same digest or it gets alert 40 (handshake_failure).
				if (checkPeerCertificate) {
					MessageDigest stapleDigest = JsseUtil.getCertificateDigest();
					byte[] thumbprint = null;
					try {
						thumbprint = stapleDigest.digest(chain[0].getEncoded());
					} catch (CertificateEncodingException e) {
						conn.fatal((byte) 40, strings[33]);
					}
					if (renegotiation) {
						if (conn.getPeerCertificateHash() == null || !MessageDigest.isEqual(conn.getPeerCertificateHash(), thumbprint)) {
							conn.fatal((byte) 40, strings[28]);
						}
					} else {
						conn.setPeerCertificateHash(thumbprint);
					}
				}
				session.setPeerCertificates(chain);
				// The leaf's public key is kept for the ServerKeyExchange checks and, for RSA and
				// static ECDH suites, for the client key exchange itself.
				serverPublicKey = chain[0].getPublicKey();
				if (Debug.isOn(strings[4]))
					Debug.println(Debug.c, strings[46]);
			} else {
				// Without n, processCertificate runs the trust check inline and stores the chain
				// on the session, which is where the leaf key is read back from.
				Message.CertificateMsg cm = new Message.CertificateMsg(input);
				processCertificate(cm);
				serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
			}
			break;
		case 12: {
			// Set before parsing. sendClientKeyExchange and the tasks read it to choose between
			// the certificate key and ephemeralPublicKey.
			serverKeyExchangeSeen = true;
			switch (keyExchangeAlg) {
			// Anonymous DH parameters are parsed without any server key.
			case K_DH_ANON:
				try {
					Message.DH_ServerKeyExchange dhm = new Message.DH_ServerKeyExchange(input, protocolVersion, cipherSuite.exportable);
					processDhKeyExchange(dhm);
				} catch (GeneralSecurityException e) {
					throwSSLException(strings[44], e);
				}
				break;
			case K_DHE_RSA:
			case K_DHE_DSS:
				try {
					// The signed variant also gets the certificate key, both hello randoms and
					// localSupportedSignAlgs. A GeneralSecurityException from any branch is passed
					// to throwSSLException with strings[44].
					Message.DH_ServerKeyExchange dhm = new Message.DH_ServerKeyExchange(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, len, localSupportedSignAlgs, protocolVersion, cipherSuite.exportable);
					processDhKeyExchange(dhm);
				} catch (GeneralSecurityException e) {
					throwSSLException(strings[44], e);
				}
				break;
			case K_ECDHE_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDH_ANON:
				try {
					Message.ECDH_ServerKeyExchange ecdhm = new Message.ECDH_ServerKeyExchange(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, localSupportedSignAlgs, protocolVersion);
					processEcdhKeyExchange(ecdhm);
				} catch (GeneralSecurityException e) {
					throwSSLException(strings[44], e);
				}
				break;
			// Static ECDH suites take the server's key from its certificate, so a
			// ServerKeyExchange for them is a protocol error.
			case K_ECDH_ECDSA:
			case K_ECDH_RSA:
				throw new SSLProtocolException(strings[41] + keyExchangeAlg);

			case K_RSA:
			case K_RSA_EXPORT:
				try {
					// For RSA suites the message carries a temporary RSA key, which
					// processRsaKeyExchange checks against the certificate key before use.
					Message.RSA_ServerKeyExchange rsa = new Message.RSA_ServerKeyExchange(input, serverPublicKey);
					processRsaKeyExchange(rsa);
				} catch (GeneralSecurityException e) {
					throwSSLException(strings[44], e);
				}
				break;
			case K_KRB5:
			case K_KRB5_EXPORT:
				// Kerberos suites are refused outright.
				throw new SSLProtocolException(strings[38]);
			default:
				throw new SSLProtocolException(strings[45] + keyExchangeAlg);
			}
			break;
		}
		case 13:
			if (keyExchangeAlg == CipherSuite.KeyExchange.K_DH_ANON || keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_ANON)
				throw new SSLHandshakeException(strings[42]);
			// The requested algorithms are narrowed by JsseUtil.getPermittedAlgorithms.
			// sendClientKeyExchange later picks the CertificateVerify algorithm from this narrowed
			// list.
			certificateRequest = new Message.CertificateRequest(input, protocolVersion);
			requestedSignatureAlgorithms = certificateRequest.signatureAlgorithms;
			requestedSignatureAlgorithms = JsseUtil.getPermittedAlgorithms(requestedSignatureAlgorithms);
			if (E != null && Debug.isOn(strings[18])) {
				certificateRequest.print(System.out);
			}
			break;
		case 14:
			// ServerHelloDone sets off the whole client reply rather than a handler of its own.
			Message.ServerHelloDone shd = new Message.ServerHelloDone(input);
			sendClientKeyExchange(shd);
			break;
		case 20:
			Message.Finished finished = new Message.Finished(protocolVersion, input, cipherSuite);
			processFinished(finished);
			break;
		default:
			throw new SSLProtocolException(strings[39] + type);

		}
		// Handlers that set state themselves keep that value, because it is never lowered here.
		// For example, after a resumed ServerHello state stays 19, and only a Finished (20) or a
		// HelloRequest then passes the check above.
		if (state < type) {
			state = type;
		}
	}

	/*
	 * Hello Request, sent by the server to make clients rehandshake.
	 */
	private void processHelloRequest(Message.HelloRequest rm) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			rm.print(System.out);
		}
		// A new handshake starts only while state is below 1. Once any server message has been
		// processed, the request is ignored here.
		if (state < 1) {
			kickstart();
		}
	}

	// The Server Hello message is the trickiest; we need to
	// determine what cipher suite we've negotiated

	private void serverHello(Message.ServerHello mesg) throws IOException {
		// Cleared for every ServerHello, including one that starts a renegotiation, so a
		// ServerKeyExchange from an earlier handshake cannot steer key selection.
		serverKeyExchangeSeen = false;
		if (E != null && Debug.isOn(strings[18])) {
			mesg.print(System.out);
		}
		// For TLS 1.2, each returned extension other than renegotiation_info must be one the
		// ClientHello offered, and signature_algorithms is refused even when offered. Any breach
		// gets alert 110 (unsupported_extension).
		if (mesg.protocolVersion.code == ProtocolDefaults.TLS_12.code) {
			if (mesg.extensions != null) {
				List le = mesg.extensions.getExtensions();
				if (le != null) {
					for (HandshakeMessage ext : (List<HandshakeMessage>) le) {
						ExtensionType eType = ext.type;
						if (eType.equals(ExtensionType.RENEGOTIATION_INFO)) {
							if (E != null && Debug.isOn(strings[18]))
								E.println(strings[78]);
						} else {
							if (clientHelloExtensions == null || clientHelloExtensions.getExtensions().isEmpty()) {
								conn.fatal((byte) 110, strings[70]);
							} else if (clientHelloExtensions.getExtension(eType) == null) {
								conn.fatal((byte) 110, strings[81]);
							} else if (eType.equals(ExtensionType.SIGNATURE_ALGORITHMS)) {
								conn.fatal((byte) 110, strings[89]);
							}
						}
					}
				}
			}
		} else {
			// Below TLS 1.2 the server may only return supported_groups, ec_point_formats and
			// renegotiation_info.
			List exts = mesg.extensions.getExtensions();
			for (int i = 0; i < exts.size(); i++) {
				HandshakeMessage ext = (HandshakeMessage) exts.get(i);
				ExtensionType eType = ext.type;
				if (eType != ExtensionType.SUPPORTED_GROUPS && eType != ExtensionType.EC_POINT_FORMATS && eType != ExtensionType.RENEGOTIATION_INFO)
					conn.fatal((byte) 110, strings[74] + eType);
			}
		}
		// Anonymous DH has no certificate to validate, so the trust manager is asked directly
		// whether an unauthenticated server is acceptable. A PKIXTrustManager is refused at once.
		// Any other trust manager is called with a null chain and the suite's key-exchange name as
		// auth type.
		if (mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
			X509TrustManager tm = sslContext.getTrustManager();
			if (tm instanceof PKIXTrustManager) {
				throw new SSLHandshakeException(strings[68] + mesg.cipherSuite);
			}
			// Use the key type of the cipher suite to configure the trust
			// check.
			String authType = mesg.cipherSuite.keyExchange.name;
			// With n set, that call is deferred to a CertCheckTask under strings[23]. Its null
			// chain sends it down the plain checkServerTrusted path.
			if (n) {
				CertCheckTask trustTask = new CertCheckTask(null);
				trustTask.a(authType);
				o.put(strings[23], trustTask);
				if (Debug.isOn(strings[4]))
					Debug.println(Debug.c, strings[88]);
			} else
				try {
					// Either an IllegalArgumentException or a CertificateException means the trust
					// manager will not accept an anonymous server, and both become the same
					// handshake failure.
					tm.checkServerTrusted(null, authType);
				} catch (IllegalArgumentException e) {
					throw new SSLHandshakeException(strings[85] + tm.getClass().getName() + strings[77] + mesg.cipherSuite);
				} catch (CertificateException ce) {
					throw new SSLHandshakeException(strings[85] + tm.getClass().getName() + strings[77] + mesg.cipherSuite);
				}
			// A renegotiation may not switch from a certificate-backed server to an anonymous one,
			// so a previously recorded leaf digest leads to alert 40. A first handshake records
			// null so that a later renegotiation can compare.
			if (checkPeerCertificate) {
				if (renegotiation) {
					if (conn.getPeerCertificateHash() != null) {
						conn.fatal((byte) 40, strings[80]);
					}
				} else {
					conn.setPeerCertificateHash(null);
				}
			}
		}
		ProtocolDefaults pv = mesg.protocolVersion;
		// The server's version must be one of the active protocols. setVersion then fixes
		// protocolVersion for everything that follows.
		if (!activeProtocols.contains(pv)) {
			throw new SSLHandshakeException(strings[73] + pv);
		}
		setVersion(pv);
		this.serverRandom = mesg.random;
		CipherSuite suite = mesg.cipherSuite;
		// verify that the cipher is one that we offered
		if (!isNegotiable(suite)) {
			conn.fatal((byte) 47, strings[67] + cipherSuite);
		}
		setCipherSuite(suite);
		// Only the null compression method (0) is accepted; anything else gets alert 47
		// (illegal_parameter).
		if (mesg.compressionMethod != 0) {
			conn.fatal((byte) 47, strings[84] + mesg.compressionMethod);
		}
		if (!renegotiation) {
			// On a first handshake, the server's renegotiation_info decides whether later
			// renegotiations count as secure. Without it the handshake goes on, unless
			// requireRenegotiationInfo is 1 or 3, which makes its absence fatal.
			boolean secureRenegotiation = checkSecureRenegotiation(mesg);
			conn.setSecureRenegotiation(secureRenegotiation);
			if (!secureRenegotiation) {
				/*
				 * The server doesn't indicate secure renegotiation.
				 */
				if (requireRenegotiationInfo != 1 && requireRenegotiationInfo != 3) {
					if (E != null && Debug.isOn(strings[18]))
						System.out.println(strings[69]);
				} else
					conn.fatal((byte) 40, strings[76]);
			}
		} else if (conn.isSecureRenegotiation()) {
			// A connection that negotiated secure renegotiation hands this ServerHello to
			// checkRenegotiationInfo.
			checkRenegotiationInfo((Message) mesg);
		} else if (renegotiationPolicy == 1) {
			// Under renegotiationPolicy 1 an insecure renegotiation is allowed, but a server that
			// now returns renegotiation_info on a connection not marked secure gets alert 40.
			if (mesg.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO) != null)
				conn.fatal((byte) 40, strings[87]);
			if (E != null && Debug.isOn(strings[18]))
				System.out.println(strings[79]);
		} else {
			if (E != null && Debug.isOn(strings[18]))
				System.out.println(strings[72]);
			// Any other policy refuses insecure renegotiation. From TLS 1.0 on, a no_renegotiation
			// warning (100) goes out before the fatal alert; SSLv3 gets only the fatal alert.
			if (this.protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
				conn.warning((byte) 100);
				conn.fatal((byte) 40, strings[66]);
			} else {
				conn.fatal((byte) 40, strings[66]);
			}
		}
		if (session != null) {
			// An echoed session id means the server agreed to resume. The suite and version must
			// equal those stored in the session, and keys come from its saved master secret.
			if (session.getSessionId().equals(mesg.sessionId)) {
				CipherSuite oldSuite = session.getSuite();
				if (cipherSuite != oldSuite)
					throw new SSLProtocolException(strings[83]);
				pv = session.getProtocolVersion();
				if (this.protocolVersion != pv)
					throw new SSLProtocolException(strings[75]);
				this.resumingSession = true;
				// state 19 makes processMessage reject everything but the server's Finished (20)
				// and HelloRequest, since the shortened handshake has no certificate or key
				// exchange.
				this.state = 19;
				// With n set, key derivation becomes a KeyBlockTask under strings[21], and i = 19
				// makes continueAfterTasks wait for it before asking to unwrap the Finished.
				if (n) {
					KeyBlockTask productionTask = new KeyBlockTask(session.getMasterSecret());
					o.put(strings[21], productionTask);
					i = 19;
					if (Debug.isOn(strings[4]))
						Debug.println(Debug.c, strings[86]);
				} else {
					calculateConnectionKeys(session.getMasterSecret());
				}
				if (E != null && Debug.isOn(strings[62])) {
					System.out.println(strings[71] + session);
				}
				return;
			}
			// A different session id means the server declined to resume. The cached session is
			// dropped, and the handshake fails if new sessions are disabled.
			session = null;
			if (!enableNewSession)
				throw new SSLException(strings[90]);
		}
		// The fresh session records the negotiated version, suite, local signature algorithms, the
		// server's session id and the peer host and port.
		session = new SSLSessionImpl(protocolVersion, cipherSuite, getLocalSupportedSignAlgs(), mesg.sessionId, conn.getPeerHost(), conn.getPeerPort());
		if (E != null && Debug.isOn(strings[18]))
			System.out.println(strings[82] + cipherSuite);
	}

	/*
	 * Server's RSA key exchange handler
	 */
	private void processRsaKeyExchange(Message.RSA_ServerKeyExchange mesg) throws IOException, GeneralSecurityException {
		if (E != null && Debug.isOn(strings[18])) {
			mesg.print(System.out);
		}
		// The temporary RSA key is accepted only when mesg.verify passes with the certificate key
		// and both hello randoms; otherwise alert 40.
		if (!mesg.verify(serverPublicKey, clientRandom, serverRandom)) {
			conn.fatal((byte) 40, strings[64]);
		}
		ephemeralPublicKey = mesg.getPublicKey();
	}

	/*
	 * Server's DH key exchange handler
	 */
	private void processDhKeyExchange(Message.DH_ServerKeyExchange mesg) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			mesg.print(System.out);
		}
		// The server's public value is kept for the premaster. The client's own DH pair over the
		// server's modulus and base is built now, or by a DhKeyTask under strings[20] when n is
		// set.
		dhPublicValue = mesg.getServerPublicKey();
		if (n) {
			DhKeyTask dhTask = new DhKeyTask(mesg.getModulus(), mesg.getBase());
			o.put(strings[20], dhTask);
			if (Debug.isOn(strings[4]))
				Debug.println(Debug.c, strings[65]);
		} else {
			dhKeyExchange = new DHCrypt(mesg.getModulus(), mesg.getBase(), sslContext.getSecureRandom());
		}
	}

	/*
	 * Server's ECDH key exchange handler
	 */
	private void processEcdhKeyExchange(Message.ECDH_ServerKeyExchange mesg) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			mesg.print(System.out);
		}
		// The server's ephemeral EC key serves as the peer key for the agreement and also supplies
		// the curve for the client's own ECDHCrypt, built inline or by an EcdhKeyTask under
		// strings[24].
		ECPublicKey key = mesg.getPublicKey();
		ephemeralPublicKey = key;
		if (n) {
			EcdhKeyTask ecdhTask = new EcdhKeyTask(key.getParams(), sslContext.getSecureRandom());
			o.put(strings[24], ecdhTask);
			if (Debug.isOn(strings[4]))
				Debug.println(Debug.c, strings[25]);
		} else {
			ecdhKeyExchange = new ECDHCrypt(key.getParams(), sslContext.getSecureRandom());
		}
	}

	/*
	 * Parse the ServerHelloDone message, then send the client's response(s)
	 */
	private void sendClientKeyExchange(Message.ServerHelloDone doneMsg) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			doneMsg.print(System.out);
		}
		this.input.digestNow();
		boolean ecdsaCompatible = false;
		X509ExtendedKeyManager xkm = null;
		PrivateKey pk = null;
		X509Certificate[] certChain = null;
		// Only a received CertificateRequest leads to a client Certificate; without one the reply
		// starts at ClientKeyExchange.
		if (certificateRequest != null) {
			xkm = sslContext.getKeyManager();
			if (E != null && Debug.isOn(strings[18])) {
				System.out.println(strings[0] + xkm.getClass().getName());
			}
			ArrayList kst = new ArrayList(4);
			// The request's certificate types become key-type names for the key manager, each
			// added once. Type 1 (rsa_sign) maps to strings[13] and 2 (dss_sign) to strings[8],
			// while 64 (ecdsa_sign) and unknown types add nothing. For example, types {1, 64, 1}
			// yield a single entry, strings[13].
			for (int i = 0; i < certificateRequest.types.length; i++) {
				String kt = null;
				switch (certificateRequest.types[i]) {
				case 1:
					kt = strings[13];
					break;
				case 2:
					kt = strings[8];
					break;
				case 64:
					kt = null;
					break;
				default:
					kt = null;
				}
				if ((kt != null) && !kst.contains(kt))
					kst.add(kt);
			}
			String alias = null;
			int ktsz = kst.size();
			// With no usable key type no alias is chosen, which leads to the empty or missing
			// Certificate below.
			if (ktsz != 0) {
				String[] ktypes = (String[]) kst.toArray(new String[ktsz]);
				// With n set, alias selection and the certificate checks move to a KeyChooserTask
				// under strings[2]. If its construction throws IOException, the exception is only
				// logged and no task is stored.
				if (n) {
					KeyChooserTask clientKeyTask = null;
					try {
						clientKeyTask = new KeyChooserTask(ktypes, certificateRequest.getAuthorities());
					} catch (IOException e) {
						if (Debug.isOn(strings[4])) {
							Debug.print(Debug.c, e.toString());
							e.printStackTrace();
						}
					}
					if (clientKeyTask != null) {
						o.put(strings[2], clientKeyTask);
					}
				} else {
					// chooseClientAlias gets the key types and the request's issuer authorities,
					// with a null socket argument.
					alias = xkm.chooseClientAlias(ktypes, certificateRequest.getAuthorities(), null);
				}
			}
			Message.CertificateMsg cm = null;
			if (!n) {
				// Create our CertificateMessage response, and add the cert
				// chain to the session context.
				if (alias != null) {
					certChain = xkm.getCertificateChain(alias);
					// Check that the client certificate can be used with the
					// selected cipher suite
					if (certChain != null && certChain.length != 0) {
						clientCertificate = certChain[0];
						PublicKey key = certChain[0].getPublicKey();
						// An EC client key is usable only on a curve that SupportedGroupsExtension
						// reports as supported; otherwise key becomes null and this chain is not
						// sent. The loop sets ecdsaCompatible when the request lists type 66 and
						// the signature name contains strings[15], or type 65 and it contains
						// strings[13]. The scan stops early at a type 64 entry whose name check on
						// strings[15] matches.
						if (key instanceof ECPublicKey) {
							boolean keyable = SupportedGroupsExtension.isSupported(SupportedGroupsExtension.getCurveId(((ECPublicKey) key).getParams()));
							if (!keyable)
								key = null;
							String sigAlgName = (certChain[0].getSigAlgName()).toUpperCase();
							for (int i = 0; i < certificateRequest.types.length; i++) {
								if ((certificateRequest.types[i] == 64) && (sigAlgName.contains(strings[15])))
									break;
								if ((certificateRequest.types[i] == 66) && (sigAlgName.contains(strings[15]))) {
									ecdsaCompatible = true;
									break;
								} else if ((certificateRequest.types[i] == 65) && (sigAlgName.contains(strings[13]))) {
									ecdsaCompatible = true;
									break;
								}
							}
							if (ecdsaCompatible && E != null && Debug.isOn(strings[18]))
								System.out.println(strings[10]);
						}
						// Chain and private key are stored on the session together, and a non-null
						// pk later leads to the CertificateVerify.
						if (key != null) {
							cm = new Message.CertificateMsg(certChain);
							pk = xkm.getPrivateKey(alias);
							session.setLocalPrivateKey(pk);
							session.setLocalCertificates(certChain);
						}
					}
				}
				// With no certificate to send, TLS 1.0 and later send an empty Certificate
				// message, while SSLv3 sends warning 41 (no_certificate) instead.
				if (cm == null) {
					if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
						cm = new Message.CertificateMsg(new X509Certificate[0]);
					} else {
						conn.warning((byte) 41);
					}
				}
			}
			// With n set, cm is still null here, and continueAfterTasks sends the Certificate
			// instead.
			if (cm != null) {
				if (E != null && Debug.isOn(strings[18])) {
					cm.print(System.out);
				}
				cm.send(output);
			}
		}
		// send the client key exchange message
		if (n) {
			// With n set, the rest of the reply is deferred. A ClientKeyExchangeTask under
			// strings[5] will produce the premaster, and i = 14 makes continueAfterTasks send the
			// Certificate and key exchange. Nothing more is sent from here.
			ClientKeyExchangeTask keyTask = new ClientKeyExchangeTask();
			o.put(strings[5], keyTask);
			i = 14;
			if (Debug.isOn(strings[4]))
				Debug.println(Debug.c, strings[17]);
			return;
		}
		Message keyExchange;
		switch (keyExchangeAlg) {
		case K_RSA:
			// RSA encrypts the premaster to the certificate key unless a ServerKeyExchange
			// supplied a temporary key. activeProtocols.max is passed along with the negotiated
			// version.
			PublicKey rsaKey = (!serverKeyExchangeSeen) ? serverPublicKey : ephemeralPublicKey;
			keyExchange = new RSAClientKeyExchange(protocolVersion, activeProtocols.max, sslContext.getSecureRandom(), rsaKey);
			break;
		case K_RSA_EXPORT:
			PublicKey _rsaKey = (!serverKeyExchangeSeen) ? serverPublicKey : ephemeralPublicKey;
			keyExchange = new RSAClientKeyExchange(protocolVersion, activeProtocols.max, sslContext.getSecureRandom(), _rsaKey);
			break;
		case K_DHE_DSS:
		case K_DHE_RSA:
		case K_DH_ANON:
			// DHE, anonymous DH and ECDHE suites need the agreement built from the
			// ServerKeyExchange; a missing one means that message never arrived.
			if (dhKeyExchange == null)
				throw new SSLProtocolException(strings[12]);
			keyExchange = new DHClientKeyExchange(dhKeyExchange.getPublicKey());
			break;
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON:
			if (ecdhKeyExchange == null)
				throw new SSLProtocolException(strings[7]);
			keyExchange = new ECDHClientKeyExchange(ecdhKeyExchange.getPublicKey());
			break;
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			// Static ECDH uses the certificate key's curve: the client makes a fresh pair on that
			// curve, and the certificate key becomes the peer key for the agreement.
			if (serverPublicKey == null)
				throw new SSLProtocolException(strings[1]);
			if (!(serverPublicKey instanceof ECPublicKey))
				throw new SSLProtocolException(strings[14]);
			ECParameterSpec sparams = ((ECPublicKey) serverPublicKey).getParams();
			ecdhKeyExchange = new ECDHCrypt(sparams, sslContext.getSecureRandom());
			keyExchange = new ECDHClientKeyExchange(ecdhKeyExchange.getPublicKey());
			break;
		case K_DH_RSA:
		case K_DH_DSS:
			keyExchange = new DHClientKeyExchange();
			break;
		default:
			throw new RuntimeException(strings[9] + keyExchangeAlg);
		}
		if (E != null && Debug.isOn(strings[18])) {
			keyExchange.print(System.out);
		}
		// In this method output.updateHashes follows every send, before the next message that
		// reads handshakeHash is built.
		keyExchange.send(output);
		output.updateHashes();
		output.flush();
		SecretKey preMaster;
		// Premaster per suite: RSA takes the secret its message generated, DHE and ECDHE agree
		// with the server's ephemeral value, and static ECDH agrees with the certificate key.
		switch (keyExchangeAlg) {
		case K_RSA:
		case K_RSA_EXPORT:
			preMaster = ((RSAClientKeyExchange) keyExchange).preMaster;
			break;
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			preMaster = dhKeyExchange.getAgreedSecret(dhPublicValue, true);
			break;
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON:
			preMaster = ecdhKeyExchange.getAgreedSecret(ephemeralPublicKey);
			break;
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			preMaster = ecdhKeyExchange.getAgreedSecret(serverPublicKey);
			break;
		default:
			throw new IOException(strings[3] + keyExchangeAlg);
		}
		// calculateKeys runs before CertificateVerify and Finished, and both of these read
		// session.getMasterSecret().
		calculateKeys(preMaster, null);
		// send the certificate verify message.
		if (pk != null) {
			Message.CertificateVerify cv;
			try {
				// From TLS 1.2, the algorithm comes from the server's narrowed list. The client
				// key type maps to 1 (RSA), 2 (DSA) or 3 (ECDSA), which is compared with the
				// signature byte of each two-byte entry, and the first entry in the server's order
				// with that byte wins. For example, with entries {4,3}, {4,1} and an RSA key, the
				// first is skipped and {4,1} is used.
				if (protocolVersion.code >= ProtocolDefaults.TLS_12.code) {
					String signAlg = null;
					PublicKey pubkey = clientCertificate.getPublicKey();
					int keyAlg = 0;
					if (pubkey instanceof RSAPublicKey)
						keyAlg = 1;
					else if (pubkey instanceof DSAPublicKey)
						keyAlg = 2;
					else if (pubkey instanceof ECPublicKey)
						keyAlg = 3;
					else
						throw new GeneralSecurityException(strings[16]);
					List sigs = requestedSignatureAlgorithms.getAlgorithms();
					byte[] sig = null;
					for (int i = 0; i < sigs.size(); i++) {
						sig = (byte[]) sigs.get(i);
						if (sig[1] == keyAlg) {
							signAlg = SignatureAlgorithmList.getAlgorithmName(sig);
							break;
						}
					}
					// No entry for the key type means this key cannot answer the request. The
					// GeneralSecurityException ends in alert 40 below.
					if (signAlg == null) {
						throw new GeneralSecurityException(strings[11]);
					}
					cv = new Message.CertificateVerify(protocolVersion, this.handshakeHash, pk, session.getMasterSecret(), sslContext.getSecureRandom(), getSignatureAndHashAlgorithm(signAlg));
				} else {
					// Before TLS 1.2 no signature algorithm is passed to the message.
					cv = new Message.CertificateVerify(protocolVersion, this.handshakeHash, pk, session.getMasterSecret(), sslContext.getSecureRandom(), null);
				}
			} catch (GeneralSecurityException e) {
				conn.fatal((byte) 40, strings[6], e);
				// Assigning null here only meets Java's definite-assignment rule for cv.
				cv = null;
			}
			if (E != null && Debug.isOn(strings[18])) {
				cv.print(System.out);
			}
			cv.send(output);
			output.updateHashes();
		}
		// This completes the client's part of a full handshake; the server's ChangeCipherSpec and
		// Finished are still to come.
		sendFinished(false);
	}

	/*
	 * Finally, handle the server's finished message.
	 */
	private void processFinished(Message.Finished mesg) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			mesg.print(System.out);
		}
		// The server's verify data is recorded on conn before the result is checked, and a
		// mismatch then gets alert 47.
		boolean matched = mesg.verify(handshakeHash, 2, session.getMasterSecret());
		conn.setServerVerifyData(mesg.getVerifyData());
		if (!matched)
			conn.fatal((byte) 47, strings[63]);
		// When resuming, the server finishes first, so the client's ChangeCipherSpec and Finished
		// are sent only now, and i = 20 marks the handshake done.
		if (resumingSession) {
			this.input.digestNow();
			sendFinished(true);
			i = 20;
		}
		session.setLastAccessedTime(System.currentTimeMillis());
		// Only full handshakes add the session to the client session context, and only when it is
		// rejoinable; a resumed session was fetched from that context in getKickstartMessage.
		if (!resumingSession) {
			if (this.session.isRejoinable()) {
				if (E != null && Debug.isOn(strings[62]))
					System.out.println(strings[60]);
				((SessionContextImpl) this.sslContext.engineGetClientSessionContext()).put(session);
			} else if (E != null && Debug.isOn(strings[62]))
				System.out.println(strings[61] + session);
		}
	}

	private void sendFinished(boolean isResume) throws IOException {
		// The client Finished is computed over handshakeHash with the session's master secret and
		// suite. Its verify data is kept on conn, and getKickstartMessage puts it in
		// renegotiation_info when this connection renegotiates. On a full handshake, state 19 then
		// leaves only the server's Finished acceptable.
		Message.Finished m2 = new Message.Finished(protocolVersion, handshakeHash, 1, session.getMasterSecret(), session.getSuite());
		conn.setClientVerifyData(m2.getVerifyData());
		sendChangeCipherAndFinished(m2, isResume);
		state = 19;
	}

	// Build the ClientHello, resuming a cached session when possible.
	@Override
	Message getKickstartMessage() throws SSLException {
		// The ClientHello starts with this handshaker's protocolVersion and a fresh random. The
		// random is kept for the ServerKeyExchange checks, and the extensions for checking the
		// ServerHello.
		Message.ClientHello mesg = new Message.ClientHello(sslContext.getSecureRandom(), this.protocolVersion, null, null);
		this.clientHelloExtensions = mesg.extensions;
		this.clientRandom = mesg.random;
		// A cached session for the same host and port is offered only if it is rejoinable, its
		// suite is still negotiable and the current protocolVersion is active; any failed check
		// drops it.
		session = ((SessionContextImpl) this.sslContext.engineGetClientSessionContext()).get(conn.getPeerHost(), conn.getPeerPort());
		if (E != null && Debug.isOn(strings[62])) {
			if (session != null) {
				System.out.println(strings[97] + session + (session.isRejoinable() ? "" : strings[100])); //$NON-NLS-1$
			} else {
				System.out.println(strings[98]);
			}
		}
		if ((session != null) && !session.isRejoinable())
			session = null;
		if (session != null) {
			CipherSuite suite = session.getSuite();
			ProtocolDefaults protocol = protocolVersion;
			if (!isNegotiable(suite)) {
				if (E != null && Debug.isOn(strings[62]))
					System.out.println(strings[103]);
				session = null;
			}
			if ((session != null) && !activeProtocols.contains(protocol)) {
				if (E != null && Debug.isOn(strings[62]))
					System.out.println(strings[101]);
				session = null;
			}
			if (session != null) {
				if (E != null && (Debug.isOn(strings[18]) || Debug.isOn(strings[62]))) {
					System.out.println(strings[99] + session);
				}
				// Offering a session means sending its id, and serverHello treats an echoed id as
				// acceptance.
				mesg.sessionId = session.getSessionId();
				mesg.protocolVersion = protocol;
				setVersion(protocol);
			}
			// With new sessions disabled only resumption is possible, so a missing session is an
			// error and the ClientHello offers just the cached suite.
			if (!enableNewSession) {
				if (session == null)
					throw new SSLException(strings[96]);
				mesg.setCipherSuites(new CipherSuiteList(suite));
				// A renegotiating ClientHello carries the previous client verify data in
				// renegotiation_info. A first handshake sends an empty renegotiation_info unless
				// the suite list already contains the renegotiation SCSV.
				if (renegotiation) {
					mesg.extensions.addExtension(new RenegotiationInfoExtension(conn.getClientVerifyData()));
				} else if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
					mesg.extensions.addExtension(RenegotiationInfoExtension.EMPTY);
				}
				// clientHelloExtensions is set again after the extensions are added, so
				// serverHello compares against the list as sent.
				this.clientHelloExtensions = mesg.extensions;
				return mesg;
			}
		}
		// Reaching this point without a session while new sessions are disabled is also an error.
		if (session == null && !enableNewSession)
			throw new SSLException(strings[102]);
		else if (session == null) {
			mesg.sessionId = SSLSessionImpl.nullSession.getSessionId();
		}
		// A new handshake offers every enabled suite.
		mesg.setCipherSuites(enabledCipherSuites);
		if (renegotiation) {
			mesg.extensions.addExtension(new RenegotiationInfoExtension(conn.getClientVerifyData()));
		} else if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
			mesg.extensions.addExtension(RenegotiationInfoExtension.EMPTY);
		}
		this.clientHelloExtensions = mesg.extensions;
		return mesg;
	}

	@Override
	void handshakeAlert(byte alert) throws SSLProtocolException {
		// Any alert that arrives during the handshake, whether warning or fatal, aborts it with an
		// SSLProtocolException naming the alert.
		String description = Alerts.alertDescription(alert);
		if (E != null && Debug.isOn(strings[18])) {
			System.out.println(strings[91] + description);
		}
		throw new SSLProtocolException(strings[92] + description);
	}

	private void processCertificate(Message.CertificateMsg certMessage) throws IOException {
		if (E != null && Debug.isOn(strings[18])) {
			certMessage.print(System.out);
		}
		X509Certificate[] chain = certMessage.getCertificateChain();
		if (chain.length == 0)
			conn.fatal((byte) 42, strings[32]);
		if (protocolVersion.code == ProtocolDefaults.TLS_12.code && !verifySignatureAlgorithms(chain)) {
			conn.fatal((byte) 42, strings[27]);
		}
		X509TrustManager tm = sslContext.getTrustManager();
		try {
			String authType;
			// RSA_EXPORT without a ServerKeyExchange used the certificate key directly, so the
			// trust manager is asked as for plain RSA; CertCheckTask makes the same choice.
			if (keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT && !serverKeyExchangeSeen)
				authType = CipherSuite.KeyExchange.K_RSA.name;
			else
				authType = keyExchangeAlg.name;
			String identificationAlgorithm = conn.getEndpointIdentificationAlgorithm();
			// TrustManagerBase receives the peer host and the endpoint identification algorithm. A
			// plain X509TrustManager cannot take them, so an identification algorithm set on the
			// connection throws rather than being skipped. The chain is cloned so the trust
			// manager gets its own array, while the original is stored on the session below.
			if (tm instanceof TrustManagerBase) {
				((TrustManagerBase) tm).checkServerTrusted(chain != null ? chain.clone() : null,
						authType, conn.getPeerHost(), identificationAlgorithm);
			} else {
				if (identificationAlgorithm != null)
					throw new RuntimeException(strings[29]);
				tm.checkServerTrusted(chain != null ? chain.clone() : chain, authType);
			}
		} catch (CertificateException ce) {
			// The exception text selects the alert. strings[31] or strings[26] give 45
			// (certificate_expired), strings[30] gives 44 (certificate_revoked), and any other
			// failure reaches 46 (certificate_unknown).
			String msg = ce.getMessage();
			if (msg != null) {
				if (msg.contains(strings[31]) || msg.contains(strings[26])) {
					conn.fatal((byte) 45, ce);
				}
				if (msg.contains(strings[30])) {
					conn.fatal((byte) 44, ce);
				}
			}
			conn.fatal((byte) 46, ce);
		}
		// The leaf-digest rule is the same as on the deferred path in processMessage.
		if (checkPeerCertificate) {
			MessageDigest stapleDigest = JsseUtil.getCertificateDigest();
			byte[] thumbprint = null;
			try {
				thumbprint = stapleDigest.digest(chain[0].getEncoded());
			} catch (CertificateEncodingException e) {
				conn.fatal((byte) 40, strings[33]);
			}
			if (renegotiation) {
				if (conn.getPeerCertificateHash() == null || !MessageDigest.isEqual(conn.getPeerCertificateHash(), thumbprint)) {
					conn.fatal((byte) 40, strings[28]);
				}
			} else {
				conn.setPeerCertificateHash(thumbprint);
			}
		}
		session.setPeerCertificates(chain);
	}

	/*
	 * Parse the extension data in the server hello for the renegotiation_info extension
	 */
	private boolean checkSecureRenegotiation(Message.ServerHello sh) throws IOException {
		// An extension with zero data length is the expected reply to a first handshake and marks
		// renegotiation as secure. Data in it gets alert 40, and a missing extension returns
		// false.
		RenegotiationInfoExtension ext = (RenegotiationInfoExtension) sh.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO);
		if (ext != null) {
			if (ext.dataLength == 0) {
				return true;
			} else {
				if (E != null && Debug.isOn(strings[18]))
					System.out.println(strings[93]);

				conn.fatal((byte) 40, strings[93]);
			}
		}

		return false;
	}

	@Override
	HandshakeStatus continueAfterTasks() throws IOException {
		// Moves the deferred client reply on by i. At 14 it sends Certificate and
		// ClientKeyExchange once the tasks finish; 16 sends CertificateVerify if a key was chosen;
		// 15 waits for the premaster task, then sends Finished; 19 waits for resumed key
		// derivation; 20 is done.
		switch (this.i) {
		case 14:
			// All five task keys must report done before anything is sent; until then the engine
			// is asked to run tasks.
			if (!(isTaskDone(strings[19]) && isTaskDone(strings[20]) && isTaskDone(strings[24]) && isTaskDone(strings[2]) && isTaskDone(strings[23]))) {
				return HandshakeStatus.NEED_TASK;
			}
			Message.CertificateMsg cm = null;
			// Sends the chain the KeyChooserTask found. No chain gives an empty Certificate from
			// TLS 1.0 on and warning 41 on SSLv3.
			if (this.certificateRequest != null) {
				// Fetch the client certificate
				KeyChooserTask keyChooserTask = (KeyChooserTask) o.get(strings[2]);
				X509Certificate[] certChain = keyChooserTask.d();
				if (certChain != null) {
					cm = new Message.CertificateMsg(certChain);
					session.setLocalCertificates(certChain);
				} else if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
					cm = new Message.CertificateMsg(new X509Certificate[0]);
				} else {
					conn.warning((byte) 41);
				}
			}
			Message kem = null;
			// For RSA, the ClientKeyExchangeTask already built the message in its constructor. DHE
			// and ECDHE build it from the agreement their tasks created.
			if (keyExchangeAlg == CipherSuite.KeyExchange.K_RSA || keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT) {
				ClientKeyExchangeTask keyComputeTask = (ClientKeyExchangeTask) o.get(strings[5]);
				kem = keyComputeTask.c();
			} else if (keyExchangeAlg == CipherSuite.KeyExchange.K_DHE_RSA || keyExchangeAlg == CipherSuite.KeyExchange.K_DHE_DSS || keyExchangeAlg == CipherSuite.KeyExchange.K_DH_ANON) {
				kem = new DHClientKeyExchange(dhKeyExchange.getPublicKey());
			} else if (keyExchangeAlg == CipherSuite.KeyExchange.K_DH_RSA || keyExchangeAlg == CipherSuite.KeyExchange.K_DH_DSS) {
				kem = new DHClientKeyExchange();
			} else if (keyExchangeAlg == CipherSuite.KeyExchange.K_ECDHE_RSA || keyExchangeAlg == CipherSuite.KeyExchange.K_ECDHE_ECDSA || keyExchangeAlg == CipherSuite.KeyExchange.K_ECDH_ANON) {
				kem = new ECDHClientKeyExchange(ecdhKeyExchange.getPublicKey());
			} else if (keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_RSA && keyExchangeAlg != CipherSuite.KeyExchange.K_ECDH_ECDSA) {
				throw new RuntimeException(strings[9] + keyExchangeAlg);
			}
			if (cm != null) {
				if (E != null && Debug.isOn(strings[18]))
					cm.print(System.out);
				cm.send(output);
			}
			if (E != null && Debug.isOn(strings[18]))
				kem.print(System.out);
			kem.send(output);
			output.updateHashes();
			output.flush();
			// The next call goes to 16 for the CertificateVerify.
			this.i = 16;
			return HandshakeStatus.NEED_WRAP;
		case 16:
			// A CertificateVerify is sent only when the chooser found a private key. Its algorithm
			// comes from the chooser's upper-cased certificate signature name via
			// getSignatureAndHashAlgorithm.
			KeyChooserTask keyChooserTask = (KeyChooserTask) o.get(strings[2]);
			if (keyChooserTask != null) {
				PrivateKey privateKey = keyChooserTask.c();
				String sigName = keyChooserTask.f();
				if (privateKey != null) {
					Message.CertificateVerify certVerifyMsg;
					try {
						certVerifyMsg = new Message.CertificateVerify(protocolVersion, this.handshakeHash, privateKey, session.getMasterSecret(), sslContext.getSecureRandom(), getSignatureAndHashAlgorithm(sigName));
					} catch (GeneralSecurityException e) {
						if (Debug.isOn(strings[4])) {
							Debug.print(Debug.c, e.toString());
							e.printStackTrace();
						}
						conn.fatal((byte) 40, strings[6], e);
						// Assigning null only meets Java's definite-assignment rule for
						// certVerifyMsg.
						certVerifyMsg = null;
					}
					if (E != null && Debug.isOn(strings[18]))
						certVerifyMsg.print(System.out);
					certVerifyMsg.send(output);
					output.updateHashes();
					output.flush();
					this.i = 15;
					return HandshakeStatus.NEED_WRAP;
				}
			}
			// With no CertificateVerify, i moves to 15 and control falls straight into the
			// premaster check.
			this.i = 15;
		case 15:
			ClientKeyExchangeTask keyComputeTask = (ClientKeyExchangeTask) o.get(strings[5]);
			switch (keyComputeTask.getStatus()) {
			case 0:
				// 0 is task pending. let's wait for 1 (success) or 2 (failed)
				return HandshakeStatus.NEED_TASK;
			case 1:
				// success
				sendFinished(false);
				// i = 20 makes getHandshakeStatus report FINISHED once the Finished has been
				// wrapped.
				this.i = 20;
				return HandshakeStatus.NEED_WRAP;
			case 2: // failure
				throw new SSLException(strings[22]);
			// Any other status falls through to the case-19 check.
			default:
				break;
			}
		case 19:
			// Only a resumption stores a task under strings[21]. While it is pending tasks are
			// needed; otherwise the client waits for the server's Finished.
			DelegatedTask secretKeyGenTask = o.get(strings[21]);
			if (secretKeyGenTask != null && secretKeyGenTask.getStatus() == 0) {
				return HandshakeStatus.NEED_TASK;
			}
			return HandshakeStatus.NEED_UNWRAP;
		case 20: {
			return HandshakeStatus.NOT_HANDSHAKING;
		}
		}
		// Any other value of i waits for more server input.
		return HandshakeStatus.NEED_UNWRAP;
	}

	@Override
	HandshakeStatus getHandshakeStatus() {
		// Pending input comes first, then any delegated task, and only then the value of i. Values
		// 14, 15, 16 and -1 mean the client has data to wrap, 20 means FINISHED, and 19 and every
		// other value mean waiting for the server.
		HandshakeStatus retVal = null;
		if (hasPendingInput()) {
			retVal = HandshakeStatus.NEED_UNWRAP;
		} else if (getDelegatedTask() != null) {
			retVal = HandshakeStatus.NEED_TASK;
		} else {
			int state = this.i;
			switch (state) {
			case 14:
			case 15:
			case 16:
				retVal = HandshakeStatus.NEED_WRAP;
				break;
			case 20:
				retVal = HandshakeStatus.FINISHED;
				break;
			case 19:
				retVal = HandshakeStatus.NEED_UNWRAP;
				break;
			case -1:
				retVal = HandshakeStatus.NEED_WRAP;
				break;
			default:
				retVal = HandshakeStatus.NEED_UNWRAP;
				break;
			}
		}
		if (Debug.isOn(strings[4])) {
			Debug.println(Debug.c, strings[94] + retVal + strings[95] + stateName(this.i));
		}
		return retVal;
	}

	/*
	 * Return false if the signature algorithms in the server certificates do not match those proposed in the
	 * SignatureAlgorithms extension.
	 */
	private boolean verifySignatureAlgorithms(X509Certificate[] certs) {
		// Each certificate in the server's chain must have a signature name that equals, ignoring
		// case, the name of one algorithm the ClientHello offered. For example, a certificate
		// reporting sha256withrsa matches an offered SHA256withRSA. A ClientHello with no
		// extensions, no signature_algorithms or a null algorithm list accepts any chain.
		if (E != null && Debug.isOn(strings[18]))
			E.println(strings[35]);
		// verify signature algs
		if (clientHelloExtensions == null || clientHelloExtensions.getExtensions().isEmpty())
			return true; // no extensions, no signature algs to worry about
		SignatureAlgorithmsExtension sigAlgsExt = (SignatureAlgorithmsExtension) clientHelloExtensions.getExtension(ExtensionType.SIGNATURE_ALGORITHMS);
		if (sigAlgsExt == null) {
			return true; // no signature algs
		}
		Collection sigAlgs = sigAlgsExt.getAlgorithms();
		if (sigAlgs == null)
			return true; // no signature algs
		for (int i = 0; i < certs.length; i++) {
			// verify cert has a signature that's in the signature algs
			String certSigAlg = certs[i].getSigAlgName();
			boolean found = false;
			for (SignatureAndHashAlgorithm sigAlg : (Collection<SignatureAndHashAlgorithm>) sigAlgs) {
				if (sigAlg.getName().equalsIgnoreCase(certSigAlg)) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (E != null && Debug.isOn(strings[18])) {
					E.println(strings[37]);
					E.println(strings[34] + certSigAlg + strings[36]);
				}
				return false; // mismatch
			}
		}
		return true;
	}

	/*
	 * Map a signature algorithm name to its signature and hash algorithm.
	 */
	public static SignatureAndHashAlgorithm getSignatureAndHashAlgorithm(String sigAlg) throws GeneralSecurityException {
		// Maps a signature name, compared ignoring case, to one of twelve hash and signature
		// pairs. SHA-1 pairs with RSA, DSA and ECDSA; SHA-224, SHA-256, SHA-384 and SHA-512 pair
		// with RSA and ECDSA; MD5 pairs only with RSA. Every match passes value 240, and the
		// result keeps the table's spelling as its name. An unknown name throws
		// GeneralSecurityException, which both callers in this class turn into alert 40.
		SignatureAndHashAlgorithm signAlg = null;
		SignatureAndHashAlgorithm.HashAlgorithm hashAlg = null;
		SignatureAndHashAlgorithm.SignatureAlgorithm sigAlgType = null;
		String name = null;
		int value = 0;
		if (sigAlg.equalsIgnoreCase(strings[51])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.MD5;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[51];
		} else if (sigAlg.equalsIgnoreCase(strings[47])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA1;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[47];
		} else if (sigAlg.equalsIgnoreCase(strings[56])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA1;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.DSA;
			value = 240;
			name = strings[56];
		} else if (sigAlg.equalsIgnoreCase(strings[53])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA1;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA;
			value = 240;
			name = strings[53];
		} else if (sigAlg.equalsIgnoreCase(strings[49])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA224;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[49];
		} else if (sigAlg.equalsIgnoreCase(strings[58])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA224;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA;
			value = 240;
			name = strings[58];
		} else if (sigAlg.equalsIgnoreCase(strings[54])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA256;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[54];
		} else if (sigAlg.equalsIgnoreCase(strings[50])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA256;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA;
			value = 240;
			name = strings[50];
		} else if (sigAlg.equalsIgnoreCase(strings[59])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA384;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[59];
		} else if (sigAlg.equalsIgnoreCase(strings[55])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA384;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA;
			value = 240;
			name = strings[55];
		} else if (sigAlg.equalsIgnoreCase(strings[52])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA512;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.RSA;
			value = 240;
			name = strings[52];
		} else if (sigAlg.equalsIgnoreCase(strings[48])) {
			hashAlg = SignatureAndHashAlgorithm.HashAlgorithm.SHA512;
			sigAlgType = SignatureAndHashAlgorithm.SignatureAlgorithm.ECDSA;
			value = 240;
			name = strings[48];
		} else
			throw new GeneralSecurityException(strings[57] + sigAlg);
		signAlg = new SignatureAndHashAlgorithm(hashAlg, sigAlgType, name, value);
		return signAlg;
	}

	// Chooses the client certificate and private key off the handshake thread.
	class KeyChooserTask extends DelegatedTask implements Runnable {
		/**
		 * f holds the chosen chain and g its private key. h and i are the requested key types and
		 * issuers, k records whether the certificate matched a fixed-ECDH type, and l is the
		 * upper-cased signature name of an EC certificate.
		 */
		private X509Certificate[] f;
		private PrivateKey g;
		private String[] h;
		private X500Principal[] i;
		static final String j;
		private boolean k;
		private String l;
		private static final String[] z;

		static {
			// Decodes this task's labels the same way as the outer table, with its own five keys.
			// The first pass (nextCase 3) yields j, the next fills slot 0, and cases 0 to 2 fill
			// slots 1 to 3 before z is published.
			String[] table = new String[4];
			int slot = 0;
			String encoded = "";
			int nextCase = 3;
			String label = null;
			decode: while (true) {
				int current = nextCase;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				boolean decodeNow = length == 1;
				while (true) {
					if (decodeNow) {
						char[] work = chars;
						int at = pos;
						while (true) {
							char c = work[at];
							int key;
							switch (pos % 5) {
							case 0:
								key = 41;
								break;
							case 1:
								key = 47;
								break;
							case 2:
								key = 40;
								break;
							case 3:
								key = 59;
								break;
							default:
								key = 69;
							}
							work[at] = (char) (c ^ key);
							pos++;
							if (limit != 0) {
								break;
							}
							work = chars;
							at = limit;
						}
						decodeNow = false;
						continue;
					}
					if (limit <= pos) {
						break;
					}
					decodeNow = true;
				}
				String decoded = new String(chars).intern();
				switch (current) {
				case 0:
					table[slot] = decoded;
					encoded = "";
					slot = 2;
					nextCase = 1;
					break;
				case 1:
					table[slot] = decoded;
					encoded = "";
					slot = 3;
					nextCase = 2;
					break;
				case 2:
					table[slot] = decoded;
					z = table;
					break decode;
				case 3:
					label = decoded;
					encoded = "";
					nextCase = -1;
					break;
				default:
					table[slot] = decoded;
					encoded = "";
					slot = 1;
					nextCase = 0;
				}
			}
			j = label;
		}

		KeyChooserTask(String[] keyTypes, X500Principal[] issuers) {
			h = keyTypes;
			i = issuers;
		}

		@Override
		public void run() {
			// d becomes 1 at the end of run, so a second call returns at once.
			if (d != 0)
				return;
			X509ExtendedKeyManager xkm = TlsClientHandshaker.this.sslContext.getKeyManager();
			String alias = null;
			// Mirrors the inline alias selection in sendClientKeyExchange. The private key is
			// fetched only when the EC curve check passes, and it goes straight to the session. d
			// = 1 is set whether or not an alias was found, so no alias just leaves both results
			// null.
			alias = xkm.chooseClientAlias(h, i, null);
			if (alias != null) {
				f = xkm.getCertificateChain(alias);
				PublicKey key = f[0].getPublicKey();
				if (key instanceof ECPublicKey) {
					boolean keyable = SupportedGroupsExtension.isSupported(SupportedGroupsExtension.getCurveId(((ECPublicKey) key).getParams()));
					if (!keyable)
						key = null;
					// l is set only for EC keys, and the same type 64, 65 and 66 scan as the
					// inline path sets k.
					l = (f[0].getSigAlgName()).toUpperCase();
					for (int idx = 0; idx < TlsClientHandshaker.this.certificateRequest.types.length; idx++) {
						if ((TlsClientHandshaker.this.certificateRequest.types[idx] == 64) && (l.contains(z[2])))
							break;
						else if ((TlsClientHandshaker.this.certificateRequest.types[idx] == 66) && (l.contains(z[2]))) {
							k = true;
							break;
						} else if ((TlsClientHandshaker.this.certificateRequest.types[idx] == 65) && (l.contains(z[0]))) {
							k = true;
							break;
						}
					}
					if (k && Handshaker.E != null && Debug.isOn(z[1]))
						System.out.println(z[3]);
				}
				if (key != null) {
					g = xkm.getPrivateKey(alias);
					TlsClientHandshaker.this.session.setLocalPrivateKey(g);
				}
			}
			d = 1;
		}

		public PrivateKey c() {
			return g;
		}

		public X509Certificate[] d() {
			return f;
		}

		public boolean e() {
			return k;
		}

		public String f() {
			return l;
		}
	}

	// Checks the server certificate chain with the trust manager off the handshake thread.
	class CertCheckTask extends DelegatedTask implements Runnable {
		/**
		 * f is the server chain, null for anonymous DH, and g is the auth type, set by a() or
		 * derived in run.
		 */
		private X509Certificate[] f;
		private String g;
		static final String h;
		static final String i;
		private static final String[] z;

		static {
			// Same decoding as the outer table: nextCase 3 gives h, 4 gives i, and then slots 0 to
			// 3 fill z.
			String[] table = new String[4];
			int slot = 0;
			String encoded = "";
			int nextCase = 3;
			String firstLabel = null;
			String secondLabel = null;
			decode: while (true) {
				int current = nextCase;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				boolean decodeNow = length == 1;
				while (true) {
					if (decodeNow) {
						char[] work = chars;
						int at = pos;
						while (true) {
							char c = work[at];
							int key;
							switch (pos % 5) {
							case 0:
								key = 119;
								break;
							case 1:
								key = 29;
								break;
							case 2:
								key = 82;
								break;
							case 3:
								key = 54;
								break;
							default:
								key = 32;
							}
							work[at] = (char) (c ^ key);
							pos++;
							if (limit != 0) {
								break;
							}
							work = chars;
							at = limit;
						}
						decodeNow = false;
						continue;
					}
					if (limit <= pos) {
						break;
					}
					decodeNow = true;
				}
				String decoded = new String(chars).intern();
				switch (current) {
				case 0:
					table[slot] = decoded;
					encoded = "";
					slot = 2;
					nextCase = 1;
					break;
				case 1:
					table[slot] = decoded;
					encoded = "";
					slot = 3;
					nextCase = 2;
					break;
				case 2:
					table[slot] = decoded;
					z = table;
					break decode;
				case 3:
					firstLabel = decoded;
					encoded = "";
					nextCase = 4;
					break;
				case 4:
					secondLabel = decoded;
					encoded = "";
					nextCase = -1;
					break;
				default:
					table[slot] = decoded;
					encoded = "";
					slot = 1;
					nextCase = 0;
				}
			}
			h = firstLabel;
			i = secondLabel;
		}

		CertCheckTask(X509Certificate[] certChain) {
			f = certChain;
		}

		void a(String aType) {
			this.g = aType;
		}

		@Override
		public void run() {
			if (d != 0)
				return;
			X509TrustManager tm = TlsClientHandshaker.this.sslContext.getTrustManager();
			// Without an auth type, the RSA_EXPORT rule of processCertificate applies.
			if (g == null) {
				if (TlsClientHandshaker.this.keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT && !TlsClientHandshaker.this.serverKeyExchangeSeen) {
					g = CipherSuite.KeyExchange.K_RSA.name;
				} else {
					g = TlsClientHandshaker.this.keyExchangeAlg.name;
				}
			}
			try {
				// The extended check with host and identification algorithm is used only for a
				// non-null chain and a TrustManagerBase, so the anonymous null chain takes the
				// plain call.
				if (f != null && tm instanceof TrustManagerBase)
					((TrustManagerBase) tm).checkServerTrusted(f.clone(), g, TlsClientHandshaker.this.conn.getPeerHost(), TlsClientHandshaker.this.conn.getEndpointIdentificationAlgorithm());
				else
					tm.checkServerTrusted(f, g);
				d = 1;
			} catch (CertificateException ce) {
				if (Debug.isOn(z[2])) {
					Debug.print(Debug.c, ce.toString());
					ce.printStackTrace();
				}
				// run cannot throw IOException, so an IOException from conn.fatal is caught and
				// only logged, and the failure is reported through error and d = 2 instead. The
				// choice of alert from the message text is the same as in processCertificate.
				try {
					String msg = ce.getMessage();
					if (msg != null) {
						if (msg.contains(z[0]) || msg.contains(z[1])) {
							TlsClientHandshaker.this.conn.fatal((byte) 45, ce);
						}
						if (msg.contains(z[3])) {
							TlsClientHandshaker.this.conn.fatal((byte) 44, ce);
						}
					}
					TlsClientHandshaker.this.conn.fatal((byte) 46, ce);
				} catch (IOException ce2) {
					if (Debug.isOn(z[2])) {
						Debug.print(Debug.c, ce2.toString());
						ce2.printStackTrace();
					}
				}
				// return the wrapped version
				this.error = (IOException) new IOException(ce.getMessage()).initCause(ce);
				d = 2;
			}
		}
	}

	// Creates the ECDH agreement off the handshake thread.
	class EcdhKeyTask extends DelegatedTask implements Runnable {
		ECParameterSpec f;
		SecureRandom g;
		boolean h;
		static final String i;

		static {
			// Decodes a single label into i with the same per-position XOR.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean decodeNow = length == 1;
			while (true) {
				if (decodeNow) {
					char[] work = chars;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
						case 0:
							key = 85;
							break;
						case 1:
							key = 124;
							break;
						case 2:
							key = 54;
							break;
						case 3:
							key = 100;
							break;
						default:
							key = 80;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = chars;
						at = limit;
					}
					decodeNow = false;
					continue;
				}
				if (limit <= pos) {
					String decoded = new String(chars).intern();
					i = decoded;
					break;
				}
				decodeNow = true;
			}
		}

		EcdhKeyTask(ECParameterSpec ecParams, SecureRandom random) {
			f = ecParams;
			g = random;
		}

		@Override
		public void run() {
			if (d != 0)
				return;
			// The agreement goes into the outer ecdhKeyExchange, which continueAfterTasks and
			// ClientKeyExchangeTask read after this task reports done.
			TlsClientHandshaker.this.ecdhKeyExchange = new ECDHCrypt(f, g);
			d = 1;
		}
	}

	// Computes the client key exchange message and the premaster secret off the handshake thread.
	class ClientKeyExchangeTask extends DelegatedTask implements Runnable {
		Message f;
		static final String g;
		private static final String[] z;

		static {
			// nextCase 1 gives g, and then slots 0 and 1 fill z.
			String[] table = new String[2];
			int slot = 0;
			String encoded = "";
			int nextCase = 1;
			String label = null;
			decode: while (true) {
				int current = nextCase;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				boolean decodeNow = length == 1;
				while (true) {
					if (decodeNow) {
						char[] work = chars;
						int at = pos;
						while (true) {
							char c = work[at];
							int key;
							switch (pos % 5) {
							case 0:
								key = 16;
								break;
							case 1:
								key = 28;
								break;
							case 2:
								key = 26;
								break;
							case 3:
								key = 33;
								break;
							default:
								key = 13;
							}
							work[at] = (char) (c ^ key);
							pos++;
							if (limit != 0) {
								break;
							}
							work = chars;
							at = limit;
						}
						decodeNow = false;
						continue;
					}
					if (limit <= pos) {
						break;
					}
					decodeNow = true;
				}
				String decoded = new String(chars).intern();
				switch (current) {
				case 0:
					table[slot] = decoded;
					z = table;
					break decode;
				case 1:
					label = decoded;
					encoded = "";
					nextCase = -1;
					break;
				default:
					table[slot] = decoded;
					encoded = "";
					slot = 1;
					nextCase = 0;
				}
			}
			g = label;
		}

		ClientKeyExchangeTask() throws IOException {
			// For RSA the message, and with it the premaster, is created on the handshake thread
			// at construction, choosing the key as sendClientKeyExchange does. For other suites f
			// stays null and run does the agreement.
			if (TlsClientHandshaker.this.keyExchangeAlg == CipherSuite.KeyExchange.K_RSA || TlsClientHandshaker.this.keyExchangeAlg == CipherSuite.KeyExchange.K_RSA_EXPORT) {
				PublicKey rsaKey = (!TlsClientHandshaker.this.serverKeyExchangeSeen) ? TlsClientHandshaker.this.serverPublicKey : TlsClientHandshaker.this.ephemeralPublicKey;
				f = new RSAClientKeyExchange(TlsClientHandshaker.this.protocolVersion, TlsClientHandshaker.this.activeProtocols.max, TlsClientHandshaker.this.sslContext.getSecureRandom(), rsaKey);
			}
		}

		Message c() {
			return f;
		}

		@Override
		public void run() {
			if (d != 0)
				return;
			SecretKey preMaster = null;
			// A DH agreement is used whenever dhKeyExchange exists, otherwise ECDH with
			// ephemeralPublicKey; both need the DhKeyTask or EcdhKeyTask to have filled those
			// fields first.
			if (this.f != null) {
				preMaster = ((RSAClientKeyExchange) this.f).preMaster;
			} else {
				try {
					preMaster = TlsClientHandshaker.this.dhKeyExchange != null ? TlsClientHandshaker.this.dhKeyExchange.getAgreedSecret(TlsClientHandshaker.this.dhPublicValue, true) : TlsClientHandshaker.this.ecdhKeyExchange.getAgreedSecret(TlsClientHandshaker.this.ephemeralPublicKey);
				} catch (IOException e) {
					// A failed agreement leaves preMaster null, so calculateKeys is skipped and d
					// stays 2 for continueAfterTasks to turn into an SSLException.
					this.error = (IOException) new IOException(e.getMessage()).initCause(e);
					d = 2;
					if (Handshaker.E != null && Debug.isOn(z[1])) {
						Debug.print(Debug.c, z[0]);
					}
				}
			}
			// Keys are derived here, off the handshake thread, and d = 1 then marks success for
			// case 15 of continueAfterTasks.
			if (preMaster != null) {
				TlsClientHandshaker.this.calculateKeys(preMaster, null);
				d = 1;
			}
		}
	}

	// Creates the Diffie-Hellman agreement off the handshake thread.
	class DhKeyTask extends DelegatedTask implements Runnable {
		BigInteger f;
		BigInteger g;
		boolean h;
		static final String i;

		static {
			// Decodes a single label into i with the same per-position XOR.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean decodeNow = length == 1;
			while (true) {
				if (decodeNow) {
					char[] work = chars;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
						case 0:
							key = 77;
							break;
						case 1:
							key = 67;
							break;
						case 2:
							key = 102;
							break;
						case 3:
							key = 124;
							break;
						default:
							key = 9;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = chars;
						at = limit;
					}
					decodeNow = false;
					continue;
				}
				if (limit <= pos) {
					String decoded = new String(chars).intern();
					i = decoded;
					break;
				}
				decodeNow = true;
			}
		}

		DhKeyTask(BigInteger dhP, BigInteger dhG) {
			f = dhP;
			g = dhG;
		}

		@Override
		public void run() {
			if (d != 0)
				return;
			// The agreement uses the server's modulus and base and goes into the outer
			// dhKeyExchange, which ClientKeyExchangeTask and continueAfterTasks read afterwards.
			TlsClientHandshaker.this.dhKeyExchange = new DHCrypt(f, g, TlsClientHandshaker.this.sslContext.getSecureRandom());
			d = 1;
		}
	}
}

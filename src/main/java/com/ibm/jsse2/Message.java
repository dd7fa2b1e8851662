/*
 * Models TLS handshake messages. Each subclass either parses its body from a HandshakeInput in a
 * constructor or is built from local state. It then reports its type code and body length, so that
 * send can write the one-byte type, the three-byte length and the body. Version-dependent layouts
 * branch on ProtocolDefaults codes: from TLS 1.2 a signature travels in a SignatureBlock with its
 * {hash, signature} pair, while earlier versions send a bare signature with a two-byte length.
 * CertificateVerify, Finished and ServerKeyExchange rely on JsseUtil for hashing, SSLv3 padding
 * and vector encoding, and on HandshakeHash for the running transcript.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message (RFC 5246 7.4): parsed from the handshake input (the body; the connection reads the
 * 4-byte header), or built and sent with its header.
 */
abstract class Message {

    /**
     * The handshake type byte that send writes first; each subclass returns its constant, for
     * example 1 for ClientHello and 20 for Finished.
     */
    abstract int messageType();

    // body length, without the header
    abstract int messageLength();

    /**
     * Writes only the body, and its byte count must equal messageLength, because send has already
     * put that length into the header.
     */
    abstract void sendBody(HandshakeOutput out) throws IOException;

    abstract void print(PrintStream out) throws IOException;

    /**
     * Writes the header and then the body; for a Finished with 12 bytes of verify_data this gives
     * the byte 20, the three bytes 0x00000C, and then the 12 bytes.
     */
    void send(HandshakeOutput out) throws IOException {
        out.putInt8(messageType());
        out.putInt24(messageLength());
        sendBody(out);
    }

    /**
     * The major byte comes first on the wire, and the pair (for example 3,3 for TLS 1.2) is handed
     * to forMajorMinor.
     */
    static ProtocolDefaults readVersion(HandshakeInput in) throws IOException {
        int major = in.readInt8();
        return ProtocolDefaults.forMajorMinor(major, in.readInt8());
    }

    static void writeVersion(HandshakeOutput out, ProtocolDefaults v) throws IOException {
        out.putInt8(v.major);
        out.putInt8(v.minor);
    }

    /**
     * Debug form of the version code in four hex digits, or "null" when no version has been set
     * yet.
     */
    static String version(ProtocolDefaults v) {
        return v == null ? "null" : String.format("0x%04x", v.code);
    }

    static String id(SessionId sessionId) {
        return sessionId == null ? "null" : Debug.toString(sessionId.getId());
    }

    /** Certificate (7.4.2, 7.4.6); an empty chain is a client without a certificate. */
    static final class CertificateMsg extends Message {
        /**
         * The chain in the order it was read or given; the first entry is the sender's own
         * certificate.
         */
        private final X509Certificate[] chain;
        /**
         * DER bytes of each certificate, in chain order. messageLength and sendBody work only from
         * this list, so both constructors must fill it.
         */
        private final List<byte[]> encoded = new ArrayList<>();

        /**
         * Reads a three-byte total length, then entries that each have a three-byte length and DER
         * bytes. left drops by 3 plus the length for each entry, so a total of 0 yields an empty
         * chain.
         */
        CertificateMsg(HandshakeInput in) throws IOException {
            int left = in.readInt24();
            List<X509Certificate> certs = new ArrayList<>();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                while (left > 0) {
                    byte[] der = in.readBytes24();
                    left -= 3 + der.length;
                    encoded.add(der);
                    certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
                }
            } catch (CertificateException e) {
                // initCause returns Throwable, hence the cast back to IOException; any certificate
                // that does not parse as X.509 ends the parse as a protocol error.
                throw (IOException) new SSLProtocolException("bad certificate: " + e.getMessage()).initCause(e);
            }
            chain = certs.toArray(new X509Certificate[0]);
        }

        /**
         * Encodes each certificate once here, so that the length and the body later come from the
         * same bytes.
         */
        CertificateMsg(X509Certificate[] chain) throws IOException {
            this.chain = chain;
            try {
                for (X509Certificate cert : chain) {
                    encoded.add(cert.getEncoded());
                }
            } catch (CertificateException e) {
                throw new SSLException("certificate encoding", e);
            }
        }

        X509Certificate[] getCertificateChain() {
            return chain;
        }

        @Override
        int messageType() {
            return 11;
        }

        @Override
        int messageLength() {
            // Starts at 3 for the list length; for example, certificates of 500 and 800 bytes give
            // 3 + 503 + 803 = 1309.
            int n = 3;
            for (byte[] der : encoded) {
                n += 3 + der.length;
            }
            return n;
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            // The list length excludes its own three bytes, so the example writes 1306.
            out.putInt24(messageLength() - 3);
            for (byte[] der : encoded) {
                out.putBytes24(der);
            }
        }

        @Override
        void print(PrintStream out) {
            out.println("Certificate chain, " + chain.length + " certificates");
            for (X509Certificate cert : chain) {
                out.println("  " + cert.getSubjectX500Principal() + " (issuer " + cert.getIssuerX500Principal() + ")");
            }
        }
    }

    /** CertificateRequest (7.4.4). */
    static final class CertificateRequest extends Message {
        // certificate_types: 1 rsa_sign, 2 dss_sign, 64 ecdsa_sign, 65 rsa_fixed_ecdh, 66 ecdsa_fixed_ecdh
        byte[] types;
        // supported_signature_algorithms (TLS 1.2; else null)
        SignatureAlgorithmList signatureAlgorithms;
        /**
         * DER-encoded distinguished names, either read from the peer or taken from the subject
         * principals of the local issuers.
         */
        private final List<byte[]> authorities = new ArrayList<>();

        /**
         * Reads certificate_types. From TLS 1.2 it then reads the signature vector, split into
         * two-byte {hash, signature} pairs, and the loop bound skips a trailing odd byte. Last
         * comes certificate_authorities, where each name has a two-byte length and left counts
         * down to zero.
         */
        CertificateRequest(HandshakeInput in, ProtocolDefaults v) throws IOException {
            types = in.readBytes8();
            if (v.code >= ProtocolDefaults.TLS_12_CODE) {
                byte[] algs = in.readBytes16();
                List<byte[]> pairs = new ArrayList<>();
                for (int i = 0; i + 1 < algs.length; i += 2) {
                    pairs.add(new byte[] { algs[i], algs[i + 1] });
                }
                signatureAlgorithms = new SignatureAlgorithmList(pairs);
            }
            int left = in.readInt16();
            while (left > 0) {
                byte[] name = in.readBytes16();
                left -= 2 + name.length;
                authorities.add(name);
            }
        }

        CertificateRequest(X509Certificate[] issuers, CipherSuite.KeyExchange keyExchange, Collection sigAlgs, ProtocolDefaults v) {
            // Offers rsa_sign, dss_sign and ecdsa_sign as the certificate types.
            types = new byte[] { 1, 2, 64 };
            if (v.code >= ProtocolDefaults.TLS_12_CODE) {
                // A null or empty local list falls back to the default TLS 1.2 pairs. Before TLS
                // 1.2 the field stays null, so no signature vector is counted or sent.
                signatureAlgorithms = sigAlgs == null || sigAlgs.isEmpty() ? JsseUtil.getDefaultSignatureAlgorithms() : SignatureAndHashAlgorithm.toList(sigAlgs);
            }
            for (X509Certificate issuer : issuers) {
                authorities.add(issuer.getSubjectX500Principal().getEncoded());
            }
        }

        /**
         * Decodes each stored name. A malformed DER name makes X500Principal throw
         * IllegalArgumentException, which surfaces as a protocol error.
         */
        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] names = new X500Principal[authorities.size()];
            try {
                for (int i = 0; i < names.length; i++) {
                    names[i] = new X500Principal(authorities.get(i));
                }
            } catch (IllegalArgumentException e) {
                throw (IOException) new SSLProtocolException("bad certificate authority name").initCause(e);
            }
            return names;
        }

        @Override
        int messageType() {
            return 13;
        }

        @Override
        int messageLength() {
            // Counts the type vector with its length byte, the two-byte authorities length, and
            // for TLS 1.2 two length bytes plus two bytes per pair. For example, 3 types, 12 pairs
            // and one 100-byte name give 1+3+2 + 2+24 + 102 = 134.
            int n = 1 + types.length + 2 + (signatureAlgorithms == null ? 0 : 2 + 2 * signatureAlgorithms.getAlgorithms().size());
            for (byte[] name : authorities) {
                n += 2 + name.length;
            }
            return n;
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            out.putBytes8(types);
            if (signatureAlgorithms != null) {
                out.putInt16(2 * signatureAlgorithms.getAlgorithms().size());
                for (Object pair : signatureAlgorithms.getAlgorithms()) {
                    // Each pair is written as its two raw bytes, which matches the length of twice
                    // the count written just above.
                    out.write((byte[]) pair);
                }
            }
            // Sums the authorities vector again in the same way as messageLength, so that the
            // two-byte length matches the names that follow.
            int n = 0;
            for (byte[] name : authorities) {
                n += 2 + name.length;
            }
            out.putInt16(n);
            for (byte[] name : authorities) {
                out.putBytes16(name);
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println("CertificateRequest, types " + Debug.toString(types) + (signatureAlgorithms == null ? "" : ", signatures " + signatureAlgorithms));
            for (X500Principal name : getAuthorities()) {
                out.println("  authority " + name);
            }
        }
    }

    /** CertificateVerify (7.4.8). */
    static final class CertificateVerify extends Message {
        /**
         * Exactly one of block and signature is non-null, chosen by the version; messageLength and
         * sendBody branch on which one it is.
         */
        private final SignatureBlock block; // TLS 1.2, else null
        private final byte[] signature; // before TLS 1.2

        // TLS 1.2 signs the handshake messages with alg; before, the MD5+SHA-1 (RSA) or SHA-1 hash is signed
        CertificateVerify(ProtocolDefaults v, HandshakeHash hash, PrivateKey key, SecretKey master, SecureRandom random,
                SignatureAndHashAlgorithm alg) throws GeneralSecurityException {
            Signature sig;
            // TLS 1.2 signs the raw handshake bytes with the negotiated algorithm and records that
            // algorithm's ids. Earlier versions sign precomputed hashes with a NONEwith algorithm,
            // so the signature does no hashing of its own.
            if (v.code >= ProtocolDefaults.TLS_12_CODE) {
                sig = JsseProviders.getSignature(alg.getName());
                sig.initSign(key, random);
                sig.update(hash.getData());
                block = new SignatureBlock((byte) alg.getHashId(), (byte) alg.getSignatureId(), sig.sign());
                signature = null;
            } else {
                sig = JsseProviders.getSignature(JsseUtil.rawSignature(key.getAlgorithm()));
                sig.initSign(key, random);
                // For RSA the input is the 36-byte concatenation of MD5 and SHA-1, otherwise the
                // 20 bytes of SHA-1. In SSLv3 each hash is first mixed with the master secret.
                sig.update(digest(v, key.getAlgorithm(), hash.md5(), hash.sha(), master));
                block = null;
                signature = sig.sign();
            }
        }

        CertificateVerify(HandshakeInput in, Collection localSigAlgs, ProtocolDefaults v) throws IOException {
            // For TLS 1.2 it reads the block and rejects an algorithm outside the local list
            // before any signature check. Earlier versions read a signature with a two-byte length
            // instead.
            block = v.code >= ProtocolDefaults.TLS_12_CODE ? new SignatureBlock(in) : null;
            if (block != null && !SignatureAlgorithmList.contains(localSigAlgs, block.getCodeString())) {
                throw new SSLProtocolException("unsupported signature algorithm " + block.getCodeString());
            }
            signature = block == null ? in.readBytes16() : null;
        }

        boolean verify(ProtocolDefaults v, HandshakeHash hash, PublicKey key, SecretKey master) throws GeneralSecurityException {
            return verify(v, hash.md5(), hash.sha(), hash.getData(), key, master);
        }

        // md5 and sha hold the handshake messages before this one, all holds their bytes (TLS 1.2)
        boolean verify(ProtocolDefaults v, MessageDigest md5, MessageDigest sha, byte[] all, PublicKey key,
                SecretKey master) throws GeneralSecurityException {
            // TLS 1.2 checks the block against all the handshake bytes, so the digests are not
            // used on this path.
            if (block != null) {
                return block.verifySignature(key, all);
            }
            // Rebuilds the same digest the signer produced and checks it with the NONEwith
            // algorithm for the key type.
            Signature sig = JsseProviders.getSignature(JsseUtil.rawSignature(key.getAlgorithm()));
            sig.initVerify(key);
            sig.update(digest(v, key.getAlgorithm(), md5, sha, master));
            return sig.verify(signature);
        }

        private static byte[] digest(ProtocolDefaults v, String keyAlgorithm, MessageDigest md5, MessageDigest sha,
                SecretKey master) {
            // Only SSLv3 mixes in the master secret. For TLS the secret is null and ssl3Hash
            // returns the plain digest, which resets the MessageDigest it is given.
            byte[] secret = v.code == ProtocolDefaults.SSL_3_CODE ? master.getEncoded() : null;
            byte[] shaHash = JsseUtil.ssl3Hash(v, sha, null, secret);
            // RSA takes MD5 then SHA-1 (16 + 20 = 36 bytes), while DSA and EC take the 20 bytes of
            // SHA-1 alone.
            return keyAlgorithm.equals("RSA") ? JsseUtil.concat(JsseUtil.ssl3Hash(v, md5, null, secret), shaHash) : shaHash;
        }

        @Override
        int messageType() {
            return 15;
        }

        @Override
        int messageLength() {
            // Gives the block's encoded length, or two length bytes plus the signature; a 256-byte
            // signature gives 258.
            return block != null ? block.getEncodedLength() : 2 + signature.length;
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            if (block != null) {
                block.writeTo(out);
            } else {
                out.putBytes16(signature);
            }
        }

        @Override
        void print(PrintStream out) {
            out.println("CertificateVerify" + (block == null ? ", signature " + Debug.toString(signature)
                    : ", " + block.getCodeString() + ", signature " + Debug.toString(block.getPayload())));
        }
    }

    /** ClientHello (7.4.1.2). */
    static final class ClientHello extends Message {
        ProtocolDefaults protocolVersion;
        HelloRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        ExtensionList extensions;
        /**
         * Compression methods, which default to the single null method 0; a parsed hello replaces
         * them with the peer's list.
         */
        private byte[] compression = { 0 };

        // with the extensions every hello of ours carries; the caller sets the session id and suites
        ClientHello(SecureRandom random, ProtocolDefaults v, SessionId sessionId, CipherSuiteList suites) {
            protocolVersion = v;
            this.random = new HelloRandom(random);
            this.sessionId = sessionId;
            cipherSuites = suites;
            extensions = new ExtensionList();
            // Every hello carries supported groups and ec_point_formats. The body 1, 0 of the
            // latter is a one-byte list length followed by the uncompressed format.
            extensions.addExtension(SupportedGroupsExtension.DEFAULT);
            extensions.addExtension(new UnknownExtension(ExtensionType.EC_POINT_FORMATS, new byte[] { 1, 0 }));
            // signature_algorithms is added when no version is given or for TLS 1.2 and later,
            // carrying the default pairs.
            if (v == null || v.code >= ProtocolDefaults.TLS_12_CODE) {
                extensions.addExtension(new SignatureAlgorithmsExtension(SignatureAndHashAlgorithm.valuesOf(JsseUtil.getDefaultSignatureAlgorithms())));
            }
        }

        /**
         * Reads the version, the 32-byte random, the session id, the suite ids and the compression
         * methods. len is the body length, so whatever follows these fields is the extension
         * block.
         */
        ClientHello(HandshakeInput in, int len) throws IOException {
            protocolVersion = readVersion(in);
            random = new HelloRandom(in.readFully(32));
            byte[] id = in.readBytes8();
            sessionId = new SessionId(id);
            byte[] suites = in.readBytes16();
            List<CipherSuite> list = new ArrayList<>();
            for (int i = 0; i + 1 < suites.length; i += 2) {
                // Joins the two bytes big-endian, and the masks stop sign extension; 0xC0, 0x2F
                // gives 0xC02F rather than a negative int.
                list.add(CipherSuite.valueOf((suites[i] & 0xff) << 8 | suites[i + 1] & 0xff));
            }
            cipherSuites = new CipherSuiteList(list);
            compression = in.readBytes8();
            // The fixed part is 2 + 32 + 1 + id + 2 + suites + 1 + methods. A 32-byte id, 10
            // suites (20 bytes) and one method leave len - 91, and when nothing remains the hello
            // sent no extensions.
            int rest = len - (2 + 32 + 1 + id.length + 2 + suites.length + 1 + compression.length);
            extensions = rest > 0 ? new ExtensionList(in) : new ExtensionList();
        }

        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        void setCipherSuites(CipherSuiteList suites) {
            cipherSuites = suites;
        }

        @Override
        int messageType() {
            return 1;
        }

        @Override
        int messageLength() {
            // Follows the same field order as sendBody, counting two bytes for each suite.
            return 2 + 32 + 1 + sessionId.length() + 2 + 2 * cipherSuites.size() + 1 + compression.length + extensions.getLength();
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            writeVersion(out, protocolVersion);
            out.write(random.randomBytes);
            out.putBytes8(sessionId.getId());
            // Suites go out as two-byte ids, so the vector length is twice the count.
            out.putInt16(2 * cipherSuites.size());
            for (CipherSuite suite : cipherSuites.collection()) {
                out.putInt16(suite.id);
            }
            out.putBytes8(compression);
            extensions.writeTo(out);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println("ClientHello, version " + version(protocolVersion) + ", random " + Debug.toString(random.randomBytes) + ", session id "
                    + id(sessionId) + ", cipher suites " + cipherSuites.collection() + ", compression " + Debug.toString(compression));
            extensions.dump(out);
        }
    }

    /** Finished (7.4.9): verify_data over the handshake hash. */
    static final class Finished extends Message {
        /**
         * Fixed sender values that SSLv3 hashes into Finished: the first for the client, the
         * second for the server.
         */
        private static final byte[] SSL3_CLIENT = { 0x43, 0x4C, 0x4E, 0x54 };
        private static final byte[] SSL3_SERVER = { 0x53, 0x52, 0x56, 0x52 };

        private final ProtocolDefaults version;
        private final CipherSuite suite;
        private final byte[] verifyData;

        Finished(ProtocolDefaults v, HandshakeInput in, CipherSuite suite) throws IOException {
            version = v;
            this.suite = suite;
            // Reads 36 bytes in SSLv3 (MD5 16 + SHA-1 20) and otherwise 12 bytes of PRF output.
            verifyData = in.readFully(v.code == ProtocolDefaults.SSL_3_CODE ? 36 : 12);
        }

        // sender: 1 client, 2 server
        Finished(ProtocolDefaults v, HandshakeHash hash, int sender, SecretKey master, CipherSuite suite) {
            version = v;
            this.suite = suite;
            verifyData = verifyData(hash, sender, master);
        }

        // SSLv3: MD5 and SHA-1 hashes with sender and master secret; TLS: PRF over the MD5+SHA-1 hashes
        // (1.0/1.1) or the suite's PRF hash (1.2) of the handshake messages
        private byte[] verifyData(HandshakeHash hash, int sender, SecretKey master) {
            byte[] secret = master.getEncoded();
            if (version.code == ProtocolDefaults.SSL_3_CODE) {
                // Any sender other than 1 gets the server value and the server label.
                byte[] s = sender == 1 ? SSL3_CLIENT : SSL3_SERVER;
                return JsseUtil.concat(JsseUtil.ssl3Hash(version, hash.md5(), s, secret), JsseUtil.ssl3Hash(version, hash.sha(), s, secret));
            }
            // TLS 1.2 hashes the transcript with the suite's PRF hash, while 1.0 and 1.1 join MD5
            // and SHA-1 into 36 bytes. Either seed is stretched by the PRF with the finished label
            // into 12 bytes.
            byte[] seed = version.code >= ProtocolDefaults.TLS_12_CODE ? hash.digest(suite.prfAlg.hashAlg)
                    : JsseUtil.concat(hash.md5().digest(), hash.sha().digest());
            return Handshaker.prf(version, suite, secret, sender == 1 ? "client finished" : "server finished", seed, 12);
        }

        boolean verify(HandshakeHash hash, int sender, SecretKey master) {
            // Recomputes from the local transcript and the master secret, then compares with
            // MessageDigest.isEqual, which also returns false when the lengths differ.
            return MessageDigest.isEqual(verifyData(hash, sender, master), verifyData);
        }

        byte[] getVerifyData() {
            return verifyData;
        }

        @Override
        int messageType() {
            return 20;
        }

        @Override
        int messageLength() {
            return verifyData.length;
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            out.write(verifyData);
        }

        @Override
        void print(PrintStream out) {
            out.println("Finished, verify_data " + Debug.toString(verifyData));
        }
    }

    /** HelloRequest (7.4.1.1). */
    static final class HelloRequest extends Message {
        HelloRequest() {
        }

        /**
         * The body is empty, so there is nothing to read and the input is left untouched.
         */
        HelloRequest(HandshakeInput in) {
        }

        @Override
        int messageType() {
            return 0;
        }

        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void sendBody(HandshakeOutput out) {
        }

        @Override
        void print(PrintStream out) {
            out.println("HelloRequest");
        }
    }

    /** ServerHello (7.4.1.3). */
    static final class ServerHello extends Message {
        ProtocolDefaults protocolVersion;
        HelloRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        ExtensionList extensions;

        /**
         * The caller must set the version, random, session id and suite before sending, because
         * only the extension list starts non-null.
         */
        ServerHello() {
            extensions = new ExtensionList();
        }

        ServerHello(HandshakeInput in, int len) throws IOException {
            protocolVersion = readVersion(in);
            random = new HelloRandom(in.readFully(32));
            byte[] id = in.readBytes8();
            sessionId = new SessionId(id);
            cipherSuite = CipherSuite.valueOf(in.readInt16());
            // The compression method is kept as a single byte, as read.
            compressionMethod = (byte) in.readInt8();
            // Extensions are present only when len exceeds the fixed part 2 + 32 + 1 + id + 2 + 1;
            // with a 32-byte id that is 70.
            extensions = len > 2 + 32 + 1 + id.length + 2 + 1 ? new ExtensionList(in) : new ExtensionList();
        }

        @Override
        int messageType() {
            return 2;
        }

        @Override
        int messageLength() {
            return 2 + 32 + 1 + sessionId.length() + 2 + 1 + extensions.getLength();
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            writeVersion(out, protocolVersion);
            out.write(random.randomBytes);
            out.putBytes8(sessionId.getId());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.writeTo(out);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println("ServerHello, version " + version(protocolVersion) + ", random " + Debug.toString(random.randomBytes) + ", session id "
                    + id(sessionId) + ", cipher suite " + cipherSuite + ", compression " + compressionMethod);
            extensions.dump(out);
        }
    }

    /** ServerHelloDone (7.4.5). */
    static final class ServerHelloDone extends Message {
        ServerHelloDone() {
        }

        ServerHelloDone(HandshakeInput in) {
        }

        @Override
        int messageType() {
            return 14;
        }

        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void sendBody(HandshakeOutput out) {
        }

        @Override
        void print(PrintStream out) {
            out.println("ServerHelloDone");
        }
    }

    /**
     * ServerKeyExchange (7.4.3): the params, then the signature (in TLS 1.2 with its {hash, signature} code) over
     * client_random + server_random + params (none when anonymous).
     */
    abstract static class ServerKeyExchange extends Message {
        /**
         * At most one of these is set: the block for TLS 1.2 and the signature before it. Neither
         * is set for anonymous exchanges, which then send no signature.
         */
        SignatureBlock block; // TLS 1.2
        byte[] signature; // before TLS 1.2

        // the params exactly as on the wire
        abstract byte[] params();

        /**
         * Maps a {hash, signature} pair to a JCA name, and throws rather than return null for an
         * unknown pair.
         */
        static String name(byte[] pair) throws NoSuchAlgorithmException {
            String name = SignatureAlgorithmList.getAlgorithmName(pair);
            if (name == null) {
                throw new NoSuchAlgorithmException("signature algorithm " + Debug.toString(pair));
            }
            return name;
        }

        /**
         * Puts the hash id first and the signature id second, the wire order of a pair.
         */
        static byte[] pair(SignatureAndHashAlgorithm alg) {
            return new byte[] { (byte) alg.getHashId(), (byte) alg.getSignatureId() };
        }

        // pair: the TLS 1.2 algorithm, null for the older signature by key type; no key: anonymous
        void sign(byte[] pair, PrivateKey key, SecureRandom random, byte[] cr, byte[] sr)
                throws GeneralSecurityException {
            // With no key nothing is set, which leaves the exchange anonymous. Otherwise the
            // signature covers the client random, the server random and the params in that order.
            if (key != null) {
                byte[] s = JsseUtil.sign(pair == null ? null : name(pair), key, random, cr, sr, params());
                if (pair == null) {
                    signature = s;
                } else {
                    block = new SignatureBlock(pair[0], pair[1], s);
                }
            }
        }

        /**
         * Must be called after the params have been read, since on the wire the signature follows
         * them.
         */
        void readSignature(HandshakeInput in, ProtocolDefaults v) throws IOException {
            if (v.code >= ProtocolDefaults.TLS_12_CODE) {
                block = new SignatureBlock(in);
            } else {
                signature = in.readBytes16();
            }
        }

        void verify(PublicKey key, byte[] cr, byte[] sr, Collection localSigAlgs) throws GeneralSecurityException {
            // Rejects a TLS 1.2 algorithm outside the local list. A failed check becomes a
            // SignatureException, so a normal return means the signature matched.
            if (block != null && !SignatureAlgorithmList.contains(localSigAlgs, block.getCodeString())) {
                throw new SignatureException("unsupported signature algorithm " + block.getCodeString());
            }
            // With no algorithm name, JsseUtil.verify chooses by key type over the same three
            // parts that were signed.
            if (block != null ? !block.verifySignature(key, JsseUtil.concat(cr, sr, params()))
                    : !JsseUtil.verify(null, key, signature, cr, sr, params())) {
                throw new SignatureException("ServerKeyExchange signature does not verify");
            }
        }

        @Override
        int messageType() {
            return 12;
        }

        @Override
        int messageLength() {
            // For example, 200 bytes of params with a 128-byte signature before TLS 1.2 give 200 +
            // 2 + 128 = 330, and an anonymous exchange gives 200.
            return params().length
                    + (block != null ? block.getEncodedLength() : signature == null ? 0 : 2 + signature.length);
        }

        @Override
        void sendBody(HandshakeOutput out) throws IOException {
            out.write(params());
            if (block != null) {
                block.writeTo(out);
            } else if (signature != null) {
                out.putBytes16(signature);
            }
        }

        void print(PrintStream out, String kind) {
            out.println("ServerKeyExchange, " + kind + ", params " + Debug.toString(params())
                    + (block == null ? "" : ", " + block.getCodeString() + ", signature "
                            + Debug.toString(block.getPayload()))
                    + (signature == null ? "" : ", signature " + Debug.toString(signature)));
        }
    }

    /** ServerKeyExchange with ServerDHParams (dh_p, dh_g, dh_Ys). */
    static class DH_ServerKeyExchange extends ServerKeyExchange {
        /**
         * p, g and y are unsigned big-endian values, kept exactly as they go on the wire.
         */
        private final byte[] p;
        private final byte[] g;
        private final byte[] y;

        // client, anonymous
        DH_ServerKeyExchange(HandshakeInput in, ProtocolDefaults v, boolean exportable) throws IOException, GeneralSecurityException {
            // Reads dh_p, dh_g and dh_Ys in that order, each with a two-byte length.
            p = in.readBytes16();
            g = in.readBytes16();
            y = in.readBytes16();
        }

        // client, signed
        DH_ServerKeyExchange(HandshakeInput in, PublicKey serverKey, byte[] cr, byte[] sr, int len, Collection localSigAlgs,
                ProtocolDefaults v, boolean exportable) throws IOException, GeneralSecurityException {
            // The params are read first and then the signature; verify comes last because it needs
            // both.
            this(in, v, exportable);
            readSignature(in, v);
            verify(serverKey, cr, sr, localSigAlgs);
        }

        // server, signed with sigAlg in TLS 1.2, by key type before
        DH_ServerKeyExchange(DHCrypt dh, PrivateKey key, byte[] cr, byte[] sr, SecureRandom random, SignatureAndHashAlgorithm sigAlg,
                ProtocolDefaults v) throws GeneralSecurityException {
            // Before TLS 1.2 the pair is null, so the signature is the bare form chosen by key
            // type.
            this(dh, key, cr, sr, random, v.code >= ProtocolDefaults.TLS_12_CODE ? pair(sigAlg) : null);
        }

        // server, anonymous
        DH_ServerKeyExchange(DHCrypt dh, ProtocolDefaults v) {
            // unsigned strips the sign byte that BigInteger can add, so a 2048-bit modulus yields
            // 256 bytes rather than 257.
            p = JsseUtil.unsigned(dh.getModulus());
            g = JsseUtil.unsigned(dh.getBase());
            y = JsseUtil.unsigned(dh.getPublicKey());
        }

        DH_ServerKeyExchange(DHCrypt dh, PrivateKey key, byte[] cr, byte[] sr, SecureRandom random, byte[] pair)
                throws GeneralSecurityException {
            // Fills the params through the anonymous constructor first, because sign reads them
            // through params().
            this(dh, null);
            sign(pair, key, random, cr, sr);
        }

        BigInteger getModulus() {
            // Signum 1 reads the bytes as a positive magnitude even when the top bit is set.
            return new BigInteger(1, p);
        }

        BigInteger getBase() {
            return new BigInteger(1, g);
        }

        BigInteger getServerPublicKey() {
            return new BigInteger(1, y);
        }

        @Override
        byte[] params() {
            // For example, a 256-byte p, a 1-byte g and a 256-byte Ys give 2+256 + 2+1 + 2+256 =
            // 519 bytes.
            return JsseUtil.vectors16(p, g, y);
        }

        @Override
        void print(PrintStream out) {
            print(out, "DH");
        }
    }

    /** ServerKeyExchange with ServerECDHParams (RFC 4492 5.4): a named curve and the server's point. */
    static class ECDH_ServerKeyExchange extends ServerKeyExchange {
        private final int curveId;
        private final byte[] point;
        private final ECPublicKey key;

        // client; serverKey null: anonymous (no signature)
        ECDH_ServerKeyExchange(HandshakeInput in, PublicKey serverKey, byte[] cr, byte[] sr, Collection localSigAlgs, ProtocolDefaults v)
                throws IOException, GeneralSecurityException {
            // Curve type 3 is named_curve; any other type, such as explicit curve parameters, is
            // rejected.
            if (in.readInt8() != 3) {
                throw new SSLProtocolException("ServerKeyExchange: only named curves are supported");
            }
            curveId = in.readInt16();
            point = in.readBytes8();
            // Decodes the point against the parameters of the curve that the id names.
            key = ECDHCrypt.decode(ECDHCrypt.params(SupportedGroupsExtension.getCurveOid(curveId)), point);
            // A null server key marks an anonymous exchange, so no signature is read.
            if (serverKey != null) {
                readSignature(in, v);
                verify(serverKey, cr, sr, localSigAlgs);
            }
        }

        // server, signed with sigAlg in TLS 1.2, by key type before; no private key: anonymous
        ECDH_ServerKeyExchange(ECDHCrypt ecdh, PrivateKey privateKey, byte[] cr, byte[] sr, SecureRandom random, SignatureAndHashAlgorithm sigAlg,
                ProtocolDefaults v) throws GeneralSecurityException {
            // A pair is made only for TLS 1.2 with a private key. Otherwise it is null, and with
            // no key sign leaves the exchange unsigned.
            this(ecdh, privateKey, cr, sr, random,
                    v.code >= ProtocolDefaults.TLS_12_CODE && privateKey != null ? pair(sigAlg) : null);
        }

        ECDH_ServerKeyExchange(ECDHCrypt ecdh, PrivateKey privateKey, byte[] cr, byte[] sr, SecureRandom random, byte[] pair)
                throws GeneralSecurityException {
            key = (ECPublicKey) ecdh.getPublicKey();
            // The curve id comes from the key's parameters, and the point is that key's encoding.
            curveId = SupportedGroupsExtension.getCurveId(key.getParams());
            point = ECDHCrypt.encode(key);
            sign(pair, privateKey, random, cr, sr);
        }

        ECPublicKey getPublicKey() {
            return key;
        }

        @Override
        byte[] params() {
            // ECParameters then ECPoint: type 3, a two-byte curve id and a one-byte point length,
            // so a 65-byte point gives 69 bytes.
            byte[] params = new byte[4 + point.length];
            params[0] = 3;
            params[1] = (byte) (curveId >> 8);
            params[2] = (byte) curveId;
            params[3] = (byte) point.length;
            System.arraycopy(point, 0, params, 4, point.length);
            return params;
        }

        @Override
        void print(PrintStream out) {
            print(out, "ECDH curve " + curveId);
        }
    }

    /** ServerKeyExchange with ServerRSAParams: the ephemeral RSA key of RSA_EXPORT (RFC 2246 7.4.3). */
    static final class RSA_ServerKeyExchange extends ServerKeyExchange {
        private final byte[] modulus;
        private final byte[] exponent;
        private final PublicKey key;

        /**
         * Reads the modulus, the exponent and the bare signature, then builds the ephemeral public
         * key. The signature is checked separately by verify, using the certificate key.
         */
        RSA_ServerKeyExchange(HandshakeInput in, PublicKey certKey) throws IOException, GeneralSecurityException {
            modulus = in.readBytes16();
            exponent = in.readBytes16();
            signature = in.readBytes16();
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        }

        /**
         * Server side: encodes the ephemeral key, then signs the randoms and params with the
         * long-term key, choosing the algorithm by key type.
         */
        RSA_ServerKeyExchange(PublicKey ephemeral, PrivateKey signer, HelloRandom cr, HelloRandom sr, SecureRandom random) throws GeneralSecurityException {
            key = ephemeral;
            modulus = JsseUtil.unsigned(((RSAPublicKey) ephemeral).getModulus());
            exponent = JsseUtil.unsigned(((RSAPublicKey) ephemeral).getPublicExponent());
            sign(null, signer, random, cr.randomBytes, sr.randomBytes);
        }

        // checks the signature with the certificate key
        boolean verify(PublicKey certKey, HelloRandom cr, HelloRandom sr) throws GeneralSecurityException {
            // Checks against the same randoms and re-encoded params that the server signed.
            return JsseUtil.verify(null, certKey, signature, cr.randomBytes, sr.randomBytes, params());
        }

        PublicKey getPublicKey() {
            return key;
        }

        @Override
        byte[] params() {
            return JsseUtil.vectors16(modulus, exponent);
        }

        @Override
        void print(PrintStream out) {
            print(out, "RSA");
        }
    }
}

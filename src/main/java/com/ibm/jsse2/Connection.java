package com.ibm.jsse2;

import java.io.IOException;

/**
 * The connection a handshake runs on; the socket and the engine implement it.
 */
interface Connection {

    // fatal alert: sends it, closes the connection and throws an SSLException
    void a(byte description, String message) throws IOException;

    void a(byte description, String message, Throwable cause) throws IOException;

    void a(byte description, Throwable cause) throws IOException;

    // warning alert
    void a(byte description) throws IOException;

    // RFC 5746 verify data of the last handshake
    void a(byte[] clientVerifyData);

    void b(byte[] serverVerifyData);

    // digest of the peer's end-entity certificate, kept for the renegotiation check
    void c(byte[] peerCertificateDigest);

    void d(boolean secureRenegotiation);

    String m();

    int n();

    // host name stored in a new server-side session
    String q();

    // endpoint identification algorithm, null for none
    String r();

    // id of the connection's current session
    SessionId t();

    boolean u();

    byte[] v();

    byte[] w();

    byte[] x();

    // MAC, encrypt with the current write state and send
    void writeRecord(OutputRecord record) throws IOException;

    void changeWriteCiphers(CipherBox cipher, CipherSpec mac);

    void changeReadCiphers(CipherBox cipher, CipherSpec mac);

    void setVersion(ProtocolDefaults version);
}

package com.ibm.jsse2;

import java.io.IOException;

/**
 * The connection a handshake runs on; the socket and the engine implement it.
 */
interface Connection {

    // fatal alert: sends it, closes the connection and throws an SSLException
    void fatal(byte description, String message) throws IOException;

    /**
     * Like fatal(byte, String), with the cause attached.
     */
    void fatal(byte description, String message, Throwable cause) throws IOException;

    void fatal(byte description, Throwable cause) throws IOException;

    // warning alert
    void warning(byte description) throws IOException;

    // RFC 5746 verify data of the last handshake
    void setClientVerifyData(byte[] clientVerifyData);

    void setServerVerifyData(byte[] serverVerifyData);

    // digest of the peer's end-entity certificate, kept for the renegotiation check
    void setPeerCertificateHash(byte[] peerCertificateDigest);

    void setSecureRenegotiation(boolean secureRenegotiation);

    String getPeerHost();

    int getPeerPort();

    // host name stored in a new server-side session
    String getSessionHost();

    // endpoint identification algorithm, null for none
    String getEndpointIdentificationAlgorithm();

    // id of the connection's current session
    SessionId getSessionId();

    boolean isSecureRenegotiation();

    byte[] getClientVerifyData();

    byte[] getServerVerifyData();

    byte[] getPeerCertificateHash();

    // MAC, encrypt with the current write state and send
    void writeRecord(OutputRecord record) throws IOException;

    /**
     * Records written after this call use the new cipher and MAC. The sequence number lives in the
     * CipherSpec, so a new one counts on its own.
     */
    void changeWriteCiphers(CipherBox cipher, CipherSpec mac);

    /**
     * The read-side counterpart, for records read after the call.
     */
    void changeReadCiphers(CipherBox cipher, CipherSpec mac);

    void setVersion(ProtocolDefaults version);
}

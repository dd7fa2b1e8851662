/*
 * Holds the renegotiated_connection bytes of the renegotiation_info extension, either parsed from
 * a handshake or built by joining the client and server verify data of the previous one. The wire
 * form is a two-byte type, a two-byte extension length, a one-byte data length and the data
 * itself, which length() counts as 5 + dataLength.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * renegotiation_info (RFC 5746 3.2): the verify data of the previous handshake.
 */
final class RenegotiationInfoExtension extends HandshakeMessage {

    /**
     * Empty data, as RFC 5746 has it on an initial handshake, where no verify data exists yet.
     */
    static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(new byte[0]);

    /** Length of renegotiated_connection. */
    final int dataLength;

    private final byte[] renegotiatedConnection;

    RenegotiationInfoExtension(HandshakeInput in, int len) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        renegotiatedConnection = in.readBytes8();
        dataLength = renegotiatedConnection.length;
        // The extension length must equal the one-byte length prefix plus the data; for example,
        // 12 data bytes need len 13.
        if (len != dataLength + 1) {
            throw new SSLProtocolException("Bad renegotiation_info extension");
        }
    }

    RenegotiationInfoExtension(byte[] clientVerifyData) {
        this(clientVerifyData, new byte[0]);
    }

    RenegotiationInfoExtension(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        renegotiatedConnection = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, renegotiatedConnection, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, renegotiatedConnection, clientVerifyData.length,
                serverVerifyData.length);
        dataLength = renegotiatedConnection.length;
    }

    byte[] getRenegotiatedConnection() {
        // A copy, so callers cannot change the stored bytes.
        return renegotiatedConnection.clone();
    }

    @Override
    int length() {
        return 5 + dataLength;
    }

    @Override
    void writeTo(HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(dataLength + 1);
        out.putBytes8(renegotiatedConnection);
    }

    @Override
    public String toString() {
        return "Extension " + type + ", renegotiated_connection: " + Debug.toString(renegotiatedConnection);
    }
}

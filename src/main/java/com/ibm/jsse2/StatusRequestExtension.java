/*
 * Reads a status_request body: a zero length is the empty form, otherwise the first byte is the
 * status type and the remaining len - 1 bytes are kept unparsed. writeTo emits the same shape
 * back.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * status_request (RFC 6066 8): empty in a ServerHello, else a status type and its request, kept opaque.
 */
final class StatusRequestExtension extends HandshakeMessage {

    private final int statusType;

    private final byte[] request;

    StatusRequestExtension(HandshakeInput in, int len) throws IOException {
        super(ExtensionType.STATUS_REQUEST);
        // -1 marks the empty form; length and writeTo test request for null instead.
        statusType = len == 0 ? -1 : in.readInt8();
        request = len == 0 ? null : in.readFully(len - 1);
    }

    @Override
    int length() {
        // Four header bytes (type and length), plus one status type byte and the request bytes
        // when present.
        return request == null ? 4 : 5 + request.length;
    }

    @Override
    void writeTo(HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(length() - 4);
        if (request != null) {
            out.putInt8(statusType);
            out.write(request);
        }
    }

    @Override
    public String toString() {
        return "Extension " + type + (request == null ? "" : ", status type: " + statusType
                + ", request: " + Debug.toString(request));
    }
}

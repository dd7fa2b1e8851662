/*
 * Parses and re-encodes the ALPN extension body. The constructor reads the list into raw name byte
 * arrays and checks its lengths. length() and writeTo() rebuild the same wire form from those
 * arrays, and toString() shows the names as UTF-8 text.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * application_layer_protocol_negotiation (RFC 7301 3.1): a list of protocol names.
 */
final class ALPNExtension extends HandshakeMessage {

    private final List<byte[]> protocols = new ArrayList<>();

    private final int listLength;

    ALPNExtension(HandshakeInput in, int len) throws IOException {
        super(ExtensionType.ALPN);
        listLength = in.readInt16();
        int left = listLength;
        while (left > 0) {
            byte[] p = in.readBytes8();
            protocols.add(p);
            // Each entry costs its one length byte plus its bytes, so "h2" and "http/1.1" use 3 +
            // 9 = 12 of listLength.
            left -= 1 + p.length;
        }
        // Entries that run past listLength leave left negative. The extension length len must be
        // exactly the list plus its own two-byte length, e.g. 14 for a list of 12.
        if (left != 0 || listLength + 2 != len) {
            throw new SSLProtocolException("Bad ALPN extension");
        }
    }

    @Override
    int length() {
        // Two bytes of type, two of extension length and two of list length precede the list,
        // matching what writeTo emits.
        return 6 + listLength;
    }

    @Override
    void writeTo(HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(listLength + 2);
        out.putInt16(listLength);
        for (byte[] p : protocols) {
            out.putBytes8(p);
        }
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        protocols.forEach(p -> names.add(new String(p, StandardCharsets.UTF_8)));
        return "Extension " + type + ", protocols: " + names;
    }
}

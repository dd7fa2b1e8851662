/*
 * Tests three parts of the handshake code: the TLS 1.2 PRF against a known output, the assembly of
 * handshake messages from records, and the version range built from protocol names. The reassembly
 * test uses an anonymous Handshaker subclass whose processMessage only logs each message's type
 * and body. It feeds the subclass records that split messages at awkward points, then checks what
 * processMessage received and what reached the handshake hash.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.SSLEngineResult;

import org.junit.jupiter.api.Test;

class HandshakerTest {

    private static final HexFormat HEX = HexFormat.of();

    @Test
    void tls12PrfMatchesPublishedVector() {
        // The arguments are hash name, secret, label, seed and output length; 100 bytes are asked
        // for and compared as hex.
        byte[] out = Handshaker.prf("SHA-256", HEX.parseHex("9bbe436ba940f017b17652849a71db35"), "test label",
                HEX.parseHex("a0ba9f936cda311827a6f796ffd5198c"), 100);
        assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14"
                + "baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a"
                + "5110fff70187347b66", HEX.formatHex(out));
    }

    // messages split over records are put together; a HelloRequest stays out of the handshake hash
    @Test
    void recordsAreSplitIntoMessages() throws Exception {
        List<String> seen = new ArrayList<>();
        // The proxy's handler returns null for every call, so this test only works if
        // processRecord never needs a real connection result.
        Connection conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> null);
        Handshaker hs = new Handshaker(conn, null, new ProtocolList(new String[] { "" }), true, true) {
            @Override
            void processMessage(byte type, int len) throws java.io.IOException {
                seen.add(type + ":" + HEX.formatHex(input.readNBytes(len)));
            }

            @Override
            Message getKickstartMessage() {
                return null;
            }

            @Override
            void handshakeAlert(byte alert) {
            }

            @Override
            SSLEngineResult.HandshakeStatus continueAfterTasks() {
                return null;
            }

            @Override
            SSLEngineResult.HandshakeStatus getHandshakeStatus() {
                return null;
            }
        };
        // Three messages, each a type byte, a 3-byte length and a body: type 0 (4 bytes, no body),
        // type 2 with 3 bytes (7 bytes) and type 11 with 2 bytes (6 bytes), 17 bytes in all.
        byte[] messages = HEX.parseHex("00000000" + "02000003aabbcc" + "0b000002dddd");
        // The cuts fall inside messages: bytes 0–6 hold the type-0 message plus the first 2 header
        // bytes of the type-2 message, and 13–17 hold only the last two header bytes and body of
        // the type-11 message.
        for (int[] range : new int[][] { { 0, 6 }, { 6, 13 }, { 13, 17 } }) {
            hs.processRecord(record(java.util.Arrays.copyOfRange(messages, range[0], range[1])));
        }
        assertEquals(List.of("0:", "2:aabbcc", "11:dddd"), seen);
        // The type-0 message is missing from the hash, which holds only the bytes of the other two
        // messages.
        assertEquals("02000003aabbcc0b000002dddd", HEX.formatHex(hs.handshakeHash.getData()));
        assertFalse(hs.hasPendingInput());
    }

    @Test
    void protocolNamesEnableVersions() {
        ProtocolList all = new ProtocolList(new String[] { "" });
        // A single empty name gives the full range, SSL 3 through TLS 1.2, while the name
        // "TLSv1.2" on its own is rejected.
        assertSame(ProtocolDefaults.SSL_3, all.min);
        assertSame(ProtocolDefaults.TLS_12, all.max);
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1.2" }));
    }

    private static InputRecord record(byte[] body) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // A record header: content type 22 (handshake), version 3.3 and a two-byte body length.
        wire.write(new byte[] { 22, 3, 3, (byte) (body.length >> 8), (byte) body.length });
        wire.write(body);
        InputRecord r = new InputRecord();
        r.readRecord(new ByteArrayInputStream(wire.toByteArray()), null);
        return r;
    }
}

/*
 * Checks that the extension-list parser and writer agree with real wire bytes. The parse and write
 * helpers pass a block through HandshakeInput and HandshakeOutput, so each test can compare bytes
 * in both directions. One test uses a ClientHello from the JDK's own client, one builds a list by
 * hand and reads it back, and one passes blocks whose inner lengths overrun their container. A
 * parsed list must name each wire extension in order, with the right class and body. Writing it
 * back must reproduce the block byte for byte. Lengths that run past their container must raise
 * SSLProtocolException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class ExtensionListTest {

    /**
     * Reads a big-endian unsigned 16-bit value; masking each byte with 255 stops sign extension,
     * so bytes 0x01, 0xF4 give 256 + 244 = 500.
     */
    private static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | b[i + 1] & 255;
    }

    private static ExtensionList parse(byte[] block) throws Exception {
        // The block must begin with the two-byte total length of the extensions that follow, as in
        // a ClientHello.
        return new ExtensionList(new HandshakeInput(new ByteArrayInputStream(block)));
    }

    private static byte[] write(ExtensionList list) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        list.writeTo(new HandshakeOutput(out));
        return out.toByteArray();
    }

    // the extensions block of a ClientHello from the JDK's own client engine
    private static byte[] jdkClientHelloExtensions(String host) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(null, null, null);
        // A host name lets the JDK's engine add a server_name extension, which keepsServerName
        // relies on; with null the engine is made with no peer host.
        SSLEngine engine = host == null ? context.createSSLEngine() : context.createSSLEngine(host, 443);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        // Two ALPN names make the hello carry extension type 16, which must parse as
        // ALPNExtension.
        params.setApplicationProtocols(new String[] { "h2", "http/1.1" });
        engine.setSSLParameters(params);
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // On a fresh client engine, wrapping no application data produces the first ClientHello
        // record in out, starting at offset 0 of its backing array.
        engine.wrap(ByteBuffer.allocate(0), out);
        byte[] b = out.array();
        // 5 + 4 + 2 + 32 = 43 bytes: the record header, the handshake header, client_version and
        // the random.
        int pos = 5 + 4 + 2 + 32; // record and message headers, version, random
        // A one-byte length, then that many session id bytes.
        pos += 1 + b[pos]; // session id
        pos += 2 + u16(b, pos); // cipher suites
        pos += 1 + b[pos]; // compression methods
        // The copy keeps the two-byte total length, so block[0..1] counts the bytes after it.
        return Arrays.copyOfRange(b, pos, pos + 2 + u16(b, pos));
    }

    @Test
    void parsesAndWritesBackJdkClientHello() throws Exception {
        byte[] block = jdkClientHelloExtensions(null);
        ExtensionList list = parse(block);
        List<HandshakeMessage> exts = list.getExtensions();
        List<Integer> seen = new ArrayList<>();
        int k = 0;
        // Each extension is a 2-byte type, a 2-byte length and its body, so i starts past the
        // total length and steps by 4 plus the body length.
        for (int i = 2; i < block.length; i += 4 + u16(block, i + 2)) {
            int type = u16(block, i);
            byte[] body = Arrays.copyOfRange(block, i + 4, i + 4 + u16(block, i + 2));
            // k indexes the parsed list in step with the wire, so the list must keep wire order.
            HandshakeMessage ext = exts.get(k++);
            seen.add(type);
            assertEquals(type, ext.type.id);
            // Only these four types map to their own classes; every other type, such as 11, must
            // come back as UnknownExtension.
            assertEquals(switch (type) {
                case 5 -> StatusRequestExtension.class;
                case 10 -> SupportedGroupsExtension.class;
                case 13 -> SignatureAlgorithmsExtension.class;
                case 16 -> ALPNExtension.class;
                default -> UnknownExtension.class;
            }, ext.getClass());
            if (type == 13) {
                ByteArrayOutputStream pairs = new ByteArrayOutputStream();
                List<String> names = new ArrayList<>();
                for (SignatureAndHashAlgorithm alg : ((SignatureAlgorithmsExtension) ext).getAlgorithms()) {
                    pairs.write(alg.getHashId());
                    pairs.write(alg.getSignatureId());
                    names.add(alg.getName());
                }
                // The body is a two-byte list length followed by one hash byte and one signature
                // byte per algorithm, so the ids read back in order must equal the body minus its
                // first two bytes.
                assertArrayEquals(Arrays.copyOfRange(body, 2, body.length), pairs.toByteArray());
                assertTrue(names.containsAll(List.of("SHA256withRSA", "SHA384withECDSA", "SHA256withDSA")));
            } else if (type == 10) {
                int[] curves = ((SupportedGroupsExtension) ext).getCurveIds();
                // A two-byte list length, then two bytes per curve: a 10-byte body holds 4 curves.
                assertEquals(body.length / 2 - 1, curves.length);
                for (int c = 0; c < curves.length; c++) {
                    assertEquals(u16(body, 2 + 2 * c), curves[c]);
                }
            }
        }
        // Every parsed extension was matched to one on the wire, so the parser added none.
        assertEquals(exts.size(), k);
        assertTrue(seen.containsAll(List.of(5, 10, 11, 13, 16)));
        assertArrayEquals(block, write(list));
        // getLength must count the two-byte prefix too, because the whole backing array is
        // compared with the block.
        ByteBuffer buf = ByteBuffer.allocate(list.getLength());
        list.writeTo(new HandshakeByteBuffer(buf));
        assertArrayEquals(block, buf.array());
    }

    // a server_name whose host name can't be decoded (the charset name is hidden) is kept, not refused
    @Test
    void keepsServerName() throws Exception {
        assertNotNull(parse(jdkClientHelloExtensions("www.example.com")).getExtension(ExtensionType.SERVER_NAME));
    }

    @Test
    void buildsHandshakerExtensions() throws Exception {
        ExtensionList list = new ExtensionList();
        // An empty list writes nothing at all, not even a zero length.
        assertArrayEquals(new byte[0], write(list));
        // The two byte arrays are joined when written, so the parsed extension reports 3 bytes of
        // data, {1, 2, 3}.
        list.addExtension(new RenegotiationInfoExtension(new byte[] { 1, 2 }, new byte[] { 3 }));
        list.addExtension(new UnknownExtension(ExtensionType.EC_POINT_FORMATS, new byte[] { 1, 0 }));
        list.addExtension(SupportedGroupsExtension.DEFAULT);
        ExtensionList back = parse(write(list));
        RenegotiationInfoExtension ri = (RenegotiationInfoExtension) back.getExtension(ExtensionType.RENEGOTIATION_INFO);
        assertEquals(3, ri.dataLength);
        assertArrayEquals(new byte[] { 1, 2, 3 }, ri.getRenegotiatedConnection());
        assertInstanceOf(UnknownExtension.class, back.getExtension(ExtensionType.EC_POINT_FORMATS));
        SupportedGroupsExtension groups = (SupportedGroupsExtension) back.getExtension(ExtensionType.SUPPORTED_GROUPS);
        // The default groups are read back as curve ids 23, 24 and 25.
        assertArrayEquals(new int[] { 23, 24, 25 }, groups.getCurveIds());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(384);
        // A 384-bit key from the default EC generator has secp384r1 parameters, which must map to
        // named group 24.
        int id = SupportedGroupsExtension.getCurveId(((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams());
        assertEquals(24, id);
        assertTrue(SupportedGroupsExtension.isSupported(id) && groups.contains(id));
        assertFalse(SupportedGroupsExtension.isSupported(22));
    }

    @Test
    void refusesLengthsPastTheEnd() {
        // Each block opens with a total length, then one nested length overruns what holds it. In
        // the last block, extension 10 has a 5-byte body 0,4,0,23,0 whose list length 4 needs more
        // than the 3 bytes left.
        byte[][] blocks = {
            { 0, 8, 0, 0x12, 0, 10, 1, 2, 3, 4 }, // extension past the end
            { 0, 20, 0, 13, 0, 4, 0, 2, 4, 1 }, // list past the end
            { 0, 8, 0, 13, 0, 4, 0, 4, 4, 1, 2, 1 }, // algorithms past the extension
            { 0, 9, 0, 10, 0, 5, 0, 4, 0, 23, 0 }, // curves past the extension
        };
        for (byte[] block : blocks) {
            assertThrows(SSLProtocolException.class, () -> parse(block));
        }
    }
}

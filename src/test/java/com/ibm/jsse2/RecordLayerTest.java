/*
 * Tests the record layer in both directions using matching States built from the same fixed keys.
 * OutputRecord adds a MAC and encrypts, InputRecord decrypts and verifies, and texts must survive
 * the round trip for several version, cipher and MAC choices. A single flipped byte must raise
 * BadPaddingException. Other tests cover ByteBuffer decryption, conversion of an SSLv2 ClientHello
 * into a TLS one, including what reaches the handshake hash, the error record for a peer that only
 * speaks SSLv2, and refusal of a disallowed bulk cipher.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordLayerTest {
    /**
     * Content type 23, application data.
     */
    static final byte DATA = 23;

    // both directions' cipher and MAC, from the same keys
    static final class State {
        final CipherBox box;
        final CipherSpec mac;

        State(ProtocolDefaults v, CipherSuite.BulkCipher bc, CipherSuite.MacAlg ma, boolean encrypt)
                throws Exception {
            byte[] k = new byte[bc.keySize];
            // Writer and reader both fill the key with the same byte, so their keys match.
            Arrays.fill(k, (byte) 7);
            // TLS 1.1+ CBC: no IV from the key block (explicit IV per record)
            IvParameterSpec iv = bc.ivSize == 0 || v.code >= ProtocolDefaults.TLS_11.code
                    ? null : new IvParameterSpec(new byte[bc.ivSize]);
            // No key spec is made when the cipher's key size is 0.
            box = bc.newCipher(v, bc.keySize == 0 ? null : new SecretKeySpec(k, bc.algorithm), iv, null, encrypt);
            mac = ma.newMac(v, new SecretKeySpec(new byte[ma.size], "Mac"));
        }
    }

    static byte[] write(ProtocolDefaults v, State w, String... texts) throws Exception {
        OutputRecord r = new OutputRecord(DATA);
        r.setVersion(v);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : texts) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            r.write(b, 0, b.length);
            // The MAC is added to the plaintext before encryption, and reading reverses this as
            // decryptAndVerify.
            r.addMAC(w.mac);
            r.encrypt(w.box);
            r.write(out);
        }
        return out.toByteArray();
    }

    static String read(InputRecord ir, ByteArrayInputStream in, State s) throws Exception {
        // The second stream collects any reply to a peer that only speaks SSLv2, as
        // sslv2OnlyPeerGetsErrorRecord shows.
        ir.readRecord(in, new ByteArrayOutputStream());
        assertEquals(DATA, ir.getContentType());
        ir.decryptAndVerify(s.mac, s.box);
        return new String(ir.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void roundTrip(ProtocolDefaults v, CipherSuite.BulkCipher bc, CipherSuite.MacAlg ma) throws Exception {
        byte[] wire = write(v, new State(v, bc, ma, true), "first record", "", "a second, longer record of data");
        // wire[2] is the minor version byte of the first record header, for example 1 for TLS 1.0.
        assertEquals(v.minor, wire[2]);
        InputRecord ir = new InputRecord();
        ir.setVersion(v);
        // One reader State serves all three records, because cipher state such as the RC4
        // keystream carries from record to record.
        State r = new State(v, bc, ma, false);
        ByteArrayInputStream in = new ByteArrayInputStream(wire);
        assertEquals("first record", read(ir, in, r));
        // An empty record must still round-trip.
        assertEquals("", read(ir, in, r));
        assertEquals("a second, longer record of data", read(ir, in, r));
    }

    @Test
    void recordsRoundTrip() throws Exception {
        roundTrip(ProtocolDefaults.TLS_10, CipherSuite.B_AES_128, CipherSuite.M_SHA);
        roundTrip(ProtocolDefaults.TLS_12, CipherSuite.B_AES_256, CipherSuite.M_SHA256);
        roundTrip(ProtocolDefaults.TLS_12, CipherSuite.B_RC4_128, CipherSuite.M_SHA384);
        roundTrip(ProtocolDefaults.SSL_3, CipherSuite.B_3DES, CipherSuite.M_MD5);
    }

    static void assertTamperedFails(ProtocolDefaults v, CipherSuite.BulkCipher bc, CipherSuite.MacAlg ma, int from)
            throws Exception {
        byte[] wire = write(v, new State(v, bc, ma, true), "some application data, two blocks");
        // from counts back from the end of the wire.
        wire[wire.length - from] ^= 1;
        InputRecord ir = new InputRecord();
        ir.setVersion(v);
        // A MAC mismatch and bad padding must both surface as BadPaddingException.
        assertThrows(BadPaddingException.class,
                () -> read(ir, new ByteArrayInputStream(wire), new State(v, bc, ma, false)));
    }

    @Test
    void tamperedRecordIsRefused() throws Exception {
        // ciphertext byte in the padding block, in an earlier block, then a MAC byte of a stream cipher
        assertTamperedFails(ProtocolDefaults.TLS_10, CipherSuite.B_AES_128, CipherSuite.M_SHA, 1);
        assertTamperedFails(ProtocolDefaults.TLS_12, CipherSuite.B_AES_128, CipherSuite.M_SHA256, 40);
        // RC4 adds no padding, so the last byte is part of the MAC.
        assertTamperedFails(ProtocolDefaults.TLS_12, CipherSuite.B_RC4_128, CipherSuite.M_SHA, 1);
    }

    // a TLS 1.1 CBC record body in a ByteBuffer after its header: decrypt gives the plaintext's length, without the IV
    @Test
    void byteBufferDecryptGivesPlaintextLength() throws Exception {
        byte[] text = "sixteen bytes...".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer bb = ByteBuffer.allocate(64);
        // Five bytes are left in front for a record header.
        bb.position(5);
        // After flip the limit is 5 + 16 = 21, and the position goes back to 5.
        bb.put(text).flip().position(5);
        // The return value is how many bytes encrypt wrote from position 5.
        int len = new State(ProtocolDefaults.TLS_11, CipherSuite.B_AES_128, CipherSuite.M_SHA, true).box.encrypt(bb, DATA);
        bb.limit(5 + len).position(5);
        // decrypt must report 16, the plaintext length without the explicit IV, and leave the
        // plaintext starting at offset 5.
        assertEquals(text.length, new State(ProtocolDefaults.TLS_11, CipherSuite.B_AES_128, CipherSuite.M_SHA, false).box
                .decrypt(bb, 0, DATA));
        assertArrayEquals(text, Arrays.copyOfRange(bb.array(), 5, 5 + text.length));
    }

    /**
     * An SSLv2 ClientHello: a two-byte header with the high bit set over a 15-bit length, then the
     * message. With 3 specs and a 16-byte challenge, len = 9 + 9 + 16 = 34.
     */
    static byte[] v2Hello(int major, int minor, byte[] challenge, int... specs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int len = 9 + specs.length * 3 + challenge.length;
        b.write(0x80 | len >> 8);
        b.write(len);
        // Message type 1, major, minor, a two-byte spec-list length (3 bytes per spec), a two-byte
        // session id length of 0, and a two-byte challenge length.
        b.writeBytes(new byte[] {1, (byte) major, (byte) minor, 0, (byte) (specs.length * 3), 0, 0, 0,
                (byte) challenge.length});
        for (int s : specs) {
            b.writeBytes(new byte[] {(byte) (s >> 16), (byte) (s >> 8), (byte) s});
        }
        b.writeBytes(challenge);
        return b.toByteArray();
    }

    @Test
    void sslv2HelloBecomesTlsClientHello() throws Exception {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 0x5a);
        // two TLS suites and one SSLv2-only kind, which is dropped
        byte[] v2 = v2Hello(3, 1, challenge, 0x00002f, 0x010080, 0x000035);
        HandshakeHash hash = new HandshakeHash();
        OutputRecord hs = new OutputRecord((byte) 22);
        hs.setHandshakeHash(hash);
        InputRecord ir = new InputRecord();
        ir.setOutputRecord(hs);
        ir.readRecord(new ByteArrayInputStream(v2), new ByteArrayOutputStream());

        // Expected ClientHello: type 1, length 43, version 3.1, a random of 16 zero bytes followed
        // by the 16-byte challenge, an empty session id, 4 bytes of suites, and one null
        // compression method. 2 + 32 + 1 + 2 + 4 + 1 + 1 = 43.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] {1, 0, 0, 43, 3, 1});
        body.writeBytes(new byte[16]);
        body.writeBytes(challenge);
        body.writeBytes(new byte[] {0, 0, 4, 0, 0x2f, 0, 0x35, 1, 0});
        byte[] expected = body.toByteArray();
        assertEquals(22, ir.getContentType());
        assertArrayEquals(expected, ir.readAllBytes());
        // the handshake hash gets the v2 message without its two-byte record header
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), hash.getData());
        // and so do the handshake bytes written since the last doHashes
        hs.write(new byte[] {14, 0, 0, 0}, 0, 4);
        hs.doHashes();
        hs.doHashes();
        // The second doHashes adds nothing, so the hash is the v2.length - 2 bytes of the message
        // plus the 4 written ones, and the type byte 14 follows right after the message bytes.
        assertEquals(v2.length + 2, hash.getData().length);
        assertEquals(14, hash.getData()[v2.length - 2]);
    }

    @Test
    void sslv2OnlyPeerGetsErrorRecord() {
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Version 0.2 with only an SSLv2 cipher kind, so no TLS ClientHello can be made.
        byte[] v2 = v2Hello(0, 2, new byte[16], 0x010080);
        assertThrows(SSLException.class,
                () -> new InputRecord().readRecord(new ByteArrayInputStream(v2), back));
        // The reply is a two-byte header with the high bit set and length 3, then message type 0
        // and the two-byte code 1.
        assertArrayEquals(new byte[] {(byte) 0x80, 3, 0, 0, 1}, back.toByteArray());
    }

    @Test
    void bulkCipherNotAllowedIsRefused() {
        // With TLS 1.2 and a 16-byte AES key, newCipher for the GCM bulk cipher must throw
        // NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> CipherSuite.B_AES_128_GCM.newCipher(
                ProtocolDefaults.TLS_12, new SecretKeySpec(new byte[16], "AES"), null, null, true));
    }
}

/*
 * Signs a short string with a fresh EC key and encodes the signature as a SignatureBlock through
 * HandshakeOutput. It then checks that the encoding starts with the block's two code bytes and has
 * the length the block reports. Finally it reads the encoding back through HandshakeInput and
 * checks that the signature still verifies.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The sending side, which the handshake tests don't reach: our server's signed key exchange is never chosen. */
class SignatureBlockTest {

    @Test
    void writesItsCodeAndLengthThenReadsBack() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        byte[] data = "server params".getBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(kp.getPrivate());
        signer.update(data);
        SignatureBlock sent = new SignatureBlock((byte) 4, (byte) 3, signer.sign());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sent.writeTo(new HandshakeOutput(out));
        byte[] encoded = out.toByteArray();
        assertArrayEquals(new byte[] { 4, 3 }, Arrays.copyOf(encoded, 2));
        // getEncodedLength must count the code bytes and every other byte writeTo emits, or it
        // will not equal the written length.
        assertEquals(encoded.length, sent.getEncodedLength());
        assertTrue(new SignatureBlock(new HandshakeInput(new ByteArrayInputStream(encoded))).verifySignature(kp.getPublic(), data));
    }
}

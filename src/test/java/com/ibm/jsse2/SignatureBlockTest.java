package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SignatureBlockTest {

    @Test
    void verifiesWithItsAlgorithmCode() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        byte[] data = "server params".getBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(kp.getPrivate());
        signer.update(data);
        byte[] sig = signer.sign();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SignatureBlock("SHA256withECDSA", sig).writeTo(new HandshakeOutput(out));
        byte[] encoded = out.toByteArray();
        assertArrayEquals(new byte[] { 4, 3 }, Arrays.copyOf(encoded, 2));
        SignatureBlock block = new SignatureBlock(new HandshakeInput(new ByteArrayInputStream(encoded)));
        assertTrue(block.verifySignature(kp.getPublic(), data));
        assertFalse(block.verifySignature(kp.getPublic(), "other params".getBytes()));
        // a signature over the same data, under another code
        assertThrows(GeneralSecurityException.class,
                () -> new SignatureBlock((byte) 4, (byte) 1, sig).verifySignature(kp.getPublic(), data));
        assertThrows(GeneralSecurityException.class,
                () -> new SignatureBlock((byte) 8, (byte) 4, sig).verifySignature(kp.getPublic(), data));
    }
}

/*
 * Reads and writes a signature in handshake form: one byte, a second byte, then the payload with a
 * two-byte length prefix. The two bytes map to and from a code string through ByteEncoding, and
 * verifySignature uses that string to get a Signature from JsseProviders. Both writeTo overloads
 * and the reading constructor must keep the same field order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

// A signature value together with its two-byte signature algorithm identifier.

final class SignatureBlock {

    private byte majorVersion;

    private byte minorVersion;

    private byte payload[];

    /**
     * Copies the payload, so later changes to the caller's array don't affect this block.
     */
    SignatureBlock(byte major, byte minor, byte payload[]) {

        this.majorVersion = major;
        this.minorVersion = minor;
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    SignatureBlock(String codePoint, byte payload[]) {

        // Uses the first two encoded bytes; an encoding shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        byte version[] = ByteEncoding.encode(codePoint);
        this.majorVersion = version[0];
        this.minorVersion = version[1];
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    SignatureBlock(HandshakeInput in) throws IOException {
    
        // Field order must match writeTo.
        this.majorVersion = (byte) in.readInt8();
        this.minorVersion = (byte) in.readInt8();
        payload = in.readBytes16();
        // When this debug option is on, prints the payload length and a hex dump of the payload.
        if (Debug.isOn(strings[1])) {
            System.out.println(strings[0] + payload.length);
            HexDumpEncoder dump = new HexDumpEncoder();
            System.out.println(dump.encode(payload));
        }
    }

    void writeTo(HandshakeOutput out) throws IOException {

        out.writeInt8(majorVersion);
        out.writeInt8(minorVersion);
        out.writeBytes16(payload);
    }

    void writeTo(HandshakeByteBuffer buf) throws IOException {

        buf.writeInt8(majorVersion);
        buf.writeInt8(minorVersion);
        buf.writeBytes16(payload);
    }

    int getEncodedLength() {

        // One byte each for the two identifier bytes, two for the length prefix, then the payload.
        // Example: a 256-byte payload gives 260.
        return 4 + payload.length;
    }

    String getCodeString() {

        byte version[] = new byte[2];

        version[0] = majorVersion;
        version[1] = minorVersion;
        return ByteEncoding.decode(version);
    }

    byte[] getPayload() {
        return payload;
    }

    /**
     * Returns false when the payload doesn't verify over contents with the key; provider and key
     * errors surface as GeneralSecurityException.
     */
    boolean verifySignature(PublicKey publicKey, byte contents[]) throws GeneralSecurityException {

        Signature signature = JsseProviders.getSignature(getCodeString());

        signature.initVerify(publicKey);
        signature.update(contents);
        return signature.verify(getPayload());
    }

    private static final String strings[];

    static {
        // Two slots, filled in order s[0] then s[1]; unlike the other classes this table is not
        // passed through a transformChars step.
        String s[] = new String[] {
            "", ""
        };
        String tmp = "";
        int i = -1;
        do {
                        String AccSet = SignatureBlock.charsToString(tmp.toCharArray());
                        switch (i) {
                                case 0: s[1]=AccSet; strings = s; break;
                                default:
                                        s[0]=AccSet; tmp=""; i=0; continue;
                        }
                        break;
                } while(true);
            }

    /**
     * XORs each character, in place, with a key picked by its position modulo 5, then interns the
     * result.
     */
    private static String charsToString(char chars[]) {

        char tmp[] = chars;
        for (int i = 0; i < tmp.length; i++) {
            switch (i % 5) {
                case 0: tmp[i] ^= (char) 18; break;
                case 1: tmp[i] ^= (char) 87; break;
                case 2: tmp[i] ^= (char) 45; break;
                case 3: tmp[i] ^= (char) 57; break;
                case 4: tmp[i] ^= (char) 107; break;
            }
        }
        return new String(tmp).intern();
    }
}

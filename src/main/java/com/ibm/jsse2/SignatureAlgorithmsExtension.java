/*
 * Holds the hash and signature pairs of a signature_algorithms extension. The pairs come either
 * from a local collection for sending or from parsing the peer's bytes. Both writers emit the
 * type, the extension length, the list length, then one hash byte and one signature byte per
 * algorithm.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLProtocolException;

/**
 * This class represents a signature_algorithms hello extension.
 */
@SuppressWarnings("nls")
final class SignatureAlgorithmsExtension extends HandshakeMessage {
    /**
     * Keeps the order of the input collection or of the wire, and both writeTo methods emit the
     * pairs in that order.
     */
    private Collection<SignatureAndHashAlgorithm> algorithms;

    /**
     * Byte length of the algorithm list alone, not counting its own 2-byte length field.
     */
    private int dataLength;

    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    SignatureAlgorithmsExtension(
            Collection<SignatureAndHashAlgorithm> algorithmsIn) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        // Copies the collection, so later changes to the caller's collection do not alter this
        // message.
        algorithms = new ArrayList<SignatureAndHashAlgorithm>(algorithmsIn);
        dataLength = SignatureAndHashAlgorithm.getEncodedSize() * algorithms.size();
    }

    SignatureAlgorithmsExtension(HandshakeInput handshakeIn, int messageLength)
            throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        dataLength = handshakeIn.readInt16();
        // messageLength covers the 2-byte list length plus the list, so messageLength 10 needs
        // dataLength 8. An empty list is rejected.
        if ((dataLength == 0) || (dataLength + 2 != messageLength)) {
            throw new SSLProtocolException(
                    strings[1] + type + strings[2]);
        }
        algorithms = new ArrayList<SignatureAndHashAlgorithm>();
        int little = dataLength;

        /*
         * If this was a properly encoded message, little will equal 0 after
         * processing every byte of algorithm data.
         */
        int id = 0;
        // Each pair takes two bytes. An odd dataLength such as 7 reads three pairs, leaves 1, and
        // is rejected below.
        while (little > 1) {
            int hashId = handshakeIn.readInt8();
            int signatureId = handshakeIn.readInt8();

            SignatureAndHashAlgorithm ourAlg = SignatureAndHashAlgorithm
                    .valueOf(hashId, signatureId, ++id);
            algorithms.add(ourAlg);
            little -= 2; // we've read in two bytes.
        }

        if (little != 0) {
            throw new SSLProtocolException(strings[0]);
        }

    }

    Collection<SignatureAndHashAlgorithm> getAlgorithms() {
        return algorithms;
    }

    /**
     * Overall length is 6 + dataLength. 2 for type, 2 for the extension
     * length and 2 for the length of the algorithm data.
     */
    @Override
    int length() {
        // For example, dataLength 8 gives 14.
        return 6 + dataLength;
    }

    @Override
    void writeTo(HandshakeOutput handshakeoutput) throws IOException {
        handshakeoutput.putInt16(type.id);
        // The extension length counts the 2-byte list length field plus the list itself.
        handshakeoutput.putInt16(dataLength + 2);
        handshakeoutput.putInt16(dataLength);
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            handshakeoutput.putInt8(algorithm.getHashId());
            handshakeoutput.putInt8(algorithm.getSignatureId());
        }
    }

    @Override
    void writeTo(HandshakeByteBuffer handshakebytebuffer)
            throws IOException {
        // Mirrors the HandshakeOutput writer byte for byte, so a change to the layout must be made
        // in both.
        handshakebytebuffer.putInt16(type.id);
        handshakebytebuffer.putInt16(dataLength + 2);
        handshakebytebuffer.putInt16(dataLength);
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            handshakebytebuffer.putInt8(algorithm.getHashId());
            handshakebytebuffer.putInt8(algorithm.getSignatureId());
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        boolean start = false;
        for (SignatureAndHashAlgorithm alg : algorithms) {
            
            // strings[5] goes between names, never before the first one.
            if (start)
                sb.append(strings[5] + alg.getName());
            else {
                sb.append(alg.getName());
                start = true;
            }
        }
        
        return strings[3] + type + strings[4] + sb ;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Each character is XORed with a key taken from its position modulo 5; empty input returns
        // at once and the result is interned.
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return "";
        }
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}

/*
 * Holds the extensions of a TLS handshake message, either parsed from a HandshakeInput or
 * collected through addExtension, and writes them back with a two-byte total-length prefix. The
 * parsing constructor picks a concrete class for each extension by its type, falling back to
 * UnknownExtension. encodedLength caches the wire size including the prefix; addExtension marks it
 * stale with -1 and getLength rebuilds it from each extension's own getLength. An empty list is
 * written as nothing at all, not even the prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ExtensionList {

    /**
     * Starts as the immutable shared empty list, which addExtension swaps for an ArrayList before
     * its first add.
     */
    private List<HandshakeMessage> extensions;

    /**
     * A value of -1 means stale and is recomputed on demand; 0 means an empty list that writes no
     * bytes.
     */
    private int encodedLength;

    ExtensionList() {

        extensions = Collections.emptyList();
    }
    
    ExtensionList(HandshakeInput input) throws IOException {

        // The prefix counts the bytes of all entries but not its own two bytes, hence the +2
        // stored below.
        int length = input.readInt16();
        extensions = new ArrayList<>();
        encodedLength = length + 2;
        while (length > 0) {

            // Each entry is a two-byte type, a two-byte body length, then a body that the chosen
            // class's constructor reads from the same input.
            int extensionType = input.readInt16();
            int extensionLength = input.readInt16();
            ExtensionType extType = ExtensionType.forId(extensionType);

            HandshakeMessage extension;
            if (extType == ExtensionType.SERVER_NAME) {
                extension = new ServerNameList(input, extensionLength);
            } else if (extType == ExtensionType.SIGNATURE_ALGORITHMS) {
                extension = new SignatureAlgorithmsExtension(input, extensionLength);
            } else if (extType == ExtensionType.SUPPORTED_GROUPS) {
                extension = new SupportedGroupsExtension(input, extensionLength);
            } else if (extType == ExtensionType.ALPN) {
                extension = new ALPNExtension (input, extensionLength);
            } else if (extType == ExtensionType.STATUS_REQUEST) {
                extension = new StatusRequestExtension (input, extensionLength);
            } else if (extType == ExtensionType.RENEGOTIATION_INFO) {
                extension = new RenegotiationInfoExtension(input, extensionLength);
            } else {
                extension = new UnknownExtension(input, extensionLength, extType);
            }
            extensions.add(extension);

            // Takes off the four header bytes plus the body. Example: a declared total of 9 with
            // one entry whose body is 5 gives 9 - (4 + 5) = 0 and the loop ends; a body of 6 gives
            // -1, which ends the loop and fails the check below.
            length -= 4 + extensionLength;
        }

        // A declared total that doesn't match the entries it contains is rejected as a protocol
        // error.
        if (length != 0)
            throw new SSLProtocolException(protocolError);
    }

    List<HandshakeMessage> getExtensions() {

        return extensions;
    }

    void addExtension(HandshakeMessage ext) {

        // Also catches the immutable list set by the no-argument constructor, which cannot be
        // added to.
        if (extensions.isEmpty())
            extensions = new ArrayList<>();

        extensions.add(ext);
        encodedLength = -1;
    }

    HandshakeMessage getExtension(ExtensionType extType) {

        // Returns the first extension whose type matches by identity, or null when none does.
        for (HandshakeMessage ext : extensions)
            if (ext.type == extType)
                    return ext;

        return null;
    }

    int getLength() {
    
        if (encodedLength >= 0)
            return encodedLength;
        
        if (extensions.isEmpty()) {
            encodedLength = 0;
        } else {

            // Two bytes for the prefix, plus each extension's own encoded size.
            encodedLength = 2;
            for (HandshakeMessage ext : extensions)
                encodedLength += ext.getLength();
        }

        return encodedLength;
    }

    void writeTo(HandshakeOutput output) throws IOException {

        int length = getLength();
        if (length == 0)
            return;

        // Writes length - 2 because the prefix does not count itself, matching how the parser
        // reads it.
        output.writeInt16(length - 2);
        for (HandshakeMessage ext : extensions)
            ext.writeTo(output);
    }

    /**
     * Mirrors the HandshakeOutput version; the two must produce identical bytes.
     */
    void writeTo(HandshakeByteBuffer out) throws IOException {
    
        int length = getLength();
        if (length == 0)
            return;
        
        out.writeInt16(length - 2);
        for (HandshakeMessage ext : extensions)
            ext.writeTo(out);
    }

    void dump(PrintStream output) throws IOException {
    
        for (HandshakeMessage ext : extensions)
            output.println(ext.toString());
    }
    
    static final Debug debug;

    private static final String protocolError;

    // Single-character strings get an extra XOR on their only character
    private static char[] transformChars(String chars) {
        char ret[] = chars.toCharArray();
        if (ret.length == 1)
            ret[0] ^= (char) 13;
        return ret;
    }

    private static String charsToString(char chars[]) {
        char tmp[] = chars;
        for (int i = 0; i < tmp.length; i++) {
            switch (i % 5) {
                case 0: tmp[i] ^= (char) 74; break;
                case 1: tmp[i] ^= (char) 18; break;
                case 2: tmp[i] ^= (char) 18; break;
                case 3: tmp[i] ^= (char) 4; break;
                case 4: tmp[i] ^= (char) 13; break;
            }
        }
        return new String(tmp).intern();
    }
    static {
        protocolError = ExtensionList.charsToString(ExtensionList.transformChars(""));
        debug = Debug.getInstance(ExtensionList.charsToString(ExtensionList.transformChars("")));
    }
}

package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class CipherBox {

    static final CipherBox NULL_BOX;
    // debugging support
    private final static Debug debug;
    private final ProtocolDefaults version;
    private final Cipher cipher;
    private final SecretKey key;
    private int blockSize;
    private final boolean explicitNonce;
    private SecureRandom random;
    private AlgorithmParameterSpec ivSpec;
    private SequenceCounter sequence;
    static final int TAG_SIZE = 16;
    private static Hashtable<Integer, IvParameterSpec> ivCache;
    private static final String[] strings;

    private CipherBox() {
        this.version = ProtocolDefaults.MINIMUM_TLS;
        this.cipher = null;
        this.explicitNonce = false;
        this.key = null;
    }

    static {
        // decode the string table
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        String[] table = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            table[i] = decode(toChars(encoded[i]));
        }
        strings = table;

        NULL_BOX = new CipherBox();
        debug = Debug.getInstance(decode(toChars("")));
    }

/*
 *           INSTANCE FACTORY
 */

    private CipherBox(ProtocolDefaults version,
            CipherSuite.BulkCipher cipherSuite, SecretKey key,
            IvParameterSpec iv, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        try {
            this.version = version;
            cipher = JsseProviders.getCipher(cipherSuite.transformation);

            this.key = key;
            int opmode;

            if (encrypt) {
                opmode = Cipher.ENCRYPT_MODE;
            } else {
                opmode = Cipher.DECRYPT_MODE;
            }

            explicitNonce = cipherSuite.explicitNonce;

            if (random == null) {
                random = JsseProviders.getSecureRandom();
            }
            this.random = random;

            if ((iv == null) && (cipherSuite.ivSize != 0)) {
                // use a zeroed out IV for decryption
                // with TLS 1.1 and later
                if (opmode == Cipher.DECRYPT_MODE) {
                    if (version.code >= ProtocolDefaults.TLS_11.code) {
                        iv = zeroIv(cipherSuite.ivSize);
                    }
                }
            }
            this.ivSpec = iv;

            if (!isGcm(cipher)) {
                cipher.init(opmode, key, iv, random);
                if (debug != null && Debug.isOn(strings[9])) {
                    System.out.println(strings[6] + cipherSuite.transformation
                            + strings[2] + cipher.getProvider());

                }
            } else {
                byte[] emptyNonce = {
                };

                byte[] aadTemp = { 1, 1, 1, 1, 1, 1 };
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_SIZE * 8,
                        emptyNonce);
                gcmSpec.setAAD(aadTemp, 0, aadTemp.length);

                cipher.init(opmode, key, gcmSpec);
            }

            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0; // stream ciphers who need no block_size
            }

            if ((version.code >= ProtocolDefaults.TLS_11.code)
                    && isGcm(cipher)) {
                sequence = new SequenceCounter();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            // catch unexpected exceptions
            throw new NoSuchAlgorithmException(strings[24] + cipherSuite, e);
        } catch (ExceptionInInitializerError e) {
            // catch unexpected exceptions
            throw new NoSuchAlgorithmException(strings[24] + cipherSuite, e);
        }
    }

    static CipherBox getInstance(ProtocolDefaults protocolVersion,
            CipherSuite.BulkCipher cipherSuite, SecretKey key,
            IvParameterSpec ivSpec, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        if (!cipherSuite.allowed) {
            throw new NoSuchAlgorithmException(strings[32] + cipherSuite);
        }

        if (cipherSuite == CipherSuite.NULL_CIPHER) {
            return NULL_BOX;
        } else {
            return new CipherBox(protocolVersion, cipherSuite, key,
                    ivSpec, random, encrypt);
        }
    }

    private static IvParameterSpec zeroIv(int ivSize) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }

        IvParameterSpec iv = ivCache.get(ivSize);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[ivSize]);
            ivCache.put(ivSize, iv);
        }

        return iv;
    }

/*
 *          ENCRYPTION AND DECRYPTION
 */

    /**
     * Encrypt the data in the buffer, and return the length of the resulting
     * data.
     */
    int encrypt(byte buf[], int offset, int length, byte contentType) {
        if (cipher == null) {
            return length;
        }

        if (isGcm(cipher)) {
            return sealGcm(buf, offset, length, contentType);
        } else {
            try {
                if (blockSize != 0) {
                    if (version.code >= ProtocolDefaults.TLS_11.code) {
                        // TLS 1.1 and later

                        // generate a random for the explicit IV
                        byte[] prebuffer = new byte[blockSize];
                        random.nextBytes(prebuffer);

                        System.arraycopy(buf, offset, buf,
                                offset + prebuffer.length, length);
                        System.arraycopy(prebuffer, 0, buf, offset,
                                prebuffer.length);
                        length += prebuffer.length;
                    }
                    length = addPadding(buf, offset, length, blockSize);
                }

                if (debug != null && Debug.isOn(strings[4])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[16] + length);
                    dumpBytes(hd, buf, offset, length);
                }

                int newLen = cipher.update(buf, offset, length, buf, offset);
                if (newLen != length) {
                    throw new RuntimeException(strings[13]
                            + cipher.getProvider().getName());
                }
                return newLen;
            } catch (ShortBufferException e) {
                // cannot happen
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Encrypt the data in the ByteBuffer, and return the length of the
     * resulting data.
     */
    int encrypt(ByteBuffer bb, Byte contentType) {

        int inputLen = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return inputLen;
        }

        // Check if GCM is being used
        if (isGcm(cipher)) {
            return encryptGcmBuffer(bb, contentType.byteValue());
        } else {
            try {
                int startPos = bb.position();

                if (blockSize != 0) {
                    if (version.code >= ProtocolDefaults.TLS_11.code) {
                        // TLS 1.1 and later

                        // generate a random for the explicit IV
                        byte[] prebuffer = new byte[blockSize];
                        random.nextBytes(prebuffer);

                        byte[] oldData = null;
                        int dstLimit = bb.limit();

                        // reset the position and the limit for the explicit IV
                        if (bb.hasArray()) {
                            int oldOffset = bb.arrayOffset();
                            byte[] ab = bb.array();
                            System.arraycopy(ab, startPos + oldOffset,
                                    ab, startPos + oldOffset + prebuffer.length,
                                    dstLimit - startPos);
                            bb.limit(dstLimit + prebuffer.length);
                        } else {
                            oldData = new byte[dstLimit - startPos];
                            bb.get(oldData, 0, dstLimit - startPos);

                            bb.position(startPos + prebuffer.length);
                            bb.limit(dstLimit + prebuffer.length);
                            // copy back the data after the explicit IV
                            bb.put(oldData);
                        }
                        bb.position(startPos);
                        bb.put(prebuffer);

                        // reset the position
                        bb.position(startPos);
                    }
                    inputLen = addPadding(bb, blockSize);
                    bb.position(startPos);
                }

                if (debug != null && Debug.isOn(strings[4])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[16] + inputLen);
                    dumpBuffer(hd, bb);

                    // dumpBuffer(...) moves the buffer position,
                    // we need to reset even for the debugging purpose.
                    bb.position(startPos);
                }
                ByteBuffer inBB = bb.duplicate(); // shared immutable data
                int outputLen = cipher.update(inBB, bb);

                if (bb.position() != inBB.position()) {
                    throw new RuntimeException(strings[15]);
                }

                if (outputLen != inputLen) {
                    throw new RuntimeException(strings[13]
                            + cipher.getProvider().getName());
                }
                // we do not bother to reset the buffer's position
                return outputLen;
            } catch (ShortBufferException e) {
                RuntimeException newexc = new RuntimeException(e.toString());
                newexc.initCause(e);
                throw newexc;
            }
        }
    }

    int encryptGcmBuffer(ByteBuffer bb, byte contentType) {
        int startPos = bb.position();
        int inputLen = bb.remaining();
        int dstLimit = bb.limit();
        // generate the nonce explicit part (8 bytes)
        byte[] nonceExplicit = new byte[8];
        random.nextBytes(nonceExplicit);

        // generate the AAD
        byte[] sn = sequence.toBytes();
        byte[] aad = buildAad(sn, contentType, inputLen);

        // generate a full nonce, always 12 bytes long
        byte[] fixedIV = ((IvParameterSpec) ivSpec).getIV();
        byte[] nonce = buildNonce(fixedIV, nonceExplicit);

        // copy the bytes from the byte buffer to byte array
        byte[] plainText = new byte[dstLimit - startPos];
        for (int i = 0; i < plainText.length; i++) {
            plainText[i] = bb.get(startPos + i);
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[11]);
            System.out.println(strings[10]);
            dumpBytes(hexerdoerder, nonce);
            System.out.println(strings[7]);
            dumpBytes(hexerdoerder, aad);
            System.out.println(strings[3] + inputLen);
            dumpBytes(hexerdoerder, plainText);
        }

        byte[] cipherText = new byte[dstLimit - startPos + TAG_SIZE];

        GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE * 8, nonce);
        spec.setAAD(aad, 0, aad.length);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            cipher.doFinal(plainText, 0, plainText.length, cipherText, 0);
            if (debug != null && Debug.isOn(strings[4])) {
                HexDumpEncoder hexerdoerder = new HexDumpEncoder();
                System.out.println(strings[30]);
                dumpBytes(hexerdoerder, cipherText);
            }
        } catch (Exception e) {
            throw new RuntimeException(strings[8] + e.getMessage());
        }

        // construct a new byte array of explicit nonce + cipherText
        int sizeofResult = nonceExplicit.length + cipherText.length;
        byte[] result = new byte[sizeofResult];
        System.arraycopy(nonceExplicit, 0, result, 0, nonceExplicit.length); // fill nonce
        System.arraycopy(cipherText, 0, result, nonceExplicit.length,
                cipherText.length);

        sequence.increment();

        int newLimit = startPos + result.length;
        // set the position and limit for copying the bytes back
        bb.limit(newLimit);
        bb.position(startPos);
        bb.put(result, 0, result.length);

        bb.position(newLimit);
        return result.length;
    }

    /**
     * Decrypt the data in the buffer, and return the length of the resulting
     * data. The result is stored in the same buffer at the given offset.
     */

    int decrypt(byte buf[], int offset, int len, int tagLen, byte contentType)
            throws BadPaddingException {
        int newlen = len;

        if (cipher == null) {
            return newlen;
        }

        if (isGcm(cipher)) {
            if (len < 8 + TAG_SIZE) {
                throw new BadPaddingException("invalid GCM record length: "
                        + len);
            }
            return openGcm(buf, offset, len, contentType);
        } else {
            try {
                newlen = cipher.update(buf, offset, len, buf, offset);
                if (newlen != len) {
                    throw new RuntimeException(strings[13]
                            + cipher.getProvider().getName());
                }

                if (debug != null && Debug.isOn(strings[4])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    dumpBytes(hd, buf, offset, newlen);
                }

                if (blockSize != 0) {
                    newlen = removePadding(buf, offset, newlen, tagLen,
                            blockSize, version);
                    if (version.code >= ProtocolDefaults.TLS_11.code) {
                        if (newlen < blockSize) {
                            throw new BadPaddingException(strings[14]);
                        }
                        // hide the explicit IV
                        System.arraycopy(buf, offset + blockSize, buf, offset,
                                newlen - blockSize);

                        newlen -= blockSize;
                    }
                } // otherwise, stream cipher
                return newlen;
            } catch (ShortBufferException e) {
                // CANNOT HAPPEN
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Decrypt the data in the ByteBuffer, and return the length of the
     * resulting data.
     */
    int decrypt(ByteBuffer bb, int tagLen, byte contentType)
            throws BadPaddingException {
        int inputLen = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return inputLen;
        }

        if (isGcm(cipher)) {
            if (inputLen < 8 + TAG_SIZE) {
                throw new BadPaddingException("invalid GCM record length: "
                        + inputLen);
            }
            return openGcmBuffer(bb, contentType);
        } else {
            try {
                int startPos = bb.position();
                ByteBuffer inBB = bb.duplicate(); // shared immutable data
                int outLen = cipher.update(inBB, bb);

                if (outLen != inputLen) {
                    throw new RuntimeException(strings[13]
                            + cipher.getProvider().getName());
                }

                if (debug != null && Debug.isOn(strings[4])) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                        System.out.println(strings[12] + outLen);

                        // HexDumpEncoder.encodeBuffer(...) seems to moves
                        // the buffer position, so duplicate a temporary
                        // one for its logging.
                        ByteBuffer tmp = bb.duplicate();
                        tmp.position(startPos);
                        hd.encodeBuffer(tmp, bOut);
                        System.out.println(bOut.toString(strings[0]));
                    } catch (IOException e) {
                    }
                }

                if (blockSize != 0) {
                    bb.position(startPos);
                    outLen = removePadding(bb, tagLen, blockSize, version);
                    if (version.code >= ProtocolDefaults.TLS_11.code) {
                        if (outLen < blockSize) {
                            throw new BadPaddingException(strings[14]);
                        }

                        // hide the explicit IV
                        byte[] oldData = null;
                        int dstLimit = bb.limit();

                        if (bb.hasArray()) {
                            int oldOffset = bb.arrayOffset();
                            byte[] ab = bb.array();
                            System.arraycopy(ab,
                                    startPos + oldOffset + blockSize, ab,
                                    startPos + oldOffset,
                                    dstLimit - startPos - blockSize);
                            bb.limit(dstLimit - blockSize);
                        } else {
                            oldData = new byte[dstLimit - startPos - blockSize];
                            bb.position(startPos + blockSize);
                            bb.get(oldData);
                            bb.position(startPos);
                            // copy back the data without the explicit IV
                            bb.put(oldData);
                            bb.limit(dstLimit - blockSize);
                        }
                        bb.position(bb.limit());
                        outLen -= blockSize;
                    }
                }
                return outLen;
            } catch (ShortBufferException e) {
                RuntimeException newexc = new RuntimeException(e.toString());
                newexc.initCause(e);
                throw newexc;
            }
        }
    }

    private static int addPadding(byte[] buf, int offset, int len,
            int blockSize) {
        int newlen = len + 1;
        // Pad the content to the size of a multiple block.
        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }

        byte pad = (byte) (newlen - len);
        if (buf.length < (newlen + offset)) {
            throw new IllegalArgumentException(strings[25]);
        }

        offset += len;
        for (int i = 0; i < pad; i++) {
            buf[offset++] = (byte) (pad - 1);
        }

        return newlen;
    }

    /**
     * Add the padding bytes in the input ByteBuffer.
     */
    private static int addPadding(ByteBuffer bb, int blockSize) {

        int len = bb.remaining();
        int offset = bb.position();
        int newlen = len + 1;

        // Pad the content to the size of a multiple block.
        if ((newlen % blockSize) != 0) {

            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }

        byte pad = (byte) (newlen - len);

        bb.limit(newlen + offset);

        offset += len;
        for (int i = 0; i < pad; i++) {
            bb.put(offset++, (byte) (pad - 1));
        }
        bb.position(offset);
        bb.limit(offset);

        return newlen;
    }

    /**
     * This method counts the padding bytes, always checking a fixed number
     * of bytes so that the time taken does not depend on the padding.
     *
     * @return an array of integers having exactly two members. The first
     * member indicates the number of missing padding bytes. The second
     * member indicates the number of bytes matching the padding value.
     */
    private static int[] countPaddingBytes(byte[] buf, int offset, int len,
            byte lastByte) {
        // an invalid length, may be tampered
        if (len <= 0) {
            throw new RuntimeException(strings[23]);
        }

        // pad counter
        int numOfMissingPaddingByte = 0;
        // number of bytes matching the padding value
        int totalPaddingBytesChecked = 0;

        // try our best to check all bytes, even if we've found a non padding
        // byte or even if we've found at least one failing check, in order
        // to prevent time based attacks like the padding oracle attack
        int o = 0;
        while (o <= 256) {
            for (int i = 0; i < len && o <= 256; i++, o++) {
                // we check the padding
                if (buf[offset + i] != lastByte) {
                    numOfMissingPaddingByte++;
                } else {
                    totalPaddingBytesChecked++;
                }
            }
        }
        return new int[] { numOfMissingPaddingByte, totalPaddingBytesChecked };
    }

    /**
     * This method counts the padding bytes, always checking a fixed number
     * of bytes so that the time taken does not depend on the padding.
     *
     * @return an array of integers having exactly two members. The first
     * member indicates the number of missing padding bytes. The second
     * member indicates the number of bytes matching the padding value.
     */
    private static int[]
            countPaddingBytes(ByteBuffer bb, byte lastByte) {
        // valid length
        if (!bb.hasRemaining()) {
            throw new RuntimeException(strings[31]);
        }

        // pad counter
        int numOfMissingPaddingByte = 0;
        // number of bytes matching the padding value
        int totalPaddingBytesChecked = 0;

        bb.mark();
        // try our best to check all bytes, even if we've found a non padding
        // byte or even if we've found at least one failing check, in order
        // to prevent time based attacks like the padding oracle attack

        int o = 0;
        while (o <= 256) {

            while (bb.hasRemaining() && o <= 256) {
                if (bb.get() != lastByte) {
                    numOfMissingPaddingByte++;
                } else {
                    totalPaddingBytesChecked++;
                }

                o++;
            }

            bb.reset();
        }

        return new int[] { numOfMissingPaddingByte, totalPaddingBytesChecked };
    }

    private static int removePadding(byte[] buf, int offset, int len,
            int tagLen, int blockSize, ProtocolDefaults protocolVersion)
            throws BadPaddingException {

        int padOffset = offset + len - 1;
        int padding = buf[padOffset] & 0xFF;

        int newlen = len - (padding + 1);
        if ((newlen - tagLen) < 0) {
            countPaddingBytes(buf, offset, len, (byte) (padding & 0xFF));
            throw new BadPaddingException(strings[28] + padding);
        }

        int[] results = countPaddingBytes(buf, offset + newlen, padding + 1,
                (byte) (padding & 0xFF));

        if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[29]);
            }
        } else { // SSLv3
            if (padding > blockSize) {
                throw new BadPaddingException(strings[27]);
            }
        }

        return newlen;
    }

    /**
     * Given the content length, return the length of the output ciphertext.
     */
    int getOutputSize(int inputSize) {
        int outputSize = inputSize;

        if (blockSize != 0) {
            int n = 0;
            outputSize += n;
            outputSize++; // for padding length byte
            // Pad the content to the size of a multiple block.
            if ((outputSize % blockSize) != 0) {
                outputSize += blockSize - 1;
                outputSize -= outputSize % blockSize;
            }
        }

        return outputSize;
    }

    /**
     * Remove the padding from the input ByteBuffer.
     */
    private static int removePadding(ByteBuffer bb, int tagLen, int blockSize,
            ProtocolDefaults protocolVersion) throws BadPaddingException {

        int len = bb.remaining();
        int offset = bb.position();
        int padOffset = offset + len - 1;
        int padding = bb.get(padOffset) & 0xFF;

        int newlen = len - (padding + 1);
        if (newlen - tagLen < 0) {
            countPaddingBytes(bb.duplicate(),
                    (byte) (padding & 0xFF));
            throw new BadPaddingException(strings[28] + padding);
        }

        ByteBuffer dups = bb.duplicate();
        dups.position(offset + newlen);

        int[] result = countPaddingBytes(dups,
                (byte) (padding & 0xFF));

        if (protocolVersion.code >= ProtocolDefaults.TLS_10.code) {
            if (result[0] != 0) {
                throw new BadPaddingException(strings[29]);
            }
        } else { // SSLv3
            if (padding > blockSize) {
                throw new BadPaddingException(strings[27]);
            }
        }

        bb.position(offset + newlen);
        // update the limit if input has changed
        bb.limit(offset + newlen);

        return newlen;
    }

    // Runs the input through the cipher's doFinal(), returning null on failure.
    byte[] doFinal(byte[] in) {
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }

            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(strings[9])) {
                    System.out.println(strings[26]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    boolean isExplicitNonce() {
        return explicitNonce;
    }

    /*
     * Is this a box without a cipher?
     */
    boolean isNull() {
        return this.cipher == null;
    }

    /*
     * Is data sufficient for decryption?
     */
    boolean isSufficient(int macLen, int len) {
        if (!explicitNonce) {
            return (len >= macLen);
        } else {
            // For a block cipher, it is the size of the explicit IV,
            // plus the small fragment, plus the mac tag length.
            if ((len % blockSize) == 0) {
                int i = macLen + 1;

                if (i < blockSize) {
                    i = blockSize;
                }

                if (version.code >= ProtocolDefaults.TLS_11.code) {
                    i += blockSize; // 1 block for IV, >=1 block data & MAC
                }
                return (len >= i);
            }

            return false;
        }
    }

    private int sealGcm(byte buf[], int offset, int len, byte contentType) {

        byte[] pText = new byte[len];
        System.arraycopy(buf, offset, pText, 0, len);

        // generate the nonce explicit part (8 bytes)
        byte[] nonce_explicit = new byte[8];
        random.nextBytes(nonce_explicit);

        // generate the AAD
        byte[] sn = sequence.toBytes();
        byte[] aad = buildAad(sn, contentType, len);
        // generate a full nonce, always 12 bytes long
        byte[] fixedIV = ((IvParameterSpec) ivSpec).getIV();
        byte[] nonce = buildNonce(fixedIV, nonce_explicit);

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[11]);
            System.out.println(strings[10]);
            dumpBytes(hexerdoerder, nonce);
            System.out.println(strings[7]);
            dumpBytes(hexerdoerder, aad);
            System.out.println(strings[3] + len);
            dumpBytes(hexerdoerder, pText);
        }

        byte[] cipherText = new byte[len + TAG_SIZE];

        GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE * 8, nonce);

        spec.setAAD(aad, 0, aad.length);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);

            if (debug != null && Debug.isOn(strings[9])) {
                System.out.println(strings[6]
                        + cipher.getAlgorithm()
                        + strings[2] + cipher.getProvider());
            }
            cipher.doFinal(pText, 0, len, cipherText, 0);

        } catch (Exception e) {
            throw new RuntimeException(strings[8] + e.getMessage());
        }

        // construct a new byte array of explicit nonce + cipherText
        int sizeofResult = len + TAG_SIZE + nonce_explicit.length;
        byte[] response = new byte[(sizeofResult)];
        System.arraycopy(nonce_explicit, 0, response, 0, nonce_explicit.length); // fill nonce

        System.arraycopy(cipherText, 0, response, nonce_explicit.length,
                cipherText.length);

        // overwrite the old array with new contents
        System.arraycopy(response, 0, buf, offset, response.length);

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[5] + cipherText.length);
            dumpBytes(hexerdoerder, cipherText);
        }

        sequence.increment();

        return sizeofResult;
    }

    private int openGcmBuffer(ByteBuffer bb, byte contentType) {

        int startPos = bb.position();
        int limit = bb.limit();

        // Extract the explicit nonce so that we can build a nonce
        // using "full_iv" || "explicit_iv"

        byte[] explicitNonce = new byte[8];
        for (int i = 0; i < explicitNonce.length; i++) {
            explicitNonce[i] = bb.get(startPos + i);
        }

        byte[] fixedIV = ((IvParameterSpec) ivSpec).getIV();
        byte[] nonce = buildNonce(fixedIV, explicitNonce);
        // calculate pure message size :
        // Z (whole content excluding the tag and the explicit nonce)
        int Z = limit - startPos - explicitNonce.length - TAG_SIZE;
        // calculate additional auth data using pseudo header information
        byte[] sn = sequence.toBytes();

        byte[] aad = buildAad(sn, contentType, Z);
        byte[] cipherText = new byte[Z + TAG_SIZE];
        // no need to extract the explicit nonce again
        byte[] recoveredText = new byte[Z];

        // copy the whole cipher text (encrypted data + auth tag),
        // this excludes the explicit nonce
        for (int i = 0; i < (cipherText.length); i++) {
            cipherText[i] = bb.get(startPos + 8 + i);
        }

        try {

            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(
                    TAG_SIZE * 8, nonce);
            gcmParameterSpec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
            if (debug != null && Debug.isOn(strings[9])) {
                System.out.println(strings[6]
                        + cipher.getAlgorithm()
                        + strings[2] + cipher.getProvider());
            }
            cipher.doFinal(cipherText, 0, cipherText.length, recoveredText, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[22] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[20]);
            System.out.println(strings[18]);
            dumpBytes(hexerdoerder, nonce);
            System.out.println(strings[17]);
            dumpBytes(hexerdoerder, aad);
            System.out.println(strings[21] + recoveredText.length);
            dumpBytes(hexerdoerder, recoveredText);
        }

        bb.put(recoveredText, 0, Z);
        bb.limit(startPos + Z);

        sequence.increment();

        return Z;
    }

    private int openGcm(byte buf[], int offset, int len, byte contentType)
            throws BadPaddingException {

        byte[] ct = new byte[len];
        System.arraycopy(buf, offset, ct, 0, len);

        // Extract the explicit nonce so that we can build a nonce
        // using "full_iv" || "explicit_iv"
        byte[] explicitNonce = new byte[8];
        System.arraycopy(
                ct,
                0,
                explicitNonce,
                0,
                explicitNonce.length);

        byte[] fixedIV = ((IvParameterSpec) ivSpec).getIV();
        byte[] nonce = buildNonce(fixedIV, explicitNonce);

        // Remove explicit nonce, it is not part of ciphertext
        byte[] cipherText = new byte[ct.length - explicitNonce.length];
        System.arraycopy(ct, explicitNonce.length, cipherText, 0,
                cipherText.length);

        // calculate additional auth data using pseudo header information
        byte[] sn = sequence.toBytes();

        byte[] aad = buildAad(sn, contentType, cipherText.length
                - TAG_SIZE);
        // we've got everything, we can kick the decryption
        byte[] recoveredText = new byte[cipherText.length - TAG_SIZE];

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[20]);
            System.out.println(strings[18]);
            dumpBytes(hexerdoerder, nonce);
            System.out.println(strings[17]);
            dumpBytes(hexerdoerder, aad);
            System.out.println(strings[19] + cipherText.length);
            dumpBytes(hexerdoerder, cipherText);
        }

        try {
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(
                    TAG_SIZE * 8,
                    nonce);
            gcmParameterSpec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
            if (debug != null && Debug.isOn(strings[9])) {
                System.out.println(strings[6]
                        + cipher.getAlgorithm()
                        + strings[2] + cipher.getProvider());
            }
            cipher.doFinal(cipherText, 0, cipherText.length,
                    recoveredText, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[22] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hexerdoerder = new HexDumpEncoder();
            System.out.println(strings[21] + recoveredText.length);
            dumpBytes(hexerdoerder, recoveredText);
        }

        int sizeofResult = len - explicitNonce.length - TAG_SIZE;

        System.arraycopy(recoveredText, 0, buf, offset, recoveredText.length);

        sequence.increment();

        return sizeofResult;

    }

    // Utility method to check if the Cipher is using GCM mode
    private boolean isGcm(Cipher c) {
        return (c.getAlgorithm().equalsIgnoreCase(strings[33]));
    }

    // calculate additional auth data using pseudo header information
    private byte[] buildAad(byte[] sn, byte ctype, int length) {
        byte[] aad = new byte[13];

        System.arraycopy(sn, 0, aad, 0, sn.length);

        aad[8] = ctype;
        aad[9] = version.major;
        aad[10] = version.minor;
        aad[aad.length - 2] = (byte) (length >> 8);
        aad[aad.length - 1] = (byte) (length);

        return aad;
    }

    // build a full 12-byte "implicit IV || explicit nonce"
    private byte[] buildNonce(byte[] implicitIV, byte[] explicitNonce) {
        byte[] savedNonce = new byte[12];
        int delim = implicitIV.length;

        System.arraycopy(implicitIV, 0, savedNonce, 0, delim);
        System.arraycopy(explicitNonce, 0, savedNonce, delim, 8);

        return savedNonce;
    }

    /*
     * Private debugging routine.
     */
    private static void dumpBytes(HexDumpEncoder hd, byte[] bytes) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        if (bytes == null) {
            System.out.println(strings[1]);
        } else {
            try {
                hd.encodeBuffer(bytes, bOut);
                System.out.println(bOut.toString(strings[0]));
                bOut.reset();
            } catch (IOException e) {
            }
        }
    }

    /*
     * Private debugging routine
     */
    private static void dumpBytes(HexDumpEncoder hd, byte buf[], int offset, int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(buf, offset, bytes, 0, len);

        dumpBytes(hd, bytes);
    }

    private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        if (bb.limit() == 0) {
            System.out.println(strings[1]);
        } else {
            try {
                hd.encodeBuffer(bb, bOut);
                System.out.println(bOut.toString(strings[0]));
                bOut.reset();
            } catch (IOException e) {
            }
        }
    }

    // first step of the string table decoding; single characters get an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length >= 2 || chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x3a;
        return chars;
    }

    // second step of the string table decoding: a repeating five-value mask
    private static String decode(char[] chars) {
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}

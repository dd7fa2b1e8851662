/*
 * Reads incoming SSL/TLS records from a stream into one byte buffer. The first five bytes of the
 * buffer hold the record header and the payload starts at offset 5. readRecord must run first: it
 * completes the header, then either reads the rest of a v3-style record or turns a first-record
 * SSLv2 ClientHello into an equivalent v3 handshake record. decryptAndVerify then decrypts the
 * payload in place, checks its MAC through checkMac and trims the MAC off count. Callers read the
 * payload through the inherited stream methods; flushPending and appendRecord hand the bytes read
 * so far to the OutputRecord, while consume skips bytes without handing them on.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord
extends ByteArrayInputStream
implements RecordStream {
    /**
     * Receives each delivered input byte through update; it must be set with setOutputRecord
     * before deliverBytes runs, or a NullPointerException follows.
     */
    private OutputRecord outputRecord;
    /**
     * Start of the bytes already read from the buffer but not yet delivered; flushPending delivers
     * pos minus flushPos bytes from here.
     */
    private int flushPos;
    /**
     * False until the first record is read; only that record may be in SSLv2 form, and every later
     * one goes to readV3Record.
     */
    boolean readStarted;
    private boolean closed;
    private boolean handshaking;
    private ProtocolDefaults version;
    static final Debug debug = Debug.getInstance(InputRecord.decryptString(InputRecord.xorChars("")));
    /**
     * Bytes of the current record received so far, header included; reset to 0 once a record
     * completes or the stream runs short.
     */
    private int bytesRead;
    /**
     * Body of an SSLv2 ClientHello, kept here until convertClientHello has rewritten it into buf,
     * then cleared.
     */
    private byte[] pendingData;
    // the SSLv2 ERROR record (NO-CIPHER) sent to, and recognized from, an SSLv2-only peer
    private static final byte[] emptyBytes = {(byte) 0x80, 0x03, 0x00, 0x00, 0x01};
    /**
     * Message texts for the methods below, picked by index and built once at class load.
     */
    private static final String[] strings = new String[]{InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars("")), InputRecord.decryptString(InputRecord.xorChars(""))};

    /**
     * pos and count both at 5 mean an empty payload right after the header slot, so available() is
     * 0 until a record is read.
     */
    InputRecord() {
        super(new byte[16921]);
        this.setVersion(ProtocolDefaults.DEFAULT_TLS);
        this.pos = 5;
        this.count = 5;
        this.flushPos = this.count;
        this.bytesRead = 0;
        this.pendingData = null;
    }

    void setVersion(ProtocolDefaults p) {
        this.version = p;
    }

    ProtocolDefaults getVersion() {
        return this.version;
    }

    void resetReadStarted() {
        this.readStarted = false;
    }

    boolean isHandshaking() {
        return this.handshaking;
    }

    void setHandshaking(boolean h) {
        this.handshaking = h;
    }

    byte getContentType() {
        return this.buf[0];
    }

    void setOutputRecord(OutputRecord o) {
        this.outputRecord = o;
    }

    OutputRecord getOutputRecord() {
        return this.outputRecord;
    }

    void decryptAndVerify(CipherSpec ci, CipherBox decrypter) throws BadPaddingException {
        BadPaddingException bp = null;
        int macLen = ci.macLength();
        // Payload length before decryption, header excluded.
        int len = this.count - 5;
        if (!decrypter.isNull()) {
            if (!decrypter.isSufficient(macLen, len)) {
                throw new BadPaddingException(strings[22]);
            }
            // A padding failure is stored in bp, not thrown, so the MAC check below still runs;
            // the first failure recorded is the one thrown at the end. decrypt returns the new
            // payload length, and adding 5 makes count the buffer end again.
            try {
                this.count = decrypter.decrypt(this.buf, 5, len, macLen, this.getContentType()) + 5;
            }
            catch (BadPaddingException e) {
                bp = e;
            }
        }
        if (macLen != 0) {
            // Plaintext length without the MAC; e.g. count 69 and macLen 20 give 44 data bytes at
            // offset 5, with the MAC at 49 to 68.
            int newlen = this.count - macLen - 5;
            if (newlen < 0) {
                // A record too short to hold a MAC records an error here, but a MAC is still
                // computed below on a length taken from the ciphertext.
                if (bp == null) {
                    bp = new BadPaddingException(strings[20]);
                }
                newlen = len - macLen + 5 - 5;
            }
            this.count -= macLen;
            // checkMac returns true on a mismatch; only the first error found is kept.
            if (InputRecord.checkMac(this.getContentType(), this.buf, 5, newlen, ci, false) && bp == null) {
                bp = new BadPaddingException(strings[21]);
            }
            // For explicit-nonce ciphers, extra bytes from offset 0, as many as computeExtraBlocks
            // gives, go through the MAC with updateOnly set and the result is ignored.
            if (decrypter.isExplicitNonce()) {
                int offset = InputRecord.computeExtraBlocks(ci, len, newlen);
                if (offset > this.buf.length) {
                    throw new RuntimeException(strings[23]);
                }
                InputRecord.checkMac(this.getContentType(), this.buf, 0, offset, ci, true);
            }
        }
        if (bp != null) {
            throw bp;
        }
    }

    /**
     * Computes the MAC over buf[offset, offset+len) and compares it with the macLen bytes that
     * follow. Returns true when any byte differs and false when all match; a null MAC or one of
     * the wrong length throws RuntimeException.
     */
    static boolean checkMac(byte type, byte[] buf, int offset, int len, CipherSpec ci, boolean updateOnly) {
        int macLen = ci.macLength();
        byte[] mac = ci.computeMac(type, buf, offset, len, updateOnly);
        if (mac == null || macLen != mac.length) {
            throw new RuntimeException(strings[19]);
        }
        int[] results = InputRecord.compareBytes(buf, offset + len, mac);
        if (results[0] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares every byte of b without stopping at the first difference. results[0] counts
     * differing bytes and results[1] equal ones; a must hold at least aOff + b.length bytes.
     */
    private static int[] compareBytes(byte[] a, int aOff, byte[] b) {
        int[] results = new int[]{0, 0};
        for (int x = 0; x < b.length; ++x) {
            if (a[aOff + x] != b[x]) {
                int[] nArray = results;
                nArray[0] = nArray[0] + 1;
                continue;
            }
            int[] nArray = results;
            nArray[1] = nArray[1] + 1;
        }
        return results;
    }

    /**
     * Example: block length 16 and minimalPaddingLength 1 give minimumPadding 13 - 15 = -2. With
     * total 64 and macAndPad 40, ceil(62/16) - ceil(38/16) = 4 - 3 = 1 block, so 1 + 16 = 17 is
     * returned.
     */
    static int computeExtraBlocks(CipherSpec ci, int total, int macAndPad) {
        int blockSize = ci.blockLength();
        int minimumPadding = blockSize - ci.minimalPaddingLength();
        minimumPadding = 13 - minimumPadding;
        int blocksNeeded = (int)(Math.ceil((double)(total + minimumPadding) / (1.0 * (double)blockSize)) - Math.ceil((double)(macAndPad + minimumPadding) / (1.0 * (double)blockSize)));
        return 1 + blocksNeeded * ci.blockLength();
    }

    /**
     * Moving flushPos along with pos means the skipped bytes never reach the OutputRecord; a zero
     * or negative len changes nothing.
     */
    void consume(int len) {
        if (len > 0) {
            this.pos += len;
            this.flushPos = this.pos;
        }
    }

    /**
     * Delivers the bytes read since the last flush, between flushPos and pos, then marks them
     * delivered; nothing happens if pos has not moved.
     */
    void flushPending() {
        int len = this.pos - this.flushPos;
        if (len > 0) {
            this.deliverBytes(this.buf, this.flushPos, len);
            this.flushPos = this.pos;
        }
    }

    private void deliverBytes(byte[] buf, int off, int len) {
        // With the debug option on, prints the byte count and a hex dump of the range; a failure
        // while dumping is ignored and delivery still happens.
        if (debug != null && Debug.isOn(strings[29])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[30] + len);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(buf, off, len);
                hd.encodeBuffer(bis, bos);
                String hexDump = bos.toString(strings[27]);
                System.out.println(hexDump);
            }
            catch (IOException hd) {
                // empty catch block
            }
        }
        this.outputRecord.update(buf, off, len);
    }

    /**
     * Moves this record's unread bytes down to offset 5 and appends all of ir's unread bytes after
     * them, so both are read as one payload.
     */
    void appendRecord(InputRecord ir) throws IOException {
        this.flushPending();
        // Example: pos 9 and count 20 move 11 unread bytes to offset 5, leaving pos 5 and count
        // 16.
        if (this.pos > 5) {
            int count = this.count - this.pos;
            if (count != 0) {
                System.arraycopy(this.buf, this.pos, this.buf, 5, count);
            }
            this.pos = 5;
            this.flushPos = this.pos;
            this.count = 5 + count;
        }
        int appLen = ir.available();
        int newlen = this.count + appLen;
        // The buffer grows to the exact size needed, keeping the header and the unread bytes.
        if (this.buf.length < newlen) {
            byte[] b = new byte[newlen];
            System.arraycopy(this.buf, 0, b, 0, this.count);
            this.buf = b;
        }
        System.arraycopy(ir.buf, ir.pos, this.buf, this.count, newlen - this.count);
        this.count = newlen;
        int np = ir.flushPos - ir.pos;
        if (this.pos == 5) {
            this.flushPos += np;
            // Setting ir.pos to ir.count marks all of ir's bytes as taken.
            ir.pos = ir.count;
        } else {
            // Reached only when pos was below 5 on entry, as after close sets it to 0.
            throw new SSLProtocolException(strings[13]);
        }
    }

    @Override
    public void close() {
        // closed makes readRecord return at once, and pos and count at 0 make available() 0.
        this.handshaking = false;
        this.closed = true;
        this.mark = 0;
        this.pos = 0;
        this.count = 0;
    }

    /**
     * Loops until len bytes arrive. A negative read result is returned as it is, although
     * bytesRead already counts the bytes read before it. -1 is end of stream, and readRecord turns
     * -2 into an SSLException caused by BufferUnderflowException.
     */
    private int readInto(InputStream in, byte[] buf, int off, int len) throws IOException {
        int tot = 0;
        while (tot < len) {
            int count = in.read(buf, off + tot, len - tot);
            if (count < 0) {
                return count;
            }
            if (debug != null && Debug.isOn(strings[26])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    ByteBuffer bb = ByteBuffer.wrap(buf, off + tot, count);
                    System.out.println(strings[28] + bb.remaining());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    hd.encodeBuffer(bb, bos);
                    String hexDump = bos.toString(strings[27]);
                    System.out.println(hexDump);
                }
                catch (IOException e) {
                    // empty catch block
                }
            }
            tot += count;
            this.bytesRead += count;
        }
        return tot;
    }

    void readRecord(InputStream s, OutputStream o) throws IOException {
        if (this.closed) {
            return;
        }
        // Only reads what the header still lacks, after the bytesRead bytes already stored.
        if (this.bytesRead < 5) {
            int count = this.readInto(s, this.buf, this.bytesRead, 5 - this.bytesRead);
            if (count == -1) {
                throw new EOFException(strings[6]);
            }
            if (count == -2) {
                this.bytesRead = 0;
                this.pos = 5;
                this.count = 5;
                this.flushPos = this.pos;
                throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
            }
            // Once the header read returns, bytesRead must be exactly 5; anything else throws with
            // the count in the message.
            if (this.bytesRead != 5) {
                throw new SSLProtocolException(strings[24] + count);
            }
            this.pos = 5;
            this.count = 5;
            this.flushPos = this.pos;
        }
        if (!this.readStarted) {
            this.readStarted = true;
            // A first byte of 20 to 23 is a v3/TLS content type; any other first byte of the first
            // record is parsed as SSLv2.
            if (this.buf[0] >= 20 && this.buf[0] <= 23) {
                this.readV3Record(s, o);
            } else {
                this.readV2Record(s, o);
            }
        } else {
            this.readV3Record(s, o);
        }
    }

    /**
     * Rejects a code below the minimum or a major number above the maximum. SSL_2 passes only when
     * allowSSL2 is set.
     */
    static void checkVersion(ProtocolDefaults rp, boolean allowSSL2) throws SSLException {
        if (rp.code < ProtocolDefaults.MINIMUM_SUPPORTED.code || (rp.major & 0xFF) > (ProtocolDefaults.MAXIMUM_SUPPORTED.major & 0xFF)) {
            if (allowSSL2 && rp.code == ProtocolDefaults.SSL_2.code) {
                return;
            }
            throw new SSLException(InputRecord.strings[25] + rp);
        }
    }

    private void readV3Record(InputStream s, OutputStream o) throws IOException {
        ProtocolDefaults rp = ProtocolDefaults.forMajorMinor(this.buf[1], this.buf[2]);
        InputRecord.checkVersion(rp, false);
        // Big-endian body length from header bytes 3 and 4; e.g. 0x01 0x00 gives 256.
        int temp = ((this.buf[3] & 0xFF) << 8) + (this.buf[4] & 0xFF);
        if (temp < 0 || temp > 33300) {
            throw new SSLProtocolException(strings[3] + temp + strings[5] + this.buf.length);
        }
        // Only the 5 header bytes are copied, since the body has not been read yet.
        if (temp > this.buf.length - 5) {
            byte[] newbuf = new byte[temp + 5];
            System.arraycopy(this.buf, 0, newbuf, 0, 5);
            this.buf = newbuf;
        }
        if (this.bytesRead < 5 + temp) {
            this.readInto(s, this.buf, this.bytesRead, 5 + temp - this.bytesRead);
            // A short body resets the read state and throws with a BufferUnderflowException cause.
            if (this.bytesRead - 5 != temp) {
                SSLException e = new SSLException(strings[6]);
                if (this.bytesRead - 5 < temp) {
                    this.bytesRead = 0;
                    this.pos = 0;
                    this.count = 0;
                    throw (SSLException)e.initCause(new BufferUnderflowException());
                }
                throw e;
            }
        }
        if (this.bytesRead >= 5 + temp) {
            // count now ends the record, and bytesRead at 0 makes the next call start a new
            // header.
            this.count = 5 + temp;
            this.bytesRead = 0;
        }
        if (debug != null && Debug.isOn(strings[1])) {
            // Debug output only; the record itself is not changed here.
            if (this.count < 0 || this.count > 16916) {
                System.out.println(Thread.currentThread().getName() + strings[4] + strings[7] + this.count);
            }
            System.out.println(Thread.currentThread().getName() + strings[2] + rp + " " + InputRecord.contentTypeName(this.getContentType()) + strings[0] + this.available());
        }
    }

    private void readV2Record(InputStream s, OutputStream o) throws IOException {
        // A set high bit with byte 2 equal to 1 is read as a two-byte-header SSLv2 message of type
        // 1, with its version at bytes 3 and 4.
        if ((this.buf[0] & 0x80) != 0 && this.buf[2] == 1) {
            ProtocolDefaults dr = ProtocolDefaults.forMajorMinor(this.buf[3], this.buf[4]);
            if (dr.code == ProtocolDefaults.SSL_2.code) { // forMajorMinor makes a new instance for SSLv2
                try {
                    // The reply is best effort: a failed write is ignored and the exception below
                    // is thrown either way.
                    this.writeAndFlush(o, emptyBytes, 0, emptyBytes.length);
                }
                catch (Exception dr2) {
                    // empty catch block
                }
                throw new SSLException(strings[16]);
            }
            // The 15 low bits of bytes 0 and 1 give the message length, minus the 3 bytes (type
            // and version) already in the header; e.g. 0x80 0x2E gives 46 - 3 = 43 body bytes.
            int len = ((this.buf[0] & 0x7F) << 8) + (this.buf[1] & 0xFF) - 3;
            if (this.pendingData == null) {
                this.pendingData = new byte[len];
            }
            if (this.bytesRead < 5 + len) {
                // Body bytes go to pendingData at bytesRead - 5, after any bytes already stored.
                int count = this.readInto(s, this.pendingData, this.bytesRead - 5, 5 + len - this.bytesRead);
                if (count < 0) {
                    if (count == -2) {
                        this.bytesRead = 0;
                        this.pos = 0;
                        this.count = 0;
                        throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
                    }
                    throw new EOFException(strings[6]);
                }
                this.bytesRead = 0;
            }
            // The header bytes 2 to 4 and the body reach the OutputRecord as received, before
            // conversion rewrites buf.
            this.deliverBytes(this.buf, 2, 3);
            this.deliverBytes(this.pendingData, 0, len);
            this.convertClientHello(this.pendingData);
            this.pendingData = null;
            // flushPos at count keeps the converted bytes from being delivered a second time.
            this.flushPos = this.count;
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(Thread.currentThread().getName() + strings[18] + InputRecord.contentTypeName(this.getContentType()) + strings[15] + this.available());
            }
            return;
        }
        // None of the paths from here returns normally. Type 4 is rejected at once; otherwise the
        // first byte that differs from emptyBytes throws one exception, and a full match throws
        // another.
        if ((this.buf[0] & 0x80) != 0 && this.buf[2] == 4) {
            throw new SSLException(strings[17]);
        }
        for (int i = 0; i < emptyBytes.length; ++i) {
            if (this.buf[i] == emptyBytes[i]) continue;
            throw new SSLException(strings[14]);
        }
        throw new SSLException(strings[17]);
    }

    /**
     * Flushing at once sends the bytes before the caller throws.
     */
    void writeAndFlush(OutputStream o, byte[] b, int off, int len) throws IOException {
        o.write(b, 0, len);
        o.flush();
    }

    private void convertClientHello(byte[] hello) throws SSLException {
        // Bytes 3 and 4 of the SSLv2 header (the client version) are copied into the record
        // version before later steps overwrite them. Handshake type 1 sits at 5, with the client
        // version at 9 and 10, so count 11 follows the 4-byte handshake header and version.
        this.buf[0] = 22;
        this.buf[1] = this.buf[3];
        this.buf[2] = this.buf[4];
        this.buf[5] = 1;
        this.buf[9] = this.buf[1];
        this.buf[10] = this.buf[2];
        this.count = 11;
        if (hello.length < 6) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello message");
        }
        // The SSLv2 body holds three 2-byte lengths, then the cipher specs, session id and
        // challenge in that order; pos starts at the challenge and steps back.
        int cipherLen = ((hello[0] & 0xFF) << 8) + (hello[1] & 0xFF);
        int idLen = ((hello[2] & 0xFF) << 8) + (hello[3] & 0xFF);
        int challengeLen = ((hello[4] & 0xFF) << 8) + (hello[5] & 0xFF);
        if (cipherLen % 3 != 0 || 6 + cipherLen + idLen + challengeLen > hello.length) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello message");
        }
        int needed = this.count + 32 + 1 + idLen + 2 + cipherLen / 3 * 2 + 2;
        if (needed > this.buf.length) {
            byte[] b = new byte[needed];
            System.arraycopy(this.buf, 0, b, 0, this.count);
            this.buf = b;
        }
        int pos = 6 + cipherLen + idLen;
        // The random is exactly 32 bytes: a shorter challenge is left-padded with zeros and a
        // longer one keeps its last 32 bytes; e.g. a 16-byte challenge gives 16 zeros then the
        // challenge.
        if (challengeLen < 32) {
            for (int i = 0; i < 32 - challengeLen; ++i) {
                this.buf[this.count++] = 0;
            }
            System.arraycopy(hello, pos, this.buf, this.count, challengeLen);
            this.count += challengeLen;
        } else {
            System.arraycopy(hello, pos + (challengeLen - 32), this.buf, this.count, 32);
            this.count += 32;
        }
        pos -= idLen;
        this.buf[this.count++] = (byte)idLen;
        System.arraycopy(hello, pos, this.buf, this.count, idLen);
        this.count += idLen;
        pos -= cipherLen;
        // the cipher list goes after its two-byte length, which is written once the list is known
        int next = this.count + 2;
        // Each 3-byte spec whose first byte is 0 becomes a 2-byte suite from its last two bytes,
        // and others are dropped; e.g. 00 00 2F, 07 00 C0, 00 00 35 give 00 2F 00 35 and extlen 4.
        for (int i = 0; i < cipherLen; i += 3) {
            if (hello[pos + i] != 0) continue;
            this.buf[next++] = hello[pos + i + 1];
            this.buf[next++] = hello[pos + i + 2];
        }
        int extlen = next - (this.count + 2);
        this.buf[this.count++] = (byte)(extlen >>> 8);
        this.buf[this.count++] = (byte)extlen;
        this.count += extlen;
        // Compression list of length 1 holding method 0.
        this.buf[this.count++] = 1;
        this.buf[this.count++] = 0;
        // Lengths are written last because count is only known now. The record length leaves out
        // the 5-byte header, and the handshake length also leaves out the 4-byte handshake header.
        this.buf[3] = (byte)(this.count - 5);
        this.buf[4] = (byte)(this.count - 5 >>> 8);
        this.buf[6] = 0;
        this.buf[7] = (byte)(this.count - 5 - 4 >>> 8);
        this.buf[8] = (byte)(this.count - 5 - 4);
        // Reading starts at the handshake message, right after the header.
        this.pos = 5;
    }

    static String contentTypeName(int tp) {
        // Types 20 to 23 get their own names; any other value gets a common prefix followed by the
        // number.
        switch (tp) {
            case 20: {
                return strings[9];
            }
            case 21: {
                return strings[11];
            }
            case 22: {
                return strings[8];
            }
            case 23: {
                return strings[10];
            }
        }
        return strings[12] + tp;
    }

    boolean canFit(int len, CipherSpec ci) {
        // Fits only when the payload, after removing the MAC, is longer than len and len is below
        // 16384.
        if (this.count - 5 - ci.macLength() > len) {
            if (len >= 16384) {
                return false;
            }
            return true;
        }
        return false;
    }

    // a one-character string has its only char masked; empty and longer ones pass through unchanged
    private static char[] xorChars(String in) {
        char[] a = in.toCharArray();
        int length;
        do {
            length = a.length;
            if (length >= 2 || length == 0) {
                return a;
            }
        } while (length == 0);
        a[0] ^= 0x47;
        return a;
    }

    private static String decryptString(char[] data) {
        // XORs each char in place with a key that cycles through five values by index mod 5, then
        // returns the interned result.
        for (int i = 0; i < data.length; ++i) {
            int xor;
            char c = data[i];
            switch (i % 5) {
                case 0: {
                    xor = 105;
                    break;
                }
                case 1: {
                    xor = 102;
                    break;
                }
                case 2: {
                    xor = 85;
                    break;
                }
                case 3: {
                    xor = 120;
                    break;
                }
                default: {
                    xor = 71;
                }
            }
            data[i] = (char)(c ^ xor);
        }
        return new String(data).intern();
    }
}

// Stands in for com.ibm.misc.HexDumpEncoder (hex dumps for debug output): hands on to sun.security.util.HexDumpEncoder.
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public String encode(byte[] b) {
        return encoder.encode(b);
    }

    public void encodeBuffer(byte[] b, OutputStream out) throws IOException {
        encoder.encodeBuffer(b, out);
    }

    public void encodeBuffer(ByteBuffer b, OutputStream out) throws IOException {
        encoder.encodeBuffer(b, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encoder.encodeBuffer(in, out);
    }
}

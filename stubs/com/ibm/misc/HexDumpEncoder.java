// Stands in for an outside hex-dump encoder used for debug output; lines of offset, hex and ASCII, on java.util.HexFormat.
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] b, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i += 16) {
            int n = Math.min(16, b.length - i);
            sb.append(String.format("%04X: ", i))
                    .append(String.format("%-48s ", HexFormat.ofDelimiter(" ").withUpperCase().formatHex(b, i, i + n)));
            for (int j = i; j < i + n; j++) {
                sb.append(b[j] >= 0x20 && b[j] < 0x7f ? (char) b[j] : '.');
            }
            sb.append(System.lineSeparator());
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // consumes the buffer's remaining bytes
    public void encodeBuffer(ByteBuffer bb, OutputStream out) throws IOException {
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        encodeBuffer(b, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }
}

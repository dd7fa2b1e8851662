// Stand-in for the outside DER value; wraps the JDK's sun.security.util.DerValue.
package com.ibm.security.util;

import java.io.IOException;

import sun.security.util.BitArray;

public class DerValue {

    private final sun.security.util.DerValue value;

    public DerValue(byte[] encoded) throws IOException {
        this(new sun.security.util.DerValue(encoded));
    }

    public DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    public BitArray getUnalignedBitString() throws IOException {
        return value.getUnalignedBitString();
    }

    public String getAsString() throws IOException {
        return value.getAsString();
    }
}

// Stand-in for the outside Netscape cert-type extension; wraps the JDK's sun.security.x509.NetscapeCertTypeExtension.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier(sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    private final sun.security.x509.NetscapeCertTypeExtension ext;

    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        this(new sun.security.x509.NetscapeCertTypeExtension(bitString));
    }

    public NetscapeCertTypeExtension(sun.security.x509.NetscapeCertTypeExtension ext) {
        this.ext = ext;
    }

    public Object get(String name) throws IOException {
        return ext.get(name);
    }
}

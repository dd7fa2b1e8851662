// Stand-in for the outside X.500 distinguished name; wraps the JDK's sun.security.x509.X500Name.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.Principal;

public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier(sun.security.x509.X500Name.commonName_oid);

    private final sun.security.x509.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        name = new sun.security.x509.X500Name(encoded);
    }

    public DerValue findMostSpecificAttribute(ObjectIdentifier id) {
        sun.security.util.DerValue value = name.findMostSpecificAttribute(id.oid);
        return value == null ? null : new DerValue(value);
    }

    @Override
    public String getName() {
        return name.getName();
    }
}

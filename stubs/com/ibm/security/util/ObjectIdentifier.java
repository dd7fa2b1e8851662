// Stand-in for the outside ASN.1 object identifier; wraps the JDK's sun.security.util.ObjectIdentifier.
package com.ibm.security.util;

public final class ObjectIdentifier {

    public final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}

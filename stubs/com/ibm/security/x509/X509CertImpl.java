// Stand-in for the outside X.509 certificate class; built on the JDK's sun.security.x509.X509CertImpl. The JDK's CertificateFactory makes none of these, so callers take their getExtensionValue path.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import sun.security.x509.Extension;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    public Object getExtension(ObjectIdentifier id) {
        Extension ext = getExtension(id.oid);
        if (ext instanceof sun.security.x509.NetscapeCertTypeExtension) {
            return new NetscapeCertTypeExtension((sun.security.x509.NetscapeCertTypeExtension) ext);
        }
        return ext;
    }
}

// Stands in for an outside PKCS#11 key class whose native key can be freed; no JDK key implements it.
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    void rm();
}

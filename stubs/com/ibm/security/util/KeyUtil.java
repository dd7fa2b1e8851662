// Stands in for the outside com.ibm.security.util.KeyUtil (key sizes); hands the work to sun.security.util.KeyUtil.
package com.ibm.security.util;

import java.security.Key;

public final class KeyUtil {

    private KeyUtil() {
    }

    public static int getKeySize(Key key) {
        return sun.security.util.KeyUtil.getKeySize(key);
    }
}

package com.ibm.jsse2;

import java.security.Principal;

/**
 * Names out of principals.
 */
public final class X500Utils {

    private X500Utils() {
    }

    /**
     * The host of a service principal "service/host@REALM", or null if the name has no host part.
     */
    public static String getName(Principal principal) {
        String name = principal.getName();
        int start = name.indexOf('/') + 1;
        // Without a slash, indexOf gives -1 and start is 0. For "a/h@R" the result is "h".
        if (start == 0) {
            return null;
        }
        int end = name.indexOf('@', start);
        return name.substring(start, end < 0 ? name.length() : end);
    }
}

/*
 * Turns an array of protocol names into the enabled versions after checking every name with
 * ProtocolDefaults.forName. The versions are kept in the order of the SUPPORTED table, oldest
 * first, not in the order of the names, and a repeated name adds its version once. min and max are
 * the first and last of that list, or UNKNOWN when it is empty.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The enabled protocol versions, built from protocol names.
 */
final class ProtocolList {

    private static final ProtocolDefaults[] SUPPORTED = {
        ProtocolDefaults.SSL_3, ProtocolDefaults.TLS_10, ProtocolDefaults.TLS_11, ProtocolDefaults.TLS_12
    };

    private final List<ProtocolDefaults> versions = new ArrayList<>();

    // lowest and highest enabled version
    final ProtocolDefaults min;
    final ProtocolDefaults max;

    ProtocolList(String[] names) {
        for (String name : names) {
            ProtocolDefaults.forName(name); // refuses a name no supported version has
        }
        List<String> list = Arrays.asList(names);
        for (ProtocolDefaults version : SUPPORTED) {
            if (list.contains(version.name)) {
                versions.add(version);
            }
        }
        // Example: names for TLS 1.2 and TLS 1.0, in that order, give versions [TLS_10, TLS_12],
        // so min is TLS_10 and max is TLS_12.
        min = versions.isEmpty() ? ProtocolDefaults.UNKNOWN : versions.get(0);
        max = versions.isEmpty() ? ProtocolDefaults.UNKNOWN : versions.get(versions.size() - 1);
    }

    boolean contains(ProtocolDefaults version) {
        return versions.contains(version);
    }

    String[] toStringArray() {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).name;
        }
        return names;
    }

    @Override
    public String toString() {
        return versions.toString();
    }
}

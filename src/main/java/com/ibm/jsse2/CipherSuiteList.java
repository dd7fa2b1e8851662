/*
 * Holds cipher suites in preference order, built from a single suite, a collection or an array of
 * names. It exposes them as an iterator, a read-only view and a name array. The static factories
 * walk CipherSuite.allSuites() in registration order and keep the available suites, with
 * getDefault also dropping the anonymous key exchanges.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of cipher suites, in order of preference.
 */
final class CipherSuiteList {

    private final List<CipherSuite> suites;

    CipherSuiteList(CipherSuite suite) {
        // A fixed one-element list.
        suites = Collections.singletonList(suite);
    }

    CipherSuiteList(Collection<CipherSuite> suites) {
        // Copies the collection, so later changes to the caller's collection don't reach this
        // list.
        this.suites = new ArrayList<>(suites);
    }

    /**
     * Each name must be a registered suite, or CipherSuite.valueOf throws IllegalArgumentException
     * and no list is built. Duplicates and order are kept as given.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("null cipher suite list");
        }
        suites = new ArrayList<>(names.length);
        for (String name : names) {
            suites.add(CipherSuite.valueOf(name));
        }
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    Iterator<CipherSuite> iterator() {
        // Iterates the backing list itself, not a copy.
        return suites.iterator();
    }

    Collection<CipherSuite> collection() {
        // A read-only view that reflects the list but cannot change it.
        return Collections.unmodifiableList(suites);
    }

    int size() {
        return suites.size();
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            // Keeps the list order, so the array lists suites by preference.
            names[i] = suites.get(i).name;
        }
        return names;
    }

    // every available suite
    static CipherSuiteList getSupported() {
        List<CipherSuite> list = new ArrayList<>();
        for (CipherSuite suite : CipherSuite.allSuites()) {
            if (suite.isAvailable()) {
                list.add(suite);
            }
        }
        return new CipherSuiteList(list);
    }

    // the available suites that authenticate the server
    static CipherSuiteList getDefault() {
        List<CipherSuite> list = new ArrayList<>();
        for (CipherSuite suite : CipherSuite.allSuites()) {
            if (suite.isAvailable() && suite.keyExchange != CipherSuite.KeyExchange.K_DH_ANON
                    && suite.keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON) {
                list.add(suite);
            }
        }
        return new CipherSuiteList(list);
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}

package com.ibm.jsse2;

/**
 * What a context's sockets start from, and the checks of the names they are given.
 */
final class SSLConfig {

    /**
     * Read once per config; the getter hands out copies, so callers cannot change it.
     */
    private final String[] enabledCipherSuites = CipherSuiteList.getDefault().toStringArray();

    String[] getEnabledCipherSuites() {
        return enabledCipherSuites.clone();
    }

    static String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    // IllegalArgumentException for an unknown suite
    static String[] checkCipherSuites(String[] names) {
        // Built only for its check and then dropped; a copy of the caller's names is returned.
        new CipherSuiteList(names);
        return names.clone();
    }

    // IllegalArgumentException for a name no supported version has
    static String[] checkProtocols(String[] names) {
        // Same pattern: the list only validates the names.
        new ProtocolList(names);
        return names.clone();
    }
}

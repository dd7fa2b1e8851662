/*
 * Builds the process-wide default TLS context, which sets itself up from default key and trust
 * material and refuses any later explicit initialization. The constructor hands the
 * already-published instance, if there is one, to the superclass so that later objects share its
 * session caches and protocol defaults. It then initializes through the superclass with key and
 * trust managers that are loaded once and cached in static fields. getDefaultContext creates the
 * first instance lazily under the class lock and returns it.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class DefaultSSLContext extends SSLContextImpl {

    private static final String otherAlgorithmName;

    private static final String algorithmName;

    /**
     * Set only after a constructor's engineInit succeeds, so a failed construction leaves it null
     * and the next getDefaultContext call tries again.
     */
    private static volatile SSLContextImpl instance;
    private static TrustManager trustManagers[];
    private static KeyManager keyManagers[];

    public DefaultSSLContext() throws Exception {

        // With a null instance the superclass builds fresh session contexts and picks protocols
        // from FipsSettings; otherwise it shares the existing instance's state.
        super(instance);

        try {
            // Calls the superclass engineInit directly because this class's override always
            // throws; the null random makes the superclass use the provider's SecureRandom.
            super.engineInit(loadKeyManagers(), loadTrustManagers(), null);
        } catch (Exception exception) {
            if (debug != null && Debug.isOn(strings[0]))
                System.out.println(strings[2] + exception);
            // Rethrown so the caller sees the failure; instance stays unset.
            throw exception;
        }

        if (instance == null)
            instance = this;
    }

    @Override
    protected void engineInit(KeyManager keyManagers[], TrustManager trustManagers[], SecureRandom random) throws KeyManagementException {
    
        // Rejects re-initialization, so the context keeps the managers it loaded when it was
        // constructed.
        throw new KeyManagementException(strings[1]);
    }

    static synchronized SSLContextImpl getDefaultContext() throws Exception {
    
        // The new object publishes itself into instance from its constructor, so the reference is
        // not kept here.
        if (instance == null)
            new DefaultSSLContext();

        return instance;
    }

    /**
     * Synchronized and cached so the key store is loaded at most once; if loading throws, the
     * field stays null and a later call retries.
     */
    private static synchronized TrustManager[] loadTrustManagers() throws Exception {

        if (trustManagers != null)
            return trustManagers;

        KeyStore store = KeyStoreLoader.loadKeyStore(strings[0]);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        trustManagers = factory.getTrustManagers();
        return trustManagers;
    }

    /**
     * Same caching rule as loadTrustManagers; the array comes from DefaultKeyManagers on first
     * use.
     */
    private static synchronized KeyManager[] loadKeyManagers() throws Exception {

        if (keyManagers != null)
            return keyManagers;

        keyManagers = DefaultKeyManagers.getKeyManagers();
        return keyManagers;
    }

    private static final String strings[];

    // Single-character strings get an extra XOR on their only character
    private static char[] transformChars(String chars) {
        char ret[] = chars.toCharArray();
        if (ret.length == 1)
            ret[0] ^= (char) 17;
        return ret;
    }

    /**
     * XORs each character, in place, with a key picked by its position modulo 5, then interns the
     * result.
     */
    private static String charsToString(char chars[]) {
        char tmp[] = chars;
        for (int i = 0; i < tmp.length; i++) {
            switch (i % 5) {
                case 0: tmp[i] ^= (char) 21; break;
                case 1: tmp[i] ^= (char) 115; break;
                case 2: tmp[i] ^= (char) 51; break;
                case 3: tmp[i] ^= (char) 118; break;
                case 4: tmp[i] ^= (char) 17; break;
            }
        }
        return new String(tmp).intern();
    }

    private static final Debug debug;

    static {
        algorithmName = DefaultSSLContext.charsToString(DefaultSSLContext.transformChars(""));
        otherAlgorithmName = DefaultSSLContext.charsToString(DefaultSSLContext.transformChars(""));
        String s[] = new String[] {
            "", "", ""
        };
        s[0] = DefaultSSLContext.charsToString(DefaultSSLContext.transformChars(""));
        s[1] = DefaultSSLContext.charsToString(DefaultSSLContext.transformChars(""));
        s[2] = DefaultSSLContext.charsToString(DefaultSSLContext.transformChars(""));
        strings = s;
        debug = Debug.getInstance(DefaultSSLContext.charsToString(DefaultSSLContext.transformChars("")));
    }
}

/*
 * Backs JSSE SSLContext objects: it holds the session configuration, the client and server session
 * caches, the chosen key and trust managers, the SecureRandom, an ephemeral RSA key holder and the
 * default protocol list. Constructors either build fresh state, choosing protocols from
 * FipsSettings, or share another context's configuration and caches. engineInit must finish before
 * socket factories or engines can be made: it fills in default managers for null arrays, narrows
 * each array to one X509 manager, and sets up the random source. Factories and engines are given
 * this context and read its state through the package getters.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextImpl extends SSLContextSpi {

    private static final Debug debug;

    /**
     * Shared by reference when built from another context, so contexts created from one parent use
     * the same configuration and session caches.
     */
    private final SSLConfig sessionConfig;

    private final SessionContextImpl clientSessionContext;

    private final SessionContextImpl serverSessionContext;
    /**
     * Cleared at the start of engineInit, so a re-initialization that throws part way leaves the
     * factory and engine methods refusing to run.
     */
    private boolean initialized;
    private X509ExtendedKeyManager keyManager;
    X509TrustManager trustManager;
    private SecureRandom secureRandom;
    private final EphemeralRsaKeys ephemeralKeys = new EphemeralRsaKeys();

    /**
     * Protocols used when the caller names none; each constructor sets it.
     */
    String defaultProtocols[] = null;

    public SSLContextImpl() {

        this((SSLContextImpl) null);
    }

    /**
     * Takes the protocol list as given, with no FipsSettings lookup, and keeps the array by
     * reference.
     */
    SSLContextImpl(String protocols[]) {

        sessionConfig = new SSLConfig();
        clientSessionContext = new SessionContextImpl();
        serverSessionContext = new SessionContextImpl();
        defaultProtocols = protocols;
    }

    SSLContextImpl(SSLContextImpl sslContext) {
    
        if (sslContext == null) {
            sessionConfig = new SSLConfig();
            clientSessionContext = new SessionContextImpl();
            serverSessionContext = new SessionContextImpl();

            // Later checks override earlier ones, so an explicit FipsSettings protocol list wins,
            // then mode 2, then mode 1 or a nonzero level, then FIPS being enabled, else the
            // standard list. Example: FIPS enabled with mode 1 ends with restrictedProtocols.
            defaultProtocols = ProtocolDefaults.standardProtocols;
            if (FipsSettings.isEnabled())
                defaultProtocols = ProtocolDefaults.fipsProtocols;

            if (FipsSettings.getMode() == 1 || FipsSettings.getLevel() != 0)
                defaultProtocols = ProtocolDefaults.restrictedProtocols;
            if (FipsSettings.getMode() == 2)
                defaultProtocols = new String[] { strings[11], strings[12], strings[13] };
            if (FipsSettings.getProtocols() != null)
                defaultProtocols = FipsSettings.getProtocols();

        } else {
            sessionConfig = sslContext.sessionConfig;
            clientSessionContext = sslContext.clientSessionContext;
            serverSessionContext = sslContext.serverSessionContext;
            defaultProtocols = sslContext.defaultProtocols;
        }
    }

    @Override
    protected void engineInit(KeyManager keyManagers[], TrustManager trustManagers[], SecureRandom random) throws KeyManagementException {

        initialized = false;
    
        // Any failure building default key managers is swallowed; keyManagers stays null and
        // chooseKeyManager falls back to NullKeyManager.
        if (keyManagers == null) {
            try {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(strings[7]);
                factory.init(null, null);
                keyManagers = factory.getKeyManagers();
            } catch (Exception excp) { }
        }
        keyManager = chooseKeyManager(keyManagers);

        // Same rule for trust: a failed default lookup leaves the array null and yields
        // NullTrustManager.
        if (trustManagers == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            } catch (Exception excp) { }
        }
        trustManager = chooseTrustManager(trustManagers);

        secureRandom = random;
        if (secureRandom == null)
            secureRandom = JsseProviders.getSecureRandom();

        if (debug != null && Debug.isOn(strings[2]))
            System.out.println(strings[8]);
        // Draws one value so that any setup the generator does on first use happens here, between
        // the two debug messages.
        secureRandom.nextInt();
        if (debug != null && Debug.isOn(strings[2]))
            System.out.println(strings[6]);
        initialized = true;
    }

    /**
     * Takes the first X509TrustManager in array order and ignores the rest; a null array or no
     * match gives the shared NullTrustManager.
     */
    private X509TrustManager chooseTrustManager(TrustManager managers[]) throws KeyManagementException {

        for (int i = 0; (managers != null) && (i < managers.length); i++) {
            if (managers[i] instanceof X509TrustManager) {
                if (debug != null && Debug.isOn(strings[3]))
                    System.out.println(strings[10] + managers[i].getClass().getName());
                return (X509TrustManager) managers[i];
            }
        }

        return NullTrustManager.INSTANCE;
    }

    /**
     * Takes the first X509KeyManager in array order, returning it as is if it is already extended
     * and otherwise wrapping it in KeyManagerAdapter. Example: for [non-X509, plain
     * X509KeyManager, X509ExtendedKeyManager] the result is an adapter around the second element.
     */
    private X509ExtendedKeyManager chooseKeyManager(KeyManager managers[]) throws KeyManagementException {

        for (int i = 0; (managers != null) && (i < managers.length); i++) {

            KeyManager manager = managers[i];

            if (manager instanceof X509KeyManager) {

                if (manager instanceof X509ExtendedKeyManager) {
                    if (debug != null && Debug.isOn(strings[3]))
                        System.out.println(strings[1] + manager.getClass().getName());
                    return (X509ExtendedKeyManager) manager;
                }

                if (debug != null && Debug.isOn(strings[2]))
                    System.out.println(strings[4]);
                KeyManagerAdapter x509adapter = new KeyManagerAdapter((X509KeyManager) manager);
                if (debug != null && Debug.isOn(strings[3]))
                    System.out.println(strings[0] + x509adapter.getClass().getName());
                return x509adapter;
            }
        }

        return NullKeyManager.INSTANCE;
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {

        // Guards against use before engineInit has finished.
        if (!initialized)
            throw new IllegalStateException(strings[9]);
        return new SSLSocketFactoryImpl(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
    
        if (!initialized)
            throw new IllegalStateException(strings[5]);
        return new SSLServerSocketFactoryImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {

        if (!initialized)
            throw new IllegalStateException(strings[9]);
        return new SSLEngineImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
    
        if (!initialized)
            throw new IllegalStateException(strings[9]);
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
    
        // Session contexts exist from construction, so these work even before engineInit.
        return clientSessionContext;
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {

        return serverSessionContext;
    }

    SecureRandom getSecureRandom() {

        // Null until engineInit runs.
        return secureRandom;
    }

    X509ExtendedKeyManager getKeyManager() {

        return keyManager;
    }

    X509TrustManager getTrustManager() {

        return trustManager;
    }

    // ephemeral RSA keys for the server's RSA key exchange
    EphemeralRsaKeys getEphemeralRsaKeys() {

        return ephemeralKeys;
    }

    SSLConfig getSSLConfig() {
    
        return sessionConfig;
    }

    private static final String strings[];

    // Single-character strings get an extra XOR on their only character
    private static char[] transformChars(String chars) {
        char ret[] = chars.toCharArray();
        if (ret.length == 1)
            ret[0] ^= (char) 21;
        return ret;
    }

    private static String charsToString(char chars[]) {
        // XORs each character, in place, with a key picked by its position modulo 5, then interns
        // the result.
        char tmp[] = chars;
        for (int i = 0; i < tmp.length; i++) {
            switch (i % 5) {
                case 0: tmp[i] ^= (char) 124; break;
                case 1: tmp[i] ^= (char) 123; break;
                case 2: tmp[i] ^= (char) 82; break;
                case 3: tmp[i] ^= (char) 106; break;
                case 4: tmp[i] ^= (char) 21; break;
            }
        }
        return new String(tmp).intern();
    }

    // Decodes the string table, then the debug component name
    static {
        // Fourteen slots, each filled once by the loop below.
        String s[] = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String tmp = "";
        // Starting at -1 sends the first pass to the default branch, which fills s[0]; each case
        // then fills the next slot and advances i.
        int i = -1;
        do {
            String str = SSLContextImpl.charsToString(SSLContextImpl.transformChars(tmp));
            switch (i) {
                case 0: s[1] = str; tmp = ""; i = 1; continue;
                case 1: s[2] = str; tmp = ""; i = 2; continue;
                case 2: s[3] = str; tmp = ""; i = 3; continue;
                case 3: s[4] = str; tmp = ""; i = 4; continue;
                case 4: s[5] = str; tmp = ""; i = 5; continue;
                case 5: s[6] = str; tmp = ""; i = 6; continue;
                case 6: s[7] = str; tmp = ""; i = 7; continue;
                case 7: s[8] = str; tmp = ""; i = 8; continue;
                case 8: s[9] = str; tmp = ""; i = 9; continue;
                case 9: s[10] = str; tmp = ""; i = 10; continue;
                case 10: s[11] = str; tmp = ""; i = 11; continue;
                case 11: s[12] = str; tmp = ""; i = 12; continue;
                // The last slot publishes the array and only then creates debug, which leaves the
                // loop through the break below.
                case 12:
                    s[13] = str;
                    strings = s;
                    debug = Debug.getInstance(SSLContextImpl.charsToString(SSLContextImpl.transformChars("")));
                    break;
                default: s[0] = str; tmp = ""; i = 0; continue;
            }
            // Reached only from case 12; every other case skips it with continue.
            break;
        } while (true);
    }
}

/*
 * Defines the catalogue of cipher suites and the bulk ciphers and MAC algorithms they use,
 * registering each suite at class initialization in preference order. The add() helper derives
 * each suite's minimum protocol version and PRF from its MAC and cipher, and indexes the suite by
 * id and by name. Lookups go through valueOf. isAvailable decides whether a suite can run here by
 * testing, once per bulk cipher, that a cipher box can actually be built, and CipherSuiteList
 * turns the registration order into supported and default lists. Static fields initialize in text
 * order, so the maps must stay declared before the first add call.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher suites (RFC 5246 App. A.5) with their key exchange, bulk cipher, MAC and PRF.
 */
final class CipherSuite {

    /**
     * A bulk cipher of the record layer (RFC 5246 §6.2.3).
     */
    static final class BulkCipher {
        /**
         * Name shown by toString, in the style of the suite names, e.g. "AES_128_CBC".
         */
        final String description;
        // the JCE transformation; block ciphers without padding, CipherBox pads
        final String transformation;
        // the JCE key algorithm
        final String algorithm;
        /**
         * Key length in bytes; it is 0 only for B_NULL, which skips the build test.
         */
        final int keySize;
        /**
         * Always equal to keySize; isAvailable sizes its test key with it.
         */
        final int expandedKeySize;
        // fixed IV length from the key block: the block size for CBC, the 4-byte salt for GCM
        final int ivSize;
        /**
         * Cipher block size in bytes, 0 for the stream and null ciphers.
         */
        final int blockSize;
        // CBC: drives CipherBox's record size check and InputRecord's constant-time MAC work
        final boolean explicitNonce;
        // the JCE can build the cipher with this key size
        final boolean allowed;

        BulkCipher(String transformation, int keySize, int ivSize, int blockSize,
                boolean explicitNonce, String description) {
            this.transformation = transformation;
            // The JCE key algorithm is the part before the first slash, e.g. "AES" from
            // "AES/CBC/NoPadding"; a name without a slash, such as "RC4", is taken whole.
            this.algorithm = transformation.split("/")[0];
            this.keySize = keySize;
            this.expandedKeySize = keySize;
            this.ivSize = ivSize;
            this.blockSize = blockSize;
            this.explicitNonce = explicitNonce;
            this.description = description;
            // Computed once when each constant is created, so the JCE check runs during class
            // initialization.
            this.allowed = keySize == 0 || canBuild();
        }

        private boolean canBuild() {
            try {
                Cipher c = JsseProviders.getCipher(transformation);
                // Any failure, from a missing provider to a key size the JCE refuses, makes
                // canBuild return false rather than throw.
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keySize], algorithm));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        CipherBox newCipher(ProtocolDefaults version, SecretKey key, IvParameterSpec iv,
                SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
            // Delegates to CipherBox, which handles padding and nonces for this cipher.
            return CipherBox.getInstance(version, this, key, iv, random, encrypt);
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Arguments are transformation, key bytes, fixed IV bytes, block bytes, explicit nonce and
     * display name; e.g. B_AES_256 takes a 32-byte key with a 16-byte IV and block.
     */
    static final BulkCipher B_NULL = new BulkCipher("NULL", 0, 0, 0, false, "NULL");
    static final BulkCipher B_RC4_128 = new BulkCipher("RC4", 16, 0, 0, false, "RC4_128");
    static final BulkCipher B_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, 8, true, "3DES_EDE_CBC");
    static final BulkCipher B_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, 16, true, "AES_128_CBC");
    static final BulkCipher B_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, 16, true, "AES_256_CBC");
    // GCM's transformation must be the name CipherBox.isGcm matches, which is hidden (empty):
    // the JCE can't build it, so these are never allowed
    static final BulkCipher B_AES_128_GCM = new BulkCipher("", 16, 4, 16, false, "AES_128_GCM");
    static final BulkCipher B_AES_256_GCM = new BulkCipher("", 32, 4, 16, false, "AES_256_GCM");

    /**
     * Alias for B_NULL.
     */
    static final BulkCipher NULL_CIPHER = B_NULL;

    /**
     * A record MAC algorithm: HMAC in TLS, the SSLv3 MAC in SSLv3.
     */
    static final class MacAlg {
        // JCE name suffix (HmacXXX, SslMacXXX)
        final String name;
        /**
         * MAC output length in bytes; 0 means no MAC, and CipherSpec then creates no Mac object.
         */
        final int size;
        // block length and minimal padding of the hash (InputRecord's constant-time work)
        final int hashBlockSize;
        final int minimalPaddingSize;

        /**
         * For example, M_SHA384 gives a 48-byte MAC over a hash with 128-byte blocks and 17 bytes
         * of minimal padding, while the MD5, SHA-1 and SHA-256 entries use 64 and 9.
         */
        MacAlg(String name, int size, int hashBlockSize, int minimalPaddingSize) {
            this.name = name;
            this.size = size;
            this.hashBlockSize = hashBlockSize;
            this.minimalPaddingSize = minimalPaddingSize;
        }

        CipherSpec newMac(ProtocolDefaults version, SecretKey secret)
                throws NoSuchAlgorithmException, InvalidKeyException {
            // The CipherSpec picks HMAC or the SSLv3 MAC from the version and keys it with secret.
            return new CipherSpec(version, this, secret);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final MacAlg M_NULL = new MacAlg("NULL", 0, 0, 0);
    static final MacAlg M_MD5 = new MacAlg("MD5", 16, 64, 9);
    static final MacAlg M_SHA = new MacAlg("SHA1", 20, 64, 9);
    static final MacAlg M_SHA256 = new MacAlg("SHA256", 32, 64, 9);
    static final MacAlg M_SHA384 = new MacAlg("SHA384", 48, 128, 17);

    enum KeyExchange {
        K_NULL("NULL"), K_RSA("RSA"), K_RSA_EXPORT("RSA_EXPORT"), K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"),
        K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"), K_DH_ANON("DH_anon"), K_ECDH_ECDSA("ECDH_ECDSA"),
        K_ECDH_RSA("ECDH_RSA"), K_ECDHE_ECDSA("ECDHE_ECDSA"), K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"),
        K_KRB5("KRB5"), K_KRB5_EXPORT("KRB5_EXPORT"), K_SCSV("SCSV");

        // the authType handed to the trust manager
        final String name;

        KeyExchange(String name) {
            this.name = name;
        }
    }

    // the TLS 1.2 PRF, with the hash that also makes the Finished message
    enum PrfAlg {
        /**
         * The hash name is a JCA MessageDigest name.
         */
        P_SHA256("SHA-256"), P_SHA384("SHA-384");

        final String hashAlg;

        PrfAlg(String hashAlg) {
            this.hashAlg = hashAlg;
        }
    }

    /**
     * The insertion order of this LinkedHashMap is the preference order that allSuites and
     * CipherSuiteList rely on.
     */
    private static final Map<Integer, CipherSuite> BY_ID = new LinkedHashMap<>();
    private static final Map<String, CipherSuite> BY_NAME = new HashMap<>();
    /**
     * Per-cipher cache of the build test; it is only read and written inside the synchronized
     * isAvailable(BulkCipher).
     */
    private static final Map<BulkCipher, Boolean> CIPHER_AVAILABLE = new HashMap<>();

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final BulkCipher cipher;
    final MacAlg macAlg;
    final PrfAlg prfAlg;
    // no export suite is defined
    final boolean exportable = false;
    // the lowest version the suite works with
    private final ProtocolDefaults minVersion;
    /**
     * False only for the placeholder suites that valueOf(int) creates for ids not registered here.
     */
    private final boolean known;

    private CipherSuite(String name, int id, KeyExchange keyExchange, BulkCipher cipher, MacAlg macAlg,
            PrfAlg prfAlg, ProtocolDefaults minVersion, boolean known) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.prfAlg = prfAlg;
        this.minVersion = minVersion;
        this.known = known;
    }

    /**
     * Registers a suite under both its id and its name. A repeated id keeps its first position in
     * BY_ID but takes the new suite, and a repeated name replaces the old entry.
     */
    private static CipherSuite add(String name, int id, KeyExchange keyExchange, BulkCipher cipher, MacAlg macAlg) {
        // A SHA-256 or SHA-384 MAC, or a GCM cipher, limits the suite to TLS 1.2. For example,
        // TLS_RSA_WITH_AES_128_CBC_SHA (M_SHA, B_AES_128) gets SSL_3, while
        // TLS_RSA_WITH_AES_128_CBC_SHA256 gets TLS_12.
        boolean tls12 = macAlg == M_SHA256 || macAlg == M_SHA384 || cipher == B_AES_128_GCM || cipher == B_AES_256_GCM;
        ProtocolDefaults minVersion = tls12 ? ProtocolDefaults.TLS_12 : ProtocolDefaults.SSL_3;
        // The SHA-384 PRF is used only for the SHA-384 MAC or 256-bit GCM, and every other suite
        // gets P_SHA256. TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 gets P_SHA384 even though its MAC
        // is M_NULL.
        PrfAlg prf = macAlg == M_SHA384 || cipher == B_AES_256_GCM ? PrfAlg.P_SHA384 : PrfAlg.P_SHA256;
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, macAlg, prf, minVersion, true);
        BY_ID.put(id, suite);
        BY_NAME.put(name, suite);
        return suite;
    }

    /**
     * Registered first, ahead of the static block, so these two open the id order; their K_NULL
     * and K_SCSV key exchanges keep them out of every available list.
     */
    static final CipherSuite C_NULL = add("SSL_NULL_WITH_NULL_NULL", 0x0000, KeyExchange.K_NULL, B_NULL, M_NULL);
    static final CipherSuite RENEGOTIATION_SCSV = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff,
            KeyExchange.K_SCSV, B_NULL, M_NULL);

    static {
        // Short local aliases. Each add below appends to BY_ID, so the line order is the
        // preference order.
        KeyExchange ecdsa = KeyExchange.K_ECDHE_ECDSA, ecrsa = KeyExchange.K_ECDHE_RSA, rsa = KeyExchange.K_RSA,
                dhrsa = KeyExchange.K_DHE_RSA, dhdss = KeyExchange.K_DHE_DSS, dhanon = KeyExchange.K_DH_ANON,
                ecanon = KeyExchange.K_ECDH_ANON;
        // in order of preference
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xc02c, ecdsa, B_AES_256_GCM, M_NULL);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xc030, ecrsa, B_AES_256_GCM, M_NULL);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009d, rsa, B_AES_256_GCM, M_NULL);
        add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009f, dhrsa, B_AES_256_GCM, M_NULL);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xc02b, ecdsa, B_AES_128_GCM, M_NULL);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xc02f, ecrsa, B_AES_128_GCM, M_NULL);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009c, rsa, B_AES_128_GCM, M_NULL);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009e, dhrsa, B_AES_128_GCM, M_NULL);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xc024, ecdsa, B_AES_256, M_SHA384);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xc028, ecrsa, B_AES_256, M_SHA384);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, rsa, B_AES_256, M_SHA256);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006b, dhrsa, B_AES_256, M_SHA256);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006a, dhdss, B_AES_256, M_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023, ecdsa, B_AES_128, M_SHA256);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027, ecrsa, B_AES_128, M_SHA256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, rsa, B_AES_128, M_SHA256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, dhrsa, B_AES_128, M_SHA256);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, dhdss, B_AES_128, M_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a, ecdsa, B_AES_256, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014, ecrsa, B_AES_256, M_SHA);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, rsa, B_AES_256, M_SHA);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, dhrsa, B_AES_256, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, dhdss, B_AES_256, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, ecdsa, B_AES_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, ecrsa, B_AES_128, M_SHA);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, rsa, B_AES_128, M_SHA);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, dhrsa, B_AES_128, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, dhdss, B_AES_128, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc008, ecdsa, B_3DES, M_SHA);
        add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xc012, ecrsa, B_3DES, M_SHA);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000a, rsa, B_3DES, M_SHA);
        add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, dhrsa, B_3DES, M_SHA);
        add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, dhdss, B_3DES, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 0xc007, ecdsa, B_RC4_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 0xc011, ecrsa, B_RC4_128, M_SHA);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, rsa, B_RC4_128, M_SHA);
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, rsa, B_RC4_128, M_MD5);
        // The anonymous suites come last, and they are the ones getDefault leaves out.
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006d, dhanon, B_AES_256, M_SHA256);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006c, dhanon, B_AES_128, M_SHA256);
        add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xc019, ecanon, B_AES_256, M_SHA);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003a, dhanon, B_AES_256, M_SHA);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xc018, ecanon, B_AES_128, M_SHA);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, dhanon, B_AES_128, M_SHA);
        add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 0xc017, ecanon, B_3DES, M_SHA);
        add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001b, dhanon, B_3DES, M_SHA);
        add("TLS_ECDH_anon_WITH_RC4_128_SHA", 0xc016, ecanon, B_RC4_128, M_SHA);
        add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, dhanon, B_RC4_128, M_MD5);
    }

    // an unknown id gives a suite that is never available
    static CipherSuite valueOf(int id) {
        // An unregistered id, e.g. 0x1301, yields a fresh suite named "Unknown 0x1301" with known
        // false, stored in neither map.
        CipherSuite suite = BY_ID.get(id);
        return suite != null ? suite : new CipherSuite(String.format("Unknown 0x%04x", id), id,
                KeyExchange.K_NULL, B_NULL, M_NULL, PrfAlg.P_SHA256, ProtocolDefaults.TLS_12, false);
    }

    static CipherSuite valueOf(String name) {
        CipherSuite suite = name == null ? null : BY_NAME.get(name);
        // Names are matched exactly, case included; null or an unregistered name throws.
        if (suite == null || !suite.known) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    static Collection<CipherSuite> allSuites() {
        // Returns a live view in registration order, including C_NULL and RENEGOTIATION_SCSV.
        return BY_ID.values();
    }

    // a known suite with an implemented key exchange whose cipher can be built here
    boolean isAvailable() {
        return known && keyExchange != KeyExchange.K_NULL && keyExchange != KeyExchange.K_SCSV && isAvailable(cipher);
    }

    boolean isUsableWith(ProtocolDefaults version) {
        // Compares protocol codes, so a suite whose minimum is TLS_12 is only usable when the
        // version's code is at least TLS_12's.
        return version.code >= minVersion.code;
    }

    /**
     * Synchronized because the cache is a plain HashMap. Each cipher is tested only once, and
     * later calls read the cached answer.
     */
    private static synchronized boolean isAvailable(BulkCipher cipher) {
        return CIPHER_AVAILABLE.computeIfAbsent(cipher, bulk -> {
            if (!bulk.allowed) {
                return false;
            }
            try {
                SecretKey key = new SecretKeySpec(new byte[bulk.expandedKeySize], bulk.algorithm);
                // Builds an encrypting cipher box for DEFAULT_TLS with a key of expandedKeySize
                // bytes, and with an IV only when ivSize is non-zero (none for RC4). Success is
                // the only proof of availability.
                bulk.newCipher(ProtocolDefaults.DEFAULT_TLS, key,
                        bulk.ivSize == 0 ? null : new IvParameterSpec(new byte[bulk.ivSize]), null, true);
                return true;
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }
}

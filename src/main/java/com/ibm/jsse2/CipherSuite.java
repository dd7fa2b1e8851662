package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher suites (RFC 5246 App. A.5) with their bulk ciphers and MAC algorithms.
 */
final class CipherSuite {

    /**
     * A bulk cipher of the record layer (RFC 5246 §6.2.3).
     */
    static final class BulkCipher {
        final String description;
        // the JCE transformation; block ciphers without padding, CipherBox pads
        final String transformation;
        // the JCE key algorithm
        final String algorithm;
        final int keySize;
        final int expandedKeySize;
        // fixed IV length from the key block: the block size for CBC, the 4-byte salt for GCM
        final int ivSize;
        final int blockSize;
        // CBC: drives CipherBox's record size check and InputRecord's constant-time MAC work
        final boolean explicitNonce;
        // the JCE can build the cipher with this key size
        final boolean allowed;

        BulkCipher(String transformation, int keySize, int ivSize, int blockSize,
                boolean explicitNonce, String description) {
            this.transformation = transformation;
            this.algorithm = transformation.split("/")[0];
            this.keySize = keySize;
            this.expandedKeySize = keySize;
            this.ivSize = ivSize;
            this.blockSize = blockSize;
            this.explicitNonce = explicitNonce;
            this.description = description;
            this.allowed = keySize == 0 || canBuild();
        }

        private boolean canBuild() {
            try {
                Cipher c = JsseProviders.getCipher(transformation);
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keySize], algorithm));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        CipherBox newCipher(ProtocolDefaults version, SecretKey key, IvParameterSpec iv,
                SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
            return CipherBox.getInstance(version, this, key, iv, random, encrypt);
        }

        @Override
        public String toString() {
            return description;
        }
    }

    static final BulkCipher B_NULL = new BulkCipher("NULL", 0, 0, 0, false, "NULL");
    static final BulkCipher B_RC4_128 = new BulkCipher("RC4", 16, 0, 0, false, "RC4_128");
    static final BulkCipher B_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, 8, true, "3DES_EDE_CBC");
    static final BulkCipher B_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, 16, true, "AES_128_CBC");
    static final BulkCipher B_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, 16, true, "AES_256_CBC");
    // GCM's transformation must be the name CipherBox.isGcm matches, which is hidden (empty):
    // the JCE can't build it, so these are never allowed
    static final BulkCipher B_AES_128_GCM = new BulkCipher("", 16, 4, 16, false, "AES_128_GCM");
    static final BulkCipher B_AES_256_GCM = new BulkCipher("", 32, 4, 16, false, "AES_256_GCM");

    static final BulkCipher NULL_CIPHER = B_NULL;

    /**
     * A record MAC algorithm: HMAC in TLS, the SSLv3 MAC in SSLv3.
     */
    static final class MacAlg {
        // JCE name suffix (HmacXXX, SslMacXXX)
        final String name;
        final int size;
        // block length and minimal padding of the hash (InputRecord's constant-time work)
        final int hashBlockSize;
        final int minimalPaddingSize;

        MacAlg(String name, int size, int hashBlockSize, int minimalPaddingSize) {
            this.name = name;
            this.size = size;
            this.hashBlockSize = hashBlockSize;
            this.minimalPaddingSize = minimalPaddingSize;
        }

        CipherSpec newMac(ProtocolDefaults version, SecretKey secret)
                throws NoSuchAlgorithmException, InvalidKeyException {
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
}

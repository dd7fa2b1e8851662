/*
 * Validates peer X.509 certificate chains for both client and server checks against one set of
 * trusted certificates, and can also check the peer's host name. One constructor takes the trusted
 * certificates from a KeyStore and builds validators later; the other takes caller
 * PKIXBuilderParameters, builds the server validator at once and reads the trusted set from it.
 * checkTrusted picks the client or server validator, creating it on first use under a lock, and
 * validates with the shared algorithm constraints. It then runs an SP 800-131 check on the
 * validated chain in FIPS mode 1. The four-argument check methods add host name checking after the
 * trust check.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.BaseChainValidator;
import com.ibm.jsse2.util.ComplianceChecker;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.PkixChainBuilder;
import com.ibm.jsse2.util.TrustStoreUtil;

@SuppressWarnings("nls")
final class PKIXTrustManager extends TrustManagerBase implements
		X509TrustManager {
	/**
	 * Built once in the static block and shared by every instance; it is passed both to chain
	 * validation and to the SP 800-131 compliance check.
	 */
	private final static AlgorithmConstraints algorithmConstraints;

	/**
	 * Read once from a boolean property that defaults to false. It is applied only to validators
	 * that createValidator builds from trustedCerts and that turn out to be PkixChainBuilder
	 * instances.
	 */
	private final static boolean revocationEnabled;

	private final String variant;

	/**
	 * Null when the manager is built from a KeyStore; createValidator uses this to choose between
	 * the trusted-certificate path and the caller's parameters.
	 */
	private final PKIXBuilderParameters builderParams;

	/**
	 * Returned by getAcceptedIssuers and logged at construction; it is an empty set when no
	 * KeyStore is given.
	 */
	private final Collection trustedCerts;

	/**
	 * Created on the first client check and published through this volatile field, so a thread
	 * that reads it as non-null also sees the finished validator.
	 */
	private volatile BaseChainValidator clientValidator;

	/**
	 * Set at construction by the PKIXBuilderParameters constructor; otherwise created on first
	 * use, like clientValidator.
	 */
	private volatile BaseChainValidator serverValidator;

	private static final Debug debug;

	private static final String[] strings;

	PKIXTrustManager(String variant, KeyStore keyStore)
			throws KeyStoreException {
		this.variant = variant;
		this.builderParams = null;
		if (keyStore == null) {
			trustedCerts = Collections.EMPTY_SET;
		} else {
			trustedCerts = TrustStoreUtil.getTrustedCerts(keyStore);
		}
		logCertificates();
	}

	PKIXTrustManager(String variant, PKIXBuilderParameters params) {
		this.variant = variant;
		this.builderParams = params;
		// A validator is built here because the trusted certificates come from the caller's
		// parameters, not from a KeyStore. It is kept as the server validator so the first server
		// check reuses it.
		BaseChainValidator validator = createValidator(strings[10]);
		trustedCerts = validator.getTrustedCertificates();
		serverValidator = validator;
		logCertificates();
	}

	private void logCertificates() {
		if ((debug != null) && Debug.isOn(strings[4])) {
			Iterator i = trustedCerts.iterator();
			while (i.hasNext()) {
				System.out.println(strings[7]);
				X509Certificate cert = (X509Certificate) i.next();
				System.out.println(strings[2]
						+ cert.getSubjectX500Principal());
				System.out.println(strings[5]
						+ cert.getIssuerX500Principal());
				System.out.println(strings[0]
						+ cert.getPublicKey().getAlgorithm()
						+ strings[3]
						+ cert.getSerialNumber().toString(16));
				System.out.println(strings[6] + cert.getNotBefore()
						+ strings[1] + cert.getNotAfter());
				System.out.println();
			}
		}
	}

	private BaseChainValidator createValidator(String type) {
		BaseChainValidator cv;
		if (builderParams == null) {
			cv = BaseChainValidator.getInstance(variant, type, trustedCerts);
			// Revocation is set only on the builder's own parameters, so caller-supplied
			// PKIXBuilderParameters keep their own setting.
			if (cv instanceof PkixChainBuilder) {
				PKIXBuilderParameters params = ((PkixChainBuilder) cv).getParameters();
				params.setRevocationEnabled(revocationEnabled);
			}
		} else {
			cv = BaseChainValidator.getInstance(variant, type, builderParams);
		}
		return cv;
	}

	private static X509Certificate[] validate(BaseChainValidator validator,
			X509Certificate[] chain, AlgorithmConstraints algorithmConstraints,
			String authType) throws CertificateException {
		return validator.validate(chain, null, algorithmConstraints, authType);
	}

	/**
	 * Checks if the certificate chain is issued by a trusted CA
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain, authType, true);
	}

	/**
	 * Checks if the certificate chain is issued by a trusted CA
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		checkTrusted(chain, authType, false);
	}

	public void checkTrusted(X509Certificate[] chain, String authType,
			boolean isClient) throws CertificateException {
		// Null or empty input is rejected with IllegalArgumentException before any validator is
		// created.
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException(strings[12]);
		}
		if (authType == null || authType.length() == 0) {
			throw new IllegalArgumentException(strings[14]);
		}

		X509Certificate[] res = null;

		// determine validator
		BaseChainValidator catValidator = null;
		if (isClient) {
			catValidator = clientValidator;
			// The lock on this re-reads the field, so two threads that both saw null do not each
			// build a validator.
			if (catValidator == null) {
				synchronized (this) {
					catValidator = clientValidator;
					if (catValidator == null) {
						catValidator = createValidator(strings[11]);

						// This field is set to signal that update have been
						// completed. Keep it as last statement
						clientValidator = catValidator;
					}
				}
			}
		} else {
			catValidator = serverValidator;
			if (catValidator == null) {
				synchronized (this) {
					catValidator = serverValidator;
					if (catValidator == null) {
						catValidator = createValidator(strings[10]);

						// This field is set to signal that update have been
						// completed. Keep it as last statement
						serverValidator = catValidator;
					}
				}
			}
		}
		AlgorithmConstraints catAlgoConstraints = algorithmConstraints;

		// Client chains are validated without the auth type, but the check above still requires it
		// to be non-empty.
		if (isClient == true)
			res = validate(catValidator, chain, catAlgoConstraints, null);
		else
			res = validate(catValidator, chain, catAlgoConstraints, authType);

		// Runs on the chain the validator returned, not on the chain passed in.
		checkSp800Compliance(res, catAlgoConstraints);

		if (debug != null && Debug.isOn(strings[4])) {
			System.out.println(strings[13]);
			System.out.println(res[res.length - 1]);
		}

		return;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new array is filled on each call, so a caller changing it leaves trustedCerts
		// untouched.
		X509Certificate[] certs = new X509Certificate[trustedCerts.size()];
		trustedCerts.toArray(certs);
		return certs;
	}

	/**
	 * Checks if the certificate chain is issued by a trusted CA
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			String host, String identificationAlgorithm) throws CertificateException {

		checkClientTrusted(chain, authType);

		// Runs only after the trust check succeeds. chain[0] is the peer's own certificate, and
		// checkTrusted has already rejected an empty chain.
		verifyWithStore(host, chain[0], identificationAlgorithm);

		return;
	}

	/**
	 * Checks if the certificate chain is issued by a trusted CA
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			String host, String identificationAlgorithm) throws CertificateException {

		checkServerTrusted(chain, authType);
		verifyWithStore(host, chain[0], identificationAlgorithm);
		return;
	}

	private void verifyWithStore(String host, X509Certificate cert,
			String identificationAlgorithm) throws CertificateException {

		// A null or empty algorithm skips identification entirely, even when a host is given.
		if (identificationAlgorithm == null || identificationAlgorithm.length() == 0) {
			// no endpoint identification
			return;
		}
		if (host != null) {
			// Strips brackets, so "[::1]" becomes "::1"; a null host reaches the checker
			// unchanged.
			if (host.startsWith("[") && host.endsWith("]")) {
				host = host.substring(1, host.length() - 1);
			}

		}

		// Only two algorithm names are accepted, matched ignoring case: the first uses token
		// matching and the second uses wildcard matching. Any other name throws a
		// CertificateException naming it.
		if (identificationAlgorithm.equalsIgnoreCase(strings[17])) {
			HostnameChecker.forType(HostnameChecker.TYPE_TOKEN).verify(host, cert);
		} else if (identificationAlgorithm.equalsIgnoreCase(strings[15])) {
			HostnameChecker.forType(HostnameChecker.TYPE_WILDCARD).verify(host, cert);
		} else
			throw new CertificateException(strings[16]
					+ identificationAlgorithm);

		return;
	}

	private void checkSp800Compliance(X509Certificate[] validatedChain,
			AlgorithmConstraints algorithmConstraints)
			throws CertificateException {
		// Only FIPS mode 1 runs this check; in every other mode it returns without checking.
		if (FipsSettings.getMode() == 1) {
			X509Certificate[] constraintCerts = null;
			if (validatedChain.length == 1) {
				return;
			}

			// The last element is dropped. A validated chain [A, B, C] is checked as [A, B], and a
			// chain of one is not checked.
			constraintCerts = new X509Certificate[validatedChain.length - 1];
			for (int i = 0; i < validatedChain.length - 1; i++) {
				constraintCerts[i] = validatedChain[i];
			}

			// check SP 800-131 rules
			if (!ComplianceChecker.isCompliant(constraintCerts,
					ComplianceChecker.Mode.SP800_131, algorithmConstraints)) {
				if (debug != null && Debug.isOn(strings[4])) {
					System.out.println(strings[8]);
				}
				throw new CertificateException(strings[9]);
			}
		}
	}
	static {
		strings = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("") };
		revocationEnabled = Debug.getBooleanProperty(decode(""), false);
		algorithmConstraints = new SSLAlgorithmConstraints(null);
		debug = Debug.getInstance(decode(""));
	}

	// decodes an obfuscated string literal
	private static String decode(String s) {
		// Each character is XORed with a key taken from its position modulo 5, and the result is
		// interned.
		return xorString(xorChars(s));
	}

	private static char[] xorChars(String s) {
		char chars[] = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2 || length == 0) {
				return chars;
			}
		} while (length == 0);
		// Only a one-character input reaches this step, and it gets an extra XOR of its first
		// character before xorString runs.
		chars[0] ^= 4;
		return chars;
	}

	private static String xorString(char chars[]) {
		for (int i = 0; i < chars.length; i++) {
			int j;
			switch (i % 5) {
			case 0:
				j = 71;
				break;

			case 1:
				j = 49;
				break;

			case 2:
				j = 125;
				break;

			case 3:
				j = 22;
				break;

			default:
				j = 4;
				break;
			}
			chars[i] ^= j;
		}

		return (new String(chars)).intern();
	}
}

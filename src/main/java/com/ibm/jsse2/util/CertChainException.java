package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CertChainException may be thrown from CertChainValidator to indicate various problems with validating a certificate
 * path.
 */
public class CertChainException extends CertificateException {

  private static final long serialVersionUID = -2752173582448460967L;

  /**
   * No trusted certificate could be found for the chain.
   */
  public static final Object genericFailure;

  public static final Object unknownReason;

  /**
   * A certificate extension check failed.
   */
  public static final Object extensionRejected;

  /**
   * The certificate has expired.
   */
  public static final Object certExpired;

  /**
   * The certificate is not yet valid.
   */
  public static final Object certNotYetValid;

  /**
   * The certificate has an invalid signature.
   */
  public static final Object signatureInvalid;

  /**
   * The certificate's issuer does not match the subject of the next certificate.
   */
  public static final Object issuerMismatch;

  /**
   * The algorithm check of a certificate failed.
   */
  public static final Object pathFailed;

  /**
   * A certificate in the chain is listed as untrusted.
   */
  public static final Object untrusted;
  static {
    // the type constants are stored masked and unmasked once when the class loads
    genericFailure = toXorString("");
    unknownReason = toXorString("");
    extensionRejected = toXorString("");
    certExpired = toXorString("");
    certNotYetValid = toXorString("");
    signatureInvalid = toXorString("");
    issuerMismatch = toXorString("");
    pathFailed = toXorString("");
    untrusted = toXorString("");
  }

  private static String toXorString(final String chars) {
    char[] modchars = chars.toCharArray();
    if(modchars.length == 0) {
      return chars;
    }
    int i = 0;
    // every character is masked
    do {
      int shift;
      switch(i % 5) {
      case 0:
        shift = 3;
        break;
      case 1:
        shift = 60;
        break;
      case 2:
        shift = 52;
        break;
      case 3:
        shift = 44;
        break;
      default:
        shift = 26;
        break;
      }
      modchars[i] = (char)(modchars[i] ^ shift);
      i++;
    } while(i < modchars.length);
    return new String(modchars).intern();
  }

  private Object type;
  private X509Certificate cert;

  public CertChainException(String reason) {
    super(reason);
  }

  public CertChainException(String reason, Throwable ex) {
    super(reason);
    initCause(ex);
  }

  /**
   * Constructs a CertChainException of the given type
   */
  public CertChainException(Object type) {
    this(type, null);
  }

  /**
   * Constructs a CertChainException of the given type related to a specific certificate in the chain.
   * @param cert
   *          the certificate causing the exception.
   */
  public CertChainException(Object type, X509Certificate cert) {
    super((String)type);
    this.type = type;
    this.cert = cert;
  }

  /**
   * Constructs a CertChainException of the given type related to a specific certificate in the chain.
   * @param cert
   *          the certificate causing the exception.
   */
  public CertChainException(Object type, X509Certificate cert, Throwable cause) {
    this(type, cert);
    initCause(cause);
  }

  /**
   * Constructs a CertChainException of the given type related to a specific certificate in the chain.
   * @param cert
   *          the certificate causing the exception.
   */
  public CertChainException(String reason, Object type, X509Certificate cert) {
    super(reason);
    this.type = type;
    this.cert = cert;
  }

  /**
   * Constructs a CertChainException of the given type related to a specific certificate in the chain.
   * @param cert
   *          the certificate causing the exception.
   */
  public CertChainException(String reason, Object type, X509Certificate cert, Throwable cause) {
    this(reason, type, cert);
    initCause(cause);
  }

  /**
   * Returns the type of this exception.
   * @return the type of this exception.
   */
  public Object getType() {
    return type;
  }

  /**
   * Returns the certificate for this exception.
   * @return the certificate for this exception.
   */
  public X509Certificate getCert() {
    return cert;
  }
}

package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

/**
 * CertChainValidator checks that each certificate in a chain has signed the preceding certificate.
 */
public final class CertChainValidator extends BaseChainValidator {

  // OIDs of the certificate extensions handled by the checks below
  static final String basicConstraintsOid;
  static final String netscapeCertTypeOid;
  static final String keyUsageOid;
  static final String extendedKeyUsageOid;
  // decoded constant that the checks below do not use
  static final String extraOid;
  static final ObjectIdentifier netscapeCertTypeId;
  // Debug output control:
  private static final Debug debug;
  private final Map<X500Principal, List<X509Certificate>> certsBySubject;
  private final Collection certificates;

  // Netscape cert type bits required by the validation variants
  private static final String sslCertType;
  private static final String sslCaCertType;

  /**
   * Constructs a CertChainValidator instance that will use the certificates provided in the collection for
   * determining of trusted certificates in the validation.
   * @param collection
   *          is the collection of trusted X509Certificates.
   */
  CertChainValidator(String name, Collection collection) {
    super(decodedStrings[17], name);
    // record the authoritative copy of certificates
    this.certificates = collection;
    // index the trusted certificates by subject for faster lookup
    certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
    for(X509Certificate cert:(Collection<X509Certificate>)collection) {
      X500Principal subjectX500Principal = cert.getSubjectX500Principal();
      List<X509Certificate> list = certsBySubject.get(subjectX500Principal);
      if(list == null) {
        list = new ArrayList<X509Certificate>(2);
        certsBySubject.put(subjectX500Principal, list);
      }
      list.add(cert);
    }
  }

  /**
   * Returns the trusted X509Certificates.
   */
  @Override
  public Collection getTrustedCertificates() {
    return certificates;
  }

  /**
   * Validates a certificate chain against the trusted certificates and returns the chain that was checked.
   * @throws CertificateException if the chain is null or empty or fails a check
   */
  @Override
  X509Certificate[] buildPath(
    X509Certificate[] certs,
    Collection<X509Certificate> trustAnchors,
    AlgorithmConstraints constraints,
    Object flavor)
    throws CertificateException {

    if((certs == null) || (certs.length == 0)) {
      throw new CertificateException(decodedStrings[16]);
    }
    // Get the date against which the certificates are being tested:
    Date date = validationDate;
    if(date == null) {
      date = new Date();
    }
    // build the chain up to a trusted certificate
    X509Certificate[] chain = buildChain(certs, date);
    X509Certificate root = chain[chain.length - 1];
    if(UntrustedCertificates.isUntrusted(root)) {
      throw new CertChainException(
        decodedStrings[15] + root.getSubjectX500Principal(),
        CertChainException.untrusted,
        root);
    }
    // setup AlgorithmChecker to be used for each entry in cert array
    TrustAnchor anchor = new TrustAnchor(chain[chain.length - 1], null);
    // Check for signature algorithm weakness in chain
    AlgorithmChecker basicChecker = new AlgorithmChecker(anchor);
    // Also check against the given constraints, if any
    AlgorithmChecker constraintsChecker = null;
    if(constraints != null) {
      constraintsChecker = new AlgorithmChecker(anchor, constraints);
    }
    // walk down from the certificate below the root
    for(int i = chain.length - 2; i >= 0; i--) {
      X509Certificate issuerCert = chain[i + 1];
      X509Certificate cert = chain[i];
      if(UntrustedCertificates.isUntrusted(cert)) {
        throw new CertChainException(
          decodedStrings[15] + cert.getSubjectX500Principal(),
          CertChainException.untrusted,
          cert);
      }
      try {
        basicChecker.check(cert, Collections.<String>emptySet());
        if(constraintsChecker != null) {
          constraintsChecker.check(cert, Collections.<String>emptySet());
        }
      } catch(CertPathValidatorException cpve) {
        throw new CertChainException(CertChainException.pathFailed, cert, cpve);
      }
      // check to make sure cert is still valid
      try {
        cert.checkValidity(date);
      } catch(CertificateExpiredException cee) {
        throw new CertChainException(CertChainException.certExpired, cert);
      } catch(CertificateNotYetValidException cnyve) {
        throw new CertChainException(CertChainException.certNotYetValid, cert);
      }
      // check the issuer matches the subject of the next certificate
      X500Principal isPrincipal = cert.getIssuerX500Principal();
      X500Principal sbPrincipal = issuerCert.getSubjectX500Principal();
      if(!isPrincipal.equals(sbPrincipal)) {
        throw new CertChainException(CertChainException.issuerMismatch, cert);
      }
      // check for signature
      try {
        cert.verify(issuerCert.getPublicKey());
      } catch(GeneralSecurityException gse) {
        throw new CertChainException(CertChainException.signatureInvalid, cert, gse);
      }
      // check the extensions of intermediate certificates
      if(i != 0) {
        checkExtensions(cert, i);
      }
    }
    // Check the validity of the last certificate in the chain
    int i = chain.length - 1;
    X509Certificate cert = chain[i];
    try {
      cert.checkValidity(date);
    } catch(CertificateExpiredException cee) {
      throw new CertChainException(CertChainException.certExpired, cert);
    } catch(CertificateNotYetValidException cnyve) {
      throw new CertChainException(CertChainException.certNotYetValid, cert);
    }
    // if the given cert is V3, validate all the certificate extensions
    if((i != 0) && (cert.getVersion() == 3)) {
      checkExtensions(cert, chain.length - 1);
    }
    return chain;
  }

  /** Check extensions on a CA certificate of the chain. */
  private void checkExtensions(X509Certificate cert, int numBelow) throws CertificateException {
    Set criticalExts = cert.getCriticalExtensionOIDs();
    if(criticalExts == null) {
      criticalExts = Collections.EMPTY_SET;
    }
    checkBasicConstraints(cert, criticalExts, numBelow);
    checkKeyUsage(cert, criticalExts);
    checkNetscapeCertType(cert, criticalExts);
  }

  /**
   * Verify that the Netscape cert type extension (if present) allows the use required by the validation variant.
   */
  private void checkNetscapeCertType(X509Certificate cert, Set unresolvedCritExts) throws CertificateException {
    if(variant.equals(decodedStrings[2])) {
      return;
    }
    if(variant.equals(decodedStrings[7]) ||
        variant.equals(decodedStrings[6])) {
      if(!hasCertType(cert, sslCertType)) {
        throw new CertChainException(
          decodedStrings[0],
          CertChainException.extensionRejected,
          cert);
      }
      unresolvedCritExts.remove(netscapeCertTypeOid);
      return;
    }
    if(variant.equals(decodedStrings[4]) ||
        variant.equals(decodedStrings[1])) {
      if(!hasCertType(cert, sslCaCertType)) {
        throw new CertChainException(
          decodedStrings[5],
          CertChainException.extensionRejected,
          cert);
      }
      unresolvedCritExts.remove(netscapeCertTypeOid);
      return;
    }
    throw new CertificateException(decodedStrings[3] + variant);
  }

  /**
   * Check type bit in Netscape certificate extension.
   */
  static boolean hasCertType(X509Certificate cert, String type) {
    try {
      NetscapeCertTypeExtension ext;
      if(cert instanceof X509CertImpl) {
        X509CertImpl impl = (X509CertImpl)cert;
        ext = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeId);
        if(ext == null) {
          return true;
        }
      } else {
        byte[] extVal = cert.getExtensionValue(netscapeCertTypeOid);
        if(extVal == null) {
          return true;
        }
        DerInputStream in = new DerInputStream(extVal);
        byte[] encoded = in.getOctetString();
        DerValue val = new DerValue(encoded);
        encoded = val.getUnalignedBitString().toByteArray();
        ext = new NetscapeCertTypeExtension(encoded);
      }
      return ((Boolean)ext.get(type)).booleanValue();

    } catch(IOException e) {}
    // the type could not be read
    return false;
  }

  /**
   * Perform the Basic Constraints check.
   */
  private void checkBasicConstraints(X509Certificate cert, Set unresolvedCritExts, int certsRemaining)
    throws CertificateException {
    unresolvedCritExts.remove(basicConstraintsOid);
    // a negative value means the certificate is not a CA
    int constraint = cert.getBasicConstraints();
    if(constraint < 0) {
      throw new CertChainException(
        decodedStrings[18],
        CertChainException.extensionRejected,
        cert);
    }
    if((certsRemaining - 1) > constraint) {
      throw new CertChainException(
        decodedStrings[19],
        CertChainException.extensionRejected,
        cert);
    }
  }

  /**
   * Perform the Key Usage check.
   */
  private void checkKeyUsage(X509Certificate cert, Set unresolvedCritExts) throws CertificateException {
    unresolvedCritExts.remove(keyUsageOid);
    unresolvedCritExts.remove(extendedKeyUsageOid);
    // if the extension is present, the keyCertSign bit must be set
    boolean[] keyUsageInfo = cert.getKeyUsage();
    if((keyUsageInfo != null) && ((keyUsageInfo.length < 6) || !keyUsageInfo[5])) {
      throw new CertChainException(
        decodedStrings[20],
        CertChainException.extensionRejected,
        cert);
    }
  }

  /**
   * Rebuild the certificate chain by finding a trusted issuer of its last certificate. If a certificate of the chain
   * is already trusted, the chain is returned as given.
   */
  private X509Certificate[] buildChain(final X509Certificate[] certs, Date date) throws CertificateException {
    List list = new ArrayList(certs.length);
    for(int i = 0; i < certs.length; i++) {
      // if any certificate is already trusted, the original chain is used
      X509Certificate cert = findTrustedCert(certs[i]);
      if(cert != null) {
        if((debug != null) && Debug.isOn(decodedStrings[8])) {
          System.out.println(decodedStrings[11]);
          System.out.println(cert);
        }
        return certs;
      }
    }
    // otherwise append a trusted issuer of the last certificate
    for(int i = 0; i < certs.length; i++) {
      list.add(certs[i]);
      if((debug != null) && Debug.isOn(decodedStrings[8])) {
        System.out.println(decodedStrings[13] + certs[i].toString());
      }
    }
    X509Certificate latest = certs[certs.length - 1];
    X500Principal s = latest.getSubjectX500Principal();
    X500Principal i = latest.getIssuerX500Principal();
    if(!s.equals(i)) {
      List<X509Certificate> candidates = certsBySubject.get(i);
      if(candidates != null) {
        for(X509Certificate candidate:candidates) {
          // Check the candidate was valid at that date, or try the next one
          try {
            candidate.checkValidity(date);
            // Check the candidate signed this certificate, or try the next one
            latest.verify(candidate.getPublicKey());
            list.add(candidate);
            if((debug != null) && Debug.isOn(decodedStrings[8])) {
              System.out.println(decodedStrings[11]);
              System.out.println(candidate);
            }
            return (X509Certificate[])list.toArray(chainTemplate);
          } catch(CertificateExpiredException e) {
            if((debug != null) && Debug.isOn(decodedStrings[8])) {
              System.out.println(decodedStrings[9]);
              System.out.println(candidate);
            }
          } catch(CertificateNotYetValidException e) {
            if((debug != null) && Debug.isOn(decodedStrings[8])) {
              System.out.println(decodedStrings[12]);
              System.out.println(candidate);
            }
          } catch(GeneralSecurityException gse) {
            if((debug != null) && Debug.isOn(decodedStrings[8])) {
              System.out.println(decodedStrings[14]);
              System.out.println(candidate);
            }
          }
        }
      }
    }
    if((debug != null) && Debug.isOn(decodedStrings[8])) {
      System.out.println(decodedStrings[10]);
    }
    throw new CertChainException(CertChainException.genericFailure);
  }

  /**
   * Looks up the given certificate among the trusted certificates with the same subject. Returns the given
   * certificate if an equal one is trusted, otherwise null.
   */
  private X509Certificate findTrustedCert(X509Certificate cert) {
    X500Principal subject = cert.getSubjectX500Principal();
    List candidates = certsBySubject.get(subject);
    if(candidates == null) {
      return null;
    }
    for(Iterator it = candidates.iterator(); it.hasNext();) {
      X509Certificate trusted = (X509Certificate)it.next();
      // If the encoded version is the same, cert can be returned
      if(trusted.equals(cert)) {
        return cert;
      }
    }
    return null;
  }

  // A single character gets an extra mask before the common mask is removed.
  private static char[] toXorChars(final String chars) {
    char[] modchars = chars.toCharArray();
    if(modchars.length == 1) {
      modchars[0] ^= 0x32;
    }
    return modchars;
  }

  private static String toXorString(final char[] chars) {
    if(chars.length == 0) {
      return "";
    }
    int i = 0;
    // every character is masked
    do {
      int shift;
      switch(i % 5) {
      case 0:
        shift = 'q';
        break;
      case 1:
        shift = '>';
        break;
      case 2:
        shift = '\u001e';
        break;
      case 3:
        shift = ':';
        break;
      default:
        shift = '2';
        break;
      }
      chars[i] = (char)(chars[i] ^ shift);
      i++;
    } while(i < chars.length);
    return new String(chars).intern();
  }

  private static final String decodedStrings[];
  static {
    // the constants are stored masked and unmasked once when the class loads
    extraOid = toXorString(toXorChars(""));
    sslCaCertType = toXorString(toXorChars(""));
    basicConstraintsOid = toXorString(toXorChars(""));
    extendedKeyUsageOid = toXorString(toXorChars(""));
    sslCertType = toXorString(toXorChars(""));
    keyUsageOid = toXorString(toXorChars(""));
    netscapeCertTypeOid = toXorString(toXorChars(""));
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    String[] out = new String[21];
    for(int index = 0; index < out.length; index++) {
      out[index] = toXorString(toXorChars(encoded[index]));
    }
    decodedStrings = out;
    netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
    debug = Debug.getInstance(toXorString(toXorChars("")));
  }
}

/*
 * Decides whether an X.509 certificate may be used for a named purpose, and throws when it may
 * not. A static initializer builds every OID, certificate-type name and message text once. verify
 * then compares the instance's purposeName with entries of strings and hands the certificate to
 * one check. Each check tests a key-usage bit, the extended key usage list and, in some paths, a
 * certificate type through CertChainValidator. It throws CertChainException at the first failure,
 * and once all tests pass it removes known OIDs from the certificate's critical-extension set. The
 * purpose-OID check differs by taking its purpose from the caller's extra argument instead of from
 * purposeName.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertPurposeChecker
{
  private static final String knownCriticalOid;
  private static final String purposeExtKeyUsageOid;
  private static final String serverExtKeyUsageOid;
  private static final String clientExtKeyUsageOid;
  private static final String codeSigningExtKeyUsageOid;
  private static final String anyExtKeyUsageOid;
  private static final String lastFallbackExtKeyUsageOid;
  private static final String fallbackExtKeyUsageOid;
  private static final String serverCertType;
  private static final String purposeCertType;
  private static final String clientCertType;
  /**
   * These are bit positions in the boolean array from getKeyUsage; the checks pass the same values
   * as the literals 0, 2 and 4 to hasKeyUsageBit.
   */
  private static final int USAGE_DIGITAL_SIGNATURE = 0;
  private static final int USAGE_KEY_ENCIPHERMENT = 2;
  private static final int USAGE_KEY_AGREEMENT = 4;
  /**
   * These are fixed-size lists backed by arrays filled in the static initializer; checkPurposeOid
   * uses membership in them to choose which key-usage bit a purpose OID requires.
   */
  private static final Collection<String> serverPurposeOids;
  private static final Collection<String> clientPurposeOids;
  private static final Collection<String> codeSigningPurposeOids;
  /**
   * Selects the check that verify runs; it must equal one of the strings entries verify compares
   * against, or verify throws.
   */
  private final String purposeName;
  private final String purposeDescription;
  private static final String[] strings;
  
  /**
   * Runs once at class load, before any instance exists. The array lengths here fix the list
   * sizes: 23 texts, 6 server OIDs, 1 client OID and 4 code-signing OIDs.
   */
  static
  {
    clientCertType = decodeChars(prepareChars(""));
    purposeCertType = decodeChars(prepareChars(""));
    lastFallbackExtKeyUsageOid = decodeChars(prepareChars(""));
    serverCertType = decodeChars(prepareChars(""));
    knownCriticalOid = decodeChars(prepareChars(""));
    anyExtKeyUsageOid = decodeChars(prepareChars(""));
    clientExtKeyUsageOid = decodeChars(prepareChars(""));
    codeSigningExtKeyUsageOid = decodeChars(prepareChars(""));
    fallbackExtKeyUsageOid = decodeChars(prepareChars(""));
    purposeExtKeyUsageOid = decodeChars(prepareChars(""));
    serverExtKeyUsageOid = decodeChars(prepareChars(""));
    
    String[] decoded = new String[23];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decodeChars(prepareChars(""));
    }
    strings = decoded;
    
    String[] serverOids = new String[6];
    for (int index = 0; index < serverOids.length; index++) {
      serverOids[index] = decodeChars(prepareChars(""));
    }
    serverPurposeOids = Arrays.asList(serverOids);
    
    String[] clientOids = new String[1];
    for (int index = 0; index < clientOids.length; index++) {
      clientOids[index] = decodeChars(prepareChars(""));
    }
    clientPurposeOids = Arrays.asList(clientOids);
    
    String[] codeSigningOids = new String[4];
    for (int index = 0; index < codeSigningOids.length; index++) {
      codeSigningOids[index] = decodeChars(prepareChars(""));
    }
    codeSigningPurposeOids = Arrays.asList(codeSigningOids);
  }
  
  /**
   * Instances come only through of, which passes the description first and then the name, in the
   * same order as this constructor.
   */
  private CertPurposeChecker(String purposeDescription, String purposeName)
  {
    this.purposeDescription = purposeDescription;
    this.purposeName = purposeName;
  }
  
  static CertPurposeChecker of(String purposeDescription, String purposeName)
  {
    return new CertPurposeChecker(purposeDescription, purposeName);
  }
  
  /**
   * Runs exactly one check chosen by purposeName and returns normally when it passes. The name at
   * strings[12] accepts any certificate without inspecting it. The name at strings[15] needs apdu
   * to be a String OID, and any other type fails the cast with ClassCastException. Three different
   * names lead to checkClientCertificate, which treats strings[6] specially. A name that matches
   * none of these throws CertificateException with the name appended.
   */
  void verify(X509Certificate cert, Object apdu)
    throws CertificateException
  {
    if (this.purposeName.equals(strings[12])) {
      return;
    }
    if (this.purposeName.equals(strings[15])) {
      checkPurposeOid(cert, (String)apdu);
    } else if (this.purposeName.equals(strings[10])) {
      checkServerCertificate(cert);
    } else if (this.purposeName.equals(strings[13])) {
      checkClientCertificate(cert);
    } else if (this.purposeName.equals(strings[6])) {
      checkClientCertificate(cert);
    } else if (this.purposeName.equals(strings[11])) {
      checkClientCertificate(cert);
    } else if (this.purposeName.equals(strings[14])) {
      checkCodeSigningCertificate(cert);
    } else {
      throw new CertificateException(strings[9] + this.purposeName);
    }
  }
  
  /**
   * Returns the certificate's critical-extension OIDs, or an empty set when there are none, so the
   * checks can call remove without a null test.
   */
  private Set<String> getCriticalExtensionOids(X509Certificate cert)
  {
    Set<String> criticalOids = cert.getCriticalExtensionOIDs();
    if (null == criticalOids) {
      criticalOids = Collections.emptySet();
    }
    return criticalOids;
  }
  
  /**
   * Removes one further OID, the one held at strings[8]; every check calls this as its final step.
   */
  private void removeAllowedOid(Set<String> unProcessedCriticalOIDs)
    throws CertificateException
  {
    unProcessedCriticalOIDs.remove(strings[8]);
  }
  
  /**
   * Passes when the certificate has no extended key usage extension, treating absence as no
   * restriction. Otherwise the list must hold either the requested OID or the any-usage OID.
   */
  private boolean hasExtKeyUsage(X509Certificate cert, Set<String> unProcessedCriticalOIDs, String oid)
    throws CertificateException
  {
    List extKeyUsage = cert.getExtendedKeyUsage();
    if (extKeyUsage == null) {
      return true;
    }
    return (extKeyUsage.contains(oid)) || (extKeyUsage.contains(anyExtKeyUsageOid));
  }
  
  /**
   * Returns true when the certificate has no key usage extension. Otherwise the bit must lie
   * inside the array and be set: with an array of length 3, bit 4 gives false rather than an index
   * exception.
   */
  private boolean hasKeyUsageBit(X509Certificate cert, int bit)
    throws CertificateException
  {
    boolean[] keyUsage = cert.getKeyUsage();
    if (keyUsage == null) {
      return true;
    }
    return (keyUsage.length > bit) && (keyUsage[bit]);
  }
  
  /**
   * Requires the digital-signature bit, then the server extended key usage, then the server
   * certificate type; the first test that fails decides the exception message.
   */
  private void checkServerCertificate(X509Certificate cert)
    throws CertificateException
  {
    Set<String> unProcessedCriticalOIDs = getCriticalExtensionOids(cert);
    if (!hasKeyUsageBit(cert, 0)) {
      throw new CertChainException(strings[3], CertChainException.unknownReason, cert);
    }
    if (!hasExtKeyUsage(cert, unProcessedCriticalOIDs, serverExtKeyUsageOid)) {
      throw new CertChainException(strings[1], CertChainException.unknownReason, cert);
    }
    if (!CertChainValidator.hasCertType(cert, serverCertType)) {
      throw new CertChainException(strings[4], CertChainException.unknownReason, cert);
    }
    // Reached only after every test has passed; the critical extensions these tests account for
    // are then removed from the set.
    unProcessedCriticalOIDs.remove(strings[2]);
    unProcessedCriticalOIDs.remove(knownCriticalOid);
    unProcessedCriticalOIDs.remove(strings[0]);
    removeAllowedOid(unProcessedCriticalOIDs);
  }
  
  /**
   * The caller's OID picks the required key-usage bit: client OIDs need key encipherment (2),
   * server OIDs need digital signature (0) and code-signing OIDs need key agreement (4). The lists
   * are tried in that order, so an OID found in more than one list gets the first match. An OID
   * found in none throws CertificateException before any other test runs.
   */
  private void checkPurposeOid(X509Certificate cert, String contextSpecificOid_forused)
    throws CertificateException
  {
    Set<String> unProcessedCriticalOIDs = getCriticalExtensionOids(cert);
    if (clientPurposeOids.contains(contextSpecificOid_forused))
    {
      if (!hasKeyUsageBit(cert, 2)) {
        throw new CertChainException(strings[18], CertChainException.unknownReason, cert);
      }
    }
    else if (serverPurposeOids.contains(contextSpecificOid_forused))
    {
      if (!hasKeyUsageBit(cert, 0)) {
        throw new CertChainException(strings[3], CertChainException.unknownReason, cert);
      }
    }
    else if (codeSigningPurposeOids.contains(contextSpecificOid_forused))
    {
      if (!hasKeyUsageBit(cert, 4)) {
        throw new CertChainException(strings[17], CertChainException.unknownReason, cert);
      }
    }
    else {
      throw new CertificateException(strings[20] + contextSpecificOid_forused);
    }
    // Passes when any of the three OIDs is accepted. A certificate without extended key usage
    // already passes the first call, so the fallbacks matter only when that extension is present.
    if ((!hasExtKeyUsage(cert, unProcessedCriticalOIDs, purposeExtKeyUsageOid)) && (!hasExtKeyUsage(cert, unProcessedCriticalOIDs, fallbackExtKeyUsageOid)) && (!hasExtKeyUsage(cert, unProcessedCriticalOIDs, lastFallbackExtKeyUsageOid))) {
      throw new CertChainException(strings[19], CertChainException.unknownReason, cert);
    }
    if (!CertChainValidator.hasCertType(cert, purposeCertType)) {
      throw new CertChainException(strings[16], CertChainException.unknownReason, cert);
    }
    unProcessedCriticalOIDs.remove(strings[2]);
    unProcessedCriticalOIDs.remove(knownCriticalOid);
    unProcessedCriticalOIDs.remove(strings[0]);
    removeAllowedOid(unProcessedCriticalOIDs);
  }
  
  private void checkClientCertificate(X509Certificate cert)
    throws CertificateException
  {
    Set<String> unProcessedCriticalOIDs = getCriticalExtensionOids(cert);
    if (!hasKeyUsageBit(cert, 0)) {
      throw new CertChainException(strings[3], CertChainException.unknownReason, cert);
    }
    if (!hasExtKeyUsage(cert, unProcessedCriticalOIDs, clientExtKeyUsageOid)) {
      throw new CertChainException(strings[7], CertChainException.unknownReason, cert);
    }
    // For the purpose at strings[6], the certificate-type test is skipped and strings[0] stays in
    // the set; the other client purposes must carry the client certificate type.
    if (!this.purposeName.equals(strings[6]))
    {
      if (!CertChainValidator.hasCertType(cert, clientCertType)) {
        throw new CertChainException(strings[5], CertChainException.unknownReason, cert);
      }
      unProcessedCriticalOIDs.remove(strings[0]);
    }
    unProcessedCriticalOIDs.remove(strings[2]);
    unProcessedCriticalOIDs.remove(knownCriticalOid);
    removeAllowedOid(unProcessedCriticalOIDs);
  }
  
  private void checkCodeSigningCertificate(X509Certificate cert)
    throws CertificateException
  {
    Set<String> unProcessedCriticalOIDs = getCriticalExtensionOids(cert);
    if (!hasKeyUsageBit(cert, 0)) {
      throw new CertChainException(strings[3], CertChainException.unknownReason, cert);
    }
    // Unlike the other checks, this one fails on a missing extended key usage extension, because
    // hasExtKeyUsage on its own would let such a certificate through.
    if (cert.getExtendedKeyUsage() == null) {
      throw new CertChainException(strings[22], CertChainException.unknownReason, cert);
    }
    if (!hasExtKeyUsage(cert, unProcessedCriticalOIDs, codeSigningExtKeyUsageOid)) {
      throw new CertChainException(strings[21], CertChainException.unknownReason, cert);
    }
    unProcessedCriticalOIDs.remove(strings[2]);
    unProcessedCriticalOIDs.remove(knownCriticalOid);
    removeAllowedOid(unProcessedCriticalOIDs);
  }
  
  // single-character strings carry an extra flipped low bit
  private static char[] prepareChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // An empty input gives an empty array, and decodeChars then returns an empty string.
    if (chars.length == 1) {
      chars[0] ^= 1;
    }
    return chars;
  }
  
  // XOR each character with a five-value rotating key
  private static String decodeChars(char[] chars)
  {
    // Changes the given array in place, so each call needs its own array; prepareChars supplies a
    // fresh one. Index 5 reuses the key of index 0.
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 8;
        break;
      case 1: 
        key = 32;
        break;
      case 2: 
        key = 73;
        break;
      case 3: 
        key = 20;
        break;
      default: 
        key = 1;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    // Interning makes equal decoded texts share a single String instance.
    return new String(chars).intern();
  }
}

/*
 * Checks that a certificate names the host a connection was made to. verify sends IP literals to a
 * match against IP-address subject alternative names, and sends everything else to DNS-name
 * matching. DNS-name matching falls back to the subject common name only when the certificate has
 * no DNS-name alternative names. The two shared instances differ only in how a name with asterisks
 * is compared: token mode matches every dot-separated label, while wildcard mode matches only the
 * first label and compares the rest literally.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.X500Utils;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class HostnameChecker
{
  /**
   * These are the mode values forType accepts; each maps to one shared instance made in the static
   * initializer.
   */
  public static final byte TYPE_TOKEN = 1;
  private static final HostnameChecker TOKEN_INSTANCE;
  public static final byte TYPE_WILDCARD = 2;
  private static final HostnameChecker WILDCARD_INSTANCE;
  private static final int DNS_NAME_TYPE = 2;
  private static final int IP_NAME_TYPE = 7;
  private final byte type;
  private static final String[] strings;
  
  static
  {
    String[] decoded = new String[7];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decode("");
    }
    strings = decoded;
    TOKEN_INSTANCE = new HostnameChecker((byte)1);
    WILDCARD_INSTANCE = new HostnameChecker((byte)2);
  }
  
  private HostnameChecker(byte type)
  {
    this.type = type;
  }
  
  /**
   * Returns one of the two shared instances rather than a new object; any other type value throws
   * IllegalArgumentException with that value in the message.
   */
  public static HostnameChecker forType(byte type)
  {
    if (type == 1) {
      return TOKEN_INSTANCE;
    }
    if (type == 2) {
      return WILDCARD_INSTANCE;
    }
    throw new IllegalArgumentException(strings[6] + type);
  }
  
  public void verify(String peerHostname, X509Certificate cert)
    throws CertificateException
  {
    if (isIpLiteral(peerHostname)) {
      verifyIpAddress(peerHostname, cert);
    } else {
      verifyDnsName(peerHostname, cert);
    }
  }
  
  /**
   * Compares the host name, ignoring case, with the principal's name text from X500Utils; no
   * wildcard handling applies here.
   */
  public static boolean matchesPrincipal(String peerHostname, Principal certPrincipal)
  {
    return peerHostname.equalsIgnoreCase(principalToString(certPrincipal));
  }
  
  public static String principalToString(Principal certPrincipal)
  {
    return X500Utils.getName(certPrincipal);
  }
  
  private static boolean isIpLiteral(String peerHostname)
  {
    return (IPAddressUtil.isIPv4LiteralAddress(peerHostname)) || (IPAddressUtil.isIPv6LiteralAddress(peerHostname));
  }
  
  /**
   * An IP address matches only iPAddress entries (type 7), compared as text ignoring case, so two
   * different spellings of one address do not match. A certificate without alternative names fails
   * at once, and the common name is never consulted.
   */
  private static void verifyIpAddress(String ipAddress, X509Certificate cert)
    throws CertificateException
  {
    Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
    if (subjectAltNames == null) {
      throw new CertificateException(strings[4]);
    }
    
    Iterator iterator = subjectAltNames.iterator();
    while (iterator.hasNext())
    {
      List<?> name = (List)iterator.next();
      int type = ((Integer)name.get(0)).intValue();
      if ((type == 7) && 
        (ipAddress.equalsIgnoreCase((String)name.get(1)))) {
        return;
      }
    }
    throw new CertificateException(strings[5] + ipAddress + strings[0]);
  }
  
  private void verifyDnsName(String peerHostname, X509Certificate cert)
    throws CertificateException
  {
    Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
    
    boolean foundDnsName = false;
    if (subjectAltNames != null)
    {
      Iterator iterator = subjectAltNames.iterator();
      while (iterator.hasNext())
      {
        List<?> name = (List)iterator.next();
        int type = ((Integer)name.get(0)).intValue();
        if (type == 2)
        {
          foundDnsName = true;
          String dnsName = (String)name.get(1);
          if (matchName(peerHostname, dnsName)) {
            return;
          }
        }
      }
      // Once any DNS-name entry exists, failing to match every one of them ends the check here
      // without trying the common name. The common name is used only when there are no alternative
      // names, or only entries of other types.
      if (foundDnsName) {
        throw new CertificateException(strings[2] + peerHostname + strings[3]);
      }
    }
    X500Name x500name = getX500Name(cert);
    // Takes the common-name attribute chosen by findMostSpecificAttribute; a subject without one
    // goes straight to the exception below.
    DerValue derValue = x500name.findMostSpecificAttribute(X500Name.commonName_oid);
    if (derValue != null) {
      try
      {
        if (matchName(peerHostname, derValue.getAsString())) {
          return;
        }
      }
      catch (IOException e)
      {
        // an unreadable common name counts as a mismatch
      }
    }
    throw new CertificateException(strings[1] + peerHostname + strings[0]);
  }
  
  /**
   * Reuses the subject DN when the provider already returns an X500Name, and otherwise parses the
   * encoded X500Principal. A parse failure becomes a CertificateParsingException with the
   * IOException as its cause.
   */
  public static X500Name getX500Name(X509Certificate cert)
    throws CertificateParsingException
  {
    try
    {
      Principal certSubjectX500Name = cert.getSubjectDN();
      if ((certSubjectX500Name instanceof X500Name)) {
        return (X500Name)certSubjectX500Name;
      }
      X500Principal subjectX500Principal = cert.getSubjectX500Principal();
      
      return new X500Name(subjectX500Principal.getEncoded());
    }
    catch (IOException e)
    {
      throw ((CertificateParsingException)new CertificateParsingException().initCause(e));
    }
  }
  
  /**
   * Instances are made only with modes 1 and 2, so the final false covers any other type value.
   */
  private boolean matchName(String hostname, String name)
  {
    if (this.type == 1) {
      return matchTokens(hostname, name);
    }
    if (this.type == 2) {
      return matchWildcard(hostname, name);
    }
    return false;
  }
  
  /**
   * Both names are lowercased and split on dots, and each pair of labels goes to matchSegments, so
   * a wildcard may appear in any label. The label counts must be equal: "a.b.com" and "*.b.com"
   * both have three labels and match, while "*.com" against "a.b.com" fails. StringTokenizer skips
   * empty tokens, so repeated or trailing dots add no labels.
   */
  private static boolean matchTokens(String hostname, String name)
  {
    hostname = hostname.toLowerCase();
    name = name.toLowerCase();
    
    StringTokenizer hostnameST = new StringTokenizer(hostname, ".");
    
    StringTokenizer nameST = new StringTokenizer(name, ".");
    if (hostnameST.countTokens() != nameST.countTokens()) {
      return false;
    }
    while (hostnameST.hasMoreTokens()) {
      if (!matchSegments(hostnameST.nextToken(), nameST.nextToken())) {
        return false;
      }
    }
    return true;
  }
  
  private static boolean matchWildcard(String hostname, String name)
  {
    hostname = hostname.toLowerCase();
    name = name.toLowerCase();
    
    int prefixIndex = name.indexOf(".");
    int suffixIndex = hostname.indexOf(".");
    if (prefixIndex == -1) {
      prefixIndex = name.length();
    }
    if (suffixIndex == -1) {
      suffixIndex = hostname.length();
    }
    String prefix = name.substring(0, prefixIndex);
    String suffix1 = hostname.substring(0, suffixIndex);
    if (!matchSegments(suffix1, prefix)) {
      return false;
    }
    String suffix = name.substring(prefixIndex);
    String suffix2 = hostname.substring(suffixIndex);
    return suffix.equals(suffix2);
  }
  
  /**
   * Without an asterisk, the label must equal the name exactly. Otherwise the literal pieces
   * between asterisks are found from left to right. The first piece must start the host label,
   * each later piece is taken at its first occurrence after the previous one, and the piece after
   * the last asterisk must end the label. For "f*o" and "foo", "f" sits at index 0, leaving "oo",
   * which ends with "o", so they match. A lone "*" matches any label, even an empty one.
   */
  private static boolean matchSegments(String hostname, String name)
  {
    int asteriskIndex = name.indexOf("*");
    if (asteriskIndex == -1) {
      return hostname.equals(name);
    }
    boolean isFirst = true;
    String prefix = "";
    while (true)
    {
      prefix = name.substring(0, asteriskIndex);
      name = name.substring(asteriskIndex + 1);
      
      int prefixIndex = hostname.indexOf(prefix);
      if ((prefixIndex == -1) || ((isFirst) && (prefixIndex != 0))) {
        return false;
      }
      hostname = hostname.substring(prefixIndex + prefix.length());
      isFirst = false;
      asteriskIndex = name.indexOf("*");
      if (asteriskIndex == -1) {
        return hostname.endsWith(name);
      }
    }
  }
  
  // XOR each character with a five-value rotating key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 58;
        break;
      case 1: 
        key = 17;
        break;
      case 2: 
        key = 112;
        break;
      case 3: 
        key = 90;
        break;
      default: 
        key = 57;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}

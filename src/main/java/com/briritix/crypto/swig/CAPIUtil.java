/*
 * Reads certificates from native certificate stores and turns each one into a CAPICert, an
 * SSLCertificate subclass that remembers its store URI. Each lookup calls a native wrapper that
 * yields null for a zero pointer. It then passes every CertWithURI through makeSSLCert, which
 * copies the encoded bytes into Java, parses them and attaches the URI. The CertWithURI and
 * X509Stack wrappers made here are created without ownership.
 */
package com.briritix.crypto.swig;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.util.Briritix;

import java.io.ByteArrayOutputStream;

/**
 * Java handle for the native CAPI store lookups; swigCMemOwn says whether delete() frees it. The
 * other native-object classes of this package follow the same pattern.
 */
public class CAPIUtil {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CAPIUtil(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CAPIUtil obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CAPIUtil(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Private, so only makeSSLCert creates these; capiURI is set only after parsing succeeds.
   */
  private static final class CAPICert extends com.briritix.crypto.x509.SSLCertificate {
      public CAPICert(byte data[]) throws com.briritix.crypto.x509.CryptoException {
          super(data);
      }

      public String capiURI;
  }

  /** Checks if the current platform supports CAPI. */
  public static boolean isCAPIFunctionalityEnabled() {
    // Decided by the platform flag alone, with no native call.
    return Briritix.isWindows;
  }

  /** Gets the CAPI URI associated with the certificate, or null if it has none. */
  public static String getCAPIURI(com.briritix.crypto.x509.SSLCertificate certificate) {
      if (certificate == null) {
          throw new NullPointerException("Certificate must not be null");
      }

      // A plain SSLCertificate with the same bytes still yields null here; only instances made by
      // makeSSLCert carry a URI.
      if(certificate instanceof CAPICert) {
        return ((CAPICert)certificate).capiURI;
      }
      return null;
  }

  private static CAPIUtil.CAPICert makeSSLCert(CertWithURI certWithURI) {
    if(certWithURI==null) {
      return null;
    }
    // Copies len bytes one at a time from the native buffer; a zero length gives an empty array to
    // the parser.
    int len = certWithURI.getX509Len_p();
    SWIGTYPE_p_unsigned_char bytes = certWithURI.getX509Bytes_p();
    ByteArrayOutputStream out = new ByteArrayOutputStream(len);
    for (int i = 0; i < len; i++) {
      out.write(javacrypto.byteArray_getitem(bytes, i));
    }
    byte[] data = out.toByteArray();
    CAPIUtil.CAPICert result = null;
    // A parse failure returns null instead of throwing, so the list methods drop that entry and
    // getCertificateWithCAPIURI returns null.
    try {
      result = new CAPIUtil.CAPICert(data);
    } catch (com.briritix.crypto.x509.CryptoException e) {
      return null;
    }
    result.capiURI = certWithURI.getCAPIURI_p();
    return result;
  }

  public static com.briritix.crypto.x509.SSLCertificate getCertificateWithCAPIURI(final String capiURI) {
      if (capiURI == null) {
          throw new NullPointerException("capiURI must not be null");
      }

      CertWithURI certWithURI = getCertFromURI_p(capiURI);
      return makeSSLCert(certWithURI);
  }

  /**
   * Each constant maps to the native store name passed to getCertsFromStore_p.
   */
  public enum CAPIStore {
      CERT_STORE_CONTAINER_TA("Root"),
      CERT_STORE_CONTAINER_USER_CERTS("My"),
      CERT_STORE_CONTAINER_UNTRUSTED("Disallowed");

      private String capiName;
      private CAPIStore(final String name) {
          this.capiName = name;
      }

      public String getCAPIName() {
          return this.capiName;
      }
  }

  public static final String windowsMYKeyStoreName = "Windows-MY";

  public static java.util.List<com.briritix.crypto.x509.SSLCertificate> getCertificatesFromStore(final CAPIStore optStore) {
      // A null store falls back to the user certificate store, name My.
      String capiName = CAPIUtil.CAPIStore.CERT_STORE_CONTAINER_USER_CERTS.getCAPIName();
      if (optStore != null) {
          capiName = optStore.getCAPIName();
      }

      java.util.List<com.briritix.crypto.x509.SSLCertificate> certificates = new java.util.ArrayList<com.briritix.crypto.x509.SSLCertificate>();

      X509Stack certWithURIs = getCertsFromStore_p(capiName);
      // A zero native pointer gives an empty list, so callers never receive null.
      if (certWithURIs == null) {
          return certificates;
      }

      // Entries that fail to parse are skipped, so the list can be shorter than the stack size.
      int count = certWithURIs.getStackSize();
      for (int i = 0; i < count; i++) {
          CAPICert sslCert = makeSSLCert(certWithURIs.getCertWithURI(i));
          if (sslCert!=null) {
              certificates.add(sslCert);
          }
      }

      return certificates;
  }

  /**
   * Same pattern as getCertificatesFromStore, with a native lookup that takes no store name.
   */
  public static java.util.List<SSLCertificate> getUserCertificatesWithPrivateKey() {
      java.util.List<com.briritix.crypto.x509.SSLCertificate> certificates = new java.util.ArrayList<SSLCertificate>();

      X509Stack certWithURIs = getUserCertsWithPrivateKey_p();
      if (certWithURIs == null) {
          return certificates;
      }

      int count = certWithURIs.getStackSize();
      for (int i = 0; i < count; i++) {
          CAPICert sslCert = makeSSLCert(certWithURIs.getCertWithURI(i));
          if (sslCert!=null) {
              certificates.add(sslCert);
          }
      }

      return certificates;
  }

  /**
   * Same as the user variant but calls the local-machine native lookup; entries that fail to parse
   * are skipped the same way.
   */
  public static java.util.List<SSLCertificate> getLocalMachineCertificatesWithPrivateKey() {
    java.util.List<com.briritix.crypto.x509.SSLCertificate> certificates = new java.util.ArrayList<SSLCertificate>();

    X509Stack certWithURIs = getLocalMachineCertsWithPrivateKey_p();
    if (certWithURIs == null) {
        return certificates;
    }

    int count = certWithURIs.getStackSize();
    for (int i = 0; i < count; i++) {
        CAPICert sslCert = makeSSLCert(certWithURIs.getCertWithURI(i));
        if (sslCert!=null) {
            certificates.add(sslCert);
        }
    }

    return certificates;
  }

  private static CertWithURI getCertFromURI_p(String uri) {
    long cPtr = javacryptoJNI.CAPIUtil_getCertFromURI_p(uri);
    return (cPtr == 0) ? null : new CertWithURI(cPtr, false);
  }

  private static X509Stack getCertsFromStore_p(String store) {
    long cPtr = javacryptoJNI.CAPIUtil_getCertsFromStore_p(store);
    return (cPtr == 0) ? null : new X509Stack(cPtr, false);
  }

  /**
   * Returns the raw native stack without parsing; null when the native pointer is zero.
   */
  public static X509Stack getUserCertsWithPrivateKey_p() {
    long cPtr = javacryptoJNI.CAPIUtil_getUserCertsWithPrivateKey_p();
    return (cPtr == 0) ? null : new X509Stack(cPtr, false);
  }

  public static X509Stack getLocalMachineCertsWithPrivateKey_p() {
    long cPtr = javacryptoJNI.CAPIUtil_getLocalMachineCertsWithPrivateKey_p();
    return (cPtr == 0) ? null : new X509Stack(cPtr, false);
  }

  /**
   * The check is done entirely in native code.
   */
  public static boolean isCAPIURI(String uri) {
    return javacryptoJNI.CAPIUtil_isCAPIURI(uri);
  }

  /**
   * Allocates an owned native object; the static methods above need no instance.
   */
  public CAPIUtil() {
    this(javacryptoJNI.new_CAPIUtil(), true);
  }

}

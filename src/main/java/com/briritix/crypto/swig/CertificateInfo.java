/*
 * Wraps a native certificate record that holds a revocation flag, an int status and locVal, and
 * converts its encoded bytes into an SSLCertificate. Every getter and setter goes to native
 * fields, so Java keeps only the pointer and the ownership flag.
 */
package com.briritix.crypto.swig;

import java.io.ByteArrayOutputStream;

public class CertificateInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  /**
   * Named status codes; setCertStatus and the three-argument constructor take plain ints and do
   * not check them against these.
   */
  public static final int notChecked = 0;
  public static final int ocspChecked = 1;
  public static final int crlChecked = 2;

  protected CertificateInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CertificateInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CertificateInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Copies getX509Len bytes from the native buffer and parses them, returning null on
   * CryptoException; the result is a plain SSLCertificate, so CAPIUtil.getCAPIURI gives null for
   * it.
   */
  public com.briritix.crypto.x509.SSLCertificate getCertificate() {
    SWIGTYPE_p_unsigned_char  bytes = getX509Bytes();
    int len = getX509Len();
    ByteArrayOutputStream out = new ByteArrayOutputStream(len);
    for(int i = 0; i < len; i++) {
      out.write(javacrypto.byteArray_getitem(bytes, i));
    }
    byte data[] = out.toByteArray();
    try {
      return new com.briritix.crypto.x509.SSLCertificate(data);
    }
    catch(com.briritix.crypto.x509.CryptoException e) {

    }
    return null;
  }

  public boolean getIsRevoked() {
    return javacryptoJNI.CertificateInfo_isRevoked_get(swigCPtr, this);
  }

  public int getStatus() {
    return javacryptoJNI.CertificateInfo_status_get(swigCPtr, this);
  }

  public int getLocVal() {
    return javacryptoJNI.CertificateInfo_locVal_get(swigCPtr, this);
  }

  /**
   * Only this constructor sets revocation and status at creation; the others leave them to the
   * setters.
   */
  public CertificateInfo(SWIGTYPE_p_X509 x509, boolean isRevoked, int status) {
    this(javacryptoJNI.new_CertificateInfo__SWIG_0(SWIGTYPE_p_X509.getCPtr(x509), isRevoked, status), true);
  }

  public CertificateInfo(SWIGTYPE_p_X509 x509) {
    this(javacryptoJNI.new_CertificateInfo__SWIG_1(SWIGTYPE_p_X509.getCPtr(x509)), true);
  }

  /**
   * Each constructor calls a different native constructor and owns the result.
   */
  public CertificateInfo() {
    this(javacryptoJNI.new_CertificateInfo__SWIG_2(), true);
  }

  public SWIGTYPE_p_unsigned_char getX509Bytes() {
    long cPtr = javacryptoJNI.CertificateInfo_getX509Bytes(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public int getX509Len() {
    return javacryptoJNI.CertificateInfo_getX509Len(swigCPtr, this);
  }

  public void setCertStatus(int status) {
    javacryptoJNI.CertificateInfo_setCertStatus(swigCPtr, this, status);
  }

  public void setIsRevoked(boolean isRevoked) {
    javacryptoJNI.CertificateInfo_setIsRevoked(swigCPtr, this, isRevoked);
  }

  public void setLocVal(int val) {
    javacryptoJNI.CertificateInfo_setLocVal(swigCPtr, this, val);
  }

}

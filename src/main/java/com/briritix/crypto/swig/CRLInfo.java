/*
 * Holds a native revocation-list record and converts its encoded bytes into a Java
 * CertificateRevocationList, with an int locVal read and written through native accessors.
 */
package com.briritix.crypto.swig;

import java.io.ByteArrayOutputStream;

public class CRLInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CRLInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CRLInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CRLInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Builds a new object on each call by copying getCRLLen bytes one at a time from getCRLBytes; if
   * parsing throws CryptoException, the method returns null instead.
   */
  public com.briritix.crypto.x509.CertificateRevocationList getCRL() {
    SWIGTYPE_p_unsigned_char  bytes = getCRLBytes();
    int len = getCRLLen();
    ByteArrayOutputStream out = new ByteArrayOutputStream(len);
    for(int i = 0; i < len; i++) {
     out.write(javacrypto.byteArray_getitem(bytes, i));
    }
    byte data[] = out.toByteArray();
    try {
      return new com.briritix.crypto.x509.CertificateRevocationList(data);
    }
    catch(com.briritix.crypto.x509.CryptoException e) {

    }
    return null;
  }

  public int getLocVal() {
    return javacryptoJNI.CRLInfo_locVal_get(swigCPtr, this);
  }

  /**
   * Passes the native pointer of crl to the native constructor; the resulting record is owned and
   * freed by delete.
   */
  public CRLInfo(SWIGTYPE_p_X509_CRL crl) {
    this(javacryptoJNI.new_CRLInfo__SWIG_0(SWIGTYPE_p_X509_CRL.getCPtr(crl)), true);
  }

  public CRLInfo() {
    this(javacryptoJNI.new_CRLInfo__SWIG_1(), true);
  }

  public void setLocVal(int val) {
    javacryptoJNI.CRLInfo_setLocVal(swigCPtr, this, val);
  }

  public SWIGTYPE_p_unsigned_char getCRLBytes() {
    long cPtr = javacryptoJNI.CRLInfo_getCRLBytes(swigCPtr, this);
    // The byte pointer wrapper is created without ownership, so discarding it frees nothing.
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public int getCRLLen() {
    return javacryptoJNI.CRLInfo_getCRLLen(swigCPtr, this);
  }

}

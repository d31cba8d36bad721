/*
 * Pairs a native certificate with a store URI and exposes the encoded bytes, their length and the
 * URI through protected accessors that CAPIUtil.makeSSLCert reads.
 */
package com.briritix.crypto.swig;

public class CertWithURI {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CertWithURI(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CertWithURI obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CertWithURI(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * This constructor owns its native object, unlike the instances CAPIUtil creates with ownership
   * false.
   */
  public CertWithURI(SWIGTYPE_p_X509 x509) {
    this(javacryptoJNI.new_CertWithURI(SWIGTYPE_p_X509.getCPtr(x509)), true);
  }

  protected SWIGTYPE_p_unsigned_char getX509Bytes_p() {
    // Yields null for a zero pointer; the wrapper does not own the buffer.
    long cPtr = javacryptoJNI.CertWithURI_getX509Bytes_p(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  protected int getX509Len_p() {
    return javacryptoJNI.CertWithURI_getX509Len_p(swigCPtr, this);
  }

  protected String getCAPIURI_p() {
    return javacryptoJNI.CertWithURI_getCAPIURI_p(swigCPtr, this);
  }

}

/*
 * Read-only wrapper of a native object that exposes its DER buffer, the buffer's length and its
 * PEM text, each fetched through javacryptoJNI with the handle. delete frees the native object
 * only when this wrapper owns it and zeroes the pointer, so a second call does nothing.
 */
package com.briritix.crypto.swig;

public class OpenSSLObject {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OpenSSLObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OpenSSLObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_OpenSSLObject(swigCPtr);
      }
      swigCPtr = 0;
    }
  }


  public SWIGTYPE_p_unsigned_char getDer() {
    long cPtr = javacryptoJNI.OpenSSLObject_der_get(swigCPtr, this);
    // A 0 pointer gives null; the buffer wrapper is created without ownership.
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public int getDer_len() {
    return javacryptoJNI.OpenSSLObject_der_len_get(swigCPtr, this);
  }

  public String getPem() {
    return javacryptoJNI.OpenSSLObject_pem_get(swigCPtr, this);
  }

}

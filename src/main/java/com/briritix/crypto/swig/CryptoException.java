/*
 * Gives Java access to a native error object's text, with native copy and assignment operations.
 */
package com.briritix.crypto.swig;

/**
 * Wraps a native exception value. It is not Throwable; the methods elsewhere here throw
 * com.briritix.crypto.x509.CryptoException instead.
 */
public class CryptoException {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CryptoException(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CryptoException obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CryptoException(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The text is stored in the native object, and getErrorText reads it back from there.
   */
  public void setErrorText(String value) {
    javacryptoJNI.CryptoException_errorText_set(swigCPtr, this, value);
  }

  public String getErrorText() {
    return javacryptoJNI.CryptoException_errorText_get(swigCPtr, this);
  }

  public CryptoException(String in) {
    this(javacryptoJNI.new_CryptoException__SWIG_0(in), true);
  }

  /**
   * Creates a new owned native copy from ce's pointer; a null ce passes pointer 0.
   */
  public CryptoException(CryptoException ce) {
    this(javacryptoJNI.new_CryptoException__SWIG_1(CryptoException.getCPtr(ce), ce), true);
  }

  /**
   * Returns a non-owning wrapper around the pointer that the native assignment yields, so deleting
   * it frees nothing.
   */
  public CryptoException __briritix_assign_CE__(CryptoException ce) {
    return new CryptoException(javacryptoJNI.CryptoException___briritix_assign_CE__(swigCPtr, this, CryptoException.getCPtr(ce), ce), false);
  }

}

/*
 * Wraps a native stack of certificates: getStackSize gives the count and getCertWithURI(n) a
 * non-owning wrapper for entry n, or null for address 0. delete frees the stack only when this
 * object owns it, then zeroes the address so later calls do nothing.
 */
package com.briritix.crypto.swig;

public class X509Stack {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected X509Stack(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(X509Stack obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_X509Stack(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getStackSize() {
    return javacryptoJNI.X509Stack_getStackSize(swigCPtr, this);
  }

  public CertWithURI getCertWithURI(int n) {
    long cPtr = javacryptoJNI.X509Stack_getCertWithURI(swigCPtr, this, n);
    return (cPtr == 0) ? null : new CertWithURI(cPtr, false);
  }

}

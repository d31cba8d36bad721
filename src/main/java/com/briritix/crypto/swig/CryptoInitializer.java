/*
 * Forwards to native setup routines. Two static init_x509 variants report a boolean, one of them
 * taking a certificate-chain PEM file path and a private-key PEM file path, and
 * getJavaCryptoVersion returns an int from the native library.
 */
package com.briritix.crypto.swig;

public class CryptoInitializer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CryptoInitializer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CryptoInitializer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CryptoInitializer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The static calls do not need an instance; this constructor only allocates an owned native
   * object.
   */
  public CryptoInitializer() {
    this(javacryptoJNI.new_CryptoInitializer(), true);
  }

  public static boolean init_x509(String certChainPEMFile, String privateKeyPEMFile) {
    return javacryptoJNI.CryptoInitializer_init_x509__SWIG_0(certChainPEMFile, privateKeyPEMFile);
  }

  public static boolean init_x509() {
    return javacryptoJNI.CryptoInitializer_init_x509__SWIG_1();
  }

    public static int getJavaCryptoVersion() {
      return javacryptoJNI.CryptoInitializer_getJavaCryptoVersion();
    }
}

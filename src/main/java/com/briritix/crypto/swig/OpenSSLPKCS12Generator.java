/*
 * Holds a native generator created for a file name. addCACertificate hands CA certificate DER to
 * it, and generatePKCS12 hands over a key's handle, a certificate's DER with its length and a
 * passphrase. delete frees the generator only when this wrapper owns it.
 */
package com.briritix.crypto.swig;

public class OpenSSLPKCS12Generator {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OpenSSLPKCS12Generator(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OpenSSLPKCS12Generator obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_OpenSSLPKCS12Generator(swigCPtr);
      }
      swigCPtr = 0;
    }
  }


  public OpenSSLPKCS12Generator(String fileName) {
    this(javacryptoJNI.new_OpenSSLPKCS12Generator(fileName), true);
  }

  public void addCACertificate(byte[] der, long len) throws com.briritix.crypto.x509.CryptoException {
    // len tells the native side how many bytes of der to read.
    javacryptoJNI.OpenSSLPKCS12Generator_addCACertificate(swigCPtr, this, der, len);
  }

  public void generatePKCS12(OpenSSLKey key, byte[] certDer, long len, String passphrase) throws com.briritix.crypto.x509.CryptoException {
    // The key is passed as its pointer and as the Java object, which keeps it reachable during the
    // native call. Its finalizer therefore cannot free the key mid-call, and a null key gives
    // pointer 0.
    javacryptoJNI.OpenSSLPKCS12Generator_generatePKCS12(swigCPtr, this, OpenSSLKey.getCPtr(key), key, certDer, len, passphrase);
  }

}

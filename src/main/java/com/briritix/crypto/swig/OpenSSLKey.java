/*
 * Wraps a native key object held through a pointer handle. Constructors build it from an EVP key,
 * DER bytes, a file with a password, or key text; generateKeys makes a new pair. Getters pass the
 * handle to javacryptoJNI, and getDERBytes and getPublicDERBytes pair a native buffer pointer with
 * its separately read length to copy it into a Java array. The native object is freed through
 * delete, called directly or from finalize, and only when this wrapper owns it.
 */
package com.briritix.crypto.swig;

import java.io.ByteArrayOutputStream;

public class OpenSSLKey {
  /**
   * Native address of the key; 0 means no object or already deleted, and getters then pass 0 to
   * the native layer.
   */
  private transient long swigCPtr;
  /**
   * True while this wrapper must free the native object.
   */
  protected transient boolean swigCMemOwn;

  protected OpenSSLKey(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OpenSSLKey obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free and the pointer is zeroed afterwards, so repeated
   * or concurrent calls free the object at most once. A handle that is not owned is only
   * forgotten.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_OpenSSLKey(swigCPtr);
      }
      swigCPtr = 0;
    }
  }


  /**
   * Copies len native bytes into a Java array, one byte per native call.
   */
  private static byte[] copyBytes(SWIGTYPE_p_unsigned_char bytes, int len) {
    // The length is only the initial capacity. Each byte costs one JNI call, so a 1200-byte key
    // takes 1200 calls.
    ByteArrayOutputStream out = new ByteArrayOutputStream(len);
    for (int i = 0; i < len; i++) {
      out.write(javacrypto.byteArray_getitem(bytes, i));
    }
    return out.toByteArray();
  }

  /**
   * The private key as PKCS#8 DER.
   */
  public byte[] getDERBytes() throws com.briritix.crypto.x509.CryptoException {
    SWIGTYPE_p_unsigned_char der = getDER();
    return copyBytes(der, getDer_len());
  }

  /**
   * The public key as SubjectPublicKeyInfo DER.
   */
  public byte[] getPublicDERBytes() throws com.briritix.crypto.x509.CryptoException {
    SWIGTYPE_p_unsigned_char der = getPublicDER();
    return copyBytes(der, getPublicDer_len());
  }

  public SWIGTYPE_p_EVP_PKEY getEvp_pkey() {
    long cPtr = javacryptoJNI.OpenSSLKey_evp_pkey_get(swigCPtr, this);
    // A 0 pointer becomes null; otherwise the returned wrapper is created with ownership false.
    return (cPtr == 0) ? null : new SWIGTYPE_p_EVP_PKEY(cPtr, false);
  }

  public int getDer_len() {
    return javacryptoJNI.OpenSSLKey_der_len_get(swigCPtr, this);
  }

  public int getPublicDer_len() {
    return javacryptoJNI.OpenSSLKey_publicDer_len_get(swigCPtr, this);
  }

  public OpenSSLKey(SWIGTYPE_p_EVP_PKEY key) {
    // The EVP key's pointer is taken through getCPtr, and the new native key is owned by this
    // wrapper.
    this(javacryptoJNI.new_OpenSSLKey__SWIG_0(SWIGTYPE_p_EVP_PKEY.getCPtr(key)), true);
  }

  public OpenSSLKey(byte[] der, long len) throws com.briritix.crypto.x509.CryptoException {
    this(javacryptoJNI.new_OpenSSLKey__SWIG_1(der, len), true);
  }

  public OpenSSLKey(String fileName, String password) throws com.briritix.crypto.x509.CryptoException {
    this(javacryptoJNI.new_OpenSSLKey__SWIG_2(fileName, password), true);
  }

  public OpenSSLKey(String keyText, long len, String password) throws com.briritix.crypto.x509.CryptoException {
    this(javacryptoJNI.new_OpenSSLKey__SWIG_3(keyText, len, password), true);
  }

  public String getPem(String password) throws com.briritix.crypto.x509.CryptoException {
    return javacryptoJNI.OpenSSLKey_getPem(swigCPtr, this, password);
  }

  public SWIGTYPE_p_unsigned_char getDER() throws com.briritix.crypto.x509.CryptoException {
    long cPtr = javacryptoJNI.OpenSSLKey_getDER(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public SWIGTYPE_p_unsigned_char getPublicDER() throws com.briritix.crypto.x509.CryptoException {
    long cPtr = javacryptoJNI.OpenSSLKey_getPublicDER(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  /**
   * A new key pair of the type "RSA", "DSA" or "ECDSA" and size; for ECDSA the description names
   * the curve.
   */
  public static OpenSSLKey generateKeys(String keyType, int bitSize, String description) throws com.briritix.crypto.x509.CryptoException {
    long cPtr = javacryptoJNI.OpenSSLKey_generateKeys(keyType, bitSize, description);
    // A 0 pointer gives null instead of a wrapper; otherwise the returned object owns the new key
    // and frees it in its delete.
    return (cPtr == 0) ? null : new OpenSSLKey(cPtr, true);
  }

}

/*
 * Creates an owned native object and offers static calls that return strings from the native
 * library, plus a Java helper that joins native passphrases to fit a length range.
 */
package com.briritix.crypto.swig;

public class BriritixCsr {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected BriritixCsr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BriritixCsr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Ownership is cleared before the native free and the pointer is zeroed afterwards, so
    // repeated calls, including the one from finalize, free the object at most once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_BriritixCsr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Generate a passphrase by joining natively generated passphrases,
   * with guaranteed length limits.
   * @return The generated passphrase.
   */
  public static String x509_generate_passphrase(int minlength, int maxlength) {
    if (minlength< 1) minlength= 1;
    if (maxlength< minlength) maxlength= minlength;

    String result= "";
    // Example: with 8-character native pieces, minlength 12 and maxlength 14, two pieces give 16
    // characters and truncation leaves 14; the clamping above turns (0, 0) into (1, 1).
    while (result.length() < minlength) {
      result+= x509_generate_passphrase();
    }
    if (result.length() > maxlength) result= result.substring(0, maxlength);
    return result;
  }

  public static String x509_generate_passphrase() {
    return javacryptoJNI.BriritixCsr_x509_generate_passphrase();
  }

  public static String get_user_x509() {
    return javacryptoJNI.BriritixCsr_get_user_x509();
  }

  public static String get_common_default_csrdir() {
    return javacryptoJNI.BriritixCsr_get_common_default_csrdir();
  }

  public static String get_user_default_csrdir() {
    return javacryptoJNI.BriritixCsr_get_user_default_csrdir();
  }

  public BriritixCsr() {
    this(javacryptoJNI.new_BriritixCsr(), true);
  }

}

/*
 * Wraps one native verification-failure record, reading each field through JNI on every getter
 * call. toString joins the DN, the error string and, when present, the extra info into one
 * message. The native record is freed only when this object owns it, and delete then zeroes the
 * address, so repeated calls and the finalizer do nothing.
 */
package com.briritix.crypto.swig;

public class VerifyFailure {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VerifyFailure(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VerifyFailure obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_VerifyFailure(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String toString() {
    // Every getter used here reads native memory, so this must not be called after delete has
    // zeroed the address.
    String ret = "Error verifying certificate for " + getDn();
    ret += " - \"" + getErrorString() + "\"";
    String xinfo = getXinfo();
    if (xinfo != null) {
      ret += (" (" + xinfo + ")");
    }
    return ret;
  }

  public String getDn() {
    return javacryptoJNI.VerifyFailure_dn_get(swigCPtr, this);
  }

  public short getErrorVal() {
    return javacryptoJNI.VerifyFailure_errorVal_get(swigCPtr, this);
  }

  public String getXinfo() {
    return javacryptoJNI.VerifyFailure_xinfo_get(swigCPtr, this);
  }

  public String getErrorString() {
    return javacryptoJNI.VerifyFailure_errorString_get(swigCPtr, this);
  }

  /**
   * Copies VF's native record into a new one that this object owns and will free.
   */
  public VerifyFailure(VerifyFailure VF) {
    this(javacryptoJNI.new_VerifyFailure(getCPtr(VF), VF), true);
  }

  /**
   * The returned wrapper is created non-owning, so deleting it never frees the assigned record.
   */
  public VerifyFailure __briritix_assign_VE__(VerifyFailure VF) {
    return new VerifyFailure(javacryptoJNI.VerifyFailure___briritix_assign_VE__(swigCPtr, this, getCPtr(VF), VF), false);
  }

}

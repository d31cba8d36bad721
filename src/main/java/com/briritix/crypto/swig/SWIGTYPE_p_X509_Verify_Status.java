/*
 * Keeps a native pointer address only; nothing is freed here, and getCPtr maps a null holder to 0.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_X509_Verify_Status {
  private transient long swigCPtr;

  protected SWIGTYPE_p_X509_Verify_Status(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_X509_Verify_Status() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_X509_Verify_Status obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

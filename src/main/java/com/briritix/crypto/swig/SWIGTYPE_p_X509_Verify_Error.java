/*
 * Opaque holder for a native pointer address, passed to JNI through getCPtr, which returns 0 for
 * null.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_X509_Verify_Error {
  private transient long swigCPtr;

  protected SWIGTYPE_p_X509_Verify_Error(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_X509_Verify_Error() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_X509_Verify_Error obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

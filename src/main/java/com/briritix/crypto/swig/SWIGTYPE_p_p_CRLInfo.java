/*
 * Opaque holder for a native pointer-to-pointer address; getCPtr returns 0 for a null holder so
 * JNI receives address 0.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_p_CRLInfo {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_CRLInfo(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_CRLInfo() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_p_CRLInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

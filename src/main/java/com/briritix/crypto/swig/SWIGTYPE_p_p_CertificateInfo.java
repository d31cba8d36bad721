/*
 * Carries a native pointer-to-pointer address without owning it; getCPtr gives 0 when the holder
 * itself is null.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_p_CertificateInfo {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_CertificateInfo(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_CertificateInfo() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_p_CertificateInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

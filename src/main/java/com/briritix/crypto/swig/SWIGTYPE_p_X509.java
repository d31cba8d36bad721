/*
 * Opaque wrapper around a native pointer address; getCPtr turns a null wrapper into address 0 for
 * JNI calls.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_X509 {
  private transient long swigCPtr;

  protected SWIGTYPE_p_X509(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_X509() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_X509 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

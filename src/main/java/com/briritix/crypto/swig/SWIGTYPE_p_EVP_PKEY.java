/*
 * Holds an opaque native pointer address; getCPtr maps a null holder to address 0 for native
 * calls.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_EVP_PKEY {
  private transient long swigCPtr;

  protected SWIGTYPE_p_EVP_PKEY(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_EVP_PKEY() {
    swigCPtr = 0;
  }

  /**
   * A null holder yields 0 rather than throwing, so callers can pass null straight through to
   * native code.
   */
  protected static long getCPtr(SWIGTYPE_p_EVP_PKEY obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

/*
 * Opaque holder for a native pointer-to-pointer address, never freed here; getCPtr turns a null
 * holder into address 0.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_p_RetrieveStatusValue {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_RetrieveStatusValue(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_RetrieveStatusValue() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_p_RetrieveStatusValue obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

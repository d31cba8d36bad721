/*
 * Holds a raw native address without owning or freeing it; getCPtr gives 0 for a null holder.
 */
package com.briritix.crypto.swig;

public class SWIGTYPE_p_X509_CRL {
  private transient long swigCPtr;

  protected SWIGTYPE_p_X509_CRL(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_X509_CRL() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_X509_CRL obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

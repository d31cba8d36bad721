package com.briritix.crypto.swig;

public class LocationInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected LocationInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LocationInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_LocationInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }


  /**
   * Unpacks a locVal into its location codes (CertVerificationUtils.CertCrlLocation values): one
   * code per 4 bits, the lowest first, up to the first zero.
   */
  public static IntVector getLocations(int loc) {
    return new IntVector(javacryptoJNI.LocationInfo_getLocations(loc), true);
  }

  public LocationInfo() {
    this(javacryptoJNI.new_LocationInfo(), true);
  }

}

package com.briritix.crypto.swig;

public class RetrieveStatusValue {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected RetrieveStatusValue(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RetrieveStatusValue obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_RetrieveStatusValue(swigCPtr);
      }
      swigCPtr = 0;
    }
  }


  public RetrieveStatusValue(int status, String url) {
    this(javacryptoJNI.new_RetrieveStatusValue(status, url), true);
  }

  /**
   * 0 when the attempt got a usable certificate or CRL, 1 when it did not (no answer, no entry or
   * attribute, or nothing that parses).
   */
  public int getStatus() {
    return javacryptoJNI.RetrieveStatusValue_status_get(swigCPtr, this);
  }

  /**
   * The URL asked; for the configured LDAP directory ldap://host:port/DN?attribute.
   */
  public String getUrl() {
    return javacryptoJNI.RetrieveStatusValue_url_get(swigCPtr, this);
  }

}

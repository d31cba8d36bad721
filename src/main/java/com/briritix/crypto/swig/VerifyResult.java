/*
 * Wraps a native certificate-verification result and turns its indexed native records into Java
 * lists. Count methods such as getNumFailures, getSummaryPathLen and getNumCRLs bound the index
 * lookups that the list builders call, and every element wrapper is created non-owning, so
 * deleting an element never frees native memory. setVerifyParams keeps the verification inputs in
 * Java fields only. Status checks such as failed and wasVerified go straight to native code on
 * each call.
 */
package com.briritix.crypto.swig;

public class VerifyResult {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VerifyResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VerifyResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native result only when owned, which all three public constructors request; then the
   * address is zeroed so a second delete or the finalizer is a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_VerifyResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Verification inputs kept only on the Java side; they stay at these defaults until
   * setVerifyParams is called.
   */
  private String ldapHost = null;
  private int ldapPort = -1;
  private boolean checkCRLs = false;
  private com.briritix.crypto.x509.SSLCertificate testedCert = null;
  private java.util.List<com.briritix.crypto.x509.SSLCertificate> trustAnchors = null;
  private java.util.List<com.briritix.crypto.x509.SSLCertificate> otherCerts = null;

  /**
   * Stores the lists by reference, not as copies, so later changes by the caller show through the
   * getters.
   */
  protected void setVerifyParams(String ldapHost, int ldapPort, boolean checkCRLs, com.briritix.crypto.x509.SSLCertificate testedCert, java.util.List<com.briritix.crypto.x509.SSLCertificate> trustAnchors, java.util.List<com.briritix.crypto.x509.SSLCertificate> otherCerts) {
    this.ldapHost = ldapHost;
    this.ldapPort = ldapPort;
    this.checkCRLs = checkCRLs;
    this.testedCert = testedCert;
    this.trustAnchors = trustAnchors;
    this.otherCerts = otherCerts;
  }

  public String getLdapHost() {
    return ldapHost;
  }

  public int getLdapPort() {
    // Port is reported as -1 whenever no host is set, even if a port was stored; for example host
    // null with port 389 gives -1.
    return ldapHost == null ? -1 : ldapPort;
  }

  public boolean getCheckCRLs() {
    return checkCRLs;
  }

  public com.briritix.crypto.x509.SSLCertificate getTestedCertificate() {
    return testedCert;
  }

  public java.util.List<com.briritix.crypto.x509.SSLCertificate> getTrustAnchors() {
    return trustAnchors;
  }

  public java.util.List<com.briritix.crypto.x509.SSLCertificate> getOtherCerts() {
    return otherCerts;
  }

  public String toString() {
    return status2String();
  }

  /**
   * Returns null rather than an empty list when there are no failures; entries can be null because
   * getVerifyFailure yields null for native address 0.
   */
  public java.util.List<VerifyFailure> getVerifyFailures() {
    if (getNumFailures() == 0) {
      return null;
    }
    java.util.Vector<VerifyFailure> v = new java.util.Vector<VerifyFailure>();
    // getNumFailures is called again on every pass, costing one native call each time.
    for (int i = 0; i < getNumFailures(); i++) {
      v.add(getVerifyFailure(i));
    }

    return v;
  }

  /**
   * Returns true on the first certificate marked revoked; null entries are skipped, and an empty
   * path gives false.
   */
  public boolean isCertRevoked() {
    int summaryPathLen = getSummaryPathLen();
    for (int i = 0; i < summaryPathLen; i++) {
      CertificateInfo ci = getCertificateInfo(i);
      if (ci != null && ci.getIsRevoked()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike the other list builders, this returns an empty list rather than null and drops null
   * entries.
   */
  public java.util.List<RetrieveStatusValue> getRetrieveStatusValues() {
    java.util.List<RetrieveStatusValue> ret = new java.util.ArrayList<RetrieveStatusValue>();
    int numRetrieveStatusValues = getNumRetrieveStatusValues();
    for (int i = 0; i < numRetrieveStatusValues; ++i) {
      RetrieveStatusValue rsv = getRetrieveStatusValue(i);
      if (rsv != null) ret.add(rsv);
    }
    return ret;
  }

  public java.util.List<CRLInfo> getCRLs() {
    // Null when there are no CRLs; otherwise null entries are dropped, so the list can be shorter
    // than the count.
    if (getNumCRLs() == 0) {
      return null;
    }
    java.util.Vector<CRLInfo> v = new java.util.Vector<CRLInfo>();
    for (int i = 0; i < getNumCRLs(); i++) {
      CRLInfo ci = getCRLInfo(i);
      if (ci != null) {
        v.add(ci);
      }
    }

    return v;
  }

  public java.util.List<CertificateInfo> getCertificationPathInfo() {
    // Null for an empty path; null entries are skipped, so list positions may not match path
    // indexes.
    if (getSummaryPathLen() == 0) {
      return null;
    }
    java.util.Vector<CertificateInfo> v = new java.util.Vector<CertificateInfo>();
    for (int i = 0; i < getSummaryPathLen(); i++) {
      CertificateInfo ci = getCertificateInfo(i);
      if (ci != null) {
        v.add(ci);
      }
    }

    return v;
  }

  /**
   * Rebuilds each certificate from its native DER bytes, fetching one byte per native call.
   * Null entries and certificates that fail to parse are skipped, so the result can be shorter
   * than the path.
   */
  public java.util.List<com.briritix.crypto.x509.SSLCertificate> getCertificationPath() {
    if (getSummaryPathLen() == 0) {
      return null;
    }
    java.util.Vector<com.briritix.crypto.x509.SSLCertificate> v = new java.util.Vector<com.briritix.crypto.x509.SSLCertificate>();
    for (int i = 0; i < getSummaryPathLen(); i++) {
      CertificateInfo ci = getCertificateInfo(i);
      if (ci == null) continue;
      SWIGTYPE_p_unsigned_char x509Bytes = ci.getX509Bytes();
      int x509Len = ci.getX509Len();

      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(x509Len);
      // Each byte costs one JNI call; the short value is widened to int and write keeps only its
      // low eight bits.
      for (int j = 0; j < x509Len; j++) {
        out.write(javacrypto.byteArray_getitem(x509Bytes, j));
      }

      try {
        v.add(new com.briritix.crypto.x509.SSLCertificate(out.toByteArray()));
      }
      catch (com.briritix.crypto.x509.CryptoException e) {
        // certificates that cannot be parsed are left out of the path
      }
    }

    return v;
  }

  /**
   * The three constructors pass each native array by address, with 0 for a null holder, and own
   * the result they create; the shorter forms omit the trailing arguments.
   */
  public VerifyResult(SWIGTYPE_p_X509_Verify_Status reason, SWIGTYPE_p_p_CertificateInfo pathInfo, int summaryPathLen, SWIGTYPE_p_p_CRLInfo crls, int numCRLs, SWIGTYPE_p_X509_Verify_Error retrieveErrors, int NumRetrieveErrors, int numFailures, SWIGTYPE_p_p_RetrieveStatusValue retrieveStatusValues) {
    this(javacryptoJNI.new_VerifyResult__SWIG_0(SWIGTYPE_p_X509_Verify_Status.getCPtr(reason), SWIGTYPE_p_p_CertificateInfo.getCPtr(pathInfo), summaryPathLen, SWIGTYPE_p_p_CRLInfo.getCPtr(crls), numCRLs, SWIGTYPE_p_X509_Verify_Error.getCPtr(retrieveErrors), NumRetrieveErrors, numFailures, SWIGTYPE_p_p_RetrieveStatusValue.getCPtr(retrieveStatusValues)), true);
  }

  public VerifyResult(SWIGTYPE_p_X509_Verify_Status reason, SWIGTYPE_p_p_CertificateInfo pathInfo, int summaryPathLen, SWIGTYPE_p_p_CRLInfo crls, int numCRLs, SWIGTYPE_p_X509_Verify_Error retrieveErrors, int NumRetrieveErrors, int numFailures) {
    this(javacryptoJNI.new_VerifyResult__SWIG_1(SWIGTYPE_p_X509_Verify_Status.getCPtr(reason), SWIGTYPE_p_p_CertificateInfo.getCPtr(pathInfo), summaryPathLen, SWIGTYPE_p_p_CRLInfo.getCPtr(crls), numCRLs, SWIGTYPE_p_X509_Verify_Error.getCPtr(retrieveErrors), NumRetrieveErrors, numFailures), true);
  }

  public VerifyResult(SWIGTYPE_p_X509_Verify_Status reason, SWIGTYPE_p_p_CertificateInfo pathInfo, int summaryPathLen, SWIGTYPE_p_p_CRLInfo crls, int numCRLs, SWIGTYPE_p_X509_Verify_Error retrieveErrors, int NumRetrieveErrors) {
    this(javacryptoJNI.new_VerifyResult__SWIG_2(SWIGTYPE_p_X509_Verify_Status.getCPtr(reason), SWIGTYPE_p_p_CertificateInfo.getCPtr(pathInfo), summaryPathLen, SWIGTYPE_p_p_CRLInfo.getCPtr(crls), numCRLs, SWIGTYPE_p_X509_Verify_Error.getCPtr(retrieveErrors), NumRetrieveErrors), true);
  }

  /**
   * Count used by getCRLs to bound getCRLInfo indexes.
   */
  private int getNumCRLs() {
    return javacryptoJNI.VerifyResult_getNumCRLs(swigCPtr, this);
  }

  private int getNumFailures() {
    return javacryptoJNI.VerifyResult_getNumFailures(swigCPtr, this);
  }

  /**
   * Non-owning wrapper for failure index, or null when native code returns address 0.
   */
  private VerifyFailure getVerifyFailure(int index) {
    long cPtr = javacryptoJNI.VerifyResult_getVerifyFailure(swigCPtr, this, index);
    return (cPtr == 0) ? null : new VerifyFailure(cPtr, false);
  }

  /**
   * Number of path entries, bounding getCertificateInfo indexes in every path-related method.
   */
  private int getSummaryPathLen() {
    return javacryptoJNI.VerifyResult_getSummaryPathLen(swigCPtr, this);
  }

  /**
   * Native text form of the status, used by toString.
   */
  private String status2String() {
    return javacryptoJNI.VerifyResult_status2String(swigCPtr, this);
  }

  /**
   * Returns a non-owning wrapper, or null for native address 0; the same pattern holds for
   * getCRLInfo and getRetrieveStatusValue.
   */
  public CertificateInfo getCertificateInfo(int index) {
    long cPtr = javacryptoJNI.VerifyResult_getCertificateInfo(swigCPtr, this, index);
    return (cPtr == 0) ? null : new CertificateInfo(cPtr, false);
  }

  public CRLInfo getCRLInfo(int index) {
    long cPtr = javacryptoJNI.VerifyResult_getCRLInfo(swigCPtr, this, index);
    return (cPtr == 0) ? null : new CRLInfo(cPtr, false);
  }

  public int getNumRetrieveStatusValues() {
    return javacryptoJNI.VerifyResult_getNumRetrieveStatusValues(swigCPtr, this);
  }

  public RetrieveStatusValue getRetrieveStatusValue(int index) {
    long cPtr = javacryptoJNI.VerifyResult_getRetrieveStatusValue(swigCPtr, this, index);
    return (cPtr == 0) ? null : new RetrieveStatusValue(cPtr, false);
  }

  /**
   * The status checks below each make a fresh native call on every use; nothing is cached on the
   * Java side.
   */
  public boolean failed() {
    return javacryptoJNI.VerifyResult_failed(swigCPtr, this);
  }

  public boolean trustAnchorError() {
    return javacryptoJNI.VerifyResult_trustAnchorError(swigCPtr, this);
  }

  public boolean internalError() {
    return javacryptoJNI.VerifyResult_internalError(swigCPtr, this);
  }

  public boolean partialChain() {
    return javacryptoJNI.VerifyResult_partialChain(swigCPtr, this);
  }

  public boolean revocationMissing() {
    return javacryptoJNI.VerifyResult_revocationMissing(swigCPtr, this);
  }

  public boolean wasVerified() {
    return javacryptoJNI.VerifyResult_wasVerified(swigCPtr, this);
  }

}

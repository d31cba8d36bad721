/*
 * Verifies one certificate against caller-supplied trust anchors and other certificates, using a
 * native verifier that also stores an LDAP host and port. The public verifyCertificate loads both
 * lists into native state, runs the private native check on the DER bytes, and records its inputs
 * on the returned VerifyResult. The lists live in the native object between calls, so each
 * verification first clears what the previous one loaded.
 */
package com.briritix.crypto.swig;

public class CertificateVerifier {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CertificateVerifier(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CertificateVerifier obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_CertificateVerifier(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String toString() {
    // Shows host:port when a host is set, otherwise a fixed placeholder text.
    String server = "no server specified";
    if (getLdapHost() != null) {
        server = getLdapHost() + ":" + getLdapPort();
    }
    return "CertificateVerifier(" + server + ")";
  }

  public VerifyResult verifyCertificate(final com.briritix.crypto.x509.SSLCertificate certificate,
          final java.util.List<com.briritix.crypto.x509.SSLCertificate> trustAnchors,
          final java.util.List<com.briritix.crypto.x509.SSLCertificate> otherCerts,
          boolean shouldVerifyCRLs) throws com.briritix.crypto.x509.CryptoException {
      // Clearing first drops anchors from an earlier call; a null or empty list leaves the
      // verifier with none.
      clearTrustAnchors();
      if (trustAnchors != null && trustAnchors.size() != 0) {
          for (com.briritix.crypto.x509.SSLCertificate cert: trustAnchors) {
              byte[] derCert = cert.getDERBytes();
              addTrustAnchor(derCert, derCert.length);
          }
      }
      // Other certificates are cleared and reloaded the same way, after all anchors are added.
      clearOtherCerts();

      if (otherCerts != null && otherCerts.size() != 0) {
          for (com.briritix.crypto.x509.SSLCertificate cert: otherCerts) {
              byte[] derCert = cert.getDERBytes();
              // A CryptoException from any add propagates out with the lists partly loaded; the
              // next call clears them again.
              addOtherCert(derCert, derCert.length);
          }
      }

      // certificate must be non-null, because its DER bytes are read without a check.
      byte[] derCert = certificate.getDERBytes();
      VerifyResult verifyResult = verifyCertificate(derCert, derCert.length, shouldVerifyCRLs);
      // Passes the verifier's current host, port and CRL flag to the result along with the three
      // inputs.
      verifyResult.setVerifyParams(this.getLdapHost(), this.getLdapPort(), shouldVerifyCRLs, certificate, trustAnchors, otherCerts);
      return verifyResult;
  }

  public void setLdapHost(String value) {
    javacryptoJNI.CertificateVerifier_ldapHost_set(swigCPtr, this, value);
  }

  public String getLdapHost() {
    return javacryptoJNI.CertificateVerifier_ldapHost_get(swigCPtr, this);
  }

  public void setLdapPort(int value) {
    javacryptoJNI.CertificateVerifier_ldapPort_set(swigCPtr, this, value);
  }

  public int getLdapPort() {
    return javacryptoJNI.CertificateVerifier_ldapPort_get(swigCPtr, this);
  }

  public CertificateVerifier(String ldapHost, int ldapPort) {
    this(javacryptoJNI.new_CertificateVerifier__SWIG_0(ldapHost, ldapPort), true);
  }

  public CertificateVerifier(String ldapHost) {
    this(javacryptoJNI.new_CertificateVerifier__SWIG_1(ldapHost), true);
  }

  public CertificateVerifier() {
    this(javacryptoJNI.new_CertificateVerifier__SWIG_2(), true);
  }

  private void clearTrustAnchors() {
    javacryptoJNI.CertificateVerifier_clearTrustAnchors(swigCPtr, this);
  }

  private void addTrustAnchor(byte derCert[], long length) throws com.briritix.crypto.x509.CryptoException {
    javacryptoJNI.CertificateVerifier_addTrustAnchor(swigCPtr, this, derCert, length);
  }

  private void clearOtherCerts() {
    javacryptoJNI.CertificateVerifier_clearOtherCerts(swigCPtr, this);
  }

  private void addOtherCert(byte derCert[], long length) throws com.briritix.crypto.x509.CryptoException {
    javacryptoJNI.CertificateVerifier_addOtherCert(swigCPtr, this, derCert, length);
  }

  private VerifyResult verifyCertificate(byte derCert[], long length, boolean shouldVerifyCRLs) throws com.briritix.crypto.x509.CryptoException {
    long cPtr = javacryptoJNI.CertificateVerifier_verifyCertificate(swigCPtr, this, derCert, length, shouldVerifyCRLs);
    // The result owns its native object, unlike the non-owning wrappers elsewhere in this package;
    // a zero pointer gives null.
    return (cPtr == 0) ? null : new VerifyResult(cPtr, true);
  }

}

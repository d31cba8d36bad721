package com.briritix.crypto.swig;

import com.briritix.util.LibraryResolver;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class javacryptoJNI {
	static {
		// The library has to be loaded first, because the version query on the next line is itself
		// a native call and cannot link without it.
		LibraryResolver.loadBriritixLibrary("javacrypto");
		int version = CryptoInitializer.getJavaCryptoVersion();
		// JAVACRYPTO_VERSION is the version these Java declarations were built against, and it must
		// equal the native value exactly. An exception here fails the static initialiser: the first use gets
		// ExceptionInInitializerError and later uses get NoClassDefFoundError, so no native call
		// can reach a mismatched library.
		if (version != javacryptoConstants.JAVACRYPTO_VERSION) {
			throw new RuntimeException("JAR/JNI mismatch: These java-crypto classes are version 16200 but the loaded JNI library is version "+version);
		}
		// This runs only after the version check passes, so a mismatched library never changes the
		// JCA provider list. Security.addProvider appends the provider at the lowest priority and
		// does nothing, returning -1, if a provider with the same name is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * The __SWIG_n suffix numbers overloads of one native constructor: _SWIG_0 takes no argument
	 * and _SWIG_1 passes one long value through to the native side.
	 */
	public final static native long new_IntVector__SWIG_0();
	public final static native long new_IntVector__SWIG_1(long jarg1);
	/**
	 * Size and capacity come back as long, while get and set take an int index, so a caller must
	 * narrow a size before using it as an index.
	 */
	public final static native long IntVector_size(long jarg1, IntVector jarg1_);
	public final static native long IntVector_capacity(long jarg1, IntVector jarg1_);
	public final static native void IntVector_reserve(long jarg1, IntVector jarg1_, long jarg2);
	public final static native boolean IntVector_isEmpty(long jarg1, IntVector jarg1_);
	public final static native void IntVector_clear(long jarg1, IntVector jarg1_);
	public final static native void IntVector_add(long jarg1, IntVector jarg1_, int jarg2);
	public final static native int IntVector_get(long jarg1, IntVector jarg1_, int jarg2);
	public final static native void IntVector_set(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
	public final static native void delete_IntVector(long jarg1);

	/**
	 * Element values cross as short, whose range covers both signed and unsigned byte values, for
	 * example -56 and 200, so neither needs a sign trick on the Java side.
	 */
	public final static native long new_byteArray(int jarg1);
	public final static native void delete_byteArray(long jarg1);
	public final static native short byteArray_getitem(long jarg1, int jarg2);
	public final static native void byteArray_setitem(long jarg1, int jarg2, short jarg3);
	public final static native long new_CryptoInitializer();
	/**
	 * These two overloads report success as a boolean rather than by throwing: _SWIG_0 passes two
	 * strings and _SWIG_1 passes none.
	 */
	public final static native boolean CryptoInitializer_init_x509__SWIG_0(String jarg1, String jarg2);
	public final static native boolean CryptoInitializer_init_x509__SWIG_1();
	public final static native int CryptoInitializer_getJavaCryptoVersion();
	public final static native void delete_CryptoInitializer(long jarg1);
	/**
	 * None of these four take an object pointer, so they run without any native instance.
	 */
	public final static native String BriritixCsr_x509_generate_passphrase();
	public final static native String BriritixCsr_get_user_x509();
	public final static native String BriritixCsr_get_common_default_csrdir();
	public final static native String BriritixCsr_get_user_default_csrdir();
	public final static native long new_BriritixCsr();
	public final static native void delete_BriritixCsr(long jarg1);
	/**
	 * The CryptoException used as a parameter type in this group resolves to the one in this
	 * package, a wrapper around a native object. The "throws" clauses further down name
	 * com.briritix.crypto.x509.CryptoException instead, a separate Java class.
	 */
	public final static native void CryptoException_errorText_set(long jarg1, CryptoException jarg1_, String jarg2);
	public final static native String CryptoException_errorText_get(long jarg1, CryptoException jarg1_);
	/**
	 * _SWIG_0 builds a new exception from a message, and _SWIG_1 copies an existing one from its
	 * pointer. The assign function further down takes a target and a source pointer and returns a
	 * pointer.
	 */
	public final static native long new_CryptoException__SWIG_0(String jarg1);
	public final static native long new_CryptoException__SWIG_1(long jarg1, CryptoException jarg1_);
	public final static native long CryptoException___briritix_assign_CE__(long jarg1, CryptoException jarg1_, long jarg2, CryptoException jarg2_);
	public final static native void delete_CryptoException(long jarg1);
	/**
	 * The DER encoding comes back as a pointer with no length attached, so the length must be read
	 * separately through der_len_get before any bytes can be read. The PEM form comes back
	 * directly as a String.
	 */
	public final static native long OpenSSLObject_der_get(long jarg1, OpenSSLObject jarg1_);
	public final static native int OpenSSLObject_der_len_get(long jarg1, OpenSSLObject jarg1_);
	public final static native String OpenSSLObject_pem_get(long jarg1, OpenSSLObject jarg1_);
	public final static native void delete_OpenSSLObject(long jarg1);
	public final static native long new_OpenSSLPKCS12Generator(String jarg1);
	/**
	 * Declared as a checked exception, so every Java caller of these methods has to handle or
	 * declare com.briritix.crypto.x509.CryptoException.
	 */
	public final static native void OpenSSLPKCS12Generator_addCACertificate(long jarg1, OpenSSLPKCS12Generator jarg1_, byte[] jarg2, long jarg3) throws com.briritix.crypto.x509.CryptoException;
	/**
	 * Every byte[] argument in this class is followed by a long, which gives the number of bytes
	 * the native side should read from it.
	 */
	public final static native void OpenSSLPKCS12Generator_generatePKCS12(long jarg1, OpenSSLPKCS12Generator jarg1_, long jarg2, OpenSSLKey jarg2_, byte[] jarg3, long jarg4, String jarg5) throws com.briritix.crypto.x509.CryptoException;
	public final static native void delete_OpenSSLPKCS12Generator(long jarg1);
	/**
	 * The key's native handle is exposed only as a raw pointer.
	 */
	public final static native long OpenSSLKey_evp_pkey_get(long jarg1, OpenSSLKey jarg1_);
	public final static native int OpenSSLKey_der_len_get(long jarg1, OpenSSLKey jarg1_);
	public final static native int OpenSSLKey_publicDer_len_get(long jarg1, OpenSSLKey jarg1_);
	/**
	 * Four constructor overloads: from an existing pointer, from bytes plus a length, from two
	 * strings, and from a string, a long and a string. Only _SWIG_0 is declared without a checked
	 * exception.
	 */
	public final static native long new_OpenSSLKey__SWIG_0(long jarg1);
	public final static native long new_OpenSSLKey__SWIG_1(byte[] jarg1, long jarg2) throws com.briritix.crypto.x509.CryptoException;
	public final static native long new_OpenSSLKey__SWIG_2(String jarg1, String jarg2) throws com.briritix.crypto.x509.CryptoException;
	public final static native long new_OpenSSLKey__SWIG_3(String jarg1, long jarg2, String jarg3) throws com.briritix.crypto.x509.CryptoException;
	public final static native void delete_OpenSSLKey(long jarg1);
	public final static native String OpenSSLKey_getPem(long jarg1, OpenSSLKey jarg1_, String jarg2) throws com.briritix.crypto.x509.CryptoException;
	public final static native long OpenSSLKey_getDER(long jarg1, OpenSSLKey jarg1_) throws com.briritix.crypto.x509.CryptoException;
	public final static native long OpenSSLKey_getPublicDER(long jarg1, OpenSSLKey jarg1_) throws com.briritix.crypto.x509.CryptoException;
	/**
	 * A static factory: it needs no existing key and returns the pointer of a newly generated one.
	 */
	public final static native long OpenSSLKey_generateKeys(String jarg1, int jarg2, String jarg3) throws com.briritix.crypto.x509.CryptoException;
	/**
	 * Returns a pointer to an IntVector of location codes. CertVerificationUtils reads that list
	 * through IntVector size and get in getLocString.
	 */
	public final static native long LocationInfo_getLocations(int jarg1);
	public final static native long new_LocationInfo();
	public final static native void delete_LocationInfo(long jarg1);
	public final static native String VerifyFailure_dn_get(long jarg1, VerifyFailure jarg1_);
	public final static native short VerifyFailure_errorVal_get(long jarg1, VerifyFailure jarg1_);
	public final static native String VerifyFailure_xinfo_get(long jarg1, VerifyFailure jarg1_);
	public final static native String VerifyFailure_errorString_get(long jarg1, VerifyFailure jarg1_);
	/**
	 * VerifyFailure has no constructor here except this copy from another instance, so new
	 * failures otherwise come only from native results such as VerifyResult_getVerifyFailure.
	 */
	public final static native long new_VerifyFailure(long jarg1, VerifyFailure jarg1_);
	public final static native long VerifyFailure___briritix_assign_VE__(long jarg1, VerifyFailure jarg1_, long jarg2, VerifyFailure jarg2_);
	public final static native void delete_VerifyFailure(long jarg1);
	public final static native int CRLInfo_locVal_get(long jarg1, CRLInfo jarg1_);
	public final static native long new_CRLInfo__SWIG_0(long jarg1);
	public final static native long new_CRLInfo__SWIG_1();
	public final static native void delete_CRLInfo(long jarg1);
	public final static native void CRLInfo_setLocVal(long jarg1, CRLInfo jarg1_, int jarg2);
	public final static native long CRLInfo_getCRLBytes(long jarg1, CRLInfo jarg1_);
	public final static native int CRLInfo_getCRLLen(long jarg1, CRLInfo jarg1_);
	public final static native boolean CertificateInfo_isRevoked_get(long jarg1, CertificateInfo jarg1_);
	/**
	 * The status values are compared with CertificateInfo.notChecked in
	 * CertVerificationUtils.isVerifyFailCrlCheckNotDone, and locVal feeds
	 * CertCrlLocation.getLocString.
	 */
	public final static native int CertificateInfo_status_get(long jarg1, CertificateInfo jarg1_);
	public final static native int CertificateInfo_locVal_get(long jarg1, CertificateInfo jarg1_);
	public final static native long new_CertificateInfo__SWIG_0(long jarg1, boolean jarg2, int jarg3);
	public final static native void delete_CertificateInfo(long jarg1);
	public final static native long new_CertificateInfo__SWIG_1(long jarg1);
	public final static native long new_CertificateInfo__SWIG_2();
	public final static native long CertificateInfo_getX509Bytes(long jarg1, CertificateInfo jarg1_);
	public final static native int CertificateInfo_getX509Len(long jarg1, CertificateInfo jarg1_);
	public final static native void CertificateInfo_setCertStatus(long jarg1, CertificateInfo jarg1_, int jarg2);
	public final static native void CertificateInfo_setIsRevoked(long jarg1, CertificateInfo jarg1_, boolean jarg2);
	public final static native void CertificateInfo_setLocVal(long jarg1, CertificateInfo jarg1_, int jarg2);
	public final static native long new_RetrieveStatusValue(int jarg1, String jarg2);
	public final static native void delete_RetrieveStatusValue(long jarg1);
	public final static native int RetrieveStatusValue_status_get(long jarg1, RetrieveStatusValue jarg1_);
	public final static native String RetrieveStatusValue_url_get(long jarg1, RetrieveStatusValue jarg1_);
	/**
	 * These overloads differ only by dropping trailing arguments: _SWIG_0 takes nine, _SWIG_1
	 * eight and _SWIG_2 seven.
	 */
	public final static native long new_VerifyResult__SWIG_0(long jarg1, long jarg2, int jarg3, long jarg4, int jarg5, long jarg6, int jarg7, int jarg8, long jarg9);
	public final static native long new_VerifyResult__SWIG_1(long jarg1, long jarg2, int jarg3, long jarg4, int jarg5, long jarg6, int jarg7, int jarg8);
	public final static native long new_VerifyResult__SWIG_2(long jarg1, long jarg2, int jarg3, long jarg4, int jarg5, long jarg6, int jarg7);
	public final static native void delete_VerifyResult(long jarg1);
	/**
	 * The indexed getters below (failures, certificate info, CRL info, retrieve status values)
	 * each go with a count getter that gives how many entries there are.
	 */
	public final static native int VerifyResult_getNumCRLs(long jarg1, VerifyResult jarg1_);
	public final static native int VerifyResult_getNumFailures(long jarg1, VerifyResult jarg1_);
	public final static native long VerifyResult_getVerifyFailure(long jarg1, VerifyResult jarg1_, int jarg2);
	public final static native int VerifyResult_getSummaryPathLen(long jarg1, VerifyResult jarg1_);
	public final static native String VerifyResult_status2String(long jarg1, VerifyResult jarg1_);
	public final static native long VerifyResult_getCertificateInfo(long jarg1, VerifyResult jarg1_, int jarg2);
	public final static native long VerifyResult_getCRLInfo(long jarg1, VerifyResult jarg1_, int jarg2);
	public final static native int VerifyResult_getNumRetrieveStatusValues(long jarg1, VerifyResult jarg1_);
	public final static native long VerifyResult_getRetrieveStatusValue(long jarg1, VerifyResult jarg1_, int jarg2);
	/**
	 * These boolean queries are what CertVerificationUtils uses to decide what to report, for
	 * example partialChain and wasVerified in getFriendlyString.
	 */
	public final static native boolean VerifyResult_failed(long jarg1, VerifyResult jarg1_);
	public final static native boolean VerifyResult_trustAnchorError(long jarg1, VerifyResult jarg1_);
	public final static native boolean VerifyResult_internalError(long jarg1, VerifyResult jarg1_);
	public final static native boolean VerifyResult_partialChain(long jarg1, VerifyResult jarg1_);
	public final static native boolean VerifyResult_revocationMissing(long jarg1, VerifyResult jarg1_);
	public final static native boolean VerifyResult_wasVerified(long jarg1, VerifyResult jarg1_);
	public final static native void CertificateVerifier_ldapHost_set(long jarg1, CertificateVerifier jarg1_, String jarg2);
	public final static native String CertificateVerifier_ldapHost_get(long jarg1, CertificateVerifier jarg1_);
	public final static native void CertificateVerifier_ldapPort_set(long jarg1, CertificateVerifier jarg1_, int jarg2);
	public final static native int CertificateVerifier_ldapPort_get(long jarg1, CertificateVerifier jarg1_);
	/**
	 * Constructors for host and port, host only, or neither. checkWithoutCRlChek uses the first
	 * form when a result carries an LDAP host and the last form otherwise.
	 */
	public final static native long new_CertificateVerifier__SWIG_0(String jarg1, int jarg2);
	public final static native long new_CertificateVerifier__SWIG_1(String jarg1);
	public final static native long new_CertificateVerifier__SWIG_2();
	public final static native void delete_CertificateVerifier(long jarg1);
	/**
	 * Trust anchors and other certificates build up on the native verifier until the matching
	 * clear call, so one verifier reused for several checks keeps earlier additions.
	 */
	public final static native void CertificateVerifier_clearTrustAnchors(long jarg1, CertificateVerifier jarg1_);
	public final static native void CertificateVerifier_addTrustAnchor(long jarg1, CertificateVerifier jarg1_, byte[] jarg2, long jarg3) throws com.briritix.crypto.x509.CryptoException;
	public final static native void CertificateVerifier_clearOtherCerts(long jarg1, CertificateVerifier jarg1_);
	public final static native void CertificateVerifier_addOtherCert(long jarg1, CertificateVerifier jarg1_, byte[] jarg2, long jarg3) throws com.briritix.crypto.x509.CryptoException;
	/**
	 * The certificate to verify arrives as bytes plus a length, followed by a boolean flag, and
	 * the method returns a pointer to a native VerifyResult.
	 */
	public final static native long CertificateVerifier_verifyCertificate(long jarg1, CertificateVerifier jarg1_, byte[] jarg2, long jarg3, boolean jarg4) throws com.briritix.crypto.x509.CryptoException;
	public final static native String OpenSSLUtil_getCipherString(String jarg1);
	public final static native long new_OpenSSLUtil();
	public final static native void delete_OpenSSLUtil(long jarg1);
	public final static native long new_CertWithURI(long jarg1);
	public final static native void delete_CertWithURI(long jarg1);
	/**
	 * As with the other DER getters, the certificate bytes are a raw pointer that must be read
	 * using the length from getX509Len_p.
	 */
	public final static native long CertWithURI_getX509Bytes_p(long jarg1, CertWithURI jarg1_);
	public final static native int CertWithURI_getX509Len_p(long jarg1, CertWithURI jarg1_);
	public final static native String CertWithURI_getCAPIURI_p(long jarg1, CertWithURI jarg1_);
	/**
	 * No constructor is declared for X509Stack, so its pointers can only come from other native
	 * calls that return a long.
	 */
	public final static native void delete_X509Stack(long jarg1);
	public final static native int X509Stack_getStackSize(long jarg1, X509Stack jarg1_);
	public final static native long X509Stack_getCertWithURI(long jarg1, X509Stack jarg1_, int jarg2);
	/**
	 * Static lookups that return pointers to natively built results.
	 */
	public final static native long CAPIUtil_getCertFromURI_p(String jarg1);
	public final static native long CAPIUtil_getCertsFromStore_p(String jarg1);
	public final static native long CAPIUtil_getUserCertsWithPrivateKey_p();
	public final static native long CAPIUtil_getLocalMachineCertsWithPrivateKey_p();
	public final static native boolean CAPIUtil_isCAPIURI(String jarg1);
	public final static native long new_CAPIUtil();
	public final static native void delete_CAPIUtil(long jarg1);
}

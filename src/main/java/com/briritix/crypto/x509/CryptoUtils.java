/*
 * Static helpers for X.509 and TLS work. Enums map revocation reasons, cross-certificate states,
 * cipher-suite codes, key sizes and TLS options to numbers. Methods turn ASN.1 values, extensions,
 * keys and distinguished names into strings, sizes or encoded forms, and others build extensions,
 * issuer chains and key checks. Class loading fills a name-to-OID map of allowed EC curves and one
 * shared JcaX509ExtensionUtils instance, which the curve lookups and getInstanceOfX509ExtUtils
 * read later. DN parsing, RDN rendering and attribute conversion go through pluggable converters
 * in static fields; these stay null until their setters run, and the DN helpers then fall back to
 * BouncyCastle or JDK parsing or return null.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.swig.OpenSSLKey;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509CRLEntry;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Utility class for providing helper methods. All the methods of this class are
 * static
 */
public class CryptoUtils {

	/**
	 * Revocation reasons as BouncyCastle ReasonFlags bit constants, so several can be ORed into
	 * one reason-flags bit string; REVOKE_REASON below instead holds the single CRL reason-code
	 * integers.
	 */
	public enum REASON_FLAGS {
		unused(ReasonFlags.unused), keyCompromise(ReasonFlags.keyCompromise), cACompromise(ReasonFlags.cACompromise), affiliationChanged(
				ReasonFlags.affiliationChanged), superseded(ReasonFlags.superseded), cessationOfOperation(ReasonFlags.cessationOfOperation), certificateHold(ReasonFlags.certificateHold), privilegeWithdrawn(
				ReasonFlags.privilegeWithdrawn), aACompromise(ReasonFlags.aACompromise);

		int reasonCode;

		REASON_FLAGS(int reasonCode) {
			this.reasonCode = reasonCode;
		}

		public int getReasonCode() {
			return this.reasonCode;
		}

	}

	// CRL Reason codes
	public enum REVOKE_REASON {
		/**
		 * Codes come from BouncyCastle CRLReason except unknown, which is given the literal 7;
		 * lookups match on this number, not on ordinal, so getValue(7) yields unknown.
		 */
		unspecified(CRLReason.unspecified), keyCompromise(CRLReason.keyCompromise), cACompromise(CRLReason.cACompromise), affiliationChanged(
				CRLReason.affiliationChanged), superseded(CRLReason.superseded), cessationOfOperation(CRLReason.cessationOfOperation), certificateHold(CRLReason.certificateHold), unknown(
				7), privilegeWithdrawn(CRLReason.privilegeWithdrawn), aACompromise(CRLReason.aACompromise);

		int reasonCode;

		REVOKE_REASON(int reasonCode) {
			this.reasonCode = reasonCode;
		}

		public int getReasonCode() {
			return this.reasonCode;
		}

		/**
		 * Linear scan in which the first constant whose code equals intValue wins. A code no
		 * constant holds, such as 42 or -1, falls back to unspecified instead of null, so callers
		 * cannot tell an unmatched code from a real unspecified.
		 */
		public static REVOKE_REASON getValue(int intValue) {
			for (REVOKE_REASON revokeReason : REVOKE_REASON.values()) {
				if (intValue == revokeReason.getReasonCode()) {

					return revokeReason;

				}
			}
			return REVOKE_REASON.unspecified;
		}

		/**
		 * Matches the exact, case-sensitive constant name, so "keyCompromise" matches but
		 * "KEYCOMPROMISE" does not; a null or unknown name returns unspecified rather than
		 * throwing, because name().equals(null) is false.
		 */
		public static REVOKE_REASON getValue(String enumName) {
			for (REVOKE_REASON revokeReason : REVOKE_REASON.values()) {
				if (revokeReason.name().equals(enumName)) {

					return revokeReason;

				}
			}
			return REVOKE_REASON.unspecified;
		}

	}

	/**
	 * Same scan and same unspecified fallback as REVOKE_REASON.getValue(int);
	 * getReasonCodeFromExtensionVal uses it to turn a decoded CRL entry code into a constant.
	 */
	public static REVOKE_REASON getReasonCodeFromCode(int code) {
		for (REVOKE_REASON reason : REVOKE_REASON.values()) {
			if (reason.getReasonCode() == code) {
				return reason;
			}
		}
		return REVOKE_REASON.unspecified;
	}

	/**
	 * States that determineCrossCertStatus can report for a certificate pair, each with a priority
	 * number and listed out of numeric order; the code here only stores and returns that number.
	 */
	public enum CROSS_CERT_STATUS {
		INVALID(4), COMPLETE_BROKEN(3), COMPLETE_VALID(0), EMPTY(5), INCOMPLETE_ISSUEBY_VALID(
				1), INCOMPLETE_ISSUETO_VALID(2), UNKNOWN(6);

		/**
		 * Ranking number returned by getPriority; the seven values 0 to 6 are all distinct.
		 */
		private int priority;

		private CROSS_CERT_STATUS(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return this.priority;
		}
	}

	/**
	 * TLS cipher suites keyed by their two-byte registry code, for example
	 * TLS_RSA_WITH_AES_128_CBC_SHA is 0x2F. Codes not listed, such as those between 0x1B and 0x1E,
	 * have no constant, and the enum offers no code-to-constant lookup, so mapping a code back
	 * means scanning values().
	 */
	public enum CIPHER_SUITES {
		TLS_NULL_WITH_NULL_NULL(0x00), TLS_RSA_WITH_NULL_MD5(0x01), TLS_RSA_WITH_NULL_SHA(
				0x02), TLS_RSA_EXPORT_WITH_RC4_40_MD5(0x03), TLS_RSA_WITH_RC4_128_MD5(
				0x04), TLS_RSA_WITH_RC4_128_SHA(0x05), TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5(
				0x06), TLS_RSA_WITH_IDEA_CBC_SHA(0x07), TLS_RSA_EXPORT_WITH_DES40_CBC_SHA(
				0x08), TLS_RSA_WITH_DES_CBC_SHA(0x09), TLS_RSA_WITH_3DES_EDE_CBC_SHA(
				0x0A), TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA(0x0B), TLS_DH_DSS_WITH_DES_CBC_SHA(
				0x0C), TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA(0x0D), TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA(
				0x0E), TLS_DH_RSA_WITH_DES_CBC_SHA(0x0F), TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA(
				0x10), TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA(0x11), TLS_DHE_DSS_WITH_DES_CBC_SHA(
				0x12), TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA(0x13), TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA(
				0x14), TLS_DHE_RSA_WITH_DES_CBC_SHA(0x15), TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA(
				0x16), TLS_DH_anon_EXPORT_WITH_RC4_40_MD5(0x17), TLS_DH_anon_WITH_RC4_128_MD5(
				0x18), TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA(0x19), TLS_DH_anon_WITH_DES_CBC_SHA(
				0x1A), TLS_DH_anon_WITH_3DES_EDE_CBC_SHA(0x1B),
		TLS_KRB5_WITH_DES_CBC_SHA(0x1E), TLS_KRB5_WITH_3DES_EDE_CBC_SHA(0x1F), TLS_KRB5_WITH_RC4_128_SHA(
				0x20), TLS_KRB5_WITH_IDEA_CBC_SHA(0x21), TLS_KRB5_WITH_DES_CBC_MD5(
				0x22), TLS_KRB5_WITH_3DES_EDE_CBC_MD5(0x23), TLS_KRB5_WITH_RC4_128_MD5(
				0x24), TLS_KRB5_WITH_IDEA_CBC_MD5(0x25), TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA(
				0x26), TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA(0x27), TLS_KRB5_EXPORT_WITH_RC4_40_SHA(
				0x28), TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5(0x29), TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5(
				0x2A), TLS_KRB5_EXPORT_WITH_RC4_40_MD5(0x2B), TLS_PSK_WITH_NULL_SHA(
				0x2C), TLS_DHE_PSK_WITH_NULL_SHA(0x2D), TLS_RSA_PSK_WITH_NULL_SHA(
				0x2E), TLS_RSA_WITH_AES_128_CBC_SHA(0x2F), TLS_DH_DSS_WITH_AES_128_CBC_SHA(
				0x30), TLS_DH_RSA_WITH_AES_128_CBC_SHA(0x31), TLS_DHE_DSS_WITH_AES_128_CBC_SHA(
				0x32), TLS_DHE_RSA_WITH_AES_128_CBC_SHA(0x33), TLS_DH_anon_WITH_AES_128_CBC_SHA(
				0x34), TLS_RSA_WITH_AES_256_CBC_SHA(0x35), TLS_DH_DSS_WITH_AES_256_CBC_SHA(
				0x36), TLS_DH_RSA_WITH_AES_256_CBC_SHA(0x37), TLS_DHE_DSS_WITH_AES_256_CBC_SHA(
				0x38), TLS_DHE_RSA_WITH_AES_256_CBC_SHA(0x39), TLS_DH_anon_WITH_AES_256_CBC_SHA(
				0x3A), TLS_RSA_WITH_NULL_SHA256(0x3B), TLS_RSA_WITH_AES_128_CBC_SHA256(
				0x3C), TLS_RSA_WITH_AES_256_CBC_SHA256(0x3D), TLS_DH_DSS_WITH_AES_128_CBC_SHA256(
				0x3E), TLS_DH_RSA_WITH_AES_128_CBC_SHA256(0x3F), TLS_DHE_DSS_WITH_AES_128_CBC_SHA256(
				0x40), TLS_RSA_WITH_CAMELLIA_128_CBC_SHA(0x41), TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA(
				0x42), TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA(0x43), TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA(
				0x44), TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA(0x45), TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA(
				0x46), TLS_DHE_RSA_WITH_AES_128_CBC_SHA256(0x67), TLS_DH_DSS_WITH_AES_256_CBC_SHA256(
				0x68), TLS_DH_RSA_WITH_AES_256_CBC_SHA256(0x69), TLS_DHE_DSS_WITH_AES_256_CBC_SHA256(
				0x6A), TLS_DHE_RSA_WITH_AES_256_CBC_SHA256(0x6B), TLS_DH_anon_WITH_AES_128_CBC_SHA256(
				0x6C), TLS_DH_anon_WITH_AES_256_CBC_SHA256(0x6D), TLS_RSA_WITH_CAMELLIA_256_CBC_SHA(
				0x84), TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA(0x85), TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA(
				0x86), TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA(0x87), TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA(
				0x88), TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA(0x89), TLS_PSK_WITH_RC4_128_SHA(
				0x8A), TLS_PSK_WITH_3DES_EDE_CBC_SHA(0x8B), TLS_PSK_WITH_AES_128_CBC_SHA(
				0x8C), TLS_PSK_WITH_AES_256_CBC_SHA(0x8D), TLS_DHE_PSK_WITH_RC4_128_SHA(
				0x8E), TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA(0x8F), TLS_DHE_PSK_WITH_AES_128_CBC_SHA(
				0x90), TLS_DHE_PSK_WITH_AES_256_CBC_SHA(0x91), TLS_RSA_PSK_WITH_RC4_128_SHA(
				0x92), TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA(0x93), TLS_RSA_PSK_WITH_AES_128_CBC_SHA(
				0x94), TLS_RSA_PSK_WITH_AES_256_CBC_SHA(0x95), TLS_RSA_WITH_SEED_CBC_SHA(
				0x96), TLS_DH_DSS_WITH_SEED_CBC_SHA(0x97), TLS_DH_RSA_WITH_SEED_CBC_SHA(
				0x98), TLS_DHE_DSS_WITH_SEED_CBC_SHA(0x99), TLS_DHE_RSA_WITH_SEED_CBC_SHA(
				0x9A), TLS_DH_anon_WITH_SEED_CBC_SHA(0x9B), TLS_RSA_WITH_AES_128_GCM_SHA256(
				0x9C), TLS_RSA_WITH_AES_256_GCM_SHA384(0x9D), TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(
				0x9E), TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(0x9F), TLS_DH_RSA_WITH_AES_128_GCM_SHA256(
				0xA0), TLS_DH_RSA_WITH_AES_256_GCM_SHA384(0xA1), TLS_DHE_DSS_WITH_AES_128_GCM_SHA256(
				0xA2), TLS_DHE_DSS_WITH_AES_256_GCM_SHA384(0xA3), TLS_DH_DSS_WITH_AES_128_GCM_SHA256(
				0xA4), TLS_DH_DSS_WITH_AES_256_GCM_SHA384(0xA5), TLS_DH_anon_WITH_AES_128_GCM_SHA256(
				0xA6), TLS_DH_anon_WITH_AES_256_GCM_SHA384(0xA7), TLS_PSK_WITH_AES_128_GCM_SHA256(
				0xA8), TLS_PSK_WITH_AES_256_GCM_SHA384(0xA9), TLS_DHE_PSK_WITH_AES_128_GCM_SHA256(
				0xAA), TLS_DHE_PSK_WITH_AES_256_GCM_SHA384(0xAB), TLS_RSA_PSK_WITH_AES_128_GCM_SHA256(
				0xAC), TLS_RSA_PSK_WITH_AES_256_GCM_SHA384(0xAD), TLS_PSK_WITH_AES_128_CBC_SHA256(
				0xAE), TLS_PSK_WITH_AES_256_CBC_SHA384(0xAF), TLS_PSK_WITH_NULL_SHA256(
				0xB0), TLS_PSK_WITH_NULL_SHA384(0xB1), TLS_DHE_PSK_WITH_AES_128_CBC_SHA256(
				0xB2), TLS_DHE_PSK_WITH_AES_256_CBC_SHA384(0xB3), TLS_DHE_PSK_WITH_NULL_SHA256(
				0xB4), TLS_DHE_PSK_WITH_NULL_SHA384(0xB5), TLS_RSA_PSK_WITH_AES_128_CBC_SHA256(
				0xB6), TLS_RSA_PSK_WITH_AES_256_CBC_SHA384(0xB7), TLS_RSA_PSK_WITH_NULL_SHA256(
				0xB8), TLS_RSA_PSK_WITH_NULL_SHA384(0xB9), TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256(
				0xBA), TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256(0xBB), TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256(
				0xBC), TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256(0xBD), TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256(
				0xBE), TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256(0xBF), TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256(
				0xC0), TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256(0xC1), TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256(
				0xC2), TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256(0xC3), TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256(
				0xC4), TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256(0xC5), TLS_EMPTY_RENEGOTIATION_INFO_SCSV(
				0xff), TLS_FALLBACK_SCSV(0x5600), TLS_ECDH_ECDSA_WITH_NULL_SHA(
				0xc001), TLS_ECDH_ECDSA_WITH_RC4_128_SHA(0xc002), TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA(
				0xc003), TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA(0xc004), TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA(
				0xc005), TLS_ECDHE_ECDSA_WITH_NULL_SHA(0xc006), TLS_ECDHE_ECDSA_WITH_RC4_128_SHA(
				0xc007), TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA(0xc008), TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(
				0xc009), TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA(0xc00a), TLS_ECDH_RSA_WITH_NULL_SHA(
				0xc00b), TLS_ECDH_RSA_WITH_RC4_128_SHA(0xc00c), TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA(
				0xc00d), TLS_ECDH_RSA_WITH_AES_128_CBC_SHA(0xc00e), TLS_ECDH_RSA_WITH_AES_256_CBC_SHA(
				0xc00f), TLS_ECDHE_RSA_WITH_NULL_SHA(0xc010), TLS_ECDHE_RSA_WITH_RC4_128_SHA(
				0xc011), TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA(0xc012), TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(
				0xc013), TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA(0xc014), TLS_ECDH_anon_WITH_NULL_SHA(
				0xc015), TLS_ECDH_anon_WITH_RC4_128_SHA(0xc016), TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA(
				0xc017), TLS_ECDH_anon_WITH_AES_128_CBC_SHA(0xc018), TLS_ECDH_anon_WITH_AES_256_CBC_SHA(
				0xc019), TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA(0xc01a), TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA(
				0xc01b), TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA(0xc01c), TLS_SRP_SHA_WITH_AES_128_CBC_SHA(
				0xc01d), TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA(0xc01e), TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA(
				0xc01f), TLS_SRP_SHA_WITH_AES_256_CBC_SHA(0xc020), TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA(
				0xc021), TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA(0xc022), TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(
				0xc023), TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384(0xc024), TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256(
				0xc025), TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384(0xc026), TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(
				0xc027), TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384(0xc028), TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256(
				0xc029), TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384(0xc02a), TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(
				0xc02b), TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(0xc02c), TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256(
				0xc02d), TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384(0xc02e), TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(
				0xc02f), TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(0xc030), TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256(
				0xc031), TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384(0xc032), TLS_ECDHE_PSK_WITH_RC4_128_SHA(
				0xc033), TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA(0xc034), TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA(
				0xc035), TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA(0xc036), TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256(
				0xc037), TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384(0xc038), TLS_ECDHE_PSK_WITH_NULL_SHA(
				0xc039), TLS_ECDHE_PSK_WITH_NULL_SHA256(0xc03a), TLS_ECDHE_PSK_WITH_NULL_SHA384(
				0xc03b), TLS_RSA_WITH_ARIA_128_CBC_SHA256(0xc03c), TLS_RSA_WITH_ARIA_256_CBC_SHA384(
				0xc03d), TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256(0xc03e), TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384(
				0xc03f), TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256(0xc040), TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384(
				0xc041), TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256(0xc042), TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384(
				0xc043), TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256(0xc044), TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384(
				0xc045), TLS_DH_anon_WITH_ARIA_128_CBC_SHA256(0xc046), TLS_DH_anon_WITH_ARIA_256_CBC_SHA384(
				0xc047), TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256(0xc048), TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384(
				0xc049), TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256(0xc04a), TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384(
				0xc04b), TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256(0xc04c), TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384(
				0xc04d), TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256(0xc04e), TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384(
				0xc04f), TLS_RSA_WITH_ARIA_128_GCM_SHA256(0xc050), TLS_RSA_WITH_ARIA_256_GCM_SHA384(
				0xc051), TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256(0xc052), TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384(
				0xc053), TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256(0xc054), TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384(
				0xc055), TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256(0xc056), TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384(
				0xc057), TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256(0xc058), TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384(
				0xc059), TLS_DH_anon_WITH_ARIA_128_GCM_SHA256(0xc05a), TLS_DH_anon_WITH_ARIA_256_GCM_SHA384(
				0xc05b), TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256(0xc05c), TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384(
				0xc05d), TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256(0xc05e), TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384(
				0xc05f), TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256(0xc060), TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384(
				0xc061), TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256(0xc062), TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384(
				0xc063), TLS_PSK_WITH_ARIA_128_CBC_SHA256(0xc064), TLS_PSK_WITH_ARIA_256_CBC_SHA384(
				0xc065), TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256(0xc066), TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384(
				0xc067), TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256(0xc068), TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384(
				0xc069), TLS_PSK_WITH_ARIA_128_GCM_SHA256(0xc06a), TLS_PSK_WITH_ARIA_256_GCM_SHA384(
				0xc06b), TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256(0xc06c), TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384(
				0xc06d), TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256(0xc06e), TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384(
				0xc06f), TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256(0xc070), TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384(
				0xc071), TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256(0xc072), TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384(
				0xc073), TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256(0xc074), TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384(
				0xc075), TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256(0xc076), TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384(
				0xc077), TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256(0xc078), TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384(
				0xc079), TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256(0xc07a), TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc07b), TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256(0xc07c), TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc07d), TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256(0xc07e), TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc07f), TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256(0xc080), TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384(
				0xc081), TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256(0xc082), TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384(
				0xc083), TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256(0xc084), TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384(
				0xc085), TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256(0xc086), TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc087), TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256(0xc088), TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc089), TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256(0xc08a), TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc08b), TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256(0xc08c), TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384(
				0xc08d), TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256(0xc08e), TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384(
				0xc08f), TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256(0xc090), TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384(
				0xc091), TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256(0xc092), TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384(
				0xc093), TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256(0xc094), TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384(
				0xc095), TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256(0xc096), TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384(
				0xc097), TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256(0xc098), TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384(
				0xc099), TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256(0xc09a), TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384(
				0xc09b), TLS_RSA_WITH_AES_128_CCM(0xc09c), TLS_RSA_WITH_AES_256_CCM(
				0xc09d), TLS_DHE_RSA_WITH_AES_128_CCM(0xc09e), TLS_DHE_RSA_WITH_AES_256_CCM(
				0xc09f), TLS_RSA_WITH_AES_128_CCM_8(0xc0a0), TLS_RSA_WITH_AES_256_CCM_8(
				0xc0a1), TLS_DHE_RSA_WITH_AES_128_CCM_8(0xc0a2), TLS_DHE_RSA_WITH_AES_256_CCM_8(
				0xc0a3), TLS_PSK_WITH_AES_128_CCM(0xc0a4), TLS_PSK_WITH_AES_256_CCM(
				0xc0a5), TLS_DHE_PSK_WITH_AES_128_CCM(0xc0a6), TLS_DHE_PSK_WITH_AES_256_CCM(
				0xc0a7), TLS_PSK_WITH_AES_128_CCM_8(0xc0a8), TLS_PSK_WITH_AES_256_CCM_8(
				0xc0a9), TLS_PSK_DHE_WITH_AES_128_CCM_8(0xc0aa), TLS_PSK_DHE_WITH_AES_256_CCM_8(
				0xc0ab), TLS_ECDHE_ECDSA_WITH_AES_128_CCM(0xc0ac), TLS_ECDHE_ECDSA_WITH_AES_256_CCM(
				0xc0ad), TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8(0xc0ae), TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8(
				0xc0af), TLS_ECCPWD_WITH_AES_128_GCM_SHA256(0xc0b0), TLS_ECCPWD_WITH_AES_256_GCM_SHA384(
				0xc0b1), TLS_ECCPWD_WITH_AES_128_CCM_SHA256(0xc0b2), TLS_ECCPWD_WITH_AES_256_CCM_SHA384(
				0xc0b3),
		TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256(0xCCA8),
		TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256(0xCCA9),
		TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256(0xCCAA),
		TLS_PSK_WITH_CHACHA20_POLY1305_SHA256(0xCCAB),
		TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256(0xCCAC),
		TLS_DHE_PSK_WITH_CHACHA20_POLY1305_SHA256(0xCCAD),
		TLS_RSA_PSK_WITH_CHACHA20_POLY1305_SHA256(0xCCAE),
		TLS_ECDHE_PSK_WITH_AES_128_GCM_SHA256(0xD001),
		TLS_ECDHE_PSK_WITH_AES_256_GCM_SHA384(0xD002),
		TLS_ECDHE_PSK_WITH_AES_128_CCM_8_SHA256(0xD003),
		TLS_ECDHE_PSK_WITH_AES_128_CCM_SHA256(0xD005);

		/**
		 * Wire code of the suite, within 16 bits, e.g. 0xC02F for
		 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
		 */
		private int value;

		private CIPHER_SUITES(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Key lengths in bits; declaration order is 1024, 2048, 512, so values() and ordinal() do not
	 * run from small to large.
	 */
	public enum KEYSIZE {
		KEYSIZE_1024(1024), KEYSIZE_2048(2048), KEYSIZE_512(512);

		private int value;

		private KEYSIZE(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * TLS option flags, each holding a number, a short label and a longer explanation for display;
	 * the numbers are not contiguous.
	 */
	public enum TLS_SUPPORT_FLAGS {

		rejectSSLv2Hello(0, "Disable SSL 2.0",
				"If set, the Directory Server never negotiates SSL 2.0"), suppressSSLv3(
				1, "Disable SSL 3.0",
				"If set, the Directory Server never negotiates SSL 3.0"), suppressTLSv1(
				2, "Disable TLS 1.0",
				"If set, the Directory Server never negotiates TLS 1.0"), suppressTLSv1_1(
				20, "Disable TLS 1.1",
				"If set, the Directory Server never negotiates TLS 1.1"), suppressTLSv1_2(
				21, "Disable TLS 1.2",
				"If set, the Directory Server never negotiates TLS 1.2"), suppressTLSv1_3(
				22,
				"Disable TLS 1.3",
				"If set, the Directory Server never negotiates TLS 1.3"), enableAllWorkArounds(
				19,
				"Enable all protocol workarounds",
				"workarounds which may help when using certain client software (may reduce security if set)"), disableTLSRollBackBug(
				6,
				"Disable version rollback attack detection",
				"During the client key exchange, the client must send the same information about acceptable SSL/TLS protocol levels as during the first hello."), singleDHUse(
				7,
				"Create new key when using temporary/ephemeral DH parameters",
				" This option must be used to prevent small subgroup attacks, when the DH parameters were not generated using \"strong\" primes (e.g. when using DSA-parameters, see dhparam(1)).  If \"strong\" primes were used, it is not strictly necessary to generate a new DH key during each handshake but it is also recommended");

		private int value;
		private String descriptionText;
		private String text;

		/**
		 * Second argument is the short label and third the long text, the reverse of the field
		 * order above; swapping them would show the explanation where a label is expected.
		 */
		private TLS_SUPPORT_FLAGS(int value, String text, String descriptionText) {
			this.value = value;
			this.text = text;
			this.descriptionText = descriptionText;
		}

		public int getValue() {
			return value;
		}

		public String getText() {
			return text;
		}

		public String getDescriptionText() {
			return descriptionText;
		}

	}

	/**
	 * Client-certificate verification modes numbered 0 to 2 in declaration order; mapValToEnum
	 * turns a stored number back into a mode.
	 */
	public enum TLS_VERIFY_CLIENT {

		none(0,
				"No client certificate is requested, and if one is presented verification failure will have no effect"), optional(
				1,
				"A client certificate is requested, and if one is presented it must verify, or the connection is aborted"), require(
				2,
				"A client certificate is requested and if one is not presented or fails to verify, the connection is aborted");

		private int value;
		private String description;

		private TLS_VERIFY_CLIENT(int value, String description) {
			this.value = value;
			this.description = description;
		}

		public Integer getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * A null value, or one outside 0 to 2, yields none, so an unset or unknown stored setting
		 * reads as no client-certificate request; for example 1 maps to optional and 5 maps to
		 * none.
		 */
		public static TLS_VERIFY_CLIENT mapValToEnum(Integer value) {
			if (value != null) {
				for (TLS_VERIFY_CLIENT verifyType : TLS_VERIFY_CLIENT.values()) {
					if (verifyType.getValue() == value) {
						return verifyType;
					}
				}
			}
			return none;
		}
	}

	/**
	 * Process-wide DN converter installed through setDNConverter; it is null until then, and each
	 * DN helper below checks for null and falls back when it is absent.
	 */
	private static DNConverter dnConverter = null;
	private static DsapiAttributeConverter dsapiAttrConverter = null;
	/**
	 * RDN renderer used by extractRdnStringValue; while it is null that method returns null for
	 * every RDN.
	 */
	private static DsapiRdnInterface dsapiRdnInterface;

	/**
	 * Curve name to OID for the allowed curves, filled once in the static block. LinkedHashMap
	 * keeps insertion order, so the scanning lookups return the earliest inserted name when two
	 * allowed names share an OID.
	 */
	private static Map<String, ASN1ObjectIdentifier> ecCurves = new LinkedHashMap<String, ASN1ObjectIdentifier>();

	/**
	 * Shared instance built in the static block; it stays null if construction throws
	 * NoSuchAlgorithmException, which getInstanceOfX509ExtUtils later turns into a
	 * CryptoException.
	 */
	private static JcaX509ExtensionUtils jcaX509ExtUtilsDefault;

	private static String[] curvesNotToInclude = { "B-163", "P-521", "P-256",
			"K-163", "B-233", "P-224", "P-384", "K-233", "B-409", "B-283",
			"B-571", "K-409", "K-283", "P-192", "K-571", "secp192r1",
			"secp256r1", "c2pnb272w1", "c2pnb208w1", "c2pnb163v3",
			"c2pnb163v2", "c2pnb163v1", "c2pnb176w1", "c2pnb304w1",
			"c2pnb368w1", "c2tnb191v1", "c2tnb191v2", "c2tnb191v3",
			"c2tnb239v1", "c2tnb239v2", "c2tnb239v3", "c2tnb359v1",
			"c2tnb431r1", "prime192v2", "prime192v3", "prime239v1",
			"prime239v2", "prime239v3", "secp112r1", "secp112r2", "secp128r1",
			"secp128r2", "sect113r1", "sect113r2", "sect131r1", "sect131r2", };
	/**
	 * Allowlist applied in the static block: a curve name from the BouncyCastle tables enters
	 * ecCurves only if it appears here exactly, case included.
	 */
	private static String[] curvesToInclude = { 
		"prime192v1", "prime256v1", "secp160k1", "secp160r1", "secp160r2", "secp192k1", 
		"secp224k1", "secp224r1", "secp256k1", "secp384r1", "secp521r1", 
		"sect163k1", "sect163r1", "sect163r2", "sect193r1", "sect193r2",
		"sect233k1", "sect233r1", "sect239k1", "sect283k1", "sect283r1",
		"sect409k1", "sect409r1", "sect571k1", "sect571r1", 
	};

				
	static {

		// Runs once at class load. It scans the NIST, then X9.62, then SEC name tables and keeps
		// only allowlisted names; a name present in more than one table is put again, which
		// replaces its OID but keeps its first position in the map.
		Enumeration names = null;
		
		/** We are filtering the curves which we want to include
		 *  in Status of allowed Curves.
		 */
		List includedCurves = Arrays.asList(curvesToInclude);
		
		// With the current allowlist, which holds no names of the NIST P-, B- or K- style, this
		// pass adds nothing.
		names = NISTNamedCurves.getNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (includedCurves.contains(name)) {
				ecCurves.put(name, NISTNamedCurves.getOID(name));
			}
		}
		names = X962NamedCurves.getNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (includedCurves.contains(name)) {
				ecCurves.put(name, X962NamedCurves.getOID(name));
			}
		}
		names = SECNamedCurves.getNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (includedCurves.contains(name)) {
				ecCurves.put(name, SECNamedCurves.getOID(name));
			}
		}

		// A missing digest provider is logged as a warning rather than failing class
		// initialization, so the rest of CryptoUtils stays usable and only the callers of the
		// extension utilities fail later.
		try {
			jcaX509ExtUtilsDefault = new JcaX509ExtensionUtils();
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger()
					.warning(
							"Could not instantiate JcaX509ExtensionUtils because of missing default SHA1 provider");
		}
		// Constructed for its side effect once per class load, after the curve map and extension
		// utilities are ready; the instance is not kept.
		new CryptoInitializer();
	}

	/**
	 * 
	 * @return JcaX509ExtensionUtils default instance
	 * @throws CryptoException
	 *             Exception
	 */
	public static JcaX509ExtensionUtils getInstanceOfX509ExtUtils()
			throws CryptoException {
		// Hands out the one instance built at class load. Nothing retries construction, so if it
		// failed then, every call throws.
		if (jcaX509ExtUtilsDefault != null) {
			return jcaX509ExtUtilsDefault;
		} else {
			throw new CryptoException(
					"Missing missing default SHA1 Digest Calculator provider for JcaX509ExtensionUtils");
		}
	}

	/**
	 * Replaces the converter for all callers in the process; passing null brings back the fallback
	 * paths of the DN helpers.
	 */
	public static void setDNConverter(DNConverter myDNConverter) {
		dnConverter = myDNConverter;
	}

	public static DNConverter getDNConverter() {
		return dnConverter;
	}
	
	public static void setDsapiAttrConverter(DsapiAttributeConverter converter) {
		dsapiAttrConverter = converter;
	}

	public static DsapiAttributeConverter getDsapiAttrConverter() {
		return dsapiAttrConverter;
	}
	
	/**
	 * Sets the renderer extractRdnStringValue calls; null makes that method return null.
	 */
	public static void setRdnInterface(DsapiRdnInterface rdnInterface) {
		dsapiRdnInterface = rdnInterface;
	}

	public static DsapiRdnInterface getRdnInterface() {
		return dsapiRdnInterface;
	}

	/**
	 * Returns the content octets of the extension's OCTET STRING, which are still the DER encoding
	 * of the extension value and need parsing. Returns null when extensions is null or holds no
	 * extension with that OID.
	 */
	public static byte[] getExtensionBytes(Extensions extensions,
			ASN1ObjectIdentifier identifier) {
		if (extensions != null) {
			Extension extension = extensions.getExtension(identifier);

			if (extension != null) {
				return extension.getExtnValue().getOctets();
			}

		}

		return null;
	}

	/**
	 * This should be used only for Debugging purpose to print the
	 * ASN1Encodable. But the actual value should not be used. This would be
	 * shown in the UI or written to csv file in ASN1 format
	 * 
	 * @param asnObj
	 *            Encodable
	 * @return String representation of @param
	 */
	public static String convertASNtoString(Object asnObj) {
		// Renders an ASN.1 object recursively for debugging, with null printed as the text NULL.
		// Checks run in a fixed order: strings, OIDs, raw bytes and integers, tagged objects,
		// sequences, sets, then a reflective getOctets fallback and finally toString. For example,
		// a sequence of OID 1.2.3 and a [0]-tagged integer 255 prints as "[1.2.3, [0] FF]".
		if (asnObj == null) {
			return "NULL";
		}
		// ASN1String is tested first so string types print as their text instead of reaching the
		// later branches.
		if (ASN1String.class.isAssignableFrom(asnObj.getClass())) {
			return ((ASN1String) asnObj).getString();
		} else if (ASN1ObjectIdentifier.class
				.isAssignableFrom(asnObj.getClass())) {
			return ((ASN1ObjectIdentifier) asnObj).getId();

		} else if (asnObj instanceof byte[]
				|| asnObj instanceof ASN1Integer) {
			// byte[] and ASN1Integer become colon-separated hex, e.g. 255 gives FF. A BigInteger
			// is not matched here; it reaches the fallback and prints in decimal through toString.
			return getHexStringFromBCObject(asnObj);
			
		} else if (ASN1TaggedObject.class.isAssignableFrom(asnObj.getClass())) {
			ASN1TaggedObject taggedObj = (ASN1TaggedObject) asnObj;
			// Prints the tag number in brackets and recurses into the inner object, so nested tags
			// read like "[1] [0] value".
			return "[" + taggedObj.getTagNo() + "] "
					+ convertASNtoString(taggedObj.getObject());

		} else if (ASN1Sequence.class.isAssignableFrom(asnObj.getClass())) {
			ASN1Sequence seq = (ASN1Sequence) asnObj;
			// Elements are joined with ", " inside brackets; an empty sequence gives "[]" because
			// the separator is only written between elements.
			StringBuffer seqStr = new StringBuffer();
			seqStr.append("[");
			for (int i = 0; i < seq.size(); i++) {
				seqStr.append(convertASNtoString(seq.getObjectAt(i)));
				if (i != (seq.size() - 1)) {
					seqStr.append(", ");
				}

			}
			seqStr.append("]");
			return seqStr.toString();

		} else if (ASN1Set.class.isAssignableFrom(asnObj.getClass())) {
			ASN1Set set = (ASN1Set) asnObj;
			StringBuffer setStr = new StringBuffer();
			// A set starts with one tab and its items are concatenated with no separator between
			// them; only a null item adds its own tab, NULL and newline.
			setStr.append("\t");
			Enumeration setItems = set.getObjects();
			Object setItem = null;

			while (setItems.hasMoreElements()) {
				setItem = setItems.nextElement();
				if (setItem == null) {
					setStr.append("\t");
					setStr.append("NULL");
					setStr.append("\n");
				} else if (ASN1Primitive.class.isAssignableFrom(setItem
						.getClass())) {
					setStr.append(convertASNtoString(setItem));
				} else {
					// Non-primitive items are converted to their primitive form first, so the
					// branches above, which test primitive classes such as sequences and tagged
					// objects, can match them.
					setStr.append(convertASNtoString(((ASN1Encodable) setItem)
							.toASN1Primitive()));
				}
			}
			return setStr.toString();
		} else {
			String asnStr = null;
			try {
				// Any object with a public no-argument getOctets method, such as an OCTET STRING
				// or BIT STRING, prints as hex. If the method is missing or fails, or returns a
				// type getHexStringFromBCObject does not handle, asnStr stays null and toString is
				// used.
				Method getOctetsMethod = asnObj.getClass().getMethod(
						"getOctets");
				Object octets = getOctetsMethod.invoke(asnObj);
				asnStr = getHexStringFromBCObject(octets);
			} catch (NoSuchMethodException | InvocationTargetException
					| IllegalArgumentException | IllegalAccessException e) {
				// not an octet-carrying object, use toString() below
			}
			if (asnStr == null) {
				asnStr = asnObj.toString();
			}

			return asnStr;
		}

	}

	/**
	 * This method convert java Object to hex string representation e.g It can
	 * convert BigInteger or byte array or ASN1Integer to hex string
	 * representation.
	 * 
	 * @param bcObject
	 *            The bcObject can be BigInteger or byte array or ASN1Integer.
	 * @return hex string representation of @param, or null for other types
	 */
	public static String getHexStringFromBCObject(Object bcObject) {
		// Reduces the three accepted types to one BigInteger, then formats it as uppercase hex
		// pairs separated by colons; any other type returns null, which convertASNtoString reads
		// as no result.
		BigInteger asnInt = null;
		if (bcObject instanceof BigInteger) {
			asnInt = (BigInteger) bcObject;
		} else if (bcObject instanceof byte[]) {
			// Signum 1 reads the bytes as unsigned, so 0xFF becomes 255 rather than -1; leading
			// zero bytes vanish, so {0x00, 0x01} prints as 01.
			asnInt = new BigInteger(1, (byte[]) bcObject); // Put it on positive
															// side
		} else if (bcObject instanceof ASN1Integer) {
			asnInt = ((ASN1Integer) bcObject).getValue();
		} else {
			return null;
		}
		
		// Example: bytes 0A BC 12 give BigInteger 0xABC12, toString(16) gives "abc12", and
		// uppercasing gives "ABC12".
		StringBuffer hex = new StringBuffer(asnInt.toString(16).toUpperCase());
		// if string length is odd insert 0 at first place
		if (hex.length() % 2 == 1)
		{
			// An odd length gets a leading 0 so the digits pair into bytes: "ABC12" becomes
			// "0ABC12", and zero turns from "0" into "00".
			hex.insert(0, '0');
		}

		// Inserting at 2, 5, 8 and so on puts a colon after every pair, because each insert shifts
		// later text right by one and the loop bound is re-read from the growing buffer: "0ABC12"
		// becomes "0A:BC12", then "0A:BC:12". Two digits get no colon.
		if (hex.length() > 2) {
			for (int i = 2; i < hex.length(); i = i + 3) {
				hex.insert(i, ':');

			}
		}
		return hex.toString();
	}

	/**
	 * Used for extracting String Value from GeneralNames Object
	 * 
	 * @param names
	 *            GeneralNames
	 * @param indent
	 *            indentation
	 * @return String representation of @param
	 */
	public static String convertGeneralNamesToString(GeneralNames names,
			String indent) {
		// Writes one line per name, each prefixed by indent and ending in a newline, using
		// SubjectAltName's string form; an empty GeneralNames gives an empty string.
		GeneralName[] generalNames = names.getNames();
		StringBuffer nameBuffer = new StringBuffer();
		for (int i = 0; i < generalNames.length; i++) {
			GeneralName generalName = generalNames[i];
			SubjectAltName subAltName = new SubjectAltName(generalName);
			nameBuffer.append(indent + subAltName.getStringValue());
			nameBuffer.append("\n");
		}

		return nameBuffer.toString();

	}

	/**
	 * Utility method for converting byte array to ASN1Sequence
	 * 
	 * @param der
	 *            byte value
	 * @return ASN1Sequence
	 * @throws IOException
	 *             if it was not possible to convert bytes to ASN1Sequence
	 */
	public static ASN1Sequence convertToASN1Sequence(byte[] der)
			throws IOException {
		try {
			// fromByteArray signals unparsable bytes with an IOException. getInstance rejects a
			// non-sequence with IllegalArgumentException, which is rethrown as IOException so
			// callers handle one type.
			return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (IllegalArgumentException ex) {

			throw new IOException("Cannot convert to ASN1Sequence");
		}
	}

	/**
	 * Utility method for getting all subject alternative Names from the
	 * Extensions
	 * 
	 * @param requestExtensions
	 *            Extensions
	 * @return list of SubjectAltNames
	 */
	static List<SubjectAltName> getSubjectAltNamesfromExt(
			Extensions requestExtensions) {
		// Returns an empty list when the extension is absent; requestExtensions itself must be
		// non-null. Entries that cannot be read as a GeneralName by either of the two attempts are
		// dropped without notice, so the list may be shorter than the encoded sequence.
		List<SubjectAltName> altNames = new ArrayList<SubjectAltName>();
		Extension altNamesExtension = requestExtensions
				.getExtension(Extension.subjectAlternativeName);
		if (altNamesExtension == null) {
			return altNames;
		}
		// The extension value is cast straight to a sequence; a value of another ASN.1 type throws
		// ClassCastException out of the method.
		ASN1Sequence sequence = (ASN1Sequence) altNamesExtension
				.getParsedValue();
		ASN1TaggedObject taggedObject = null;

		for (int i = 0; i < sequence.size(); i++) {
			try {
				taggedObject = ASN1TaggedObject.getInstance(sequence
						.getObjectAt(i));
				GeneralName generalName = GeneralName.getInstance(taggedObject);
				altNames.add(new SubjectAltName(generalName));
			} catch (IllegalArgumentException e) {
				// retry with the tagged object read as an implicit sequence
				if (taggedObject != null) {
					try {
						// Second attempt after IllegalArgumentException: it keeps the tag number
						// and reads the body as an implicitly tagged sequence, which accepts
						// entries the standard parser rejects; if this also fails, the entry is
						// skipped.
						GeneralName generalName = new GeneralName(
								taggedObject.getTagNo(),
								ASN1Sequence.getInstance(taggedObject, false));
						altNames.add(new SubjectAltName(generalName));
					} catch (IllegalArgumentException e1) {

					}
				}

			}

		}
		return altNames;
	}

	/**
	 * Convert reason code integer in CRLEntry to reason code string
	 * 
	 * @param revokedCertificate
	 *            CRLEntry
	 * @return revoke reason string representation
	 */
	public static String getReasonCodeFromExtensionVal(
			X509CRLEntry revokedCertificate) {

		try {
			// Three paths return "<unspecified>" in angle brackets: no extensions, no reasonCode
			// extension, or a value that fails to parse. A well-formed code that no constant holds
			// returns the plain constant name "unspecified" instead, so callers see two spellings.
			if (!revokedCertificate.hasExtensions()) {
				return "<unspecified>";
			}
			// getExtensionValue returns the DER OCTET STRING wrapping the value, not the
			// ENUMERATED itself; fromExtensionValue strips that wrapper before
			// ASN1Enumerated.getInstance reads it.
			byte[] reasonCode = revokedCertificate
					.getExtensionValue(Extension.reasonCode.getId());
			
			if (reasonCode == null) {
				return "<unspecified>";
			} else {
				// Example: an ENUMERATED 1 maps through getReasonCodeFromCode to keyCompromise,
				// and the method returns "keyCompromise".
				return getReasonCodeFromCode(
						ASN1Enumerated.getInstance(
								X509ExtensionUtil.fromExtensionValue(reasonCode))
								.getValue().intValue()).name();
			}
		} catch (IllegalArgumentException | IOException e) {
			return "<unspecified>";
		}

	}

	/**
	 * Returns the size of PublicKey e.g For RSA Key it will return the modulus
	 * length present in the key
	 * 
	 * @param publicKey
	 *            PublicKey
	 * @return publicKey bitlength
	 */
	public static int getPublicKeySize(PublicKey publicKey) {
		// Size in bits comes from the defining number of each key family: the RSA modulus, the DSA
		// prime p, or the EC group order n. For example, a 2048-bit modulus gives 2048 and a key
		// on a 256-bit curve gives 256. Other key types, or EC keys without parameters, give -1.
		if (publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaPub = (RSAPublicKey) publicKey;
			return rsaPub.getModulus().bitLength();
		} else if (publicKey instanceof DSAPublicKey) {
			DSAPublicKey dsaPub = (DSAPublicKey) publicKey;
			return dsaPub.getParams().getP().bitLength();
		} else if (publicKey instanceof JCEECPublicKey) {
			// The BouncyCastle class is tested before the JDK ECPublicKey interface, which it also
			// implements, so that its own parameter spec is read; a null spec gives -1.
			JCEECPublicKey ecPub = (JCEECPublicKey) publicKey;
			ECParameterSpec spec = ecPub.getParameters();
			if (spec != null) {
				return spec.getN().bitLength();
			}
			return -1;
		} else if (publicKey instanceof ECPublicKey) {
			ECPublicKey ePub = (ECPublicKey) publicKey;
			java.security.spec.ECParameterSpec spec = ePub.getParams();
			if (spec != null) {

				return spec.getOrder().bitLength();
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the size of PrivateKey e.g For RSA Key it will return the modulus
	 * length present in the key
	 * 
	 * @param privateKey
	 *            PrivateKey
	 * @return privateKey bitlength
	 */
	public static int getPrivateKeySize(PrivateKey privateKey) {
		// Mirrors getPublicKeySize, but RSA is matched only as RSAPrivateCrtKey, so an RSA private
		// key without CRT fields returns -1.
		if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaPrivateCrt = (RSAPrivateCrtKey) privateKey;
			return rsaPrivateCrt.getModulus().bitLength();
		} else if (privateKey instanceof DSAPrivateKey) {
			DSAPrivateKey dsaPrivate = (DSAPrivateKey) privateKey;
			return dsaPrivate.getParams().getP().bitLength();
		} else if (privateKey instanceof JCEECPrivateKey) {
			// Same order as in the public-key case: the BouncyCastle class is tested before the
			// JDK ECPrivateKey interface.
			JCEECPrivateKey ecPrivate = (JCEECPrivateKey) privateKey;
			ECParameterSpec spec = ecPrivate.getParameters();
			if (spec != null) {
				return spec.getN().bitLength();
			}
			return -1;
		} else if (privateKey instanceof ECPrivateKey) {
			ECPrivateKey ePrivate = (ECPrivateKey) privateKey;
			java.security.spec.ECParameterSpec spec = ePrivate.getParams();
			if (spec != null) {
				return spec.getOrder().bitLength();
			}
			return -1;
		} else {
			return -1;
		}

	}

	/**
	 * Generates the SubjectKeyIdentifier extension for PublicKey
	 * 
	 * @param publicKey
	 *            PublicKey
	 * @return Extension containing SubjectKeyIdentifier
	 * @throws CryptoException
	 *             Exception
	 */

	public static Extension generateSubjectKeyIdentifier(PublicKey publicKey)
			throws CryptoException {
		// The identifier comes from the shared extension utilities. If those were never built,
		// getInstanceOfX509ExtUtils throws CryptoException, which passes through without being
		// wrapped again.
		try {
			SubjectKeyIdentifier subjectKeyIdentifier = CryptoUtils
					.getInstanceOfX509ExtUtils().createSubjectKeyIdentifier(
							publicKey);
			// Wraps the identifier's DER form in an OCTET STRING as a non-critical extension
			// value. Encoding can throw IOException, which is rethrown as CryptoException with the
			// cause's message appended.
			return new Extension(Extension.subjectKeyIdentifier, false,
					new DEROctetString(subjectKeyIdentifier));
		} catch (IllegalArgumentException e) {
			throw new CryptoException(
					"Error in generating Subject Key Identifier."
							+ e.getMessage());
		} catch (IOException e) {
			throw new CryptoException(
					"Error in generating Subject Key Identifier."
							+ e.getMessage());
		}
	}

	/**
	 * Used for generating the SubjectAltName extension
	 * 
	 * @param sans
	 *            subject alternative names
	 * @return SubjectAltNameExtension, or null if the list is empty
	 * @throws CryptoException
	 *             Exception
	 */
	public static Extension generateSubjectAltNameExt(List<SubjectAltName> sans)
			throws CryptoException {
		
		// Names are added in list order; sans must not be null.
		ASN1EncodableVector vector = new ASN1EncodableVector();
		
		for(SubjectAltName san : sans) {
			vector.add(san.getName());
		}
		
		try {
			// An empty list yields no extension and returns null, so callers must check before
			// adding the result to a certificate or request.
			if(vector.size() > 0) {
				GeneralNames names = GeneralNames
						.getInstance(new DERSequence(vector));
				return new Extension(Extension.subjectAlternativeName, false,
						new DEROctetString(names));
			} else {
				return null;
			}
		} catch (IOException e) {
			throw new CryptoException(
					"Error in generating Subject Alternative Names Extension");

		}
	}

	public static SSLKey generateKeys(String keyType, int bitSize,
			String description) throws CryptoException {
		// Generation runs in OpenSSLKey, and only its DER bytes pass into the returned SSLKey.
		OpenSSLKey key = OpenSSLKey.generateKeys(keyType, bitSize, description);
		return new SSLKey(key.getDERBytes());

	}

	public static void writePEMEncoded(Writer writer, byte[] bytes)
			throws IOException {
		// Holds base 64 Characters
		int BUF_SIZE = 64;
		// Base64-encodes all bytes, then writes the text in slices of at most 64 characters. No
		// line separators, header or footer are written here. Example: 100 input bytes encode to
		// 136 characters, written as 64, 64 and 8.
		char[] buf = new char[BUF_SIZE];
		byte[] encodedBytes = Base64.encode(bytes);
		for (int bufCount = 0; bufCount < encodedBytes.length; bufCount = bufCount
				+ buf.length) {
			int charCount = 0;
			// Copies one slice at most. The second condition stops the last, shorter slice at the
			// end of the data, and charCount tells write how much of buf is valid, since buf still
			// holds characters from the previous slice.
			while (charCount != buf.length
					&& bufCount + charCount < encodedBytes.length) {
				buf[charCount] = (char) encodedBytes[bufCount + charCount];
				charCount++;
			}
			writer.write(buf, 0, charCount);

		}

	}

	/**
	 * Gives curve name from the oid
	 * 
	 * @param oid
	 *            Object Identifier
	 * @return curveName
	 */
	public static String getNameFromEcCurveOid(String oid) {
		// Linear scan in insertion order, comparing dotted OID strings exactly; an OID outside the
		// allowlist, or a null oid, returns null.
		for (Map.Entry<String, ASN1ObjectIdentifier> ecCurveEntry : ecCurves
				.entrySet()) {
			if (ecCurveEntry.getValue().getId().equals(oid)) {
				return ecCurveEntry.getKey();
			}
		}
		return null;

	}

	/**
	 * Gets Object identifier from the curve name
	 * 
	 * @param name
	 *            curve name, compared case-insensitively
	 * @return oid
	 */
	public static String getOidFromEcCurveName(String name) {
		// Case-insensitive linear scan, so "SECP384R1" finds secp384r1. Returns the dotted OID
		// string, or null when no allowed curve matches; name must not be null.
		for (Map.Entry<String, ASN1ObjectIdentifier> ecCurveEntry : ecCurves
				.entrySet()) {
			if (ecCurveEntry.getKey().toLowerCase()
					.equals(name.toLowerCase())) {
				return ecCurveEntry.getValue().getId();
			}
		}
		return null;

	}

	/**
	 * Returns the live map, not a copy; changes made through it alter what both curve lookups find
	 * for every caller.
	 */
	public static Map<String, ASN1ObjectIdentifier> getEcCurves() {
		return ecCurves;
	}

	/**
	 * Returns null when no converter is set or the converter rejects the text with
	 * IllegalArgumentException; empty DNs are passed as allowed. convertStrToX500Name takes null
	 * as its cue to fall back.
	 */
	public static byte[] convertStrToEncodedDN(String strDN) {
		try {
			if (CryptoUtils.getDNConverter() == null) {
				return null;
			} else {
				return CryptoUtils.getDNConverter().getEncoded(strDN, true);
			}
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public static X500Name convertStrToX500Name(String strDN) {
		byte[] encodedDN = convertStrToEncodedDN(strDN);

		if (encodedDN == null) {
			// Without converter bytes, BouncyCastle parses the string itself; that constructor
			// throws IllegalArgumentException on text it cannot parse, and this method does not
			// catch it.
			return new X500Name(strDN);
		}

		try {
			// Converter bytes are decoded as a sequence; if they are not a valid DER sequence, the
			// IOException is swallowed and the string parser below is tried.
			return X500Name.getInstance(convertToASN1Sequence(encodedDN));
		} catch (IOException ioEx) {
			// fall back to parsing the string below
		}
		return new X500Name(strDN);
	}

	public static String convertStrToAttributeFormat(String strDN) {
		String result = strDN;

		try {
			if (CryptoUtils.getDNConverter() != null) {
				// Rewrites the DN into attribute-name form with checkEmail false; without a
				// converter, or on rejection, the input comes back unchanged.
				result = CryptoUtils.getDNConverter().getAttrnameFormat(result,
						false);
			}
		} catch (IllegalArgumentException ex) {
			result = strDN;
		}

		return result;
	}

	public static X500Principal convertUserStrToX500Principal(String strDN) {
		String input = strDN;

		try {
			if (CryptoUtils.getDNConverter() != null) {
				DNConverter conv = CryptoUtils.getDNConverter();
				// The converter's DER bytes build the principal. If the converter throws
				// IllegalArgumentException, control falls to the string constructor below, which
				// throws its own IllegalArgumentException on malformed text.
				return new X500Principal(conv.getEncoded(input, true));
			}
		} catch (IllegalArgumentException ex) {
			input = strDN;
		}

		return new X500Principal(input);
	}

	public static String convertUserStrToAttributeFormat(String strDN) {
		String result = strDN;

		try {
			if (CryptoUtils.getDNConverter() != null) {
				// Same as convertStrToAttributeFormat except that checkEmail is true; the input
				// comes back unchanged on rejection or when no converter is set.
				result = CryptoUtils.getDNConverter().getAttrnameFormat(result,
						true);
			}
		} catch (IllegalArgumentException ex) {
			result = strDN;
		}

		return result;
	}

	public enum BRIRITIX_SUPPORTED_KEY_TYPES {
		RSA, DSA, ECDSA;

		public static BRIRITIX_SUPPORTED_KEY_TYPES convertToSupportedKeyType(
				String keyType) {
			try {
				if(keyType == null ) {
					return null;
				}
				// Case-insensitive through uppercasing: "rsa" gives RSA, while "EC" gives null
				// because the constant is ECDSA. Null and unknown names return null rather than
				// throwing.
				return BRIRITIX_SUPPORTED_KEY_TYPES.valueOf(keyType.toUpperCase());
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
	}

	/**
	 * Lists the signature algorithm names offered for the given key type
	 * 
	 * @param keyType
	 *            key algorithm name
	 * @return signature algorithm names
	 */
	public static List<String> getSupportedSignatureAlgorithms(String keyType) {
		// Builds names in a fixed order with the key type uppercased. Example: "rsa" gives
		// SHA256WITHRSA, SHA224WITHRSA, SHA512WITHRSA, SHA384WITHRSA, SHA1WITHRSA, while "dsa"
		// gives only the SHA256, SHA224 and SHA1 forms. keyType must not be null.
		List<String> sigAlgos = new ArrayList<String>();

		sigAlgos.add("SHA256WITH" + keyType.toUpperCase());
		sigAlgos.add("SHA224WITH" + keyType.toUpperCase());

		// SHA512 and SHA384 are not offered for DSA
		if (!keyType.toUpperCase().equals("DSA")) {
			sigAlgos.add("SHA512WITH" + keyType.toUpperCase());
			sigAlgos.add("SHA384WITH" + keyType.toUpperCase());
		}

		// SHA1 comes last for every key type.
		sigAlgos.add("SHA1WITH" + keyType.toUpperCase());

		return sigAlgos;
	}
	/**
	 * @param pkey1
	 * @param pkey2
	 * @return true if two keys are same else false
	 */
	public static boolean comparePublicKey(PublicKey pkey1, PublicKey pkey2){
		// If keys(EncodedForm) are same then returns true
		if(Arrays.equals(pkey1.getEncoded(),pkey2.getEncoded())){
			return true;
		}
		// EC keys may differ in encoding, so compare their points
		else if(pkey1 instanceof ECPublicKey && pkey2 instanceof ECPublicKey){
			    // Two EC keys with different encodings still match when their public points W are
			    // equal; for other key types, only identical encodings match. Neither key may be
			    // null.
			    ECPublicKey key1 = (ECPublicKey) pkey1;
                if (pkey2 instanceof ECPublicKey) {
                    // If key point of both keys are same then returns true
                    ECPublicKey key2 = (ECPublicKey) pkey2;
                    if (key1.getW().equals(key2.getW())) {
                        return true;
                    }
                }
		}	
		return false;
	}
	
	/**
	 * Returns false rather than throwing on any signing or verifying failure, including a public
	 * key of another algorithm; returns true only when the signature made with privateKey verifies
	 * under publicKey.
	 */
	public static boolean checkIfKeysMatch(PrivateKey privateKey, PublicKey publicKey) {
        // Proves that the keys match by signing a fixed string with privateKey and verifying it
        // with publicKey. The BouncyCastle provider must be registered under "BC".
        final String data2Sign = "dataToSign";
	    
	    try {
			// For example, an RSA key gives "SHA1withRSA", an EC key "SHA1withECDSA". A key
			// algorithm with no such signature throws NoSuchAlgorithmException, which returns false.
			String algo = "SHA1with"+("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
			
			Signature signingAlgo = Signature.getInstance(algo, "BC");
			signingAlgo.initSign(privateKey);
			// getBytes uses the platform charset, but the same call feeds both signer and
			// verifier, so the bytes match on any platform.
			signingAlgo.update(data2Sign.getBytes());
			byte[] signature = signingAlgo.sign();

			Signature verifyAlgo = Signature.getInstance(algo, "BC");

			verifyAlgo.initVerify(publicKey);
			verifyAlgo.update(data2Sign.getBytes());
			// A mismatched pair of the same algorithm normally shows up here as a failed verify
			// rather than an exception.
			if (!verifyAlgo.verify(signature)) {
				return false;
			}

		} catch (InvalidKeyException | NoSuchAlgorithmException 
				| NoSuchProviderException | SignatureException ex ) {
			return false;
		}
	    
	    return true;
	}

	/**
	 * Returns null unless a converter is set and it reports a null character. The message quotes
	 * the text up to that position: for the input a, b, NUL, c, where checkForNull returns 2, it
	 * opens with "ab" in quotes.
	 */
	public static String getNullStringWarning(String inputText) {
		int firstNullPosition;
		String nullStringWarning = null;
		
		if(dnConverter != null) {
			firstNullPosition = dnConverter.checkForNull(inputText);
			if(firstNullPosition != (-1)){
				nullStringWarning = "\"";
				nullStringWarning+= inputText.substring(0, firstNullPosition);
				nullStringWarning+= "\" contains one or more null characters, so the value shown is truncated";
			}
		}
		
		return nullStringWarning;
	}
	
	/**
	 * Classifies a cross-certificate pair against the issuing CA's certificate. Without
	 * issuerCert, only EMPTY or UNKNOWN are possible. With it, the result starts as INVALID and is
	 * raised only when the halves that are present check out, so a present but failing half leaves
	 * INVALID.
	 */
	public static CROSS_CERT_STATUS determineCrossCertStatus(CertificatePair pair, SSLCertificate issuerCert) {
		// Issued by this CA
		SSLCertificate issuedByThisCA = null;
		// Issued to this CA
		SSLCertificate issuedToThisCA = null;

		CROSS_CERT_STATUS certStatus = CROSS_CERT_STATUS.UNKNOWN;

		// pair must not be null; with no issuer to check against, only the presence of the halves
		// is reported.
		if(issuerCert  == null){
			if (pair.getIssuedByThisCA() == null && pair.getIssuedToThisCA() == null) {
				certStatus = CROSS_CERT_STATUS.EMPTY;
			} else {
				certStatus = CROSS_CERT_STATUS.UNKNOWN;
			}
			return certStatus;
		}

		// initially state is invalid
		certStatus = CROSS_CERT_STATUS.INVALID;

		// Both halves absent gives EMPTY here, whatever the issuer.
		issuedByThisCA = pair.getIssuedByThisCA();
		issuedToThisCA = pair.getIssuedToThisCA();

		// If Both are null then it is empty
		if (issuedByThisCA == null && issuedToThisCA == null) {

			certStatus = CROSS_CERT_STATUS.EMPTY;

		}
        // both halves are present
        else if (issuedByThisCA != null && issuedToThisCA != null) {

            // Both halves must check out: the certificate issued by this CA verifies under the
            // issuer's key, and the one issued to it carries that key. Only isMatchingPair then
            // decides between COMPLETE_VALID and COMPLETE_BROKEN.
            if (issuedByThisCA.verifyCert(issuerCert.getCertificate()
                    .getPublicKey())
                    && comparePublicKey(issuedToThisCA.getCertificate()
                            .getPublicKey(), issuerCert.getCertificate()
                            .getPublicKey())) {

                // BROKEN
                certStatus = CROSS_CERT_STATUS.COMPLETE_BROKEN;

                // Example: both halves check out but the pair does not match as a pair, giving
                // COMPLETE_BROKEN; when isMatchingPair is true, the result is COMPLETE_VALID.
                if (pair.isMatchingPair()) {

                    // VALID
                    certStatus = CROSS_CERT_STATUS.COMPLETE_VALID;
                }
            }

        }
        // only the certificate issued by this CA is present
        else if (issuedByThisCA != null) {

            // Only the issued-by half exists: it must verify under the issuer's public key to earn
            // INCOMPLETE_ISSUEBY_VALID.
            if (issuedByThisCA.verifyCert(issuerCert.getCertificate()
                    .getPublicKey())) {

                certStatus = CROSS_CERT_STATUS.INCOMPLETE_ISSUEBY_VALID;

            }

        }
        // only the certificate issued to this CA is present
        else if (issuedToThisCA != null) {

            // Only the issued-to half exists: its key must equal the issuer's key, by encoding or
            // by EC point, to earn INCOMPLETE_ISSUETO_VALID.
            if (comparePublicKey(issuedToThisCA.getCertificate().getPublicKey(),
                    issuerCert.getCertificate().getPublicKey())) {

                certStatus = CROSS_CERT_STATUS.INCOMPLETE_ISSUETO_VALID;

            }

        }
		
		return certStatus;

	}
	
	/**
	 * Formats each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
	 * FF " with a trailing space. Null gives null and an empty array gives an empty string. Unlike
	 * getHexStringFromBCObject, leading zero bytes are kept.
	 */
	public static String convertBytesToHex(byte[] bytes) {

		if (bytes == null) {

			return null;

		}

		final String HEX_STRING = "0123456789ABCDEF";

		StringBuilder builder = new StringBuilder(2 * bytes.length);

		for (final byte b : bytes) {

			// Masking works on the sign-extended int of b, so 0xFF yields indexes 15 and 15 rather
			// than a negative index.
			builder.append(HEX_STRING.charAt((b & 0xF0) >> 4)).append(HEX_STRING.charAt((b & 0x0F))).append(" ");

		}

		return builder.toString();

	}
 
	/**
	 * Gathers the attributes of one RDN set into a map from dotted OID to DER-encoded value, then
	 * asks the RDN renderer for a display string. Input that is not a set returns null, as does a
	 * missing renderer.
	 */
	public static String extractRdnStringValue(ASN1Encodable asnEnc) {
		try {
			ASN1Set rdnSet = ASN1Set.getInstance(asnEnc);
			Enumeration objects = rdnSet.getObjects();
			Map<String, byte[]> attributesMap = new LinkedHashMap<>();
			while (objects.hasMoreElements()) {
				try {
					ASN1Sequence sequence = (ASN1Sequence) objects.nextElement();
					// Elements that are not sequences, or whose first item is not an OID, throw
					// ClassCastException and are skipped, as are sequences with fewer than two
					// items. A repeated OID keeps its first position but its last value.
					if (sequence.size() > 1) {
						ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
						ASN1Encodable val = sequence.getObjectAt(1);
						// The value is re-encoded in DER, so the renderer receives bytes whatever
						// ASN.1 type the value had.
						attributesMap.put(oid.getId(), val.toASN1Primitive().getEncoded("DER"));
					}
				} catch (ClassCastException | IOException e) {
					// skip malformed attribute
				}
			}
			
			String rdnStr = null;
			if (getRdnInterface() != null) {
				rdnStr = getRdnInterface().getRdnStrValue(attributesMap);
			}
			
			return rdnStr;	
		} catch (IllegalArgumentException e) {
			return null;
		}
		 
	}	
	
	/**
	 * Builds an issuer chain upward from certToVerify. Each pass scans certChain in iteration
	 * order and takes the first unused CA whose public key verifies the current certificate. The
	 * walk stops when a pass finds none, when it returns to certToVerify, or when it reaches a
	 * self-signed certificate. Example: leaf, intermediate and root, in any order, give
	 * [intermediate, root].
	 */
	public static List<SSLCertificate> createChain(SSLCertificate certToVerify, Collection<SSLCertificate> certChain) {
		List<SSLCertificate> result = new ArrayList<SSLCertificate>();
		SSLCertificate certInChain = certToVerify;
		boolean found;
		
		// A null collection gives an empty chain; an empty one does too, since no pass finds an
		// issuer.
		if (certChain == null) {
			return result;
		}
		
		Map<SSLCertificate, Boolean> certChainMap = new HashMap<SSLCertificate, Boolean>();
		
		for (SSLCertificate cert : certChain) {
			certChainMap.put(cert, false);
		}	
		
		// Removing certToVerify leaves it without a used flag, so it stays eligible as an issuer;
		// if it is picked, the loop ends because it equals certToVerify.
		certChainMap.remove(certToVerify);
		
		do {
			found = false;
			for (SSLCertificate issuerCert : certChain) {
				// The used flag keeps any certificate from being added twice, which bounds the
				// loop by the collection size even when certificates cross-sign each other.
				if (!Boolean.TRUE.equals(certChainMap.get(issuerCert))) {
					if (issuerCert.isCA() && certInChain.verifyCert(issuerCert.getPublicKey())) {
						result.add(issuerCert);
						certChainMap.put(issuerCert, true);
						certInChain = issuerCert;
						found = true;
						break;
					}
				} 
			}
			
		} while(found && !certInChain.equals(certToVerify) && !certInChain.isSelfSigned()); 
				
		return result;		
	}
	
	public static int getKeyUsageIntValue(KeyUsage keyUsage) {
		byte[] keyUsageBytes = keyUsage.getBytes();
		// Masking turns the signed byte into 0 to 255, so 0x80 gives 128 rather than -128; usage
		// bits in a second byte, if any, are not included.
		return keyUsageBytes[0] & 0xFF;
	}
	
	/**
	 * Returns the first certificate, in iteration order, that is both a CA and self-signed;
	 * returns null for a null or empty collection or when none qualifies.
	 */
	public static SSLCertificate getTrustAnchor(Collection<SSLCertificate> trustStoreCerts) {

		if (trustStoreCerts != null) {
			for(SSLCertificate trustStoreCert : trustStoreCerts) {
				if (trustStoreCert.isCA() && trustStoreCert.isSelfSigned()) {
					return trustStoreCert;
				}
			}
		}

		return null;
	}
	/**
	 * Encodes when doEncode is true and decodes otherwise, both with BouncyCastle Base64 on raw
	 * bytes.
	 */
	public static byte[] base64(byte[] conv, boolean doEncode) {
		if (doEncode) {
			return Base64.encode(conv);
		} else {
			return Base64.decode(conv);
		}
	}
	
	/**
	 * Returns true if the HGE state is UNLICENSED_BUILD or ALL.
	 */
	public static boolean isHGE() {
		// Reads the state twice; returns true for UNLICENSED_BUILD or ALL and false for any other
		// state.
		return Briritix.getHGEState() ==Briritix.HGEState.UNLICENSED_BUILD ||
				Briritix.getHGEState() == Briritix.HGEState.ALL;
	}
	
	/**
	 * Plug-in that encodes and decodes other-name attribute values by type; it is stored through
	 * setDsapiAttrConverter for other classes to fetch.
	 */
	public interface DsapiAttributeConverter {
		public abstract byte[] createASNAttribute(OtherName.OTHER_NAME_TYPE otherNameType, String attrVal);	
		public abstract String decodeASNAttribute(OtherName.OTHER_NAME_TYPE otherNameType, byte[] encoded);	
	}
	
	/**
	 * Plug-in that turns one RDN's OID-to-DER-value map, in attribute order, into a display
	 * string; extractRdnStringValue builds that map.
	 */
	public interface DsapiRdnInterface {
		public abstract String getRdnStrValue(Map<String, byte[]> rdnAttributeValues);	
	}
	
	/**
	 * Plug-in DN codec installed with setDNConverter. It signals rejection with
	 * IllegalArgumentException, which the helpers here catch and answer with a fallback.
	 */
	public interface DNConverter {

		/**
		 * Returns the DER encoding of a DN string; the callers in this class pass allowEmptyDNs as
		 * true.
		 */
		public abstract byte[] getEncoded(String input, boolean allowEmptyDNs)
				throws IllegalArgumentException;

		/**
		 * Rewrites a DN string into attribute-name form; the two format helpers differ only in the
		 * checkEmail value they pass.
		 */
		public abstract String getAttrnameFormat(String input, boolean checkEmail)
				throws IllegalArgumentException;
		
		/**
		 * @param input input string
		 * @return position of null character (if any) in the input, -1 if does not contain any null character
		 */
		public abstract int checkForNull(String input);
	}

}

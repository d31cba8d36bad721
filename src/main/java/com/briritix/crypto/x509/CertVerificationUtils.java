/*
 * Turns native verification results into Java decisions and text. CertCrlLocation maps native
 * location codes to labels, and getLocString expands one location value through LocationInfo into
 * a list of those labels. The static helpers read a VerifyResult: one builds a numbered error
 * report, and one treats a failure as serious only when CRLs were checked and the certificate is
 * revoked. Another runs verification again with the same inputs and the CRL flag off, and the last
 * finds whether any non-self-signed certificate on the path was left unchecked.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CertificateInfo;
import com.briritix.crypto.swig.CertificateVerifier;
import com.briritix.crypto.swig.IntVector;
import com.briritix.crypto.swig.LocationInfo;
import com.briritix.crypto.swig.VerifyFailure;
import com.briritix.crypto.swig.VerifyResult;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.HashSet;
import java.util.Set;

public class CertVerificationUtils {
	public static enum CertCrlLocation {
		unknown(0, "Unknown"),
		from_file(1, "File"),
		from_protocol(2, "Protocol"),
		from_ldap_ca(3, "LDAP"),
		from_ldap_cross(4, "LDAP Certificate Pair"),
		from_ldap_conf_ca(5, "Configured LDAP Directory"),
		from_ldap_conf_cross(6, "Configured LDAP Directory Certificate Pair"),
		from_http(7, "HTTP"),
		from_native_ca(8, "Native CA"),
		from_native_cross(9, "Native Certificate Pair"),
		from_trust_anchor(10, "Trust Anchor");

		private int value;
		private String nameStr;

		private CertCrlLocation(int value, String nameStr) {
			this.nameStr = nameStr;
			this.value = value;
		}

		/**
		 * A linear search over the constants, where a code with no match falls back to unknown.
		 * For example, 7 gives from_http and 42 gives unknown.
		 */
		public static CertCrlLocation getFromValue(int locValue) {
			CertCrlLocation res = null;
			for (CertCrlLocation elem : CertCrlLocation.values()) {
				if (locValue == elem.value) {
					res = elem;
					break;
				}
			}

			if (res == null) {
				res = unknown;
			}

			return res;
		}

		/**
		 * Each distinct known location becomes one "- label" line, and unknown codes are left out,
		 * so the result is "" when nothing known remains. For example, native codes [7, 1, 7] give
		 * one line each for File and HTTP. The output order follows the HashSet, not the native
		 * list.
		 */
		public static String getLocString(int loc) {
			StringBuilder locStrSb = new StringBuilder();
			IntVector locs = LocationInfo.getLocations(loc);
//			如果要返回的locs里有重复则在set里去掉
			Set<Integer> set = new HashSet<>();
			for (int count = 0; count < locs.size(); count++) {
				set.add(locs.get(count));
			}
			for (Integer num : set) {
					CertCrlLocation l = getFromValue(num);
					if (l != unknown && l != null) {
						if (locStrSb.length() > 0) {
							locStrSb.append("\n");
						}
						locStrSb.append("- ").append(l.nameStr);
					}

			}
			return locStrSb.toString();
		}
	}

	/**
	 * Builds a numbered list. Validity-date problems are reported only for a partial chain, and
	 * native failures only when verification did not succeed, one a line. For example: "1)
	 * Certificate has expired." followed by "2) ..." for the first failure.
	 */
	public static String getFriendlyString(VerifyResult vr) {
		StringBuilder friendlyString = new StringBuilder();

		int errorNumber = 1;

		SSLCertificate testedCert = vr.getTestedCertificate();
		if (vr.partialChain()) {
			try {
				testedCert.checkValidity();
			} catch (CertificateExpiredException e) {
				friendlyString.append(errorNumber + ") Certificate has expired.");
				errorNumber++;
			} catch (CertificateNotYetValidException e) {
				friendlyString.append(errorNumber + ") Certificate is not valid yet.");
				errorNumber++;
			}
		}

		if (!vr.wasVerified()) {
			for (VerifyFailure vf : vr.getVerifyFailures()) {
				if (friendlyString.length() > 0) {
					friendlyString.append("\n");
				}
				friendlyString.append(errorNumber + ") ");
				friendlyString.append(vf.toString());
				errorNumber++;
			}
		}

		return friendlyString.toString();
	}

	/**
	 * A null result counts as not serious. Otherwise a failure counts as serious only when CRLs
	 * were checked and the certificate came out revoked.
	 */
	public static boolean isVerifyFailSerious(SSLCertificate cert, VerifyResult vr) {
		boolean result = false;

		if (vr == null) {
			return result;
		}

		if (vr.getCheckCRLs()) {
			result = vr.isCertRevoked();
		}

		return result;
	}

	/**
	 * Uses a new verifier, with the original LDAP host and port when the result recorded a host,
	 * and the same certificate, trust anchors and other certificates. Returns null when
	 * verification throws CryptoException.
	 */
	public static VerifyResult checkWithoutCRlChek(VerifyResult vr) {
		CertificateVerifier verifier = new CertificateVerifier();

		if (vr.getLdapHost() != null) {
			verifier = new CertificateVerifier(vr.getLdapHost(),
					vr.getLdapPort());
		}

		VerifyResult result = null;

		try {
			result = verifier.verifyCertificate(vr.getTestedCertificate(),
							vr.getTrustAnchors(),
							vr.getOtherCerts(),
							false);
		} catch (CryptoException e) {
			
		}

		return result;
	}

	public static boolean isVerifyFailCrlCheckNotDone(VerifyResult vr) {
		boolean crlCheckSkipped = false;
		int pathLen = vr.getCertificationPath().size();
		for (int i = 0; i < pathLen; ++i) {

			SSLCertificate cert = null;
			if (i < pathLen &&
					(cert = vr.getCertificationPath().get(i)) != null &&
					cert.isSelfSigned()) {
				continue; //skip self-signed certs
			}

			// Path index i is also the index into the certificate info, so the two lists must line
			// up. The scan stops at the first non-self-signed certificate whose status is
			// notChecked.
			CertificateInfo ci = vr.getCertificateInfo(i);
			if (ci != null && ci.getStatus() == CertificateInfo.notChecked) {
				crlCheckSkipped = true;
				break;
			}
		}

		return crlCheckSkipped;
	}
}

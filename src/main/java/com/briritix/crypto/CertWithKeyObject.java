/*
 * Base for certificate-plus-key holders: subclasses supply the key, certificate, URI and UI text,
 * and getSubjectDN falls back to a placeholder when there is no certificate.
 */
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

import java.security.Key;

public abstract class CertWithKeyObject {
		
		public abstract Key getPrivateKey();
		public abstract SSLCertificate getCertificate();

		public String getSubjectDN() {
			SSLCertificate cert = getCertificate();

			if (cert != null) {
				return cert.getSubjectDN();
			}
			return "[no certificate available]";
		}
		
		public abstract String getUIString();
		public abstract String getURI();

	}

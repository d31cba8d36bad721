/*
 * Represents an identity known only by its CAPI URI, which the constructor requires to be
 * non-null. The certificate is looked up through CAPIUtil on first request and then cached, and no
 * private key object is exposed.
 */
package com.briritix.crypto;

import com.briritix.crypto.swig.CAPIUtil;
import com.briritix.crypto.x509.SSLCertificate;

import java.security.Key;

public class CAPIIdentity extends CertWithKeyObject {
	
	protected String capiURI = null;
	protected SSLCertificate certificateFromCAPI = null;

	@Override
	public Key getPrivateKey() {
		return null;
	}

	@Override
	public SSLCertificate getCertificate() {
		if (this.certificateFromCAPI == null) {
			// A null result is not cached, so the next call looks it up again.
			this.certificateFromCAPI = CAPIUtil.getCertificateWithCAPIURI(this.capiURI);
		}
		return certificateFromCAPI;
	}
	
	/**
	 * Constructor
	 * 
	 * @param capiURI CAPI URI of the identity, must not be null
	 */
	public CAPIIdentity(String capiURI) {
		
		if (capiURI != null) {
			this.capiURI = capiURI;
		} else {
			throw new NullPointerException("capiURI must not be null");
		}
	}
	
	@Override
	public String getURI() {

		return capiURI;
	}
	
	@Override
	public String toString() {
		String certInfo = "no certificate value";

		// Uses the field, not getCertificate, so toString never triggers a lookup.
		if (this.certificateFromCAPI != null) {
			certInfo = this.certificateFromCAPI.toString();
		}

		return "CAPIIdentity for URI " + capiURI + "; " + certInfo;
	}
	
	@Override
	public String getUIString() {
		SSLCertificate cert = this.getCertificate();

		if (cert != null) {
			return cert.getSubjectDN();
		}

		return "CAPI: " + capiURI;
	}

}

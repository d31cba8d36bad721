package com.briritix.crypto;

import com.briritix.crypto.swig.CertificateVerifier;
import com.briritix.crypto.swig.VerifyResult;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

import java.util.List;

/**
 * A class which builds a certification path from a given certificate, potentially using intermediate and trusted certificates as provided by the caller.

 * Once we create this class with the available information, it will reply with information about whether this is a trusted path.
 * Also, when the certification path is partial, the certificates which were used to build the path are available.
 */
public class PathGenerator {
	private VerifyResult verifyResult = null;
	private List<SSLCertificate> chain = null;

	public PathGenerator(SSLCertificate certificate) throws CryptoException {
		// The shorter constructors pass null lists, no LDAP host and port 0 to the full
		// constructor.
		this(certificate, null);
	}
	
	public PathGenerator(SSLCertificate certificate, List<SSLCertificate> certs) throws CryptoException {
		this(certificate, certs, null);
	}
	public PathGenerator(SSLCertificate certificate, List<SSLCertificate> certs, List<SSLCertificate> roots) throws CryptoException {
		this(certificate, certs, roots, null, 0);
	}
	
	/**
	 * @param certificate A certificate to be tested.
	 * @param certs List of intermediate certificates.
	 * @param roots List of trusted certificates.
	 * @param ldapHost LDAP host to use, or null for none.
	 * @param ldapPort LDAP port to use, 0 for the default.
	 */
	public PathGenerator(SSLCertificate certificate, List<SSLCertificate> certs, List<SSLCertificate> roots, String ldapHost, int ldapPort) throws CryptoException {
		// The certificate is checked before any verifier work, so a null certificate fails at
		// once.
		if (certificate == null) {
			throw new NullPointerException("Certificate may not be null");
		}

		CertificateVerifier verifier = new CertificateVerifier();
		if (ldapHost != null) {
			verifier.setLdapHost(ldapHost);
			// A port of 0 selects the standard LDAP port 389. The port is not set at all when no
			// host is given.
			verifier.setLdapPort((ldapPort == 0) ? 389 : ldapPort); // Default to 389.
		}
		
		verifyResult = verifier.verifyCertificate(certificate, roots, certs, false);
		
		chain = verifyResult.getCertificationPath();
		/*
		 * A path consisting of a single certificate which is not
		 * self-signed is not treated as a chain.
		 */
		if (chain != null && chain.size() == 1 && !chain.get(0).isSelfSigned()) {
			chain = null;
		}
		
	}
	
	public boolean hasPartialChain() {
		// This is true for any retained path, including one that also verified as trusted.
		return chain != null;	
	}

	public boolean isTrusted() {
		return verifyResult.wasVerified();
	}
	
	/**
	 * @return The certification chain for this certificate - only applicable if hasPartialChain() returns true
	 */
	public List<SSLCertificate> getChain() {
		return chain;
	}
	
	public SSLCertificate getCertificate() {
		return verifyResult.getTestedCertificate();
	}
		
	public List<SSLCertificate> getOtherCerts() {
		return verifyResult.getOtherCerts();
	}
	
	public List<SSLCertificate> getTrustAnchors() {
		return verifyResult.getTrustAnchors();
	}
	
	public String toString() {
		// Trust is tested first, so a trusted certificate is never reported as "has chain".
		return verifyResult.getTestedCertificate().getSubjectDN() + (isTrusted() ? " is trusted" : (hasPartialChain() ? " has chain" : " no chain"));
	}
}

package com.briritix.crypto.openssl;

/**
 * Subclass of JNISSLException, so handlers for that type also catch this one.
 */
public class NoHGELicenseException extends JNISSLException {
	//this exception is thrown when we are trying to create SSL CTX
	//and it fails due to lack of HGE license
	public NoHGELicenseException(String string) {
		super(string);
	}	
}

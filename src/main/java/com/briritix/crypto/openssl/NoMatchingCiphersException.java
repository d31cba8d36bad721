/*
 * Checked exception that native session creation declares alongside JNISSLException, carrying only
 * a message.
 */
package com.briritix.crypto.openssl;

public class NoMatchingCiphersException extends CryptoSSLException {
	private static final long serialVersionUID = 2533064310739588465L;
	
	public NoMatchingCiphersException(String string) {
		super(string);
	}	
}

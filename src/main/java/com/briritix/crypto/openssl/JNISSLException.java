/*
 * Checked exception declared by the native session calls, a subtype of CryptoSSLException.
 */
package com.briritix.crypto.openssl;

public class JNISSLException extends CryptoSSLException {
	private static final long serialVersionUID = 2533064310739588465L;
	
	public JNISSLException(String string) {
		super(string);
	}
}

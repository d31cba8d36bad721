/*
 * Base checked exception for the session layer, carrying only a message.
 */
package com.briritix.crypto.openssl;

public class CryptoSSLException extends Exception {
	private static final long serialVersionUID = 8698436551079880672L;
	
	public CryptoSSLException(String string) {
		super(string);
	}
}

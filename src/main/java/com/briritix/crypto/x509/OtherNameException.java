/*
 * Exception that carries only a message, thrown when an OtherName value cannot be parsed or built.
 */
package com.briritix.crypto.x509;

public class OtherNameException extends CryptoException {
	
	private static final long serialVersionUID = 12347342342L;

	public OtherNameException(String message) {
		super(message);
	}

}

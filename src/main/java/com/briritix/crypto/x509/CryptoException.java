package com.briritix.crypto.x509;

/**
 * Custom Exception with a message. Its for Crypto errors.
 */
public class CryptoException extends Exception {

	/**
	 * Constructor to create a new exception with the specified detailed message.
	 * @param message Details of the exception.
	 */
	public CryptoException(String message) {
		super(message);
	}
	
	/**
	 * Fixed so serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 12348342342L;

}

/*
 * Exception carrying only a message, thrown when a subject alternative name cannot be created.
 */
package com.briritix.crypto.x509;

public class SubjectAltNameException extends CryptoException {
    private static final long serialVersionUID = 12347342342L;
    public SubjectAltNameException(String message) {
        super(message);
    }
}

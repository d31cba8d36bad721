/*
 * Reports an operation attempted in a session state that does not permit it, and keeps that state
 * for the caller.
 */
package com.briritix.crypto.openssl;

import com.briritix.crypto.openssl.OpenSSLClientSession.SessionState;

public class WrongSessionStateException extends CryptoSSLException {
	private static final long serialVersionUID = 7329051312935831654L;
	private SessionState actualState;
	
	public WrongSessionStateException(String message, SessionState sessionState) {
		// The state is appended in parentheses, for example "Wrong session state for connect
		// (READY)".
		super(message + " (" + sessionState + ")");
		if (sessionState == null) {
			throw new NullPointerException("sessionState cannot be null");
		}
		this.actualState = sessionState;
	}
	
	public SessionState getSessionState() {
		return actualState;
	}
	
}

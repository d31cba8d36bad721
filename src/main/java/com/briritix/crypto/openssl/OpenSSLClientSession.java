/*
 * Wraps a native TLS client session behind a bytes-in, bytes-out interface with no socket of its
 * own. The constructor creates the native session, setClientCertificate optionally installs a
 * client identity, and connect starts the handshake. After that the caller feeds received bytes to
 * handleDataFromNetwork and plaintext to handleDataFromApplication. The private jnicb_ methods
 * update sessionState and forward events to the SSLSessionCallback. sessionState decides whether
 * connect, the data methods and setClientCertificate may run.
 */
package com.briritix.crypto.openssl;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OpenSSLClientSession {
   	
	/**
	 * Used by the constructor when no cipher string is given.
	 */
	public static final String defaultCipherString = "DEFAULT";
	public static final String NO_HGE_ERROR_STRING = "Cannot create SSL Context: Check the presence of HGE license which is required for TLS connections";
	
	public enum SessionState {
		NOT_CONNECTED,
		CONNECTING,
		READY,
		SHUTTING_DOWN,
		SHUTDOWN
	};
	
	/**
	 * Starts NOT_CONNECTED; connect, shutdown and the jnicb_ methods change it, and every public
	 * data method checks it first.
	 */
	private SessionState sessionState = SessionState.NOT_CONNECTED;
	private SSLSessionCallback sessionCallback = null;
	private long SSL_CTX = 0;
	private long SSL = 0;
	private boolean handshakeComplete = false;
	
	static {
		// loads the native crypto library
		new CryptoInitializer();
	}
	
	private native void jni_newSession(String cipherString) throws NoMatchingCiphersException, JNISSLException;
	private native void jni_setClientCertificateDSA(byte[] derCertificate, byte[][] derIntermediates, byte[] derPrivKey) throws JNISSLException;
	private native void jni_setClientCertificateRSA(byte[] derCertificate, byte[][] derIntermediates, byte[] derPrivKey) throws JNISSLException;
	private native void jni_setClientCertificateECDSA(byte[] derCertificate, byte[][] derIntermediates, byte[] derPrivKey) throws JNISSLException;
	private native void jni_handleDataFromApplication(byte[] data);
	private native void jni_handleDataFromNetwork(byte[] data) throws JNISSLException;
	private native void jni_connect() throws JNISSLException;
	private native void jni_shutdown();
	private synchronized native byte[][] jni_getServerCertificates();
	
	private void jnicb_handshakeDone() {
		// READY is set before notifying, so the callback may already send application data or read
		// server certificates, both of which require READY.
		sessionState = SessionState.READY;
		sessionCallback.handshakeDone();
	}
	
	private void jnicb_dataReadyForNetwork(byte[] data) {
		sessionCallback.dataReadyForNetwork(data);
	}
	
	private void jnicb_dataReadyForApplication(byte[] data) {
		sessionCallback.dataReadyForApplication(data);
	}
	
	private void jnicb_sessionShutdown() {
		boolean clean = true;
		// Returns at once if the state is already SHUTDOWN, so a repeated notification does not
		// reach the callback again; clean is false when shutdown() had set SHUTTING_DOWN, and true
		// from any other state.
		switch (sessionState) {
		case SHUTDOWN:
			return;
		case SHUTTING_DOWN:
			clean = false;
			break;
		default:
			clean = true;
			break;
		}
		sessionState = SessionState.SHUTDOWN;
		sessionCallback.sessionShutdown(clean);
	}
	
	public OpenSSLClientSession(String cipherString, SSLSessionCallback sessionCallback) throws NoMatchingCiphersException, JNISSLException, NoHGELicenseException {
		// The callback is checked before jni_newSession, so a null callback throws without
		// creating a native session.
		if (sessionCallback == null) {
			throw new NullPointerException("SSLSessionCallback must not be null");
		}
		this.sessionCallback = sessionCallback;
		// A null cipher string falls back to DEFAULT.
		if (cipherString == null) {
			cipherString = defaultCipherString;
		}
		jni_newSession(cipherString);
	}
	
	public static final String sslCiphers = "ALL:!aNULL";
	
	//shortcut method to avoid passing null as intermediate certificates
	public void setClientCertificate(SSLCertificate clientCertificate, SSLKey keyPair) throws CryptoException, JNISSLException, WrongSessionStateException {
		this.setClientCertificate(clientCertificate, keyPair, null);
	}
	
	public void setClientCertificate(SSLCertificate clientCertificate, SSLKey keyPair, SSLCertificate[] intermediateCerts) throws CryptoException, JNISSLException, WrongSessionStateException {
		if (clientCertificate == null || keyPair == null) {
			throw new NullPointerException("clientCertificate and keyPair must be non-null");
		}
		// Allowed in every state except SHUTDOWN, including after the handshake.
		if (sessionState == SessionState.SHUTDOWN) {
			throw new WrongSessionStateException("cannot setClientCertificate when session is closed", sessionState);
		}
		byte[] derCertificate = clientCertificate.getDERBytes();
		PrivateKey privKey = keyPair.getPrivateKey();
		byte[] derPrivKey = privKey.getEncoded();
		// Key.getEncoded returns null for a key that does not support encoding; this fails before
		// any native call.
		if (derPrivKey == null) {
			throw new CryptoException("Unable to get encoded value of private key");
		}
		
		PublicKey pubKey = keyPair.getPublicKey();
		PublicKey pubKeyFromCert = clientCertificate.getPublicKey();
		// The key pair must belong to the certificate, checked through
		// CryptoUtils.comparePublicKey.
		if (!CryptoUtils.comparePublicKey(pubKey, pubKeyFromCert)) {
			throw new CryptoException("Certificate and key do not match");
		}
		
		List<byte[]> certificatesChainDERBytesList = new ArrayList<byte[]>();
		// The leaf is dropped from the intermediates by equals, so passing [leaf, A, B] sends [A,
		// B]; a null array sends an empty array, never null.
		if (intermediateCerts != null) {
			for (SSLCertificate sslCertificate : intermediateCerts) {
				if (!sslCertificate.equals(clientCertificate)) {
					certificatesChainDERBytesList.add(sslCertificate.getDERBytes());
				}
			}
		}
		// Copied into a byte[][] because the native setters take arrays.
		byte[][] certificatesChainDERBytes = new byte[certificatesChainDERBytesList.size()][];	
		int counter = 0;
		for (byte[] certDERBytes: certificatesChainDERBytesList) {
			certificatesChainDERBytes[counter] = certDERBytes;
			counter++;
		}
		
		// The match ignores case, so RSA and rsa both select the RSA setter; any other algorithm
		// name throws without touching the session.
		String algorithm = keyPair.getAlgorithm();
		if (algorithm.equalsIgnoreCase("dsa")) {
			jni_setClientCertificateDSA(derCertificate, certificatesChainDERBytes, derPrivKey);
		} else if (algorithm.equalsIgnoreCase("rsa")) {
			jni_setClientCertificateRSA(derCertificate, certificatesChainDERBytes, derPrivKey);
		} else if (algorithm.equalsIgnoreCase("ecdsa")) {
			jni_setClientCertificateECDSA(derCertificate, certificatesChainDERBytes, derPrivKey);
		} else {
			throw new CryptoException("Unrecognised private key algorithm");
		}
	}
	
	public void shutdown() {
		if (sessionState == SessionState.SHUTDOWN) {
			return;
		}
		// SHUTTING_DOWN is set before the native call so jnicb_sessionShutdown can tell a local
		// shutdown from any other.
		sessionState = SessionState.SHUTTING_DOWN;
		jni_shutdown();
	}
	
	public boolean isShutdown() {
		return (sessionState == SessionState.SHUTDOWN);
	}
	
	/**
	 * Runs shutdown when the object is collected, which returns at once if the session already
	 * reached SHUTDOWN.
	 */
	@Override
	protected void finalize() throws Throwable {
	    // Should guarantee that native obj gets cleaned up, if the java object
	    // is reclaimed without handle having been explicitly shutdown
	    shutdown();
	}
	
	public void handleDataFromApplication(byte[] data) throws WrongSessionStateException {
		if (data == null) {
			throw new NullPointerException("data must not be null");
		}
		// Application data is refused until the handshake reaches READY, and is still accepted
		// while SHUTTING_DOWN.
		switch (sessionState) {
		case SHUTDOWN:
		case NOT_CONNECTED:
		case CONNECTING:
			throw new WrongSessionStateException("Wrong session state for handling application data", sessionState);
		default:
			// Empty arrays are dropped without a native call.
			if (data.length != 0) {
				jni_handleDataFromApplication(data);
			}
		}
	}
	
	public void connect() throws WrongSessionStateException, JNISSLException {
		if (sessionState != SessionState.NOT_CONNECTED) {
			throw new WrongSessionStateException("Wrong session state for connect", sessionState);
		}
		// Set before jni_connect, so network bytes fed in during the handshake pass the state
		// check in handleDataFromNetwork.
		sessionState = SessionState.CONNECTING;
		jni_connect();
	}
		
	public void handleDataFromNetwork(byte[] data) throws WrongSessionStateException, JNISSLException {
		if (data == null) {
			throw new NullPointerException("data must not be null");
		}
		// Unlike application data, network data is accepted while CONNECTING, because the
		// handshake replies come in through this method.
		switch (sessionState) {
		case SHUTDOWN:
		case NOT_CONNECTED:
			throw new WrongSessionStateException("Wrong session state for handling network data", sessionState);
		default:
			if (data.length != 0) {
				jni_handleDataFromNetwork(data);
			}
		}
	}
	
	public List<byte[]> getServerCertificates() {
		// Returns null before READY, and also when the native call yields null or no certificates;
		// otherwise returns a Vector copy in native order.
		if (sessionState != SessionState.READY) {
			return null;
		}
		byte[][] serverCerts = jni_getServerCertificates(); 
		if (serverCerts != null && serverCerts.length != 0) {
			List<byte[]> retList = new Vector<byte[]>(serverCerts.length);
			for (int i = 0; i < serverCerts.length; i++) {
				retList.add(serverCerts[i]);
			}
			return retList;
		}
		return null;
	}
	
	public SessionState getSessionState() {
		return sessionState;
	}
	
	/**
	 * Derived from sessionState, so it becomes false again once shutdown starts.
	 */
	public boolean isHandshakeComplete() {
		return (sessionState ==  SessionState.READY);
	}
	
	@Override
	public String toString() {
		return "OpenSSLClientSession state=" + sessionState + " SSL=" + Long.toHexString(this.SSL) + " SSL_CTX=" + Long.toHexString(this.SSL_CTX);
	}
}

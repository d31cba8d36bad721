/*
 * Receives session events: handshake done, bytes to send, decrypted bytes, and shutdown with a
 * clean flag.
 */
package com.briritix.crypto.openssl;

public interface SSLSessionCallback {
	public void handshakeDone();
	public void dataReadyForNetwork(byte[] data);
	public void dataReadyForApplication(byte[] data);
	public void sessionShutdown(boolean clean);
}

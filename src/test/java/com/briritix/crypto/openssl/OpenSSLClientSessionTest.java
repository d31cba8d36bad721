/*
 * Checks that OpenSSLClientSession refuses to start without the HGE licence whatever cipher string
 * it gets, and that a null callback is refused before that check. A callback that logs event names
 * shows that no handshake, data or shutdown event fires when construction fails.
 */
package com.briritix.crypto.openssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OpenSSLClientSessionTest {
    /**
     * A fresh list for each test, since JUnit makes a new instance per test method.
     */
    private final List<String> events = new ArrayList<String>();

    private final SSLSessionCallback callback = new SSLSessionCallback() {
        public void handshakeDone() { events.add("handshakeDone"); }
        public void dataReadyForNetwork(byte[] data) { events.add("network"); }
        public void dataReadyForApplication(byte[] data) { events.add("application"); }
        public void sessionShutdown(boolean clean) { events.add("shutdown"); }
    };

    @Test
    public void sessionIsRefusedWithoutTheHGELicence() throws Exception {
        // The cipher string selecting nothing is not looked at: the licence check comes first.
        for (String ciphers : new String[] { OpenSSLClientSession.sslCiphers, null, "NOSUCHCIPHER" }) {
            try {
                new OpenSSLClientSession(ciphers, callback);
                fail("session created for " + ciphers);
            } catch (NoHGELicenseException e) {
                assertEquals(OpenSSLClientSession.NO_HGE_ERROR_STRING, e.getMessage());
            }
        }
        assertTrue(events.toString(), events.isEmpty());
    }

    /**
     * Getting a NullPointerException rather than NoHGELicenseException shows the callback is
     * checked before the licence.
     */
    @Test(expected = NullPointerException.class)
    public void nullCallbackIsRefusedFirst() throws Exception {
        new OpenSSLClientSession("DEFAULT", null);
    }
}

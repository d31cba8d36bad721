/*
 * Exercises the native library layer: loading it through CryptoInitializer, the BriritixCsr
 * passphrase generator and folder helpers, and the logging of an exception raised in native code.
 */
package com.briritix.crypto.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briritix.logging.BriritixLogRecord;
import com.briritix.logging.BriritixLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CryptoInitializerTest {
    @Test
    public void libraryLoadsAndReportsItsVersion() {
        // Constructing CryptoInitializer loads the library before the static calls that follow.
        new CryptoInitializer();
        assertEquals(javacryptoConstants.JAVACRYPTO_VERSION, CryptoInitializer.getJavaCryptoVersion());
        assertTrue(CryptoInitializer.init_x509());
    }

    @Test
    public void passphraseLengthStaysWithinTheBounds() {
        // Each pair is {min, max}; the expected length is at least max(min, 1) and at most
        // max(max, that floor), so {0, 0} allows exactly 1 character and {5, 3} exactly 5.
        for (int[] bounds : new int[][] { { 10, 12 }, { 0, 0 }, { 5, 3 }, { 30, 30 } }) {
            String pass = BriritixCsr.x509_generate_passphrase(bounds[0], bounds[1]);
            int min = Math.max(bounds[0], 1);
            assertTrue(pass, pass.length() >= min && pass.length() <= Math.max(bounds[1], min));
            assertTrue(pass, pass.matches("[A-Za-z0-9]+"));
        }
        assertTrue(!BriritixCsr.x509_generate_passphrase().equals(BriritixCsr.x509_generate_passphrase()));
    }

    @Test
    public void csrFoldersFollowTheHomeFolder() {
        // Depends on the HOME environment variable being set.
        String home = System.getenv("HOME");
        assertTrue(BriritixCsr.get_user_x509().startsWith(home));
        assertTrue(BriritixCsr.get_user_default_csrdir().startsWith(BriritixCsr.get_user_x509()));
        assertTrue(BriritixCsr.get_common_default_csrdir().endsWith("/x509/csr"));
    }

    @Test
    public void nativeErrorIsThrownAndLogged() {
        List<BriritixLogRecord> records = new ArrayList<BriritixLogRecord>();
        // Collects every record logged at detail level so the test can count them.
        BriritixLogger.addListener(BriritixLogRecord.MSGlevel.detail, records::add);
        try {
            // Three bytes are not a valid key, so the constructor has to throw; the one logged
            // record must wrap the exception's message.
            new OpenSSLKey(new byte[] { 1, 2, 3 }, 3);
            fail();
        } catch (com.briritix.crypto.x509.CryptoException e) {
            assertEquals(1, records.size());
            assertEquals("C++ CryptoException(" + e.getMessage() + ") was thrown", records.get(0).getMessage());
        }
    }
}

/*
 * Checks that native cipher-string expansion returns cipher names joined by colons, with the
 * static block loading the library first.
 */
package com.briritix.crypto.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OpenSSLUtilTest {
    static {
        new CryptoInitializer();
    }

    @Test
    public void cipherStringExpandsToCipherNames() {
        // "!aNULL" drops suites without authentication, so the anonymous ADH suite appears only
        // for plain "ALL".
        List<String> names = Arrays.asList(javacryptoJNI.OpenSSLUtil_getCipherString("ALL:!aNULL").split(":"));
        assertTrue(names.toString(), names.contains("ECDHE-RSA-AES128-GCM-SHA256"));
        assertFalse(names.toString(), names.contains("ADH-AES128-SHA"));
        assertTrue(Arrays.asList(javacryptoJNI.OpenSSLUtil_getCipherString("ALL").split(":")).contains("ADH-AES128-SHA"));
    }

    @Test
    public void stringSelectingNothingGivesNone() {
        // A string that selects nothing gives an empty result rather than an error.
        assertEquals("", javacryptoJNI.OpenSSLUtil_getCipherString("NOSUCHCIPHER"));
        // TLS 1.3 suites are not chosen by cipher strings.
        assertEquals("", javacryptoJNI.OpenSSLUtil_getCipherString("TLS_AES_128_GCM_SHA256"));
    }
}

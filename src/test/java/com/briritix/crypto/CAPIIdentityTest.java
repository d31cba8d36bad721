/*
 * Tests CAPIIdentity against a certificate store that CAPIUtilTest.fillStore fills once before any
 * test. A store URI must resolve to its certificate and subject, and an unknown URI must give a
 * null certificate and fallback strings.
 */
package com.briritix.crypto;

import static org.junit.Assert.*;

import com.briritix.crypto.swig.CAPIUtil;
import com.briritix.crypto.swig.CAPIUtilTest;
import com.briritix.crypto.x509.SSLCertificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CAPIIdentityTest {
    @BeforeClass
    public static void setUp() throws Exception {
        CAPIUtilTest.fillStore();
    }

    @Test
    public void identityByURI() throws Exception {
        String uri = CAPIUtil.getCAPIURI(CAPIUtil.getUserCertificatesWithPrivateKey().get(0));
        CAPIIdentity id = new CAPIIdentity(uri);
        // Before getCertificate, toString must report no certificate value; the later toString
        // shows the looked-up certificate.
        assertEquals("CAPIIdentity for URI " + uri + "; no certificate value", id.toString());
        SSLCertificate cert = id.getCertificate();
        assertEquals(uri, CAPIUtil.getCAPIURI(cert));
        String dn = cert.getSubjectDN();
        assertTrue(dn, dn.contains("CN=Alice"));
        assertEquals(dn, id.getSubjectDN());
        assertEquals(dn, id.getUIString());
        assertEquals(uri, id.getURI());
        assertEquals("CAPIIdentity for URI " + uri + "; Certificate for " + dn, id.toString());
        // An identity built from a URI is expected to expose no private key.
        assertNull(id.getPrivateKey());
    }

    @Test
    public void unknownURI() throws Exception {
        // Same form as a store URI, with a 40-character tail that the filled store does not hold.
        String uri = "capi://CurrentUser/My/" + "ab".repeat(20);
        CAPIIdentity id = new CAPIIdentity(uri);
        assertNull(id.getCertificate());
        assertEquals("CAPI: " + uri, id.getUIString());
        assertEquals("[no certificate available]", id.getSubjectDN());
    }
}

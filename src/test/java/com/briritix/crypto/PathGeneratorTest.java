/*
 * Builds an EC chain of root, intermediate and leaf once, then checks how PathGenerator assembles
 * a path from a target certificate, a list of other certificates and a list of trust anchors. Each
 * test changes which certificates go into which list, then checks isTrusted, hasPartialChain and
 * getChain, plus the three toString forms "is trusted", "has chain" and "no chain".
 */
package com.briritix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.x509.CertAuthUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;

public class PathGeneratorTest {
    /**
     * Shared by all tests; set once in makeChain and never changed afterwards.
     */
    private static SSLCertificate root, inter, leaf;

    @BeforeClass
    public static void makeChain() throws Exception {
        KeyPair rootKeys = TestCerts.keyPair("EC"), interKeys = TestCerts.keyPair("EC");
        X509Certificate r = TestCerts.root("CN=Path Root", rootKeys);
        root = new SSLCertificate(r);
        inter = new SSLCertificate(TestCerts.cert("CN=Path Intermediate", interKeys.getPublic(), r, rootKeys.getPrivate(), true));
        long now = System.currentTimeMillis();
        // The leaf is signed with the intermediate's key under SHA256withECDSA. It is valid from
        // one day ago to thirty days ahead, so it is current whenever the tests run.
        leaf = CertAuthUtils.generateCertificate("CN=Path Leaf", TestCerts.keyPair("EC").getPublic(), null, "SHA256withECDSA",
                inter, new SSLKey(interKeys), new Date(now - TestCerts.DAY), new Date(now + 30 * TestCerts.DAY));
    }

    /**
     * With the intermediate supplied and the root as anchor, the full chain is found, ordered from
     * the target up to the anchor, and the getters return the lists exactly as passed in.
     */
    @Test
    public void checkACertificatePath() throws Exception {
        List<SSLCertificate> certs = Arrays.asList(inter), roots = Arrays.asList(root);
        PathGenerator pg = new PathGenerator(leaf, certs, roots);
        assertTrue(pg.isTrusted());
        assertEquals(Arrays.asList(leaf, inter, root), pg.getChain());
        assertEquals(leaf, pg.getCertificate());
        assertEquals(roots, pg.getTrustAnchors());
        assertEquals(certs, pg.getOtherCerts());
        assertEquals("CN=Path Leaf is trusted", pg.toString());
    }

    @Test
    public void rootsAreTheTrustAnchors() throws Exception {
        // Issued straight by a trusted root; a trust anchor that is not self-signed also counts.
        assertTrue(new PathGenerator(inter, null, Arrays.asList(root)).isTrusted());
        assertTrue(new PathGenerator(leaf, null, Arrays.asList(inter)).isTrusted());
        // With the root only among the other certificates nothing is trusted, but the chain is kept.
        PathGenerator untrusted = new PathGenerator(leaf, Arrays.asList(root, inter), null);
        assertFalse(untrusted.isTrusted());
        assertTrue(untrusted.hasPartialChain());
        assertEquals(Arrays.asList(leaf, inter, root), untrusted.getChain());
        // "has chain" marks a path that was built but ends at no trust anchor.
        assertEquals("CN=Path Leaf has chain", untrusted.toString());
    }

    @Test
    public void pathsOfOneCertificate() throws Exception {
        // The intermediate is missing: a lone certificate that is not self-signed is no chain.
        PathGenerator missing = new PathGenerator(leaf, null, Arrays.asList(root));
        assertFalse(missing.isTrusted());
        // With no path at all, getChain is null rather than a one-element list.
        assertNull(missing.getChain());
        assertEquals("CN=Path Leaf no chain", missing.toString());
        // A self-signed certificate alone is a chain of one, trusted only as a trust anchor.
        PathGenerator self = new PathGenerator(root);
        assertFalse(self.isTrusted());
        assertEquals(Arrays.asList(root), self.getChain());
        assertTrue(new PathGenerator(root, null, Arrays.asList(root)).isTrusted());
    }
}

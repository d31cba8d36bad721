/*
 * Builds an EC chain of root, intermediate and leaf, then runs CertificateVerifier over it and
 * variants: an expired leaf, a leaf signed by the wrong key, a leaf under an end-entity
 * certificate, a missing intermediate and a missing trust anchor. Each result is checked through
 * its flags, its failures with error values and texts, its certification path, and the friendly
 * strings from CertVerificationUtils. Further tests cover unparseable DER, the server text in
 * toString, and how the location codes of path certificates are named.
 */
package com.briritix.crypto.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.x509.CertVerificationUtils;
import com.briritix.crypto.x509.CertVerificationUtils.CertCrlLocation;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

public class CertificateVerifierTest {
    /**
     * Kept so issue can sign further leaves under the intermediate and tests can build
     * certificates below it.
     */
    private static KeyPair rootKeys, interKeys;
    private static X509Certificate r, i;
    private static SSLCertificate root, inter, leaf;

    @BeforeClass
    public static void makeChain() throws Exception {
        rootKeys = TestCerts.keyPair("EC");
        interKeys = TestCerts.keyPair("EC");
        r = TestCerts.root("CN=Verify Root", rootKeys);
        i = TestCerts.cert("CN=Verify Intermediate", interKeys.getPublic(), r, rootKeys.getPrivate(), true);
        root = new SSLCertificate(r);
        inter = new SSLCertificate(i);
        leaf = issue("CN=Verify Leaf", i, interKeys, 1);
    }

    /** A leaf issued under issuer's name, signed with signer's key, valid from days ago for a day. */
    private static SSLCertificate issue(String subject, X509Certificate issuer, KeyPair signer, int days) throws Exception {
        // notBefore is days ago and notAfter is days minus two ago, a two-day window; with days 1
        // it runs from one day ago to one day ahead, so it is current, and with days 5 from five
        // to three days ago, so it has expired.
        long now = System.currentTimeMillis();
        // The leaf gets a fresh key pair of its own; only its signature comes from signer, so a
        // signer whose key is not issuer's gives a bad signature.
        return new SSLCertificate(TestCerts.cert(subject, TestCerts.keyPair("EC").getPublic(), issuer, signer.getPrivate(), false,
                new Date(now - days * TestCerts.DAY), new Date(now - (days - 2) * TestCerts.DAY), null));
    }

    /**
     * Each call uses a new verifier built without a server.
     */
    private static VerifyResult verify(SSLCertificate cert, List<SSLCertificate> anchors, List<SSLCertificate> others) throws Exception {
        return new CertificateVerifier().verifyCertificate(cert, anchors, others, false);
    }

    /**
     * Returns the first failure carrying errorVal by linear search; if none has it, the test
     * fails.
     */
    private static VerifyFailure failure(VerifyResult vr, int errorVal) {
        for (VerifyFailure f : vr.getVerifyFailures()) {
            if (f.getErrorVal() == errorVal) {
                return f;
            }
        }
        fail(vr + " has no failure " + errorVal);
        // Never reached, since fail throws, but the compiler still needs a return.
        return null;
    }

    @Test
    public void verifyWithDetails() throws Exception {
        List<SSLCertificate> anchors = Arrays.asList(root), others = Arrays.asList(inter);
        VerifyResult good = verify(leaf, anchors, others);
        assertTrue(good.toString(), good.wasVerified());
        assertFalse(good.failed() || good.partialChain() || good.trustAnchorError() || good.internalError() || good.revocationMissing());
        // A clean result has a null failure list, not an empty one.
        assertNull(good.getVerifyFailures());
        assertEquals(Arrays.asList(leaf, inter, root), good.getCertificationPath());
        // The first path entry, the leaf, carries the notChecked status.
        assertEquals(CertificateInfo.notChecked, good.getCertificationPathInfo().get(0).getStatus());
        // With no failures the friendly string is empty.
        assertEquals("", CertVerificationUtils.getFriendlyString(good));

        VerifyResult expired = verify(issue("CN=Expired Leaf", i, interKeys, 5), anchors, others);
        // An expired leaf still has a full path, so failed is set without partialChain.
        assertTrue(expired.failed() && !expired.wasVerified() && !expired.partialChain());
        VerifyFailure f = failure(expired, 10);
        assertEquals("CN=Expired Leaf", f.getDn());
        // A failure's text is "Error verifying certificate for", the DN, the quoted error string,
        // then a parenthesised detail that starts with the not-after time.
        assertTrue(f.toString(), f.toString().startsWith("Error verifying certificate for CN=Expired Leaf - \"certificate has expired\" (not after "));
        assertEquals("1) " + f, CertVerificationUtils.getFriendlyString(expired));
        // The result's text gives the verdict and the path length first, then the numbered
        // failures.
        assertTrue(expired.toString(), expired.toString().startsWith("Not verified: a path of 3 certificates\n1) " + f));

        // Signed with a fresh key that matches nothing in the chain, so the signature check fails
        // with value 7.
        VerifyResult forged = verify(issue("CN=Forged Leaf", i, TestCerts.keyPair("EC"), 1), anchors, others);
        assertEquals("certificate signature failure", failure(forged, 7).getErrorString());

        KeyPair eeKeys = TestCerts.keyPair("EC");
        // An end-entity certificate under the intermediate, used here as the issuer of another
        // leaf.
        X509Certificate ee = TestCerts.cert("CN=Not A CA", eeKeys.getPublic(), i, interKeys.getPrivate(), false);
        VerifyResult underEE = verify(issue("CN=Under Not A CA", ee, eeKeys, 1), anchors, Arrays.asList(inter, new SSLCertificate(ee)));
        assertFalse(underEE.wasVerified());
        assertEquals("CN=Not A CA", failure(underEE, 79).getDn()); // X509_V_ERR_INVALID_CA
        // The path still runs through four certificates: leaf, end-entity, intermediate, root.
        assertEquals(4, underEE.getCertificationPath().size());

        // Without CRL checks nothing is serious or checked; the check without CRLs gives the same.
        assertFalse(CertVerificationUtils.isVerifyFailSerious(expired.getTestedCertificate(), expired));
        assertTrue(CertVerificationUtils.isVerifyFailCrlCheckNotDone(expired));
        assertEquals(expired.toString(), CertVerificationUtils.checkWithoutCRlChek(expired).toString());
    }

    @Test
    public void everyFailureIsRecorded() throws Exception {
        // An expired leaf whose intermediate is missing: partial chain, two failures, and the
        // friendly text names the expiry first.
        VerifyResult vr = verify(issue("CN=Expired Leaf", i, interKeys, 5), Arrays.asList(root), null);
        assertTrue(vr.partialChain() && vr.failed());
        assertFalse(vr.trustAnchorError());
        // The missing-issuer failure names the issuer it looked for in its extra info.
        assertEquals("issuer: CN=Verify Intermediate", failure(vr, 20).getXinfo());
        failure(vr, 10);
        assertEquals(2, vr.getVerifyFailures().size());
        // With two failures the friendly text puts a short expiry sentence first, then the full
        // text of the other failure, unlike the single-failure case above.
        assertTrue(CertVerificationUtils.getFriendlyString(vr).startsWith("1) Certificate has expired.\n2) Error verifying"));
        assertEquals(1, vr.getCertificationPath().size());

        // No trust anchor at all: the untrusted root ends the path.
        VerifyResult none = verify(leaf, null, Arrays.asList(inter, root));
        assertTrue(none.partialChain() && none.trustAnchorError() && !none.internalError());
        // The failure is raised at the root, the last certificate in the path.
        assertEquals("CN=Verify Root", failure(none, 19).getDn());
        assertEquals(3, none.getCertificationPathInfo().size());

        // Index getters give null outside their range.
        assertNull(none.getCertificateInfo(3));
        assertNull(none.getCertificateInfo(-1));
        assertNull(none.getCRLInfo(0));
        assertNull(none.getRetrieveStatusValue(0));
        assertNull(none.getCRLs());
        assertTrue(none.getRetrieveStatusValues().isEmpty());
    }

    @Test
    public void badInputThrows() throws Exception {
        // A host given without a port is shown with port 389.
        CertificateVerifier v = new CertificateVerifier("127.0.0.1");
        assertEquals("CertificateVerifier(127.0.0.1:389)", v.toString());
        assertEquals("CertificateVerifier(no server specified)", new CertificateVerifier().toString());
        // Overriding getDERBytes makes the verifier read five bytes that do not parse as a
        // certificate, while the object otherwise wraps the valid root.
        SSLCertificate bad = new SSLCertificate(r) {
            @Override
            public byte[] getDERBytes() {
                return new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 };
            }
        };
        List<SSLCertificate> bads = Arrays.asList(bad);
        for (int n = 0; n < 3; n++) {
            try {
                // As a trust anchor, as another certificate, as the target.
                new CertificateVerifier().verifyCertificate(n == 2 ? bad : root, n == 0 ? bads : null, n == 1 ? bads : null, false);
                fail("bad DER accepted");
            } catch (CryptoException e) {
                // The message starts the same way whichever role the bad certificate plays.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse the DER bytes of the "));
            }
        }
    }

    @Test
    public void sayWhereCertificatesCameFrom() throws Exception {
        // The root is passed both as an anchor and as another certificate.
        VerifyResult vr = new CertificateVerifier().verifyCertificate(leaf, Arrays.asList(root), Arrays.asList(inter, root), false);
        assertTrue(vr.wasVerified());
        List<CertificateInfo> path = vr.getCertificationPathInfo();
        // Each location value is decoded by getLocString, which writes one "- " line per known
        // code.
        assertEquals("- File", CertCrlLocation.getLocString(path.get(0).getLocVal()));
        assertEquals("- File", CertCrlLocation.getLocString(path.get(1).getLocVal()));
        // Given both as a trust anchor and as another certificate.
        assertEquals("- File\n- Trust Anchor", CertCrlLocation.getLocString(path.get(2).getLocVal()));
        // One code per 4 bits, the lowest first; a repeated code is named once, unknown ones not at all.
        assertEquals("- LDAP\n- HTTP", CertCrlLocation.getLocString(0x37F3));
        // 0xA000000A has A in the lowest and highest nibbles and zeros between; A is named once,
        // and zero nibbles add nothing, as the next line confirms.
        assertEquals("- Trust Anchor", CertCrlLocation.getLocString(0xA0000000 | 0xA));
        assertEquals("", CertCrlLocation.getLocString(0));
    }
}

/*
 * Builds cross-certificates between two RSA root CAs, A and B, plus a CA C signed by A. It then
 * checks CertificatePair construction from certificates, DER bytes, DER files and PEM files with
 * and without armour lines, the name and signature rules behind isMatchingPair, and the
 * CROSS_CERT_STATUS that CryptoUtils.determineCrossCertStatus reports for a pair against a given
 * CA.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.x509.CryptoUtils.CROSS_CERT_STATUS;

public class CertificatePairTest {
    private static final KeyPair aKeys, bKeys, cKeys;
    private static final SSLCertificate a, toA, byA, byAToC;
    static {
        try {
            aKeys = TestCerts.keyPair("RSA");
            bKeys = TestCerts.keyPair("RSA");
            cKeys = TestCerts.keyPair("EC");
            X509Certificate rootA = TestCerts.root("CN=CA A", aKeys);
            X509Certificate rootB = TestCerts.root("CN=CA B", bKeys);
            a = new SSLCertificate(rootA);
            // forward: issued to A by B; reverse: issued by A to B
            toA = new SSLCertificate(TestCerts.cert("CN=CA A", aKeys.getPublic(), rootB, bKeys.getPrivate(), true));
            byA = new SSLCertificate(TestCerts.cert("CN=CA B", bKeys.getPublic(), rootA, aKeys.getPrivate(), true));
            byAToC = new SSLCertificate(TestCerts.cert("CN=CA C", cKeys.getPublic(), rootA, aKeys.getPrivate(), true));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void crossCertificatePairFromCertsDerAndFile() throws Exception {
        // The issued-to half comes first and the issued-by half second, as the getters on the DER
        // copy confirm.
        CertificatePair pair = new CertificatePair(toA, byA);
        assertTrue(pair.isMatchingPair());
        assertEquals(CROSS_CERT_STATUS.COMPLETE_VALID, CryptoUtils.determineCrossCertStatus(pair, a));

        CertificatePair fromDer = new CertificatePair(pair.getDERBytes());
        assertEquals(pair, fromDer);
        assertEquals(toA, fromDer.getIssuedToThisCA());
        assertEquals(byA, fromDer.getIssuedByThisCA());
        assertTrue(fromDer.isMatchingPair());
        assertEquals(pair, new CertificatePair(TestCerts.file(".der", pair.getDERBytes()).getPath()));
        // getPem yields the body without armour lines; the file constructor reads it both bare and
        // wrapped in CERTIFICATE PAIR lines.
        assertEquals(pair, new CertificatePair(TestCerts.file(".pem", pair.getPem().getBytes()).getPath()));
        String armoured = "-----BEGIN CERTIFICATE PAIR-----\n" + pair.getPem() + "-----END CERTIFICATE PAIR-----\n";
        assertEquals(pair, new CertificatePair(TestCerts.file(".pem", armoured.getBytes()).getPath()));
        // The text names the issued-by half's subject, "CN=CA B", before the issued-to half's
        // subject, "CN=CA A".
        assertEquals("CertificatePair for \"CN=CA B\" and \"CN=CA A\"", pair.toString());
    }

    @Test
    public void namesAndSignaturesDecideTheMatch() throws Exception {
        // Trace: toA (A by B) with byAToC (C by A). toA's issuer key B does not verify against C's
        // key, so the issued-to signature fails; byAToC, signed by A, verifies against toA's key,
        // which is A's. toA's subject A equals byAToC's issuer, but byAToC's subject C is not
        // toA's issuer B.
        CertificatePair broken = new CertificatePair(toA, byAToC);
        assertFalse(broken.issuedToSignatureMatches());
        assertTrue(broken.issuedBySignatureMatches());
        assertFalse(broken.issuedByNameMatches());
        assertTrue(broken.issuedToNameMatches());
        assertFalse(broken.isMatchingPair());
        assertEquals(CROSS_CERT_STATUS.COMPLETE_BROKEN, CryptoUtils.determineCrossCertStatus(broken, a));

        // With one half missing the pair does not match by default, but isMatchingPair(true)
        // accepts it.
        CertificatePair half = new CertificatePair(null, byA);
        assertFalse(half.isMatchingPair());
        assertTrue(half.isMatchingPair(true));
        assertEquals(CROSS_CERT_STATUS.INCOMPLETE_ISSUEBY_VALID, CryptoUtils.determineCrossCertStatus(half, a));
        assertEquals(CROSS_CERT_STATUS.INCOMPLETE_ISSUETO_VALID,
                CryptoUtils.determineCrossCertStatus(new CertificatePair(toA, null), a));
        // C appears in neither half of the pair, so its status is INVALID even when the pair
        // itself matches.
        assertEquals(CROSS_CERT_STATUS.INVALID, CryptoUtils.determineCrossCertStatus(half, byAToC));
        assertEquals(CROSS_CERT_STATUS.INVALID, CryptoUtils.determineCrossCertStatus(new CertificatePair(toA, byA), byAToC));
        // Issued to A, but the half said to be issued by A is not signed by A.
        assertEquals(CROSS_CERT_STATUS.INVALID, CryptoUtils.determineCrossCertStatus(new CertificatePair(toA, toA), a));
        // A null CA gives UNKNOWN unless the pair is empty, which gives EMPTY even for a null CA.
        assertEquals(CROSS_CERT_STATUS.UNKNOWN, CryptoUtils.determineCrossCertStatus(half, null));

        // The cast picks the byte[] constructor; null bytes give an empty pair whose DER reads
        // back as an equal empty pair.
        CertificatePair empty = new CertificatePair((byte[]) null);
        assertEquals(CROSS_CERT_STATUS.EMPTY, CryptoUtils.determineCrossCertStatus(empty, a));
        assertEquals(CROSS_CERT_STATUS.EMPTY, CryptoUtils.determineCrossCertStatus(empty, null));
        CertificatePair emptyAgain = new CertificatePair(empty.getDERBytes());
        assertNull(emptyAgain.getIssuedByThisCA());
        assertEquals(empty, emptyAgain);
    }

    @Test
    public void refusesWhatIsNoPair() throws Exception {
        // A short DER fragment, plain text and a single certificate's DER must all be rejected.
        byte[][] bad = { { 2, 1, 5 }, "garbage".getBytes(), a.getDERBytes() };
        for (byte[] b : bad) {
            try {
                new CertificatePair(b);
                fail("accepted bad DER");
            } catch (CryptoException expected) {
            }
        }
        // A missing path, an empty file, PEM text that is not base64 and a single certificate's
        // DER must all be rejected.
        String[] badFiles = { "/nonexistent/pair.der", TestCerts.file(".der", new byte[0]).getPath(),
                TestCerts.file(".pem", "not base64 !!".getBytes()).getPath(),
                TestCerts.file(".der", a.getDERBytes()).getPath() };
        for (String f : badFiles) {
            try {
                new CertificatePair(f);
                fail("accepted " + f);
            } catch (CryptoException expected) {
            }
        }
    }
}

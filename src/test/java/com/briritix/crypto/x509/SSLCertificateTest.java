/*
 * Checks SSLCertificate. It reads certificates from DER bytes, X509Certificate objects, DER, PEM
 * and PKCS#7 files, and multi-block PEM text. It also checks the field accessors, validity checks,
 * signature verification and equality. An RSA root and an EC leaf are built once in the static
 * block. The pkcs7 helper wraps certificates in certificates-only SignedData, so the tests can
 * check that the class takes the first certificate from it and flags it through
 * isSignedPKCS7Certificate.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;

import com.briritix.TestCerts;

public class SSLCertificateTest {
    private static final KeyPair rootKey, leafKey;
    private static final X509Certificate root, leaf;
    static {
        try {
            rootKey = TestCerts.keyPair("RSA");
            leafKey = TestCerts.keyPair("EC");
            root = TestCerts.root("CN=Root", rootKey);
            leaf = TestCerts.cert("CN=Leaf", leafKey.getPublic(), root, rootKey.getPrivate(), false);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A certs-only PKCS#7 SignedData holding the certificates. */
    static CMSSignedData pkcs7(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(Arrays.asList(certs)));
        // The empty content with encapsulation off gives SignedData that carries only the
        // certificates.
        return g.generate(new CMSProcessableByteArray(new byte[0]), false);
    }

    @Test
    public void readsAndInspectsACertificate() throws Exception {
        SSLCertificate c = new SSLCertificate(leaf.getEncoded());
        assertEquals("CN=Leaf", c.getSubjectDN());
        assertEquals("CN=Root", c.getIssuerDN());
        assertEquals(leaf.getSerialNumber(), c.getSerialNumber());
        assertEquals(leaf.getNotAfter(), c.getNotAfter());
        c.checkValidity();
        assertTrue(c.isValid() && !c.isExpired());
        // The EC leaf key is reported as "ECDSA" with 256 bits, and the signature algorithm is
        // upper case because the RSA root signed it.
        assertEquals("ECDSA", c.getPublicKeyAlgo());
        assertEquals(256, c.getPublicKeySize());
        assertEquals("SHA256WITHRSA", c.getSignatureAlgo());
        assertFalse(c.isCA() || c.isSelfSigned() || c.isSignedPKCS7Certificate());
        assertTrue(c.verifyCert(rootKey.getPublic()));
        // Verifying with the leaf's own key yields false rather than an exception.
        assertFalse(c.verifyCert(leafKey.getPublic()));
        SSLCertificate r = new SSLCertificate(root);
        assertTrue(r.isCA() && r.isSelfSigned());

        assertArrayEquals(leaf.getEncoded(), c.getDERBytes());
        assertTrue(c.getPem().startsWith("-----BEGIN CERTIFICATE-----"));
        // PEM parsing returns a list, and its first element must equal the original.
        assertEquals(c, SSLCertificate.readCertsFromPemcontents(c.getPem()).get(0));
        assertEquals(c, new SSLCertificate(leaf));
        // Equal certificates must share a hash code, so they can be used as keys in hashed
        // collections.
        assertEquals(c.hashCode(), new SSLCertificate(leaf).hashCode());
        assertNotEquals(c, r);
    }

    @Test
    public void readsDerPemAndPkcs7FilesAndPemLists() throws Exception {
        SSLCertificate c = new SSLCertificate(leaf);
        CMSSignedData p7 = pkcs7(leaf, root);
        // The same SignedData is written as PEM text to cover PKCS#7 files in both encodings.
        String p7Pem = TestCerts.pem(p7.toASN1Structure());
        SSLCertificate der = new SSLCertificate(TestCerts.file(".der", leaf.getEncoded()).getPath());
        SSLCertificate pem = new SSLCertificate(TestCerts.file(".pem", TestCerts.pem(leaf).getBytes()).getPath());
        SSLCertificate p7Der = new SSLCertificate(TestCerts.file(".p7b", p7.getEncoded()).getPath());
        SSLCertificate p7PemFile = new SSLCertificate(TestCerts.file(".p7b", p7Pem.getBytes()).getPath());
        // All four sources give the leaf; with the leaf first in the bundle, the first certificate
        // is the one taken.
        assertEquals(Arrays.asList(c, c, c, c), Arrays.asList(der, pem, p7Der, p7PemFile));
        assertFalse(der.isSignedPKCS7Certificate() || pem.isSignedPKCS7Certificate());
        assertTrue(p7Der.isSignedPKCS7Certificate() && p7PemFile.isSignedPKCS7Certificate());
        // The PKCS#7 flag is also set when the bundle arrives as bytes rather than as a file.
        assertTrue(new SSLCertificate(p7.getEncoded()).isSignedPKCS7Certificate());

        // Text between blocks is skipped, a block that is no certificate is dropped, and a PKCS7
        // block gives its first certificate.
        String text = "leading text\n" + TestCerts.pem(root) + "between\n"
                + "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n" + p7Pem;
        List<SSLCertificate> certs = SSLCertificate.readCertsFromPemFile(TestCerts.file(".pem", text.getBytes()).getPath());
        // Results keep the text's order: the root, then the leaf from the PKCS#7 block.
        assertEquals(Arrays.asList(new SSLCertificate(root), c), certs);
        // Null PEM contents give an empty list rather than null.
        assertTrue(SSLCertificate.readCertsFromPemcontents(null).isEmpty());
    }

    @Test
    public void expiredAndNotYetValidCertificates() throws Exception {
        long now = System.currentTimeMillis();
        // The expired certificate was valid from ten days ago to one day ago; the future one runs
        // from one day ahead to ten days ahead.
        SSLCertificate expired = new SSLCertificate(TestCerts.cert("CN=Old", leafKey.getPublic(), root, rootKey.getPrivate(),
                false, new Date(now - 10 * TestCerts.DAY), new Date(now - TestCerts.DAY), null));
        SSLCertificate future = new SSLCertificate(TestCerts.cert("CN=New", leafKey.getPublic(), root, rootKey.getPrivate(),
                false, new Date(now + TestCerts.DAY), new Date(now + 10 * TestCerts.DAY), null));
        assertTrue(expired.isExpired());
        // A certificate that is not yet valid is neither valid nor expired.
        assertFalse(expired.isValid() || future.isValid() || future.isExpired());
        try {
            // checkValidity throws the standard JCA validity exceptions, not CryptoException.
            expired.checkValidity();
            fail();
        } catch (CertificateExpiredException e) {
        }
        try {
            future.checkValidity();
            fail();
        } catch (CertificateNotYetValidException e) {
        }
    }

    @Test
    public void refusesWhatIsNoCertificate() throws Exception {
        // Null, empty, and three arbitrary bytes must each raise CryptoException.
        for (byte[] bad : new byte[][] { null, {}, { 1, 2, 3 } }) {
            try {
                new SSLCertificate(bad);
                fail();
            } catch (CryptoException e) {
            }
        }
        // The refused files are a missing path, an empty file, text with no certificate, and a
        // private key in PEM.
        for (String file : new String[] { "/nonexistent/cert.pem", TestCerts.file(".pem", new byte[0]).getPath(),
                TestCerts.file(".pem", "no certificate\n".getBytes()).getPath(),
                TestCerts.file(".pem", TestCerts.pem(rootKey.getPrivate()).getBytes()).getPath() }) {
            try {
                new SSLCertificate(file);
                fail(file);
            } catch (CryptoException e) {
            }
        }
    }
}

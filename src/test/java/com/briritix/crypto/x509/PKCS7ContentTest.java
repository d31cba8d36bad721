/*
 * Reads certificates-only PKCS#7 bundles into PKCS7Content from DER bytes, DER files and PEM
 * files. It checks the user certificate, the DER round trip, the PEM armour and the toString text,
 * and that input which is no bundle is refused. The bundle helper builds the DER with
 * CMSSignedDataGenerator and no signers.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;

import com.briritix.TestCerts;

public class PKCS7ContentTest {
    private static final X509Certificate root, leaf;
    static {
        try {
            KeyPair rootKeys = TestCerts.keyPair("RSA");
            root = TestCerts.root("CN=P7 Root", rootKeys);
            leaf = TestCerts.cert("CN=P7 User", TestCerts.keyPair("EC").getPublic(), root, rootKeys.getPrivate(), false);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A certificates-only PKCS#7 SignedData holding the certificates. */
    static byte[] bundle(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(Arrays.asList(certs)));
        // CMSAbsentContent yields SignedData with no encapsulated content and, with no signers
        // added, no signer infos.
        return g.generate(new CMSAbsentContent()).getEncoded();
    }

    @Test
    public void readsABundleFromDerAndFiles() throws Exception {
        // The leaf comes first and the root second; the leaf is expected as the user certificate.
        byte[] der = bundle(leaf, root);
        PKCS7Content p7 = new PKCS7Content(der);
        assertEquals(new SSLCertificate(leaf), p7.getUserCertificate());
        assertArrayEquals(der, p7.getDERBytes());
        String pem = p7.getPem();
        // The armour label is "PKCS7"; trim allows for a trailing line break after the end line.
        assertTrue(pem, pem.startsWith("-----BEGIN PKCS7-----") && pem.trim().endsWith("-----END PKCS7-----"));
        // toString is "PKCS7 for " followed by the user certificate's subject.
        assertEquals("PKCS7 for CN=P7 User", p7.toString());

        PKCS7Content fromDer = new PKCS7Content(TestCerts.file(".p7b", der).getPath());
        assertArrayEquals(der, fromDer.getDERBytes());
        PKCS7Content fromPem = new PKCS7Content(TestCerts.file(".p7b", pem.getBytes()).getPath());
        assertArrayEquals(der, fromPem.getDERBytes());
        assertEquals(new SSLCertificate(leaf), fromPem.getUserCertificate());
    }

    @Test
    public void refusesWhatIsNoBundle() throws Exception {
        // A plain certificate's DER is well-formed but is no bundle, so it is refused like null
        // and text.
        byte[][] bad = { null, "garbage".getBytes(), leaf.getEncoded() };
        for (byte[] b : bad) {
            try {
                new PKCS7Content(b);
                fail("accepted bad DER");
            } catch (CryptoException expected) {
            }
        }
        // Removing the END line leaves PEM armour that must be refused.
        String truncated = new PKCS7Content(bundle(leaf)).getPem().replace("-----END PKCS7-----", "");
        // The refused files are a missing path, an empty file, certificate DER, certificate PEM
        // and the truncated PEM.
        String[] badFiles = { "/nonexistent/x.p7b", TestCerts.file(".p7b", new byte[0]).getPath(),
                TestCerts.file(".der", leaf.getEncoded()).getPath(),
                TestCerts.file(".pem", TestCerts.pem(leaf).getBytes()).getPath(),
                TestCerts.file(".p7b", truncated.getBytes()).getPath() };
        for (String f : badFiles) {
            try {
                new PKCS7Content(f);
                fail("accepted " + f);
            } catch (CryptoException expected) {
            }
        }
    }
}

/*
 * Checks that CertificateRevocationList reads a CRL from DER bytes, from DER files and from PEM
 * files. It also checks the issuer, update times, revoked entries and their reason texts,
 * signature verification, equality across sources, and that input which is no CRL is refused. One
 * RSA root and key pair, built once in the static block, signs every CRL. Tests either call
 * TestCerts.crl or build the CRL directly with Bouncy Castle's X509v2CRLBuilder, so that each
 * entry can carry a chosen reason-code form. Reason texts come from
 * CryptoUtils.getReasonCodeFromExtensionVal and the REVOKE_REASON lookups.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.briritix.TestCerts;

public class CertificateRevocationListTest {
    private static final KeyPair caKeys;
    private static final X509Certificate ca;
    static {
        try {
            caKeys = TestCerts.keyPair("RSA");
            ca = TestCerts.root("CN=CRL Root,O=Test", caKeys);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so key or root creation
            // failures are wrapped; the class then fails to load and every test in it fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void readsACrlFromDerAndFromFiles() throws Exception {
        // The CRL revokes serials 7 and 9, so the count below is 2, and the loop expects each
        // entry to read as keyCompromise.
        X509CRL x = TestCerts.crl(ca, caKeys.getPrivate(), BigInteger.valueOf(7), BigInteger.valueOf(9));
        CertificateRevocationList crl = new CertificateRevocationList(x.getEncoded());
        // The issuer text is expected in the reverse of the order given to the root ("CN=CRL
        // Root,O=Test" becomes "O=Test, CN=CRL Root"), with comma-space separators.
        assertEquals("O=Test, CN=CRL Root", crl.getIssuerDN());
        assertEquals(x.getThisUpdate(), crl.getLastUpdateTime());
        assertEquals(x.getNextUpdate(), crl.getNextUpdateTime());
        // When a next update is present its text is Date.toString; a later test expects
        // "<unspecified>" when it is absent.
        assertEquals(x.getNextUpdate().toString(), crl.getNextUpdateTimeText());
        assertEquals(2, crl.getRevokedCount());
        for (X509CRLEntry e : crl.getRevokedEntries()) {
            assertEquals("keyCompromise", CryptoUtils.getReasonCodeFromExtensionVal(e));
        }
        assertTrue(crl.verifyCRL(ca.getPublicKey()));
        // A fresh key that did not sign the CRL must yield false rather than an exception.
        assertFalse(crl.verifyCRL(TestCerts.keyPair("RSA").getPublic()));
        assertNotNull(crl.getX509Extensions());
        assertNotNull(crl.getExtensions());
        assertTrue(crl.getPem().startsWith("-----BEGIN X509 CRL-----"));

        // The same CRL is written once as raw DER and once as the PEM text from getPem, so both
        // file readers are covered.
        CertificateRevocationList fromDer = new CertificateRevocationList(TestCerts.file(".crl", x.getEncoded()).getPath());
        CertificateRevocationList fromPem = new CertificateRevocationList(
                TestCerts.file(".pem", crl.getPem().getBytes()).getPath());
        assertEquals(crl, fromDer);
        assertEquals(crl, fromPem);
        // All three objects collapse to one HashSet element, which needs equals and hashCode to
        // agree across the byte, DER-file and PEM-file sources.
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(crl, fromDer, fromPem)).size());
        // Decoding the PEM file must reproduce the exact DER the CRL was built from.
        assertTrue(java.util.Arrays.equals(x.getEncoded(), fromPem.getDERBytes()));
        // A CRL from the same issuer but with no entries has different content and must not be
        // equal.
        assertFalse(crl.equals(new CertificateRevocationList(TestCerts.crl(ca, caKeys.getPrivate()).getEncoded())));
    }

    @Test
    public void reasonCodesOfEntries() throws Exception {
        Date now = new Date();
        // The CRL is built by hand so that each serial carries a different reason form: an
        // explicit extension, reason constants, a reason with invalidity date, and no extensions
        // at all.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=CRL Root,O=Test"), now);
        ExtensionsGenerator zero = new ExtensionsGenerator();
        // Serial 1 gets an explicit reasonCode extension with value unspecified, which is expected
        // to read as "unspecified" rather than "<unspecified>", the text given when the extension
        // is absent.
        zero.addExtension(Extension.reasonCode, false, CRLReason.lookup(CRLReason.unspecified));
        b.addCRLEntry(BigInteger.valueOf(1), now, zero.generate());
        b.addCRLEntry(BigInteger.valueOf(2), now, CRLReason.cessationOfOperation);
        b.addCRLEntry(BigInteger.valueOf(3), now, CRLReason.aACompromise);
        // removeFromCRL has reason value 8, and the lookup below maps 8 to unspecified, so serial
        // 4 is expected to read "unspecified".
        b.addCRLEntry(BigInteger.valueOf(4), now, CRLReason.removeFromCRL);
        // Serial 5 uses the overload taking a reason and an invalidity date, with reason 0; it is
        // expected to read back as "<unspecified>", the same as having no reason extension.
        b.addCRLEntry(BigInteger.valueOf(5), now, 0, now);
        b.addCRLEntry(BigInteger.valueOf(6), now, (Extensions) null);
        X509CRL x = new JcaX509CRLConverter().getCRL(b.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        CertificateRevocationList crl = new CertificateRevocationList(x.getEncoded());
        Map<Integer, String> reasons = new HashMap<>();
        for (X509CRLEntry e : crl.getRevokedEntries()) {
            reasons.put(e.getSerialNumber().intValue(), CryptoUtils.getReasonCodeFromExtensionVal(e));
        }
        assertEquals("unspecified", reasons.get(1));
        assertEquals("cessationOfOperation", reasons.get(2));
        assertEquals("aACompromise", reasons.get(3));
        assertEquals("unspecified", reasons.get(4));
        assertEquals("<unspecified>", reasons.get(5));
        assertEquals("<unspecified>", reasons.get(6));
        assertNull(crl.getNextUpdateTime());
        assertEquals("<unspecified>", crl.getNextUpdateTimeText());

        // Numeric lookup: 9 is privilegeWithdrawn, while 8 falls back to unspecified.
        assertEquals(CryptoUtils.REVOKE_REASON.privilegeWithdrawn, CryptoUtils.REVOKE_REASON.getValue(9));
        assertEquals(CryptoUtils.REVOKE_REASON.unspecified, CryptoUtils.REVOKE_REASON.getValue(8));
        assertEquals(CryptoUtils.REVOKE_REASON.certificateHold, CryptoUtils.REVOKE_REASON.getValue("certificateHold"));
        // Name lookup is case-sensitive; "CertificateHold" with a capital C is unknown and falls
        // back to unspecified.
        assertEquals(CryptoUtils.REVOKE_REASON.unspecified, CryptoUtils.REVOKE_REASON.getValue("CertificateHold"));
    }

    @Test
    public void emptyCrlAndRefusedInput() throws Exception {
        CertificateRevocationList empty = new CertificateRevocationList(TestCerts.crl(ca, caKeys.getPrivate()).getEncoded());
        assertEquals(0, empty.getRevokedCount());
        // A CRL without entries reports a count of 0, but getRevokedEntries is expected to be null
        // rather than empty, so callers must check for null.
        assertNull(empty.getRevokedEntries());

        // Null, plain text, and a certificate's DER (well-formed DER that is no CRL) must each
        // raise CryptoException.
        byte[][] bad = { null, "not a crl".getBytes(), ca.getEncoded() };
        for (byte[] b : bad) {
            try {
                new CertificateRevocationList(b);
                fail("accepted bad DER");
            } catch (CryptoException expected) {
            }
        }
        // The refused files are a missing path, an empty file, text, certificate DER and
        // certificate PEM, each of which must raise CryptoException.
        String[] badFiles = { "/nonexistent/x.crl", TestCerts.file(".crl", new byte[0]).getPath(),
                TestCerts.file(".crl", "garbage text".getBytes()).getPath(),
                TestCerts.file(".crl", ca.getEncoded()).getPath(),
                TestCerts.file(".pem", TestCerts.pem(ca).getBytes()).getPath() };
        for (String f : badFiles) {
            try {
                new CertificateRevocationList(f);
                fail("accepted " + f);
            } catch (CryptoException expected) {
            }
        }
    }
}

/*
 * Makes PKCS#10 requests with CsrGenerator from a DN, optional Extensions and a key pair, then
 * checks what CertificateRequest reads back from them. Parsing from DER bytes, a PEM file and a
 * DER file must give equal objects that report the subject, key and subject alternative names, and
 * a request built without extensions gets default basic constraints and key usage. The tests also
 * issue a certificate for a request and confirm CsrGenerator.FileContainsMatchingCert finds it,
 * and show that non-requests and a bad DN are refused with CryptoException.
 */
package com.briritix.crypto.x509;

import static com.briritix.crypto.x509.X509CryptoExtensions.EXTENSION_OID.*;
import static org.junit.Assert.*;

import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

import com.briritix.TestCerts;

public class CertificateRequestTest {
    /**
     * The request is generated with the supplied key first and only then read from the generator.
     */
    static CertificateRequest request(String dn, Extensions ext, KeyPair key) throws CryptoException {
        CsrGenerator g = new CsrGenerator(dn, ext);
        g.generateCertificateRequest(new SSLKey(key));
        return g.getCertificateRequest();
    }

    @Test
    public void readsARequestMadeWithASuppliedKey() throws Exception {
        KeyPair key = TestCerts.keyPair("EC");
        Extensions ext = new Extensions();
        ext.addSubjectAltName(new SubjectAltName(SubjectAltNameType.DNS_NAME, "csr.example"));
        ext.addSubjectAltName(new OtherName(OtherName.OTHER_NAME_TYPE.XMPP_ADDR, "j@example.com").convertToSubjectAltName());
        CertificateRequest made = request("CN=Req", ext, key);
        // Bouncy Castle verifies the request signature with the supplied public key, showing that
        // the request was signed with that key pair.
        assertTrue(new PKCS10CertificationRequest(made.getDERBytes())
                .isSignatureValid(new JcaContentVerifierProviderBuilder().build(key.getPublic())));

        String pem = made.getPem();
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        CertificateRequest fromPem = new CertificateRequest(TestCerts.file(".csr", pem.getBytes()).getPath());
        CertificateRequest fromDerFile = new CertificateRequest(TestCerts.file(".der", made.getDERBytes()).getPath());
        CertificateRequest r = new CertificateRequest(made.getDERBytes());
        assertTrue(r.equals(made) && r.equals(fromPem) && r.equals(fromDerFile));
        // The four objects collapse to one set entry, so hashCode agrees with equals whichever
        // source the request was read from.
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(r, made, fromPem, fromDerFile)).size());
        assertEquals("CN=Req", r.getSubjectDN());
        assertTrue(CryptoUtils.comparePublicKey(key.getPublic(), r.getPublicKey()));
        assertEquals("ECDSA", r.getPublicKeyAlgo());
        assertEquals(256, r.getPublicKeySize());
        assertEquals(2, r.getSubjectAltNamesCount());
        assertEquals("csr.example", r.getSubjectAltNamesValue(0));
        // The other-name entry is reported with an "XMPP Address: " prefix, while the DNS entry
        // comes back bare.
        assertEquals("XMPP Address: j@example.com", r.getSubjectAltNamesValue(1));
        assertEquals(SubjectAltNameType.OTHER_NAME.getIntValue(), r.getSubjectAltNamesType(1));
        assertNotNull(r.getExtensions().getExtension(SUBJECT_KEY_IDENTIFIER));
        assertFalse(r.isThisCSRForCACert());
        assertNotEquals(r, request("CN=Req", null, key));

        // A challenge password sorts before the extension request in the attribute set.
        PKCS10CertificationRequest withPassword = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Pw"), key.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString("secret"))
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.createX509ExtensionObj())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()));
        // The request built just above carries a challenge password attribute besides the
        // extension request, and the DNS name must still be found.
        assertEquals("csr.example", new CertificateRequest(withPassword.getEncoded()).getSubjectAltNamesValue(0));
    }

    @Test
    public void defaultAndCaRequestExtensions() throws Exception {
        KeyPair key = TestCerts.keyPair("RSA");
        CertificateRequest plain = request("CN=Plain", null, key);
        // With null extensions the request carries defaults, not a CA and three key usages, each
        // read back as newline-terminated text.
        assertEquals("Is not a Certificate Authority\n", plain.getExtensions().getExtension(BASIC_CONSTRAINTS));
        assertEquals("Digital Signature\nNon Repudiation\nKey Encipherment\n", plain.getExtensions().getExtension(KEY_USAGE));
        assertFalse(plain.isThisCSRForCACert());
        assertEquals(0, plain.getSubjectAltNamesCount());

        Extensions ca = new Extensions();
        // Default key usage with true plus a CA basic constraint marks the request as one for a CA
        // certificate.
        ca.setDefaultKeyUsage(true, null);
        ca.setBasicConstraints(new BasicConstraints(true));
        assertTrue(request("CN=CA", ca, key).isThisCSRForCACert());
    }

    @Test
    public void findsTheCertificateIssuedForTheRequest() throws Exception {
        KeyPair key = TestCerts.keyPair("RSA");
        CertificateRequest r = request("CN=Match", null, key);
        Date now = new Date();
        // Issues a self-signed certificate from the request's subject, key and extensions with the
        // same key, so the PEM file below holds a matching certificate.
        SSLCertificate issued = CertAuthUtils.generateCertificate(r.getSubjectDN(), r.getPublicKey(), r.getX509ExtensionsFromCsr(),
                "SHA256withRSA", null, new SSLKey(key), now, new Date(now.getTime() + TestCerts.DAY));
        assertTrue(CsrGenerator.FileContainsMatchingCert(TestCerts.file(".pem", issued.getPem().getBytes()).getPath(), r));
        String other = TestCerts.file(".pem", TestCerts.pem(TestCerts.root("CN=Other", TestCerts.keyPair("RSA"))).getBytes()).getPath();
        // A certificate for another subject and key does not match, and a missing file gives false
        // rather than an exception.
        assertFalse(CsrGenerator.FileContainsMatchingCert(other, r));
        assertFalse(CsrGenerator.FileContainsMatchingCert("/nonexistent/cert.pem", r));
    }

    @Test
    public void refusesWhatIsNoRequest() throws Exception {
        KeyPair key = TestCerts.keyPair("RSA");
        java.security.cert.X509Certificate cert = TestCerts.root("CN=Cert", key);
        // Null, three bytes and a certificate's DER must each throw CryptoException.
        for (byte[] bad : new byte[][] { null, { 1, 2, 3 }, cert.getEncoded() }) {
            try {
                new CertificateRequest(bad);
                fail();
            } catch (CryptoException e) {
            }
        }
        // A missing file, text with no request and a PEM certificate must each be rejected.
        for (String file : new String[] { "/nonexistent/req.csr", TestCerts.file(".csr", "no request\n".getBytes()).getPath(),
                TestCerts.file(".pem", TestCerts.pem(cert).getBytes()).getPath() }) {
            try {
                new CertificateRequest(file);
                fail(file);
            } catch (CryptoException e) {
            }
        }
        try {
            // An unparsable DN fails while the request is generated.
            request("not a name", null, key);
            fail();
        } catch (CryptoException e) {
        }
    }
}

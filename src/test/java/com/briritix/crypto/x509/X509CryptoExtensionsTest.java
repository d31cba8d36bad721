/*
 * Tests that X509CryptoExtensions turns certificate and CRL extensions into display text, one
 * extension at a time by EXTENSION_OID. It also keeps extensions it cannot decode as hex bytes
 * keyed by OID, reports criticality by enum or OID string, and names OIDs. A self-signed RSA
 * certificate and an EC-signed CRL are built with Bouncy Castle, encoded, and re-read through
 * SSLCertificate and CertificateRevocationList, so the decoding runs on DER. The expected strings
 * pin exact line breaks, indents and separators, so any change in formatting fails here.
 */
package com.briritix.crypto.x509;

import static com.briritix.crypto.x509.X509CryptoExtensions.EXTENSION_OID.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.briritix.TestCerts;

public class X509CryptoExtensionsTest {
    /**
     * Wraps a string as a URI general name, used for the distribution points and access
     * descriptions.
     */
    static GeneralName uri(String u) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, u);
    }

    @Test
    public void decodesCertificateExtensionsToText() throws Exception {
        KeyPair k = TestCerts.keyPair("RSA");
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Ext"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + TestCerts.DAY), new X500Name("CN=Ext"), k.getPublic());
        // A path length of 2 appears in the text as the maximum number of intermediate CAs.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(2));
        // The three usage bits come out in bit order, each followed by a newline.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement | KeyUsage.decipherOnly));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.2.3.4")) }));
        SubjectKeyIdentifier ski = utils.createSubjectKeyIdentifier(k.getPublic());
        b.addExtension(Extension.subjectKeyIdentifier, false, ski);
        // All three parts of the authority key identifier are set, so each is printed, with the
        // key ID and serial as colon-separated hex: 0x1234 becomes 12:34.
        b.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new byte[] { 0x0A, (byte) 0xBC },
                new GeneralNames(new GeneralName(new X500Name("CN=CA"))), BigInteger.valueOf(0x1234)));
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                new DistributionPointName(new GeneralNames(uri("http://crl.example/ca.crl"))),
                new ReasonFlags(ReasonFlags.keyCompromise | ReasonFlags.cACompromise), null) }));
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_ocsp, uri("http://ocsp.example")),
                new AccessDescription(AccessDescription.id_ad_caIssuers, uri("http://ca.example/ca.crt")) }));
        b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation[] {
                new PolicyInformation(new ASN1ObjectIdentifier("2.5.29.32.0"), new DERSequence(new PolicyQualifierInfo("http://cps.example"))),
                new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.5")) }));
        b.addExtension(Extension.nameConstraints, true, new NameConstraints(null, new GeneralSubtree[] {
                new GeneralSubtree(new GeneralName(GeneralName.iPAddress, new DEROctetString(new byte[] { 10, 0, 0, 0, (byte) 255, 0, 0, 0 }))) }));
        // An extension with no decoder: getUnknownExtMap shows its value as spaced hex of the
        // whole DER octet string, with tag 04 and length 02 included.
        b.addExtension(new ASN1ObjectIdentifier("1.2.3.6"), false, new DEROctetString(new byte[] { 1, (byte) 0xFF }));
        SSLCertificate cert = new SSLCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())).getEncoded());

        X509CryptoExtensions e = cert.getExtensions();
        assertTrue(cert.doesCertHaveDecodeableExtensions());
        // Basic constraints text has no trailing newline, unlike key usage and extended key usage.
        assertEquals("Is a Certificate Authority\nMaximum number of intermediate CAs = 2", e.getExtension(BASIC_CONSTRAINTS));
        assertEquals("Digital Signature\nKey Agreement\nDecipher Only\n", e.getExtension(KEY_USAGE));
        assertEquals("TLS WWW server authentication\n1.2.3.4\n", e.getExtension(EXTENDED_KEYUSAGE));
        // Subject key identifier text must equal CryptoUtils' hex form of the same key ID.
        assertEquals(CryptoUtils.getHexStringFromBCObject(ski.getKeyIdentifier()), e.getExtension(SUBJECT_KEY_IDENTIFIER));
        assertEquals("Key Identifier: 0A:BC\nCertificate Issuer:\n   CN=CA\nCertificate Serial Number: 12:34\n",
                e.getExtension(AUTHORITY_KEY_IDENTIFIER));
        // Reason flags follow the distribution point name on their own tab-indented line,
        // separated by commas.
        assertEquals("Full Name:\n   http://crl.example/ca.crl\nReasons: \n\tkeyCompromise, cACompromise\n", e.getExtension(CRLDP));
        assertEquals("OCSP (1.3.6.1.5.5.7.48.1) : \n   URI: http://ocsp.example\n"
                + "CA Issuers (1.3.6.1.5.5.7.48.2) : \n   URI: http://ca.example/ca.crt\n", e.getExtension(AUTHORITY_INFO_ACCESS));
        // The OID 2.5.29.32.0 is shown as anyPolicy, and its CPS qualifier URI is indented beneath
        // it.
        assertEquals("Certificate Policy Id: anyPolicy\n   Policy Qualifier Id: CPS\n"
                + "     Certification Practice Statement URI: http://cps.example\nCertificate Policy Id: 1.2.3.5\n",
                e.getExtension(CERTIFICATE_POLICY));
        // Only the base range is pinned, not the rest of the name constraints text.
        assertTrue(e.getExtension(NAME_CONSTRAINTS), e.getExtension(NAME_CONSTRAINTS).contains("Base: 10.0.0.0/255.0.0.0"));
        assertEquals(Collections.singletonMap("1.2.3.6", "04 02 01 FF "), e.getUnknownExtMap());
        // An extension absent from the certificate yields null.
        assertNull(e.getExtension(CRLNUMBER));
        assertTrue(e.isCritical(KEY_USAGE) && e.isCritical("2.5.29.19"));
        // A non-critical extension and a string that is not an OID both give false instead of an
        // error.
        assertFalse(e.isCritical(CRLDP) || e.isCritical("not an oid"));
    }

    @Test
    public void namesExtensionsByPrecedence() {
        // An empty Extensions object is enough, since naming an OID needs no extension to be
        // present.
        X509CryptoExtensions e = new X509CryptoExtensions(new org.bouncycastle.asn1.x509.Extensions(new Extension[0]));
        // Extension, policy-qualifier and signature-algorithm OIDs each get a name, and an unknown
        // OID comes back unchanged.
        assertEquals("Key Usage", e.lookupName("2.5.29.15"));
        assertEquals("Issuer Alternative Names", e.lookupName("2.5.29.18"));
        assertEquals("CPS", e.lookupName("1.3.6.1.5.5.7.2.1"));
        assertEquals("SHA256WITHRSA", e.lookupName("1.2.840.113549.1.1.11"));
        assertEquals("1.2.3.99", e.lookupName("1.2.3.99"));
    }

    @Test
    public void decodesCrlExtensions() throws Exception {
        KeyPair k = TestCerts.keyPair("EC");
        // An EC-signed CRL with no revoked entries carries the four CRL-side extensions.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=CA"), new Date());
        b.addExtension(Extension.cRLNumber, false, new ASN1Integer(255));
        b.addExtension(Extension.deltaCRLIndicator, true, new ASN1Integer(7));
        // The first true sets onlyContainsUserCerts, which the text reports after a blank line
        // following the distribution point name.
        b.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
                new DistributionPointName(new GeneralNames(uri("http://crl.example/a.crl"))), true, false, null, false, false));
        b.addExtension(Extension.issuerAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ca@example.com")));
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())).getEncoded();

        X509CryptoExtensions e = new CertificateRevocationList(der).getExtensions();
        // The CRL number and delta indicator print as plain decimal, 255 rather than hex.
        assertEquals("255", e.getExtension(CRLNUMBER));
        assertEquals("7", e.getExtension(DELTA_CRL_INDICATOR));
        assertEquals("Full Name:\n   http://crl.example/a.crl\n\nCRL contains only user Certificates.", e.getExtension(ISSUINGDP));
        // Issuer alternative names use the same display form as subject alternative names.
        assertEquals("E-mail: ca@example.com", e.getExtension(ISSUER_ALT_NAMES));
    }
}

/*
 * Issues certificates through CertAuthUtils.generateCertificate, then inspects them with Bouncy
 * Castle's extension parsers and the JDK's PKIX validator. A null issuer gives a self-signed
 * certificate, while passing a root and its key signs a leaf under it. The tests cover the default
 * extensions of a self-signed root, key identifier linking, how supplied extensions override
 * defaults, the serial number range, and inputs that must be refused.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;

import com.briritix.TestCerts;

public class CertAuthUtilsTest {
    /**
     * Start is cut to whole seconds because certificate times hold no milliseconds; e.g. 12345 ms
     * becomes 12000 ms, which keeps the notBefore equality check exact.
     */
    private static final Date start = new Date(System.currentTimeMillis() / 1000 * 1000 - TestCerts.DAY);
    private static final Date end = new Date(start.getTime() + 30 * TestCerts.DAY);

    static org.bouncycastle.asn1.x509.Extensions extensionsOf(SSLCertificate c) throws Exception {
        // Re-parses the DER encoding so extensions can be read as Bouncy Castle types.
        return new X509CertificateHolder(c.getDERBytes()).getExtensions();
    }

    @Test
    public void issuesARootAndALeaf() throws Exception {
        KeyPair rootKey = TestCerts.keyPair("RSA");
        // With no extensions and no issuer, the test expects a self-signed CA with keyCertSign and
        // cRLSign usage, critical basic constraints and no authority key identifier.
        SSLCertificate root = CertAuthUtils.generateCertificate("CN=Root,O=Test", rootKey.getPublic(), null, "SHA256withRSA",
                null, new SSLKey(rootKey), start, end);
        assertTrue(root.isSelfSigned());
        org.bouncycastle.asn1.x509.Extensions re = extensionsOf(root);
        assertEquals(new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), KeyUsage.fromExtensions(re));
        assertTrue(BasicConstraints.fromExtensions(re).isCA() && re.getExtension(Extension.basicConstraints).isCritical());
        assertNull(re.getExtension(Extension.authorityKeyIdentifier));
        // The root's subject key identifier is kept to compare with the leaf's authority key
        // identifier.
        byte[] rootKeyId = SubjectKeyIdentifier.fromExtensions(re).getKeyIdentifier();

        KeyPair leafKey = TestCerts.keyPair("EC");
        Extensions ext = new Extensions();
        ext.setDefaultKeyUsage(false, CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA);
        ext.addSubjectAltName(new SubjectAltName(SubjectAltNameType.DNS_NAME, "leaf.example"));
        // The leaf is signed with the root's RSA key, so the algorithm is SHA256withRSA even
        // though the leaf's own key is EC.
        SSLCertificate leaf = CertAuthUtils.generateCertificate("CN=Leaf,O=Test", leafKey.getPublic(), ext.createX509ExtensionObj(),
                "SHA256withRSA", root, new SSLKey(rootKey), start, end);
        assertEquals(leafKey.getPublic(), leaf.getPublicKey());
        assertEquals(Arrays.asList(start, end), Arrays.asList(leaf.getNotBefore(), leaf.getNotAfter()));
        assertFalse(leaf.isCA());
        assertEquals("[DNS Name: leaf.example]", leaf.getSubjectAltNames().toString());
        org.bouncycastle.asn1.x509.Extensions le = extensionsOf(leaf);
        assertArrayEquals(rootKeyId, AuthorityKeyIdentifier.fromExtensions(le).getKeyIdentifier());
        assertArrayEquals(rootKeyId, CertAuthUtils.createAuthKeyIdExt(root).getKeyIdentifier());
        assertNotNull(SubjectKeyIdentifier.fromExtensions(le));
        // The issuer name is the root's subject as encoded, so the path validates.
        assertEquals(root.getCertificate().getSubjectX500Principal(), leaf.getCertificate().getIssuerX500Principal());
        // Revocation is off because no CRL exists; validate throws if the path fails, so
        // completing without an exception is the assertion.
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root.getCertificate(), null)));
        params.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(leaf.getCertificate())), params);
    }

    @Test
    public void selfSignedDefaultsFillOnlyWhatIsMissing() throws Exception {
        KeyPair k = TestCerts.keyPair("EC");
        Extensions ext = new Extensions();
        // Only key usage is supplied; the test expects it kept unchanged while basic constraints
        // still default to CA.
        ext.setKeyUsage(new KeyUsage(KeyUsage.digitalSignature));
        SSLCertificate onlyUsage = CertAuthUtils.generateCertificate("CN=Self", k.getPublic(), ext.createX509ExtensionObj(),
                "SHA256withECDSA", null, new SSLKey(k), start, end);
        assertEquals(new KeyUsage(KeyUsage.digitalSignature), KeyUsage.fromExtensions(extensionsOf(onlyUsage)));
        assertTrue(onlyUsage.isCA());
        // The same Extensions object is reused, so key usage is still set when a non-CA basic
        // constraint is added, and both are kept.
        ext.setBasicConstraints(new BasicConstraints(false));
        SSLCertificate both = CertAuthUtils.generateCertificate("CN=Self", k.getPublic(), ext.createX509ExtensionObj(),
                "SHA256withECDSA", null, new SSLKey(k), start, end);
        assertFalse(both.isCA());
        assertEquals(new KeyUsage(KeyUsage.digitalSignature), KeyUsage.fromExtensions(extensionsOf(both)));
    }

    @Test
    public void serialsAndRefusals() throws Exception {
        // Two serials must differ, be non-negative and fit in 79 bits.
        BigInteger a = CertAuthUtils.generateSerial(), b = CertAuthUtils.generateSerial();
        assertNotEquals(a, b);
        assertTrue(a.signum() >= 0 && a.bitLength() <= 79);
        KeyPair k = TestCerts.keyPair("RSA");
        // The rows give an unknown algorithm, an unparsable DN, and an ECDSA algorithm with an RSA
        // key; each must throw CryptoException, so the catch is left empty.
        for (String[] bad : new String[][] { { "CN=X", "NoSuchAlgorithm" }, { "not a name", "SHA256withRSA" }, { "CN=X", "SHA256withECDSA" } }) {
            try {
                CertAuthUtils.generateCertificate(bad[0], k.getPublic(), null, bad[1], null, new SSLKey(k), start, end);
                fail(Arrays.toString(bad));
            } catch (CryptoException e) {
            }
        }
    }
}

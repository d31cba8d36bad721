/*
 * Checks the Extensions builder, which gathers key usage, basic constraints, subject alternative
 * names, subject directory attributes and raw X.509 extensions, then produces a Bouncy Castle
 * Extensions through createX509ExtensionObj. Default key usage depends on the CA flag and the key
 * type. Key usage and basic constraints must agree, or creation throws CryptoException. The
 * produced object can be read back into an equal builder.
 */
package com.briritix.crypto.x509;

import static com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.junit.Test;

public class ExtensionsTest {
    @Test
    public void buildsTheExtensionsOfARequest() throws Exception {
        Extensions ext = new Extensions();
        ext.setDefaultKeyUsage(false, RSA);
        ext.setBasicConstraints(new BasicConstraints(false));
        SubjectAltName dns = new SubjectAltName(SubjectAltNameType.DNS_NAME, "a.example");
        ext.addSubjectAltName(dns);
        // The same DNS name is added twice, and the SAN list checked below holds it once.
        ext.addSubjectAltName(new SubjectAltName(SubjectAltNameType.DNS_NAME, "a.example"));
        // A UPN other name is turned into a SAN and shows as "User Principal Name".
        ext.addSubjectAltNames(Arrays.asList(new OtherName(OtherName.OTHER_NAME_TYPE.UPN, "u@example").convertToSubjectAltName()));
        byte[] clearance = new DERSequence(new DERUTF8String("secret")).getEncoded();
        ext.generateSubjectDirectoryAttributes(Arrays.asList(new OtherName(OtherName.OTHER_NAME_TYPE.CLEARANCE, clearance)));
        ext.addX509Extension(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).getEncoded()));

        org.bouncycastle.asn1.x509.Extensions x = ext.createX509ExtensionObj();
        // Both key usage and basic constraints are expected to be marked critical.
        assertTrue(x.getExtension(Extension.keyUsage).isCritical() && x.getExtension(Extension.basicConstraints).isCritical());
        // The default for a non-CA RSA key is digitalSignature, nonRepudiation and
        // keyEncipherment.
        assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment),
                KeyUsage.fromExtensions(x));
        assertFalse(BasicConstraints.fromExtensions(x).isCA());
        assertEquals("[DNS Name: a.example, User Principal Name: u@example]", CryptoUtils.getSubjectAltNamesfromExt(x).toString());
        Attribute attr = (Attribute) SubjectDirectoryAttributes.getInstance(x.getExtension(Extension.subjectDirectoryAttributes)
                .getParsedValue()).getAttributes().get(0);
        assertEquals("2.5.4.55", attr.getAttrType().getId());
        assertArrayEquals(clearance, attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
        assertTrue(ExtendedKeyUsage.fromExtensions(x).hasKeyPurposeId(KeyPurposeId.id_kp_clientAuth));
        // Reading the produced extensions back yields a builder equal to the original.
        assertEquals(ext, new Extensions(x));
    }

    @Test
    public void defaultKeyUsageByCaAndKeyType() throws Exception {
        int signing = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        // A CA gets keyCertSign and cRLSign whatever its key type; an end-entity RSA key adds
        // keyEncipherment to signing, while DSA and ECDSA keys get signing only.
        Object[][] cases = { { true, RSA, KeyUsage.keyCertSign | KeyUsage.cRLSign }, { true, ECDSA, KeyUsage.keyCertSign | KeyUsage.cRLSign },
                { false, RSA, signing | KeyUsage.keyEncipherment }, { false, DSA, signing }, { false, ECDSA, signing } };
        for (Object[] c : cases) {
            Extensions ext = new Extensions();
            ext.setDefaultKeyUsage((Boolean) c[0], (CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES) c[1]);
            ext.setBasicConstraints(new BasicConstraints((Boolean) c[0]));
            assertEquals(Arrays.toString(c), new KeyUsage((Integer) c[2]), KeyUsage.fromExtensions(ext.createX509ExtensionObj()));
        }
    }

    @Test
    public void refusesKeyUsageThatDisagreesWithBasicConstraints() throws Exception {
        KeyUsage certSign = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
        // Rejected pairs: a CA with no key usage, a CA with key usage lacking cert signing, cert
        // signing without basic constraints, and cert signing on a non-CA.
        Object[][] cases = { { new BasicConstraints(true), null }, { new BasicConstraints(true), new KeyUsage(KeyUsage.digitalSignature) },
                { null, certSign }, { new BasicConstraints(false), certSign } };
        for (Object[] c : cases) {
            Extensions ext = new Extensions();
            ext.setBasicConstraints((BasicConstraints) c[0]);
            ext.setKeyUsage((KeyUsage) c[1]);
            try {
                ext.createX509ExtensionObj();
                fail(Arrays.toString(c));
            } catch (CryptoException e) {
            }
        }
        // An empty builder gives null rather than an empty Extensions.
        assertNull(new Extensions().createX509ExtensionObj());
    }
}

/*
 * Exercises static CryptoUtils helpers. They build an issuer chain and find a trust anchor in an
 * unordered collection, match and compare keys across providers, and report key sizes. They also
 * look up EC curve names and OIDs, list signature algorithms per key type, and format hex and
 * Base64. The DN test installs a DNConverter through the static setDNConverter and resets it to
 * null in a finally block, because that setting is shared state that would otherwise carry into
 * other tests.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

import com.briritix.TestCerts;

public class CryptoUtilsTest {

    @Test
    public void chainAndTrustAnchorFromACollection() throws Exception {
        // The root key is RSA and the intermediate key is EC, so the chain mixes key types; the
        // leaf is signed with the intermediate's EC key.
        KeyPair rootKeys = TestCerts.keyPair("RSA"), interKeys = TestCerts.keyPair("EC");
        SSLCertificate root = new SSLCertificate(TestCerts.root("CN=Chain Root", rootKeys));
        SSLCertificate inter = new SSLCertificate(TestCerts.cert("CN=Chain CA", interKeys.getPublic(),
                root.getCertificate(), rootKeys.getPrivate(), true));
        SSLCertificate leaf = new SSLCertificate(TestCerts.cert("CN=Chain Leaf", TestCerts.keyPair("RSA").getPublic(),
                inter.getCertificate(), interKeys.getPrivate(), false));

        // createChain returns the issuers from the leaf upward without the leaf itself, whatever
        // the collection's order: [root, leaf, inter] gives [inter, root].
        assertEquals(Arrays.asList(inter, root), CryptoUtils.createChain(leaf, Arrays.asList(root, leaf, inter)));
        // Without the root the chain simply stops at the intermediate.
        assertEquals(Arrays.asList(inter), CryptoUtils.createChain(leaf, Arrays.asList(leaf, inter)));
        // The leaf's direct issuer is missing, so the result is empty even though the root is
        // present; no level is skipped.
        assertTrue(CryptoUtils.createChain(leaf, Arrays.asList(root)).isEmpty());
        // A null collection gives an empty list, not null.
        assertTrue(CryptoUtils.createChain(leaf, null).isEmpty());

        // The self-signed root is the anchor; with no root present, or a null list, the result is
        // null.
        assertEquals(root, CryptoUtils.getTrustAnchor(Arrays.asList(leaf, inter, root)));
        assertNull(CryptoUtils.getTrustAnchor(Arrays.asList(leaf, inter)));
        assertNull(CryptoUtils.getTrustAnchor(null));
    }

    @Test
    public void keysCompareAndMatch() throws Exception {
        for (String alg : new String[] { "RSA", "DSA", "EC" }) {
            KeyPair pair = TestCerts.keyPair(alg), other = TestCerts.keyPair(alg);
            assertTrue(alg, CryptoUtils.checkIfKeysMatch(pair.getPrivate(), pair.getPublic()));
            assertFalse(alg, CryptoUtils.checkIfKeysMatch(pair.getPrivate(), other.getPublic()));
            // Re-decoding the public key through the Bouncy Castle provider makes comparePublicKey
            // compare keys from two provider implementations; the next line swaps the argument
            // order.
            PublicKey bc = KeyFactory.getInstance(alg, "BC").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            assertTrue(alg, CryptoUtils.comparePublicKey(pair.getPublic(), bc));
            assertFalse(alg, CryptoUtils.comparePublicKey(bc, other.getPublic()));
        }
        // Keys of different algorithms must yield false rather than an exception.
        assertFalse(CryptoUtils.checkIfKeysMatch(TestCerts.keyPair("RSA").getPrivate(), TestCerts.keyPair("EC").getPublic()));
    }

    @Test
    public void keySizesAndCurves() throws Exception {
        // The expected sizes follow the keys TestCerts generates: 2048 bits for RSA and DSA, and
        // 256 for EC from either provider.
        assertEquals(2048, CryptoUtils.getPublicKeySize(TestCerts.keyPair("RSA").getPublic()));
        assertEquals(2048, CryptoUtils.getPublicKeySize(TestCerts.keyPair("DSA").getPublic()));
        PublicKey ec = TestCerts.keyPair("EC").getPublic();
        assertEquals(256, CryptoUtils.getPublicKeySize(ec));
        assertEquals(256, CryptoUtils.getPublicKeySize(KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(ec.getEncoded()))));
        // Ed25519 is not a size the helper handles, so it reports -1.
        assertEquals(-1, CryptoUtils.getPublicKeySize(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic()));

        assertEquals("prime256v1", CryptoUtils.getNameFromEcCurveOid("1.2.840.10045.3.1.7"));
        // The name lookup accepts the upper-case "SECP384R1", but the alias "P-256" is not in the
        // table and gives null, as does the unknown OID "1.2.3".
        assertEquals("1.3.132.0.34", CryptoUtils.getOidFromEcCurveName("SECP384R1"));
        assertNull(CryptoUtils.getOidFromEcCurveName("P-256"));
        assertNull(CryptoUtils.getNameFromEcCurveOid("1.2.3"));
        // The curve table holds exactly 25 entries, so adding or removing a curve breaks this
        // check.
        assertEquals(25, CryptoUtils.getEcCurves().size());
    }

    @Test
    public void signatureAlgorithmsAreUsable() throws Exception {
        List<String> rsa = CryptoUtils.getSupportedSignatureAlgorithms("rsa");
        // The key type is accepted in lower case, and the returned names are upper case in this
        // fixed order.
        assertEquals(Arrays.asList("SHA256WITHRSA", "SHA224WITHRSA", "SHA512WITHRSA", "SHA384WITHRSA", "SHA1WITHRSA"), rsa);
        assertEquals(3, CryptoUtils.getSupportedSignatureAlgorithms("dsa").size());
        for (String keyType : new String[] { "RSA", "DSA", "ECDSA" }) {
            for (String alg : CryptoUtils.getSupportedSignatureAlgorithms(keyType)) {
                // Signature.getInstance throws if the provider lacks an algorithm, so each name
                // listed for RSA, DSA and ECDSA must be usable with Bouncy Castle.
                Signature.getInstance(alg, "BC");
            }
        }
    }

    @Test
    public void hexAndBase64() {
        assertEquals("0A:BC", CryptoUtils.getHexStringFromBCObject(new byte[] { 0x0A, (byte) 0xBC }));
        // 65536 is 0x010000, whose three bytes give "01:00:00".
        assertEquals("01:00:00", CryptoUtils.getHexStringFromBCObject(BigInteger.valueOf(65536)));
        // DER encodes 255 as the bytes 00 FF, yet the expected text is "FF" with no leading zero
        // byte.
        assertEquals("FF", CryptoUtils.getHexStringFromBCObject(new ASN1Integer(255)));
        assertNull(CryptoUtils.getHexStringFromBCObject("text"));
        // Unlike the colon form, convertBytesToHex puts a space after every byte, the last
        // included.
        assertEquals("0A FF ", CryptoUtils.convertBytesToHex(new byte[] { 0x0A, (byte) 0xFF }));
        assertNull(CryptoUtils.convertBytesToHex(null));
        byte[] data = { 0, 1, (byte) 0xFE, (byte) 0xFF, 42 };
        // Five bytes encode to eight characters ending in one "=" pad; passing false decodes,
        // giving back the original bytes.
        assertEquals("AAH+/yo=", new String(CryptoUtils.base64(data, true)));
        assertArrayEquals(data, CryptoUtils.base64(CryptoUtils.base64(data, true), false));
    }

    @Test
    public void dnConversionsWithAndWithoutAConverter() {
        String dn = "CN=Name,O=Org";
        // With no converter installed, attribute format returns the input unchanged and the
        // encoded DN is null, while X500Name and X500Principal are parsed straight from the
        // string.
        assertEquals(dn, CryptoUtils.convertStrToAttributeFormat(dn));
        assertNull(CryptoUtils.convertStrToEncodedDN(dn));
        assertEquals(new X500Name(dn), CryptoUtils.convertStrToX500Name(dn));
        assertEquals(new X500Principal(dn), CryptoUtils.convertUserStrToX500Principal(dn));
        assertNull(CryptoUtils.getNullStringWarning("ab\0c"));

        // The converter throws for any input containing "=", so the checks below can tell
        // converted results from fallback ones.
        CryptoUtils.setDNConverter(new CryptoUtils.DNConverter() {
            public byte[] getEncoded(String input, boolean allowEmptyDNs) {
                if (input.contains("=")) {
                    throw new IllegalArgumentException(input); // only plain names here
                }
                return new X500Principal("CN=" + input).getEncoded();
            }

            public String getAttrnameFormat(String input, boolean checkEmail) {
                if (input.contains("=")) {
                    throw new IllegalArgumentException(input);
                }
                return (checkEmail ? "user:" : "attr:") + input;
            }

            public int checkForNull(String input) {
                return input.indexOf('\0');
            }
        });
        try {
            // The plain form passes checkEmail false and the user form passes true, which the
            // converter shows as the "attr:" and "user:" prefixes.
            assertEquals("attr:x", CryptoUtils.convertStrToAttributeFormat("x"));
            assertEquals("user:x", CryptoUtils.convertUserStrToAttributeFormat("x"));
            // When the converter throws, both attribute-format methods return the input unchanged.
            assertEquals("CN=bad", CryptoUtils.convertStrToAttributeFormat("CN=bad"));
            assertEquals("CN=bad", CryptoUtils.convertUserStrToAttributeFormat("CN=bad"));
            assertArrayEquals(new X500Principal("CN=x").getEncoded(), CryptoUtils.convertStrToEncodedDN("x"));
            // The encoded DN has no fallback and is null when the converter fails.
            assertNull(CryptoUtils.convertStrToEncodedDN("CN=bad"));
            // "x" goes through the converter as CN=x; "CN=bad" makes it throw and is then parsed
            // directly as a DN.
            assertEquals(new X500Name("CN=x"), CryptoUtils.convertStrToX500Name("x"));
            assertEquals(new X500Name("CN=bad"), CryptoUtils.convertStrToX500Name("CN=bad"));
            assertEquals(new X500Principal("CN=x"), CryptoUtils.convertUserStrToX500Principal("x"));
            assertEquals(new X500Principal("CN=bad"), CryptoUtils.convertUserStrToX500Principal("CN=bad"));
            // checkForNull returns 2, the index of the NUL, so the warning quotes only "ab".
            assertEquals("\"ab\" contains one or more null characters, so the value shown is truncated",
                    CryptoUtils.getNullStringWarning("ab\0c"));
            assertNull(CryptoUtils.getNullStringWarning("abc"));
        } finally {
            CryptoUtils.setDNConverter(null);
        }
    }
}

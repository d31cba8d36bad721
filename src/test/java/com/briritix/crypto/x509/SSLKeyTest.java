/*
 * Tests that SSLKey and CryptoUtils generate RSA, DSA and ECDSA key pairs whose halves match. It
 * also checks that the same private key reads back from PKCS#8 and traditional PEM files, PEM
 * text, DER bytes and hex, plain or password-encrypted, and that wrong passwords, non-key input
 * and unsupported sizes or curves are refused. Each key that is read is compared with the PKCS#8
 * encoding of a key pair from TestCerts, by re-parsing that encoding through SSLKey, so both sides
 * pass through the same parser. The last test checks that CsrGenerator builds a request carrying
 * the public half of its own new key.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briritix.TestCerts;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** Key generation, key reading and writing, and requests for a new key. */
public class SSLKeyTest {

    /**
     * Writes PEM text to a temporary .pem file through TestCerts and returns its path, for the
     * two-argument SSLKey constructors used here, which are given paths.
     */
    private static String file(String pem) throws Exception {
        return TestCerts.file(".pem", pem.getBytes()).getPath();
    }

    /**
     * Checks the reported algorithm name, the public key size in bits and that the private and
     * public halves belong together; the size comes from the public key, so ECDSA cases expect the
     * curve size, such as 256 for prime256v1.
     */
    private static void assertPair(SSLKey key, String algorithm, int size) throws Exception {
        assertEquals(algorithm, key.getAlgorithm());
        assertEquals(size, CryptoUtils.getPublicKeySize(key.getPublicKey()));
        assertTrue(CryptoUtils.checkIfKeysMatch(key.getPrivateKey(), key.getPublicKey()));
    }

    /**
     * Passes only if generateKeys throws CryptoException; a key coming back fails the test, with
     * the type, bit count and curve in the message.
     */
    private static void assertRefused(String type, int bits, String curve) {
        try {
            CryptoUtils.generateKeys(type, bits, curve);
            fail(type + " " + bits + " " + curve);
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void generatesMatchingKeyPairs() throws Exception {
        assertPair(CryptoUtils.generateKeys("RSA", 2048, null), "RSA", 2048);
        // Algorithm names are matched regardless of case: "dsa" is reported back as "DSA".
        assertPair(CryptoUtils.generateKeys("dsa", 1024, null), "DSA", 1024);
        // For ECDSA the size argument is 0 and the curve name alone decides the key size.
        assertPair(CryptoUtils.generateKeys("ECDSA", 0, "prime256v1"), "ECDSA", 256);
    }

    @Test
    public void curveNamesSizesAndRefusals() throws Exception {
        // A curve may be named by its SEC name, its NIST name ("P-521") or the X9.62 name
        // ("prime256v1" above), and each maps to its bit size.
        assertPair(CryptoUtils.generateKeys("ecdsa", 0, "secp384r1"), "ECDSA", 384);
        assertPair(CryptoUtils.generateKeys("ECDSA", 0, "P-521"), "ECDSA", 521);
        assertPair(CryptoUtils.generateKeys("ECDSA", 0, "secp256r1"), "ECDSA", 256);
        // With no curve, or an empty curve name, a bit size of 256 or 384 picks a curve of that
        // size instead.
        assertPair(CryptoUtils.generateKeys("ECDSA", 384, null), "ECDSA", 384);
        assertPair(CryptoUtils.generateKeys("ECDSA", 256, ""), "ECDSA", 256);
        // A size of 100 matches no curve and an unknown curve name is refused even when its size
        // would fit; RSA at 100 bits, a negative DSA size and an unsupported algorithm are refused
        // the same way.
        assertRefused("ECDSA", 100, null);
        assertRefused("ECDSA", 256, "no-such-curve");
        assertRefused("RSA", 100, null);
        assertRefused("DSA", -1, null);
        assertRefused("ELGAMAL", 2048, null);
    }

    @Test
    public void readsAndWritesPrivateKeys() throws Exception {
        // "EC" is the JDK's algorithm name, while SSLKey reports such keys as ECDSA, hence the
        // mapping into name.
        for (String algorithm : new String[] { "RSA", "DSA", "EC" }) {
            KeyPair pair = TestCerts.keyPair(algorithm);
            // The JDK's PKCS#8 encoding is the reference that every key read back below is
            // compared with.
            byte[] pkcs8 = pair.getPrivate().getEncoded();
            String name = algorithm.equals("EC") ? "ECDSA" : algorithm;
            // PKCS#8 PEM, which Bouncy Castle's reader leaves to OpenSSL
            SSLKey key = new SSLKey(file(TestCerts.pem(new JcaPKCS8Generator(pair.getPrivate(), null))), null);
            assertSameKey(pkcs8, key);
            assertTrue(CryptoUtils.comparePublicKey(pair.getPublic(), key.getPublicKey()));
            // traditional PEM, plain and encrypted, of Bouncy Castle's key (the JDK's EC key names no curve there)
            assertSameKey(pkcs8, new SSLKey(file(TestCerts.pem(key.getKeyPair())), ""));
            // Encrypts the same key pair with DES-EDE3-CBC under "secret" in traditional OpenSSL
            // PEM form.
            StringWriter s = new StringWriter();
            try (JcaPEMWriter w = new JcaPEMWriter(s)) {
                w.writeObject(key.getKeyPair(), new JcePEMEncryptorBuilder("DES-EDE3-CBC").build("secret".toCharArray()));
            }
            assertSameKey(pkcs8, new SSLKey(file(s.toString()), "secret"));
            // With false as the last argument, the three-argument constructor reads the PEM text
            // itself rather than a path.
            assertSameKey(pkcs8, new SSLKey(s.toString(), "secret", false));
            // Raw DER PKCS#8 bytes and their hex string are accepted as well.
            assertSameKey(pkcs8, new SSLKey(pkcs8));
            assertSameKey(pkcs8, new SSLKey(Hex.toHexString(pkcs8), null, false));
            // written and read back, with and without a password
            assertEquals(name, key.getAlgorithm());
            // Only the absence of ENCRYPTED is pinned for getPem(null), not the exact PEM header
            // form.
            String plain = key.getPem(null);
            assertTrue(plain, plain.contains("PRIVATE KEY") && !plain.contains("ENCRYPTED"));
            assertSameKey(pkcs8, new SSLKey(plain, null, false));
            assertSameKey(pkcs8, new SSLKey(file(plain), null));
            // A password containing a space must still round-trip through both the text reader and
            // the file reader.
            String encrypted = key.getPem("pass word");
            assertTrue(encrypted, encrypted.contains("ENCRYPTED"));
            assertSameKey(pkcs8, new SSLKey(encrypted, "pass word", false));
            assertSameKey(pkcs8, new SSLKey(file(encrypted), "pass word"));
        }
    }

    /**
     * Besides checking that the halves match, the private key is compared byte for byte with the
     * reference after it is re-parsed through SSLKey, so both encodings come from SSLKey rather
     * than one coming straight from the JDK.
     */
    private static void assertSameKey(byte[] pkcs8, SSLKey key) throws Exception {
        assertTrue(CryptoUtils.checkIfKeysMatch(key.getPrivateKey(), key.getPublicKey()));
        PrivateKey expected = new SSLKey(pkcs8).getPrivateKey();
        assertArrayEquals(expected.getEncoded(), key.getPrivateKey().getEncoded());
    }

    @Test
    public void refusesWrongPasswordsAndBadKeys() throws Exception {
        // The same RSA key is stored twice under the password "right": as traditional PEM with
        // AES-128-CBC and as PKCS#8 with AES-256-CBC.
        KeyPair pair = TestCerts.keyPair("RSA");
        StringWriter s = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(s)) {
            w.writeObject(pair, new JcePEMEncryptorBuilder("AES-128-CBC").build("right".toCharArray()));
        }
        String traditional = s.toString();
        String pkcs8 = TestCerts.pem(new JcaPKCS8Generator(pair.getPrivate(),
                new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setPassword("right".toCharArray()).build()));
        // The right password reads the encrypted PKCS#8 file, so the failures below come from the
        // inputs and not from the format.
        assertSameKey(pair.getPrivate().getEncoded(), new SSLKey(file(pkcs8), "right"));
        String cert = TestCerts.pem(TestCerts.root("CN=Root", pair));
        // Each path and password pair must be refused: a wrong password for either encrypted form,
        // no password for an encrypted key, a certificate instead of a key, and a file that does
        // not exist.
        String[][] cases = { { file(traditional), "wrong" }, { file(pkcs8), "wrong" }, { file(pkcs8), null },
                { file(cert), null }, { "/no/such/key.pem", null } };
        for (String[] c : cases) {
            try {
                new SSLKey(c[0], c[1]);
                fail(c[0] + " " + c[1]);
            } catch (CryptoException expected) {
            }
        }
        // Text input must fail the same way, including hex that is too short to be a key.
        for (String text : new String[] { traditional, pkcs8, "not a key", "00ff" }) {
            try {
                new SSLKey(text, "wrong", false);
                fail(text);
            } catch (CryptoException expected) {
            }
        }
        try {
            // A DER SEQUENCE holding only INTEGER 0 is well-formed ASN.1 but no PKCS#8 key; any
            // exception other than CryptoException escapes and fails the test.
            new SSLKey(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x00 });
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void generatesRequestsWithNewKeys() throws Exception {
        // The four-argument constructor generates an RSA key of the given size; the request must
        // carry that key's public half and the requested subject.
        CsrGenerator rsa = new CsrGenerator("CN=New RSA,O=Test", null, "RSA", 2048);
        rsa.generateCertificateRequest();
        assertTrue(CryptoUtils.comparePublicKey(rsa.getKey().getPublicKey(), rsa.getCertificateRequest().getPublicKey()));
        assertEquals(2048, rsa.getCertificateRequest().getPublicKeySize());
        assertTrue(rsa.getCertificateRequest().getSubjectDN(), rsa.getCertificateRequest().getSubjectDN().contains("CN=New RSA"));

        // The five-argument form adds a curve name, which sets the reported key size to 384 even
        // though 0 is passed.
        CsrGenerator ec = new CsrGenerator("CN=New EC", null, "ECDSA", 0, "secp384r1");
        ec.generateCertificateRequest();
        assertEquals("ECDSA", ec.getAlgorithm());
        assertEquals(384, ec.getKeySize());
        assertTrue(CryptoUtils.comparePublicKey(ec.getKey().getPublicKey(), ec.getCertificateRequest().getPublicKey()));
        // Matching the generator's private key against the request's public key shows the request
        // was built from the generator's own pair.
        assertTrue(CryptoUtils.checkIfKeysMatch(ec.getKey().getPrivateKey(), ec.getCertificateRequest().getPublicKey()));

        // ECDSA without a curve keeps the default size of 2048, which names no curve
        try {
            new CsrGenerator("CN=No curve", null, "ECDSA", 0, null).generateCertificateRequest();
            fail();
        } catch (CryptoException expected) {
        }
    }
}

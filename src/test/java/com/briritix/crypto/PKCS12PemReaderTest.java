/*
 * Tests PKCS12PemReader on PEM bundles built with TestCerts from a root, an EC intermediate and an
 * RSA leaf made once. One test reads from a file and from text, with the passphrase given up front
 * or later through decrypt, and with an unencrypted key. The other lists bundles that must raise
 * CryptoException.
 */
package com.briritix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briritix.TestCerts;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/** Reading a PEM bundle of a private key and certificates. */
public class PKCS12PemReaderTest {
    private static final KeyPair rootKey, interKey, leafKey;
    private static final X509Certificate root, inter, leaf;
    static {
        // A static initializer cannot throw checked exceptions, so key and certificate failures
        // are wrapped in ExceptionInInitializerError.
        try {
            rootKey = TestCerts.keyPair("RSA");
            interKey = TestCerts.keyPair("EC");
            leafKey = TestCerts.keyPair("RSA");
            root = TestCerts.root("CN=PEM Root", rootKey);
            inter = TestCerts.cert("CN=PEM Intermediate", interKey.getPublic(), root, rootKey.getPrivate(), true);
            leaf = TestCerts.cert("CN=PEM Leaf", leafKey.getPublic(), inter, interKey.getPrivate(), false);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void readsKeyCertificateAndChain() throws Exception {
        String key = new SSLKey(leafKey.getPrivate()).getPem("bundle pass");
        // The root comes before the key and the leaf after it. The reader must therefore find the
        // leaf by key match rather than position, and return the chain as intermediate then root
        // whatever the file order.
        String bundle = TestCerts.pem(root) + key + TestCerts.pem(leaf, inter);
        String file = TestCerts.file(".pem", bundle.getBytes()).getPath();

        // true marks the first argument as a file path; false further down passes the PEM text
        // itself, for which getFilename is null.
        PKCS12PemReader r = new PKCS12PemReader(file, true, "bundle pass");
        assertTrue(r.isDecrypted());
        assertEquals("bundle pass", r.getPassphrase());
        assertEquals(file, r.getURI());
        assertEquals(new SSLCertificate(leaf), r.getCertificate());
        assertTrue(CryptoUtils.checkIfKeysMatch(leafKey.getPrivate(), r.getCertificate().getPublicKey()));
        assertTrue(CryptoUtils.checkIfKeysMatch(r.getSSLPrivateKey().getPrivateKey(), leafKey.getPublic()));
        // The leaf is excluded from the chain, which runs from the leaf's issuer upward.
        assertEquals(Arrays.asList(new SSLCertificate(inter), new SSLCertificate(root)), r.getCertificateChain());

        // from text without the passphrase: no key yet, then decrypt
        PKCS12PemReader t = new PKCS12PemReader(bundle, false);
        assertFalse(t.isDecrypted());
        assertNull(t.getPrivateKey());
        assertNull(t.getFilename());
        // decrypt supplies the passphrase later and must leave the reader as complete as one given
        // the passphrase at construction.
        t.decrypt("bundle pass");
        assertTrue(t.isDecrypted());
        assertTrue(CryptoUtils.checkIfKeysMatch(t.getSSLPrivateKey().getPrivateKey(), leafKey.getPublic()));
        assertEquals(new SSLCertificate(leaf), t.getCertificate());
        assertEquals(2, t.getCertificateChain().size());

        // an unencrypted key needs no passphrase
        PKCS12PemReader u = new PKCS12PemReader(new SSLKey(leafKey.getPrivate()).getPem(null) + TestCerts.pem(leaf), false, "unused");
        assertTrue(u.isDecrypted());
        assertNull(u.getPassphrase());
        // With only the leaf present the chain is empty. The unused passphrase is not kept,
        // because the key needed none.
        assertTrue(u.getCertificateChain().isEmpty());
    }

    @Test
    public void refusesIncompleteBundles() throws Exception {
        String key = new SSLKey(leafKey.getPrivate()).getPem("bundle pass");
        // Each case must fail in the constructor. They cover a missing key, a missing certificate,
        // only CA certificates of other keys, a leaf issued for the root's public key, a wrong
        // passphrase, and whitespace with no passphrase.
        String[][] cases = {
            { TestCerts.pem(leaf, inter), "bundle pass" },                   // no key
            { key, "bundle pass" },                                          // no certificate
            { key + TestCerts.pem(inter, root), "bundle pass" },             // only CA certificates of other keys
            { key + TestCerts.pem(TestCerts.cert("CN=Other", rootKey.getPublic(), inter, interKey.getPrivate(), false)),
              "bundle pass" },                                               // a leaf of another key
            { key + TestCerts.pem(leaf), "wrong pass" },                     // wrong passphrase
            { " \n ", null },
        };
        for (String[] c : cases) {
            try {
                new PKCS12PemReader(c[0], false, c[1]);
                fail(c[0]);
            } catch (CryptoException expected) {
            }
        }
        // Without a passphrase construction succeeds. A wrong passphrase passed to decrypt must
        // then throw and leave isDecrypted false.
        PKCS12PemReader later = new PKCS12PemReader(key + TestCerts.pem(leaf), false);
        try {
            later.decrypt("wrong pass");
            fail();
        } catch (CryptoException expected) {
        }
        assertFalse(later.isDecrypted());
        // without the passphrase first, a leaf of another key is no fallback for the decrypted key
        PKCS12PemReader other = new PKCS12PemReader(cases[3][0] + TestCerts.pem(root), false);
        try {
            other.decrypt("bundle pass");
            fail();
        } catch (CryptoException expected) {
        }
        try {
            // With the file flag set, a missing path must surface as CryptoException.
            new PKCS12PemReader("/no/such/bundle.pem", true);
            fail();
        } catch (CryptoException expected) {
        }
    }
}

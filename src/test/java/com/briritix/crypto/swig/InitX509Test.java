/*
 * Tests CryptoInitializer.init_x509 with PEM files written from an RSA root and a client leaf that
 * are made once for the class. A chain file led by the leaf together with the leaf's own key must
 * be accepted, while a key belonging to another certificate, a missing file, or a chain file
 * holding no certificate must be refused. After each test the no-argument init_x509 runs and must
 * succeed.
 */
package com.briritix.crypto.swig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.TestCerts;

public class InitX509Test {
    private static KeyPair rootKeys;
    private static KeyPair leafKeys;
    private static X509Certificate root;
    private static X509Certificate leaf;

    @BeforeClass
    public static void makeChain() throws Exception {
        rootKeys = TestCerts.keyPair("RSA");
        leafKeys = TestCerts.keyPair("RSA");
        root = TestCerts.root("CN=Root", rootKeys);
        leaf = TestCerts.cert("CN=Client", leafKeys.getPublic(), root, rootKeys.getPrivate(), false);
    }

    /**
     * Writes all objects as PEM into one temporary file and returns its path; the file keeps the
     * argument order, so pemFile(leaf, root) puts the leaf first.
     */
    private static String pemFile(Object... objects) throws Exception {
        return TestCerts.file(".pem", TestCerts.pem(objects).getBytes("US-ASCII")).getPath();
    }

    @After
    public void clearIdentity() {
        assertTrue(CryptoInitializer.init_x509());
    }

    @Test
    public void matchingChainAndKeyBecomeTheIdentity() throws Exception {
        assertTrue(CryptoInitializer.init_x509(pemFile(leaf, root), pemFile(leafKeys.getPrivate())));
    }

    @Test
    public void keyOfAnotherCertificateOrMissingFileIsRefused() throws Exception {
        String chain = pemFile(leaf, root);
        String leafKey = pemFile(leafKeys.getPrivate());
        // The key must belong to the first certificate, not to another one of the chain.
        assertFalse(CryptoInitializer.init_x509(chain, pemFile(rootKeys.getPrivate())));
        // Builds a path in the temporary folder that the test expects not to exist.
        String missing = new File(System.getProperty("java.io.tmpdir"), "no-such-file.pem").getPath();
        assertFalse(CryptoInitializer.init_x509(missing, leafKey));
        assertFalse(CryptoInitializer.init_x509(chain, missing));
        // A file with no certificate in it.
        assertFalse(CryptoInitializer.init_x509(leafKey, leafKey));
    }
}

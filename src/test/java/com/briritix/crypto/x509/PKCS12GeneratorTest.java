/*
 * Writes PKCS#12 files with PKCS12Generator and reads them back with PKCS12Reader. Input comes
 * either as PEM text or as SSLCertificate objects. The tests also check bad passphrases,
 * mismatched keys and bad paths, and that a passphrase change replaces the file on success and
 * leaves it untouched on failure. An RSA root, an RSA intermediate and an EC leaf are built once
 * in the static block. newFile supplies a fresh path with no file on it. assertReads checks the
 * leaf, the key match and the chain order of each written file.
 */
package com.briritix.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briritix.TestCerts;
import com.briritix.crypto.PKCS12Reader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/** Writing PKCS#12 files and changing their passphrase. */
public class PKCS12GeneratorTest {
    private static final KeyPair rootKey, interKey, leafKey;
    private static final SSLCertificate root, inter, leaf;
    static {
        try {
            rootKey = TestCerts.keyPair("RSA");
            interKey = TestCerts.keyPair("RSA");
            leafKey = TestCerts.keyPair("EC");
            X509Certificate r = TestCerts.root("CN=P12 Root", rootKey);
            X509Certificate i = TestCerts.cert("CN=P12 Intermediate", interKey.getPublic(), r, rootKey.getPrivate(), true);
            root = new SSLCertificate(r);
            inter = new SSLCertificate(i);
            leaf = new SSLCertificate(TestCerts.cert("CN=P12 Leaf", leafKey.getPublic(), i, interKey.getPrivate(), false));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String newFile() throws IOException {
        // createTempFile reserves a unique name; deleting the file leaves the path free for the
        // generator to create, and the refusal tests can then check that nothing was written.
        File f = File.createTempFile("test", ".p12");
        f.delete();
        f.deleteOnExit();
        // The "_copy" sibling is also scheduled for removal; the passphrase test checks that it
        // does not remain after a change.
        new File(f.getPath() + "_copy").deleteOnExit();
        return f.getPath();
    }

    /**
     * The varargs chain is the full expected chain, leaf first.
     */
    private static PKCS12Reader assertReads(String file, String passphrase, SSLCertificate... chain) throws Exception {
        PKCS12Reader r = new PKCS12Reader(file, passphrase);
        assertEquals(PKCS12Reader.PKCS12FileType.DECRYPTED, r.getFileType());
        assertEquals(leaf, r.getFirstCertificate());
        assertEquals("CN=P12 Leaf", r.getBasicInformation());
        assertTrue(CryptoUtils.checkIfKeysMatch(r.getFirstSslKey().getPrivateKey(), leafKey.getPublic()));
        assertEquals(Arrays.asList(chain), Arrays.asList(r.getFirstCertificateChain()));
        return r;
    }

    /**
     * Any exception counts as failure to open, which is how a wrong passphrase is detected.
     */
    private static boolean opens(String file, String passphrase) {
        try {
            new PKCS12Reader(file, passphrase);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void writesPKCS12ReadBack() throws Exception {
        SSLKey key = new SSLKey(leafKey.getPrivate());
        String fromPem = newFile();
        // The PEM overload takes the leaf PEM, the CA PEM, the key and the passphrase.
        new PKCS12Generator(fromPem).generatePKCS12(leaf.getPem(), inter.getPem(), key, "pem pass");
        assertReads(fromPem, "pem pass", leaf, inter);

        String withCa = newFile();
        new PKCS12Generator(withCa).generatePKCS12(key, leaf, inter, "ca pass");
        assertReads(withCa, "ca pass", leaf, inter);

        String withChain = newFile();
        // The chain list starts with the leaf itself, yet the read-back chain is leaf, inter,
        // root, with the leaf not repeated.
        new PKCS12Generator(withChain).generatePKCS12(key, leaf, Arrays.asList(leaf, inter, root), "chain pass");
        PKCS12Reader r = assertReads(withChain, "chain pass", leaf, inter, root);
        assertEquals(root, r.getTrustAnchor());
        assertFalse(opens(withChain, "wrong pass"));
    }

    @Test
    public void refusesBadPassphrasesKeysAndFiles() throws Exception {
        SSLKey key = new SSLKey(leafKey.getPrivate());
        String file = newFile();
        // Null, empty, a passphrase with a tab, and one with a non-ASCII letter are each refused,
        // and the check below shows no file was created.
        for (String passphrase : new String[] { null, "", "tab\there", "caf\u00e9" }) {
            try {
                new PKCS12Generator(file).generatePKCS12(key, leaf, Arrays.asList(inter), passphrase);
                fail(passphrase);
            } catch (CryptoException expected) {
            }
        }
        assertFalse(new File(file).exists());
        String[] cases = { file, "/no/such/folder/out.p12" };
        // The pairs test the path and the key separately: the first writes to a valid path with
        // the root's private key, which does not match the leaf; the second uses the right key
        // with a folder that does not exist.
        SSLKey[] keys = { new SSLKey(rootKey.getPrivate()), key };
        for (int i = 0; i < cases.length; i++) {
            try {
                new PKCS12Generator(cases[i]).generatePKCS12(keys[i], leaf, inter, "pass");
                fail(cases[i]);
            } catch (CryptoException expected) {
            }
        }
        // The mismatched key is refused before anything is written, so the file is still absent.
        assertFalse(new File(file).exists());
    }

    @Test
    public void changesPassphrase() throws Exception {
        String file = newFile();
        PKCS12Generator generator = new PKCS12Generator(file);
        generator.generatePKCS12(new SSLKey(leafKey.getPrivate()), leaf, Arrays.asList(inter, root), "old pass");
        generator.changePassphrase("old pass", "new pass");
        assertReads(file, "new pass", leaf, inter, root);
        assertFalse(opens(file, "old pass"));
        assertFalse(new File(file + "_copy").exists());

        // a failure to write leaves the file as it was
        byte[] before = Files.readAllBytes(new File(file).toPath());
        try {
            // A null new passphrase raises KeyException, not CryptoException.
            generator.changePassphrase("new pass", null);
            fail();
        } catch (KeyException expected) {
        }
        assertArrayEquals(before, Files.readAllBytes(new File(file).toPath()));
        assertTrue(opens(file, "new pass"));
        assertFalse(new File(file + "_copy").exists());
        try {
            // The old passphrase no longer opens the file, so the change is refused.
            generator.changePassphrase("old pass", "other pass");
            fail();
        } catch (CryptoException expected) {
        }
        try {
            // Changing the passphrase of a file that was never written fails.
            new PKCS12Generator(newFile()).changePassphrase("a", "b");
            fail();
        } catch (CryptoException expected) {
        }
    }
}

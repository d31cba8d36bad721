/*
 * Checks TrustStore, which keeps trusted certificates as files in a folder and hands out a string
 * key for each. Tests add, list, fetch and remove certificates through two instances on the same
 * folder. They also check how unknown keys, unreadable files and paths that cannot be folders are
 * handled.
 */
package com.briritix.crypto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briritix.TestCerts;
import com.briritix.crypto.x509.SSLCertificate;

public class TrustStoreTest {
    /**
     * A new temporary folder for each test, deleted afterwards, so stores never share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SSLCertificate root(String name) throws Exception {
        return new SSLCertificate(TestCerts.root(name, TestCerts.keyPair("EC")));
    }

    @Test
    public void addListGetAndRemoveTrustedCertificates() throws Exception {
        File dir = new File(tmp.getRoot(), "nested/trust");
        // The constructor creates the folder and its missing parents.
        TrustStore store = new TrustStore(dir.getPath());
        assertTrue(dir.isDirectory());
        assertTrue(store.getCertificateKeys().isEmpty());

        SSLCertificate one = root("CN=Trusted One");
        SSLCertificate two = root("CN=Trusted Two");
        String k1 = store.addCertificate(one);
        String k2 = store.addCertificate(two);
        assertNotEquals(k1, k2);
        // A copy with the same DER bytes returns the existing key instead of making a second
        // entry, so the count stays at two.
        assertEquals(k1, store.addCertificate(new SSLCertificate(one.getDERBytes())));
        assertEquals(2, store.getCertificateKeys().size());
        assertEquals(one, store.getCertificate(k1));

        // A second instance on the same folder sees what the first wrote, and the first then sees
        // the removal made through the second.
        TrustStore again = new TrustStore(dir.getPath());
        assertEquals(two, again.getCertificate(k2));
        again.removeKey(k1);
        assertEquals(Collections.singleton(k2), store.getCertificateKeys());
        assertNull(store.getCertificate(k1));
    }

    @Test
    public void unknownKeysAndBadFolders() throws Exception {
        File dir = tmp.newFolder();
        TrustStore store = new TrustStore(dir.getPath());
        assertNull(store.getCertificate("no-such-key"));
        try {
            // Removing a key that is not there throws, unlike getCertificate, which returns null.
            store.removeKey("no-such-key");
            fail("removed an unknown key");
        } catch (IOException expected) {
        }
        // an unreadable entry is no certificate
        Files.write(new File(dir, "brokencert.pem").toPath(), "junk".getBytes());
        // The key is the file name with its "cert.pem" ending dropped, so "brokencert.pem" gives
        // "broken"; a file that does not parse is still listed but fetches as null.
        assertEquals(Collections.singleton("broken"), store.getCertificateKeys());
        assertNull(store.getCertificate("broken"));
        store.addCertificate(root("CN=Trusted Three"));
        assertEquals(2, store.getCertificateKeys().size());

        String file = TestCerts.file(".txt", new byte[1]).getPath();
        // A path to a regular file, and one that would need a folder under that file, both fail
        // with IOException.
        for (String bad : new String[] { file, file + "/under/a/file" }) {
            try {
                new TrustStore(bad);
                fail("accepted " + bad);
            } catch (IOException expected) {
            }
        }
    }
}

package com.briritix.crypto.swig;

import static org.junit.Assert.*;

import com.briritix.TestCerts;
import com.briritix.crypto.swig.CAPIUtil.CAPIStore;
import com.briritix.crypto.x509.SSLCertificate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** CAPIUtil over the stand-in certificate store that surefire names by BRIRITIX_CAPI_STORE_ROOT. */
public class CAPIUtilTest {
    /**
     * Set by fillStore and read by the tests to compare encodings and build expected URIs.
     */
    static X509Certificate root, alice, bob, server, other;

    /** Fills the store: CurrentUser/Root {root}, CurrentUser/My {alice + key, bob}, LocalMachine/My {server + key, other}. */
    public static void fillStore() throws Exception {
        // A missing variable fails setup before any file is touched.
        String dir = System.getenv("BRIRITIX_CAPI_STORE_ROOT");
        assertNotNull("BRIRITIX_CAPI_STORE_ROOT must be set (pom.xml, surefire)", dir);
        Path base = new File(dir).toPath();
        if (Files.exists(base)) {
            try (Stream<Path> s = Files.walk(base)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when its own delete runs; this clears the previous contents, including the
                // base folder itself.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // One pair signs every certificate and is also each certificate's subject key.
        KeyPair pair = TestCerts.keyPair("EC");
        root = TestCerts.root("CN=CAPI Root", pair);
        alice = TestCerts.cert("CN=Alice,O=Briritix", pair.getPublic(), root, pair.getPrivate(), false);
        bob = TestCerts.cert("CN=Bob", pair.getPublic(), root, pair.getPrivate(), false);
        server = TestCerts.cert("CN=Server", pair.getPublic(), root, pair.getPrivate(), false);
        other = TestCerts.cert("CN=Other", pair.getPublic(), root, pair.getPrivate(), false);
        byte[] key = TestCerts.pem(pair.getPrivate()).getBytes(StandardCharsets.US_ASCII);
        // PEM and DER files are mixed so that both encodings are read from a store.
        write(base.resolve("CurrentUser/Root/root.pem"), TestCerts.pem(root).getBytes(StandardCharsets.US_ASCII));
        write(base.resolve("CurrentUser/My/alice.der"), alice.getEncoded());
        // Only the certificates with a .key file beside them are expected back from the
        // private-key listings.
        write(base.resolve("CurrentUser/My/alice.key"), key);
        write(base.resolve("CurrentUser/My/bob.pem"), TestCerts.pem(bob).getBytes(StandardCharsets.US_ASCII));
        write(base.resolve("LocalMachine/My/other.der"), other.getEncoded());
        write(base.resolve("LocalMachine/My/server.pem"), TestCerts.pem(server).getBytes(StandardCharsets.US_ASCII));
        write(base.resolve("LocalMachine/My/server.key"), key);
    }

    private static void write(Path file, byte[] data) throws Exception {
        // Creates the missing location and store folders before each write.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** The URI the store gives a certificate: location, store and lower-case SHA-1 thumbprint. */
    public static String uri(String location, String store, X509Certificate cert) throws Exception {
        StringBuilder s = new StringBuilder("capi://" + location + "/" + store + "/");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            // %02x keeps leading zeros, so every byte gives exactly two digits and the thumbprint
            // is always 40 characters.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /**
     * Maps each listed certificate to the URI CAPIUtil gives it, so whole lists compare with one
     * equals.
     */
    private static List<String> uris(List<SSLCertificate> certs) throws Exception {
        List<String> result = new ArrayList<>();
        for (SSLCertificate c : certs) {
            result.add(CAPIUtil.getCAPIURI(c));
        }
        return result;
    }

    /**
     * Runs once before the tests; every test reads what it wrote.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        fillStore();
    }

    @Test
    public void listStore() throws Exception {
        // The trust-anchor container lists CurrentUser/Root.
        List<SSLCertificate> roots = CAPIUtil.getCertificatesFromStore(CAPIStore.CERT_STORE_CONTAINER_TA);
        assertEquals(1, roots.size());
        assertArrayEquals(root.getEncoded(), roots.get(0).getDERBytes());
        assertEquals(List.of(uri("CurrentUser", "Root", root)), uris(roots));

        // A null store selects CurrentUser/My and lists both certificates there, with or without a
        // key.
        List<SSLCertificate> my = CAPIUtil.getCertificatesFromStore(null);
        assertEquals(List.of(uri("CurrentUser", "My", alice), uri("CurrentUser", "My", bob)), uris(my));
        assertEquals("CN=Bob", my.get(1).getSubjectDN());
    }

    @Test
    public void missingOrEmptyStoreIsEmpty() throws Exception {
        // The first call finds no folder for the untrusted store; the second runs after
        // CurrentUser/Disallowed exists but is empty, and must still give an empty list.
        assertTrue(CAPIUtil.getCertificatesFromStore(CAPIStore.CERT_STORE_CONTAINER_UNTRUSTED).isEmpty());
        Files.createDirectories(new File(System.getenv("BRIRITIX_CAPI_STORE_ROOT"), "CurrentUser/Disallowed").toPath());
        assertTrue(CAPIUtil.getCertificatesFromStore(CAPIStore.CERT_STORE_CONTAINER_UNTRUSTED).isEmpty());
    }

    @Test
    public void listIdentitiesWithPrivateKey() throws Exception {
        // Only certificates with a key come back: one from CurrentUser/My and one from
        // LocalMachine/My.
        assertEquals(List.of(uri("CurrentUser", "My", alice)), uris(CAPIUtil.getUserCertificatesWithPrivateKey()));
        List<SSLCertificate> machine = CAPIUtil.getLocalMachineCertificatesWithPrivateKey();
        assertEquals(List.of(uri("LocalMachine", "My", server)), uris(machine));
        assertArrayEquals(server.getEncoded(), machine.get(0).getDERBytes());
    }

    @Test
    public void findByURI() throws Exception {
        String uri = uri("LocalMachine", "My", other);
        assertTrue(CAPIUtil.isCAPIURI(uri));
        SSLCertificate found = CAPIUtil.getCertificateWithCAPIURI(uri);
        assertArrayEquals(other.getEncoded(), found.getDERBytes());
        assertEquals(uri, CAPIUtil.getCAPIURI(found));
        // The same thumbprint in upper case still finds the certificate, so hex matching ignores
        // case.
        String upper = "capi://LocalMachine/My/" + uri.substring(uri.lastIndexOf('/') + 1).toUpperCase();
        assertArrayEquals(other.getEncoded(), CAPIUtil.getCertificateWithCAPIURI(upper).getDERBytes());
        // A certificate built from raw bytes rather than taken from a store has no URI, even
        // though its bytes match a stored one.
        assertNull(CAPIUtil.getCAPIURI(new SSLCertificate(other.getEncoded())));
    }

    @Test
    public void uriForm() throws Exception {
        String hex = uri("CurrentUser", "My", alice).substring("capi://CurrentUser/My/".length());
        // The rejected forms are an unknown location, a missing store, ".." as the store, 39 and
        // 41 hex digits, a non-hex digit, another scheme and the empty string.
        for (String bad : new String[] { "capi://Elsewhere/My/" + hex, "capi://CurrentUser/" + hex,
                "capi://CurrentUser/../" + hex, "capi://CurrentUser/My/" + hex.substring(1),
                "capi://CurrentUser/My/" + hex + "0", "capi://CurrentUser/My/" + hex.substring(1) + "g",
                "file://CurrentUser/My/" + hex, "" }) {
            assertFalse(bad, CAPIUtil.isCAPIURI(bad));
            // Looking up a malformed URI gives null instead of throwing.
            assertNull(bad, CAPIUtil.getCertificateWithCAPIURI(bad));
        }
        // Well formed but not there: another store, an unknown thumbprint.
        assertNull(CAPIUtil.getCertificateWithCAPIURI("capi://CurrentUser/Root/" + hex));
        assertNull(CAPIUtil.getCertificateWithCAPIURI("capi://CurrentUser/My/" + "0".repeat(40)));
        assertNull(CAPIUtil.getCertificateWithCAPIURI("capi://CurrentUser/Nowhere/" + hex));
    }
}

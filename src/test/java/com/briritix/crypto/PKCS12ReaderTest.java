/*
 * Checks PKCS12Reader against PKCS#12 files that the JDK writes at test time, each holding an RSA
 * key and a two-certificate chain built once in a static block. The helper p12 stores one key
 * entry under a chosen alias and passphrase in a temp file and returns its path. Each test opens
 * that path with or without the passphrase, then checks the file type, aliases, certificates, key,
 * PEM export and error cases. The command-line entry point runs with System.out swapped for a
 * buffer so its printed text can be asserted.
 */
package com.briritix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.PKCS12Reader.PKCS12FileType;
import com.briritix.crypto.x509.SSLCertificate;

public class PKCS12ReaderTest {
    /**
     * Built once for the whole class; the user certificate is signed with the root's private key
     * and names the root as issuer, so the two form a chain ending at the root.
     */
    private static final KeyPair rootKeys, userKeys;
    private static final X509Certificate root, user;
    static {
        try {
            rootKeys = TestCerts.keyPair("RSA");
            userKeys = TestCerts.keyPair("RSA");
            root = TestCerts.root("CN=P12 Root", rootKeys);
            user = TestCerts.cert("CN=P12 User", userKeys.getPublic(), root, rootKeys.getPrivate(), false);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failure in key or
            // certificate generation is wrapped and surfaces as a class-load error.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A .p12 file made with the JDK holding the key under alias with its chain. */
    static String p12(String pass, String alias, KeyPair keys, Certificate... chain) throws Exception {
        // Loading with null input creates an empty store; setKeyEntry throws on a store that was
        // never loaded.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key is protected with the same passphrase as the store, so one passphrase opens
        // both; the chain starts with the key's own certificate, as in user then root.
        ks.setKeyEntry(alias, keys.getPrivate(), pass.toCharArray(), chain);
        File f = File.createTempFile("test", ".p12");
        // Removed when the JVM exits, so repeated calls leave no files behind.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, pass.toCharArray());
        }
        return f.getPath();
    }

    /**
     * With the right passphrase the reader reports DECRYPTED and iterates its aliases. It gives
     * the certificate for the one alias or by default, returns null for an unknown alias, and
     * yields the same private key bytes that were stored.
     */
    @Test
    public void readsAFileWithItsPassphrase() throws Exception {
        String file = p12("secret", "my key", userKeys, user, root);
        PKCS12Reader r = new PKCS12Reader(file, "secret");
        assertEquals(PKCS12FileType.DECRYPTED, r.getFileType());
        assertArrayEquals(new String[] { "my key" }, r.getFriendlyNames());
        List<String> names = new ArrayList<>();
        for (String alias : r) {
            names.add(alias);
        }
        assertEquals(1, r.getEntryCount());
        assertEquals("[my key]", names.toString());
        assertEquals(new SSLCertificate(user), r.getCertificate("my key"));
        assertEquals(new SSLCertificate(user), r.getCertificate());
        assertNull(r.getCertificate("other"));
        assertArrayEquals(userKeys.getPrivate().getEncoded(), r.getPrivateKey().getEncoded());
        // Two certificates, matching the user-then-root chain given to p12.
        assertEquals(2, r.getFirstCertificateChain().length);
        assertEquals(new SSLCertificate(root), r.getTrustAnchor());
        // Once decrypted, the basic information is the certificate's subject, not the alias.
        assertEquals("CN=P12 User", r.getBasicInformation());
        assertEquals(file + "<decrypted>", r.toString());
    }

    /**
     * getPEM writes the private key and then the chain in stored order.
     */
    @Test
    public void pemHoldsKeyCertificateAndChain() throws Exception {
        PKCS12Reader r = new PKCS12Reader(p12("secret", "k", userKeys, user, root), "secret");
        String pem = r.getPEM("");
        assertTrue(pem, pem.contains("PRIVATE KEY-----"));
        // Splitting with limit -1 keeps trailing empty pieces, so 3 pieces means exactly two
        // certificate blocks.
        assertEquals(3, pem.split("-----BEGIN CERTIFICATE-----", -1).length);
        // The user certificate's PEM must come before the root's, in the order of the stored
        // chain.
        assertTrue(pem.indexOf(new SSLCertificate(user).getPem()) < pem.indexOf(new SSLCertificate(root).getPem()));
    }

    /**
     * Covers each file state and the exception that goes with the operations it cannot support.
     */
    @Test
    public void fileStates() throws Exception {
        String file = p12("secret", "my key", userKeys, user, root);
        // The one-argument constructor opens an encrypted file without failing, but cannot read
        // past the aliases.
        PKCS12Reader locked = new PKCS12Reader(file);
        assertEquals(PKCS12FileType.NOT_DECRYPTED, locked.getFileType());
        // Without decryption no certificate is available, so the basic information is the alias
        // rather than a subject.
        assertEquals("my key", locked.getBasicInformation());
        assertNull(locked.getTrustAnchor());
        try {
            locked.getPEM("");
            fail("exported an undecrypted file");
        } catch (IOException expected) {
        }
        try {
            // A wrong passphrase fails in the constructor, not on a later call.
            new PKCS12Reader(file, "wrong");
            fail("opened with a wrong passphrase");
        } catch (IOException expected) {
        }

        // Valid from ten days ago until one day ago, so it has already expired when the file is
        // read.
        X509Certificate old = TestCerts.cert("CN=Old", userKeys.getPublic(), root, rootKeys.getPrivate(), false,
                new Date(System.currentTimeMillis() - 10 * TestCerts.DAY), new Date(System.currentTimeMillis() - TestCerts.DAY), null);
        PKCS12Reader expired = new PKCS12Reader(p12("pw", "old", userKeys, old, root), "pw");
        // A decryptable file whose certificate is out of date is reported as EXPIRED instead of
        // DECRYPTED, and its subject is still given.
        assertEquals(PKCS12FileType.EXPIRED, expired.getFileType());
        assertEquals("CN=Old", expired.getBasicInformation());

        KeyStore certOnly = KeyStore.getInstance("PKCS12");
        certOnly.load(null, null);
        // A store holding only a certificate entry and no private key.
        certOnly.setCertificateEntry("root", root);
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        certOnly.store(p12, "pw".toCharArray());
        try {
            // Opening succeeds; only the export fails, since there is no key to write.
            new PKCS12Reader(TestCerts.file(".p12", p12.toByteArray()).getPath(), "pw").getPEM("");
            fail("exported a file without a key");
        } catch (IOException expected) {
        }

        String junk = TestCerts.file(".p12", "not a p12 file".getBytes()).getPath();
        // Without a passphrase an unparseable file yields a reader of type INVALID instead of an
        // exception, while the two-argument constructor below throws.
        PKCS12Reader invalid = new PKCS12Reader(junk);
        assertEquals(PKCS12FileType.INVALID, invalid.getFileType());
        assertEquals("<Invalid PKCS#12 File>", invalid.getBasicInformation());
        try {
            new PKCS12Reader(junk, "pw");
            fail("opened an invalid file");
        } catch (IOException expected) {
        }
    }

    /**
     * validateP12Passphrase returns null for an acceptable passphrase and otherwise a message;
     * empty and null share one message, and a refused character is quoted in it.
     */
    @Test
    public void passphraseRules() {
        assertEquals("Passphrase must not be empty", PKCS12Reader.validateP12Passphrase(""));
        assertEquals("Passphrase must not be empty", PKCS12Reader.validateP12Passphrase(null));
        assertEquals("Passphrase cannot contain '\t'", PKCS12Reader.validateP12Passphrase("a\tb"));
        // A non-ASCII letter is refused just as the tab is, while spaces and a tilde pass.
        assertEquals("Passphrase cannot contain '\u00e9'", PKCS12Reader.validateP12Passphrase("caf\u00e9"));
        assertNull(PKCS12Reader.validateP12Passphrase("a good ~ one"));
    }

    /**
     * main prints each alias with the subject of its certificate, prints usage when given only a
     * file, and reports a file it cannot parse.
     */
    @Test
    public void commandLineListsAliasesAndSubjects() throws Exception {
        String file = p12("secret", "my key", userKeys, user, root);
        String out = run(file, "secret");
        assertTrue(out, out.contains("alias: my key"));
        assertTrue(out, out.contains("  cert : CN=P12 User"));
        assertTrue(run(file).startsWith("usage:"));
        String junk = TestCerts.file(".p12", "not a p12 file".getBytes()).getPath();
        out = run(junk, "secret");
        assertTrue(out, out.contains(junk + " does not appear to be valid PKCS#12"));
    }

    private static String run(String... args) {
        // System.out is global, so it is restored in finally even when main throws; otherwise
        // later output in the JVM would land in this buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            PKCS12Reader.main(args);
        } finally {
            System.setOut(saved);
        }
        // Decoded with the platform default charset, the same one the PrintStream used to encode.
        return buf.toString();
    }
}

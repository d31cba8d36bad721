/*
 * Checks revocation and path building against two servers started once for the class on loopback:
 * an in-memory LDAP directory and an HTTP server that serves the root's CRL at a single path. The
 * setup makes an EC root and an intermediate signed by it, stores the root's CRL and the
 * intermediate certificate in the directory, and each test then issues fresh leaves and passes
 * them to CertificateVerifier or PathGenerator. Results are read back through VerifyResult
 * statuses, CRL locations and retrieval URLs. The directory is shared state: the first test adds
 * the intermediate's CRL and deletes it again, and the path test adds a cross-certificate entry.
 */
package com.briritix.crypto.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.PathGenerator;
import com.briritix.crypto.x509.CertVerificationUtils;
import com.briritix.crypto.x509.CertVerificationUtils.CertCrlLocation;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.SSLCertificate;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/** Revocation checks against an LDAP directory and an HTTP server on loopback. */
public class CrlVerificationTest {
    /**
     * Each name is both a certificate subject and a base DN of the directory, so every
     * certificate's entry sits at its own subject name.
     */
    private static final String ROOT = "CN=CRL Root", INTER = "CN=CRL Intermediate", CROSS = "CN=CRL Cross";
    private static InMemoryDirectoryServer ldap;
    private static HttpServer http;
    /**
     * Both servers listen on this address at port 0, so the LDAP port and the HTTP base URL are
     * only known after startServers has run.
     */
    private static String host = "127.0.0.1", httpBase;
    private static int port;
    private static KeyPair rootKeys, interKeys;
    /**
     * r and i are the raw root and intermediate certificates, and root and inter wrap them as
     * SSLCertificate for the verifier API.
     */
    private static X509Certificate r, i;
    private static SSLCertificate root, inter;

    @BeforeClass
    public static void startServers() throws Exception {
        // Each of the three names is a base DN, so entries can be added directly at those names
        // without any parent entries.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT, INTER, CROSS);
        // With no schema, the server takes the ";binary" attributes and the bare "top" object
        // class from entry() without schema checks.
        config.setSchema(null);
        // Port 0 lets the system choose a free port, which getListenPort then reads back.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(host), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        port = ldap.getListenPort();

        rootKeys = TestCerts.keyPair("EC");
        interKeys = TestCerts.keyPair("EC");
        r = TestCerts.root(ROOT, rootKeys);
        // The intermediate is signed with the root's private key, so the root is its issuer when a
        // chain is built.
        i = TestCerts.cert(INTER, interKeys.getPublic(), r, rootKeys.getPrivate(), true);
        root = new SSLCertificate(r);
        inter = new SSLCertificate(i);
        // The root CRL is encoded once and shared by the HTTP handler and the root's directory
        // entry.
        byte[] rootCrl = TestCerts.crl(r, rootKeys.getPrivate()).getEncoded();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        // Only the path "/root.crl" gets 200 and the CRL bytes; any other path gets 404, and a
        // length of -1 means no response body, so "none.crl" in the HTTP test yields a failed
        // fetch.
        http.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/root.crl");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? rootCrl.length : -1);
            if (found) {
                exchange.getResponseBody().write(rootCrl);
            }
            exchange.close();
        });
        http.start();
        // The base URL ends with "/" so tests can append a file name directly.
        httpBase = "http://" + host + ":" + http.getAddress().getPort() + "/";

        // The root entry carries the same CRL under both the authority and the certificate
        // revocation list attributes.
        ldap.add(entry(ROOT, "authorityRevocationList;binary", rootCrl, "certificateRevocationList;binary", rootCrl));
        // At first only the intermediate's certificate is stored; its CRL is added inside the
        // directory test.
        ldap.add(entry(INTER, "cACertificate;binary", i.getEncoded()));
    }

    @AfterClass
    public static void stopServers() {
        // shutDown(true) also closes open connections, and stop(0) does not wait for running
        // exchanges.
        ldap.shutDown(true);
        http.stop(0);
    }

    /**
     * The varargs must alternate a String attribute name and a byte[] value, e.g. entry(ROOT,
     * "a;binary", x, "b;binary", y) adds two attributes.
     */
    private static Entry entry(String dn, Object... attributes) {
        Entry e = new Entry(dn);
        e.addAttribute("objectClass", "top");
        for (int n = 0; n < attributes.length; n += 2) {
            e.addAttribute((String) attributes[n], (byte[]) attributes[n + 1]);
        }
        return e;
    }

    /**
     * The leaf is valid from one day ago to 30 days ahead, so it is current while the tests run;
     * crlUrl goes to TestCerts as the distribution point, and tests pass null when CRLs should
     * come from the configured directory.
     */
    private static X509Certificate leaf(String subject, X509Certificate issuer, KeyPair signer, String crlUrl) throws Exception {
        long now = System.currentTimeMillis();
        return TestCerts.cert(subject, TestCerts.keyPair("EC").getPublic(), issuer, signer.getPrivate(), false,
                new Date(now - TestCerts.DAY), new Date(now + 30 * TestCerts.DAY), crlUrl);
    }

    /**
     * The root is the only trust anchor, and the final true asks for revocation checks; others
     * supplies intermediates and may be null.
     */
    private static VerifyResult verify(CertificateVerifier v, X509Certificate cert, List<SSLCertificate> others) throws Exception {
        return v.verifyCertificate(new SSLCertificate(cert), Arrays.asList(root), others, true);
    }

    /**
     * Joins the location string of each CRL in getCRLs order, each followed by ";".
     */
    private static String locations(VerifyResult vr) {
        StringBuilder s = new StringBuilder();
        for (CRLInfo c : vr.getCRLs()) {
            s.append(CertCrlLocation.getLocString(c.getLocVal())).append(';');
        }
        return s.toString();
    }

    @Test
    public void verifyWithCrlsFromTheConfiguredDirectory() throws Exception {
        // Both leaves are signed with the intermediate key; only the revoked leaf's serial goes
        // into the intermediate CRL built next.
        X509Certificate good = leaf("CN=Good Leaf", i, interKeys, null), revoked = leaf("CN=Revoked Leaf", i, interKeys, null);
        byte[] interCrl = TestCerts.crl(i, interKeys.getPrivate(), revoked.getSerialNumber()).getEncoded();
        // The verifier is built with this directory's host and port, so adding the attribute is
        // what makes the intermediate's CRL available to it.
        ldap.modify(INTER, new Modification(ModificationType.ADD, "certificateRevocationList;binary", interCrl));
        CertificateVerifier v = new CertificateVerifier(host, port);

        VerifyResult ok = verify(v, good, Arrays.asList(inter));
        assertTrue(ok.toString(), ok.wasVerified());
        // Index 0 is the leaf and index 1 the intermediate; the two CRLs are the intermediate's
        // one covering the leaf and the root's one covering the intermediate.
        assertEquals(CertificateInfo.crlChecked, ok.getCertificateInfo(0).getStatus());
        assertEquals(CertificateInfo.crlChecked, ok.getCertificateInfo(1).getStatus());
        assertFalse(CertVerificationUtils.isVerifyFailCrlCheckNotDone(ok) || ok.isCertRevoked() || ok.revocationMissing());
        assertEquals(2, ok.getCRLs().size());
        assertEquals("- Configured LDAP Directory;- Configured LDAP Directory;", locations(ok));
        // The retrieval URL is made from the directory host and port, the issuer DN and the
        // attribute name.
        assertEquals("ldap://" + host + ":" + port + "/" + INTER + "?certificateRevocationList;binary",
                ok.getRetrieveStatusValue(0).getUrl());

        VerifyResult bad = verify(v, revoked, Arrays.asList(inter));
        assertFalse(bad.wasVerified());
        assertTrue(bad.isCertRevoked() && bad.getCertificateInfo(0).getIsRevoked());
        assertEquals(CertificateInfo.crlChecked, bad.getCertificateInfo(0).getStatus());
        assertEquals("certificate revoked", bad.getVerifyFailures().get(0).getErrorString());
        // Revocation counts as a serious failure, yet checkWithoutCRlChek still verifies the
        // result, so the chain itself is sound.
        assertTrue(CertVerificationUtils.isVerifyFailSerious(new SSLCertificate(revoked), bad));
        assertTrue(CertVerificationUtils.checkWithoutCRlChek(bad).wasVerified());

        // Without revocation checks nothing is fetched or checked.
        VerifyResult unchecked = v.verifyCertificate(new SSLCertificate(revoked), Arrays.asList(root), Arrays.asList(inter), false);
        assertTrue(unchecked.wasVerified() && unchecked.getRetrieveStatusValues().isEmpty());
        assertNull(unchecked.getCRLs());
        assertEquals(CertificateInfo.notChecked, unchecked.getCertificateInfo(0).getStatus());

        // Once the attribute is deleted the leaf's CRL cannot be fetched; its retrieval status is
        // 1, where a successful fetch in the HTTP test reports 0.
        ldap.modify(INTER, new Modification(ModificationType.DELETE, "certificateRevocationList;binary"));
        VerifyResult missing = verify(v, good, Arrays.asList(inter));
        assertTrue(missing.revocationMissing() && missing.failed());
        assertTrue(CertVerificationUtils.isVerifyFailCrlCheckNotDone(missing));
        // A missing CRL fails verification but, unlike the revoked case, is not a serious failure.
        assertFalse(CertVerificationUtils.isVerifyFailSerious(new SSLCertificate(good), missing));
        assertEquals(CertificateInfo.notChecked, missing.getCertificateInfo(0).getStatus());
        assertEquals("unable to get certificate CRL", missing.getVerifyFailures().get(0).getErrorString());
        assertEquals(1, missing.getRetrieveStatusValue(0).getStatus());
    }

    @Test
    public void verifyWithACrlFromAnHttpDistributionPoint() throws Exception {
        // No directory is configured here, so CRLs can come only from the leaf's distribution
        // point.
        CertificateVerifier v = new CertificateVerifier();
        // The leaf is issued directly by the root, so no intermediates are passed and exactly one
        // CRL is fetched.
        VerifyResult ok = verify(v, leaf("CN=HTTP Leaf", r, rootKeys, httpBase + "root.crl"), null);
        assertTrue(ok.toString(), ok.wasVerified());
        assertEquals(1, ok.getRetrieveStatusValues().size());
        assertEquals(httpBase + "root.crl", ok.getRetrieveStatusValues().get(0).getUrl());
        assertEquals(0, ok.getRetrieveStatusValues().get(0).getStatus());
        assertEquals("- HTTP;", locations(ok));
        assertEquals(ok.getCRLs().get(0).getCRL().getIssuerDN(), root.getSubjectDN());

        // "none.crl" hits the 404 branch of the handler, so the fetch status is 1 and no CRL is
        // kept.
        VerifyResult notFound = verify(v, leaf("CN=HTTP Leaf", r, rootKeys, httpBase + "none.crl"), null);
        assertTrue(notFound.revocationMissing() && !notFound.wasVerified());
        assertEquals(1, notFound.getRetrieveStatusValues().get(0).getStatus());
        assertNull(notFound.getCRLs());

        // An ldap:// distribution point names its own directory.
        String url = "ldap://" + host + ":" + port + "/" + ROOT.replace(" ", "%20") + "?certificateRevocationList;binary";
        VerifyResult fromUrl = verify(v, leaf("CN=LDAP Leaf", r, rootKeys, url), null);
        assertTrue(fromUrl.toString(), fromUrl.wasVerified());
        assertEquals("- LDAP;", locations(fromUrl));
    }

    @Test
    public void buildAPathThroughTheDirectory() throws Exception {
        X509Certificate leaf = leaf("CN=Directory Leaf", i, interKeys, null);
        // No intermediates are passed, so PathGenerator, given host and port, has to fetch the
        // intermediate from its directory entry.
        PathGenerator pg = new PathGenerator(new SSLCertificate(leaf), null, Arrays.asList(root), host, port);
        assertTrue(pg.isTrusted());
        assertEquals(Arrays.asList(new SSLCertificate(leaf), inter, root), pg.getChain());
        VerifyResult vr = new CertificateVerifier(host, port).verifyCertificate(new SSLCertificate(leaf), Arrays.asList(root), null, false);
        // Index 1 is the intermediate, fetched from the directory because none was supplied.
        assertEquals("- Configured LDAP Directory", CertCrlLocation.getLocString(vr.getCertificateInfo(1).getLocVal()));

        // An intermediate found only in a certificate pair; without a directory no path.
        KeyPair crossKeys = TestCerts.keyPair("EC");
        // The cross CA is signed by the root key and stored only as the issued-to half of a pair,
        // with no reverse half.
        SSLCertificate cross = new SSLCertificate(TestCerts.cert(CROSS, crossKeys.getPublic(), r, rootKeys.getPrivate(), true));
        ldap.add(entry(CROSS, "crossCertificatePair;binary", new CertificatePair(cross, null).getDERBytes()));
        SSLCertificate crossLeaf = new SSLCertificate(leaf("CN=Cross Leaf", cross.getCertificate(), crossKeys, null));
        vr = new CertificateVerifier(host, port).verifyCertificate(crossLeaf, Arrays.asList(root), null, false);
        assertTrue(vr.toString(), vr.wasVerified());
        assertEquals("- Configured LDAP Directory Certificate Pair", CertCrlLocation.getLocString(vr.getCertificateInfo(1).getLocVal()));
        // Without host and port PathGenerator cannot reach the pair entry, so the cross leaf has
        // no trusted path.
        assertFalse(new PathGenerator(crossLeaf, null, Arrays.asList(root)).isTrusted());
    }
}

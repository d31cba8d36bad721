package com.briritix;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates, CRLs and files made for the tests with the JDK and Bouncy Castle alone.
 */
public class TestCerts {
    public static final long DAY = 24L * 3600 * 1000;
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    /** A key pair of "RSA" (2048), "DSA" (2048) or "EC" (P-256). */
    public static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
        if (algorithm.equals("EC")) {
            g.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            g.initialize(2048);
        }
        return g.generateKeyPair();
    }

    public static String signatureAlgorithm(PrivateKey key) {
        return key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
    }

    /**
     * A certificate for subject and its public key, signed with signer under issuer's name (the
     * subject's own name when issuer is null), valid from notBefore to notAfter; a CA with
     * keyCertSign and cRLSign when ca is set; with a CRL distribution point when crlUrl is set.
     */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer,
            boolean ca, Date notBefore, Date notAfter, String crlUrl) throws Exception {
        X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial.incrementAndGet()),
                notBefore, notAfter, new X500Name(subject), key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        if (issuer != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
        }
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            b.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder(signatureAlgorithm(signer)).build(signer)));
    }

    /** A certificate valid from yesterday for a year. */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer, boolean ca) throws Exception {
        return cert(subject, key, issuer, signer, ca, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 365 * DAY), null);
    }

    /** A self-signed CA certificate. */
    public static X509Certificate root(String subject, KeyPair pair) throws Exception {
        return cert(subject, pair.getPublic(), null, pair.getPrivate(), true);
    }

    /** A CRL of issuer, valid from yesterday for a week, revoking the serials given. */
    public static X509CRL crl(X509Certificate issuer, PrivateKey key, BigInteger... revoked) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new Date(now.getTime() - DAY));
        b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        for (BigInteger s : revoked) {
            b.addCRLEntry(s, now, CRLReason.keyCompromise);
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer));
        return new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).build(key)));
    }

    /** The PEM text of certificates, keys, CRLs and other Bouncy Castle or JCA objects. */
    public static String pem(Object... objects) throws IOException {
        StringWriter s = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(s)) {
            for (Object o : objects) {
                w.writeObject(o);
            }
        }
        return s.toString();
    }

    /** A temporary file, deleted when the tests end, holding the bytes. */
    public static File file(String suffix, byte[] data) throws IOException {
        File f = File.createTempFile("test", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return f;
    }
}

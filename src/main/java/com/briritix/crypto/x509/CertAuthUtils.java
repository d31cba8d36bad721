/*
 * Issues X.509 v3 certificates with BouncyCastle. generateCertificate draws a random serial and
 * builds the subject and issuer names. It copies the caller's extensions except the two key
 * identifiers, then adds its own subject key identifier. Next it adds either an authority key
 * identifier from the issuer or, for a self-issued certificate, CA key usage and basic constraints
 * where the caller supplied none. Finally it signs with the issuer key through the "BC" provider,
 * and the caught exception types are rethrown as CryptoException with the original message.
 */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertAuthUtils {
    private static SecureRandom random = new SecureRandom();

    /**
     * The identifier is derived from the issuer's public key alone, so certificates issued by the
     * same key carry the same authority key identifier.
     */
    public static AuthorityKeyIdentifier createAuthKeyIdExt(SSLCertificate issuer) throws CryptoException {
        return CryptoUtils.getInstanceOfX509ExtUtils()
                .createAuthorityKeyIdentifier(issuer.getPublicKey());
    }

    public static SSLCertificate generateCertificate(String subject, PublicKey subjectPk, Extensions additionalExt,
                                         String signMethod, SSLCertificate issuerCertificate,
                                         SSLKey issuerKey, Date startDate, Date endDate) throws CryptoException {
        try {
            BigInteger serial = generateSerial();

            X500Name subjectDN = CryptoUtils.convertStrToX500Name(subject);
            X500Name issuerDN;

            if (issuerCertificate != null) {
                // The issuer's subject exactly as encoded: its display string, parsed again, may put the
                // RDNs in the other order.
                issuerDN = X500Name.getInstance(issuerCertificate.getCertificate().getSubjectX500Principal().getEncoded());
            } else {
                // With no issuer certificate, the issuer name equals the subject, so the result is
                // self-issued. The signature still uses issuerKey (see the signer below), so for
                // such a certificate it must hold the private key matching subjectPk.
                issuerDN = CryptoUtils.convertStrToX500Name(subject);
            }

            JcaX509v3CertificateBuilder certGen =
                    new JcaX509v3CertificateBuilder(issuerDN, serial, startDate, endDate, subjectDN, subjectPk);

            //Copy extensions
            if (additionalExt != null) {
                Enumeration oids = additionalExt.oids();
                while (oids.hasMoreElements()) {
                    try {
                        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.nextElement();
                        Extension ext = additionalExt.getExtension(oid);
                        // Key identifiers from the caller are dropped because they are set below
                        // from the actual keys. An extension whose value fails to parse or add is
                        // left out and the loop moves on.
                        if (!oid.equals(Extension.authorityKeyIdentifier) && !oid.equals(Extension.subjectKeyIdentifier)) {
                            certGen.addExtension(oid, ext.isCritical(), ASN1Primitive.fromByteArray(ext.getExtnValue().getOctets()));
                        }
                    } catch (IllegalArgumentException | IOException e) {
                    }
                }
            }

            certGen.addExtension(Extension.subjectKeyIdentifier, false,
                    CryptoUtils.generateSubjectKeyIdentifier(subjectPk).getParsedValue());

            if (issuerCertificate != null) {
                AuthorityKeyIdentifier authKeyIdExt = createAuthKeyIdExt(issuerCertificate);

                certGen.addExtension(Extension.authorityKeyIdentifier, false, authKeyIdExt);
            } else if (additionalExt == null || additionalExt.getExtension(Extension.keyUsage) == null ||
                    additionalExt.getExtension(Extension.basicConstraints) == null) {
                //add new extensions if appropriate extensions(keyUsage,basicConstraints)
                //list does not contain any of them in additionalExt parameter

                if (additionalExt == null || additionalExt.getExtension(Extension.keyUsage) == null) {
                    KeyUsage usage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);

                    certGen.addExtension(Extension.keyUsage, true, usage);
                }

                if (additionalExt == null || additionalExt.getExtension(Extension.basicConstraints) == null) {
                    BasicConstraints basicConst = new BasicConstraints(true);

                    certGen.addExtension(Extension.basicConstraints, true, basicConst);
                }
            }

            // setProvider("BC") needs a provider with that name installed in Security, such as the
            // one javacryptoJNI registers at class load. signMethod is a JCA signature algorithm
            // name.
            ContentSigner sigGen = new JcaContentSignerBuilder(signMethod).setProvider("BC").build(issuerKey.getPrivateKey());

            X509CertificateHolder certificate = certGen.build(sigGen);

            return new SSLCertificate(certificate.getEncoded());
        } catch (NoSuchAlgorithmException|IllegalStateException|IllegalArgumentException |
                OperatorCreationException |CryptoException | IOException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Ten random bytes are read as a signed two's-complement number, and abs makes it
     * non-negative, so the serial lies between 0 and 2^79. For example, a leading byte of 0xFF
     * gives a negative value that abs turns positive.
     */
    public static BigInteger generateSerial() throws NoSuchAlgorithmException {
        byte[] data = new byte[10];
        random.setSeed(System.currentTimeMillis());
        random.nextBytes(data);

        return new BigInteger(data).abs();
    }
}

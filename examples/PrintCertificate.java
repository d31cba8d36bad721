/*
 * Reads the certificate file named by the first argument and prints one labelled line each for its
 * names, serial, validity, key, signature algorithm and CA flags. It then prints its alternative
 * names and every extension the library can render as text. Extension text may span several lines
 * and is indented under its header.
 */
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;

/**
 * Example: prints what the library reads from a certificate file (DER, PEM or PKCS#7).
 */
public class PrintCertificate {
    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is
        // printed.
        SSLCertificate cert = new SSLCertificate(args[0]);
        System.out.println("Subject:   " + cert.getSubjectDN());
        System.out.println("Issuer:    " + cert.getIssuerDN());
        // BigInteger.toString(16) gives lowercase hex without leading zeros, so a serial of 255
        // prints as "ff".
        System.out.println("Serial:    " + cert.getSerialNumber().toString(16));
        System.out.println("Validity:  " + cert.getNotBefore() + " to " + cert.getNotAfter() + (cert.isValid() ? "" : " (not valid now)"));
        System.out.println("Key:       " + cert.getPublicKeyAlgo() + " " + cert.getPublicKeySize() + " bits, signed with " + cert.getSignatureAlgo());
        System.out.println("CA:        " + cert.isCA() + ", self-signed: " + cert.isSelfSigned());
        if (cert.getSubjectAltNames() != null) { // null for a certificate without extensions
            for (SubjectAltName name : cert.getSubjectAltNames()) {
                System.out.println("Alt name:  " + name.getType() + " " + name.getStringValue());
            }
        }
        X509CryptoExtensions extensions = cert.getExtensions();
        // Each extension id the library knows is asked for in turn. An absent extension returns
        // null text and is skipped, and a null extensions object is treated as if every extension
        // were absent.
        for (X509CryptoExtensions.EXTENSION_OID oid : X509CryptoExtensions.EXTENSION_OID.values()) {
            String text = extensions == null ? null : extensions.getExtension(oid);
            if (text != null) {
                // Every line of the trimmed text gets a four-space indent after the header, so
                // "a\nb" prints as "oid:", then "    a", then "    b".
                System.out.println(oid + ":\n    " + text.trim().replace("\n", "\n    "));
            }
        }
    }
}

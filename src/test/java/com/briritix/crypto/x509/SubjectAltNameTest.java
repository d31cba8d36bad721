/*
 * Tests SubjectAltName and OtherName: building each general name type from text, putting a list of
 * them into a certificate's subject alternative name extension through CryptoUtils, and reading
 * the same list back with equal values and display text. It also checks that values not fitting
 * their type are refused and that unreadable encodings fall back to an unsupported marker.
 * Directory-side other-name types work only while a DsapiAttributeConverter is installed through
 * CryptoUtils, which holds it as shared static state, so the test that sets it clears it in a
 * finally block. The last test pins each CheckerType's label and attribute name in declaration
 * order.
 */
package com.briritix.crypto.x509;

import static com.briritix.crypto.x509.OtherName.OTHER_NAME_TYPE.*;
import static com.briritix.crypto.x509.SubjectAltNameType.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.briritix.TestCerts;
import com.briritix.crypto.CheckerType;

public class SubjectAltNameTest {
    @Test
    public void everyNameTypeGoesIntoACertificateAndReadsBack() throws Exception {
        // Covers every supported general name type, with non-ASCII DNS, URI and service-name
        // values to exercise conversion to ASCII.
        List<SubjectAltName> names = new ArrayList<>();
        names.add(new SubjectAltName(DNS_NAME, "bücher.example"));
        names.add(new SubjectAltName(RFC822_NAME, "a@example.com"));
        names.add(new SubjectAltName(IP_ADDRESS, "10.1.2.3"));
        names.add(new SubjectAltName(IP_ADDRESS, "2001:db8::1"));
        names.add(new SubjectAltName(URI, "http://example.com/äb"));
        names.add(new SubjectAltName(DIRECTORY_NAME, "CN=Dir"));
        // The registered ID is built from the type's integer tag rather than the enum, so that
        // constructor path is covered too.
        names.add(new SubjectAltName(REGISTERED_ID.getIntValue(), "1.2.3.7"));
        // Other names enter the list either through the SubjectAltName constructor or through
        // convertToSubjectAltName, and both must give equal entries.
        names.add(new SubjectAltName(new OtherName(XMPP_ADDR, "j@example.com")));
        names.add(new OtherName(UPN, "u@example.com").convertToSubjectAltName());
        names.add(new SubjectAltName(new OtherName(SRV_NAME, "_xmpp-server.bücher.example")));
        KeyPair k = TestCerts.keyPair("EC");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=San"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + TestCerts.DAY), new X500Name("CN=San"), k.getPublic());
        b.addExtension(CryptoUtils.generateSubjectAltNameExt(names));
        // The certificate is self-signed with an EC key and re-parsed from its DER bytes, so the
        // names are read back from the encoded extension.
        SSLCertificate cert = new SSLCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())).getEncoded());

        // List equality requires the same order and the same values after the round trip.
        assertEquals(names, cert.getSubjectAltNames());
        // The IPv6 address is shown in full uncompressed form, while the Unicode DNS and URI
        // values are shown as they were given.
        assertEquals("[DNS Name: bücher.example, E-mail: a@example.com, IP Address: 10.1.2.3, IP Address: 2001:db8:0:0:0:0:0:1, "
                + "URI: http://example.com/äb, Directory Name: CN=Dir, Registered ID: 1.2.3.7, XMPP Address: j@example.com, "
                + "User Principal Name: u@example.com, Service Name: _xmpp-server.bücher.example]", cert.getSubjectAltNames().toString());
        // The stored DNS name is the punycode form of the Unicode label, and the stored URI
        // percent-encodes non-ASCII characters as their UTF-8 bytes, so ä becomes %C3%A4.
        assertEquals("xn--bcher-kva.example", names.get(0).getName().getName().toString());
        assertEquals("http://example.com/%C3%A4b", names.get(4).getName().getName().toString());
        // Index 7 is the XMPP other name: its tag is the generic OTHER_NAME, while its value text
        // names the specific type.
        assertEquals(OTHER_NAME.getIntValue(), cert.getSubjectAltNamesType(7));
        assertEquals("XMPP Address: j@example.com", cert.getSubjectAltNamesValue(7));
        assertEquals(SRV_NAME, cert.getSubjectAltNames().get(9).getOtherNameType());
    }

    @Test
    public void refusesValuesThatDoNotFitTheirType() {
        // Each row pairs a type with text it must refuse: relative or space-containing URIs, an
        // empty DNS label, a non-ASCII mailbox, incomplete or non-numeric IP addresses, a
        // malformed DN or OID, and types that cannot be built from this text without a converter.
        Object[][] bad = { { URI, "/relative/path" }, { URI, "http://exa mple.com/" }, { DNS_NAME, "a..b" },
                { RFC822_NAME, "ü@example.com" }, { IP_ADDRESS, "10.0.0" }, { IP_ADDRESS, "host" },
                { DIRECTORY_NAME, "no dn" }, { REGISTERED_ID, "x.y" }, { OTHER_NAME, "x" }, { SubjectAltNameType.UNKNOWN, "x" },
                { X400_ADDRESS, "C=x" } };
        for (Object[] b : bad) {
            try {
                new SubjectAltName((SubjectAltNameType) b[0], (String) b[1]);
                fail(b[1].toString());
            } catch (SubjectAltNameException e) {
            }
        }
        // Escapes that are ASCII or no UTF-8 stay as they are.
        assertEquals("ldap://h/cn=a%20b%FF", new SubjectAltName(new GeneralName(GeneralName.uniformResourceIdentifier, "ldap://h/cn=a%20b%FF")).getStringValue());
        // Three octets are no IP address; tag 5 (EDI party name) is not supported.
        assertEquals(SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE,
                new SubjectAltName(new GeneralName(GeneralName.iPAddress, new DEROctetString(new byte[] { 1, 2, 3 }))).getStringValue());
        // Tag 5 falls through to an unknown type, whose display text still carries the unsupported
        // marker.
        SubjectAltName edi = new SubjectAltName(new GeneralName(5, new DERSequence()));
        assertEquals("Unknown Type: " + SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE, edi.toString());
    }

    /** A directory-side converter: text in a SEQUENCE of one UTF8String, read back with the type's name. */
    static final CryptoUtils.DsapiAttributeConverter converter = new CryptoUtils.DsapiAttributeConverter() {
        // Encodes every type's value the same way and ignores the type; decoding prefixes the enum
        // name so the tests can tell which type was decoded.
        public byte[] createASNAttribute(OtherName.OTHER_NAME_TYPE type, String value) {
            try {
                return new DERSequence(new DERUTF8String(value)).getEncoded();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public String decodeASNAttribute(OtherName.OTHER_NAME_TYPE type, byte[] encoded) {
            // Expects the first element to be an ASN.1 string, as the sequences from
            // createASNAttribute and the hand-built ones below all are.
            return type.name() + ":" + ((ASN1String) ASN1Sequence.getInstance(encoded).getObjectAt(0)).getString();
        }
    };

    @Test
    public void otherNamesOfEveryType() throws Exception {
        // These four types need no converter; each must keep its Unicode text and its type when
        // re-read from the general name.
        for (OtherName.OTHER_NAME_TYPE t : Arrays.asList(XMPP_ADDR, UPN, SRV_NAME, MTA_NAME)) {
            OtherName on = new OtherName(t, "x@ü.example");
            assertEquals("x@ü.example", on.getStringValue());
            assertEquals(on.convertToSubjectAltName(), new SubjectAltName(on));
            assertEquals(t, new OtherName(on.convertToSubjectAltName().getName()).getOthernameType());
        }
        // An other name under an OID the enum does not know reads as UNKNOWN and is displayed with
        // the label "unknown".
        GeneralName unknown = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.2.3.9"), new DERTaggedObject(true, 0, new DERUTF8String("val")) }));
        assertEquals(OtherName.OTHER_NAME_TYPE.UNKNOWN, new SubjectAltName(unknown).getOtherNameType());
        assertEquals("unknown = val", new SubjectAltName(unknown).toString());

        // The directory types need the converter.
        for (OtherName.OTHER_NAME_TYPE t : Arrays.asList(CLEARANCE, GLOBAL_DOMAIN_ID, OR_ADDRESS, OtherName.OTHER_NAME_TYPE.UNKNOWN)) {
            // Without a converter installed, building any of these types from text throws
            // OtherNameException.
            try {
                new OtherName(t, "v");
                fail(t.toString());
            } catch (OtherNameException e) {
            }
        }
        // Building from raw bytes needs no converter, and two names made from the same bytes
        // compare equal.
        byte[] raw = new DERSequence(new DERUTF8String("v")).getEncoded();
        assertEquals(0, new OtherName(OR_ADDRESS, raw).compareTo(new OtherName(OR_ADDRESS, raw)));
        // Installs the converter on CryptoUtils; the finally block clears it so later tests run
        // without it.
        CryptoUtils.setDsapiAttrConverter(converter);
        try {
            assertEquals("CLEARANCE:secret", new OtherName(CLEARANCE, "secret").getStringValue());
            assertEquals("GLOBAL_DOMAIN_ID:gdi", new OtherName(GLOBAL_DOMAIN_ID, "gdi").getStringValue());
            // Once a converter exists, X400_ADDRESS text becomes an OR_ADDRESS other name.
            assertEquals("OR Address: OR_ADDRESS:C=x", new SubjectAltName(X400_ADDRESS, "C=x").toString());
            // An MTA name is a SEQUENCE of a global domain ID, decoded through the converter, and
            // a PrintableString; the text shows the MTA name first, then the domain ID.
            byte[] mta = new DERSequence(new ASN1Encodable[] { new DERSequence(new DERUTF8String("gdi")), new DERPrintableString("mta") }).getEncoded();
            assertEquals("MtaName=mta; GlobalDomainId=GLOBAL_DOMAIN_ID:gdi", new OtherName(MTA_NAME, mta).getStringValue());
            try {
                // A CLEARANCE other name cannot become a SubjectAltName even with a converter
                // installed.
                new SubjectAltName(new OtherName(CLEARANCE, "secret"));
                fail();
            } catch (SubjectAltNameException e) {
            }
        } finally {
            CryptoUtils.setDsapiAttrConverter(null);
        }
    }

    @Test
    public void checkerTypeLabelsAndAttributeNames() {
        // Each pair is a label and its directory attribute name, in the order CheckerType declares
        // its constants; the length check also fails when a constant is added or removed.
        String[][] expected = { { "Issuer", "Issuer" }, { "Subject", "Subject" }, { "Directory Name", "Directory Name" },
                { "DNS Name", "DNS Name" }, { "E-mail", "mail" }, { "IP Address", "IP Address" },
                { "Registered ID", "REGISTERED_ID" }, { "URI", "labeledURI" }, { "OR Address", "mhsORAddresses" } };
        CheckerType[] types = CheckerType.values();
        assertEquals(expected.length, types.length);
        for (int i = 0; i < types.length; i++) {
            assertArrayEquals(expected[i], new String[] { types[i].getType(), types[i].getAttributeName() });
        }
    }
}

/*
 * Turns the extensions of an X.509 certificate or CRL, held as a BouncyCastle Extensions object,
 * into readable text. The constructor registers one CryptoExtension decoder per EXTENSION_OID
 * constant in extensionObjectsMap and then calls extractExtensions. That method walks the OIDs
 * actually present, runs the matching decoder once and caches its text in extensionValuesMap; OIDs
 * with no EXTENSION_OID constant are kept as hex in unknownExtMap, and subject alternative name is
 * skipped. Each decoder reads its own bytes through CryptoUtils.getExtensionBytes and returns null
 * when its OID is absent. After construction the public getters only read these cached maps or the
 * stored Extensions object, so decoding happens once per instance.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.BriritixOIDs;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMECapabilities;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Each instance holds one decoded snapshot: the three maps are filled during construction, and no
 * method of this class changes them afterwards.
 */
public class X509CryptoExtensions
{
    /**
     * The list of extensions this class can decode. Each constant pairs a display label with the
     * OID it is matched on, and extractExtensions indexes the constants by that OID to pick a
     * decoder.
     */
    public enum EXTENSION_OID
    {
        BASIC_CONSTRAINTS("Basic Constraints", Extension.basicConstraints)
        {

        },

        KEY_USAGE("Key Usage", Extension.keyUsage)
        {

        },

        EXTENDED_KEYUSAGE("Extended Key Usage", Extension.extendedKeyUsage)
        {

        },

        SUBJECT_KEY_IDENTIFIER("Subject Key Identifier", Extension.subjectKeyIdentifier)
        {

        },

        AUTHORITY_KEY_IDENTIFIER("Authority Key Identifier", Extension.authorityKeyIdentifier)
        {

        },

        CRLDP("CRL Distribution Points", Extension.cRLDistributionPoints)
        {

        },

        FRESHEST_CRL("Delta CRL Distribution Point", Extension.freshestCRL)
        {

        },

        DELTA_CRL_INDICATOR("Delta CRL Indicator", Extension.deltaCRLIndicator)
        {

        },

        ISSUER_ALT_NAMES("Issuer Alternative Names", Extension.issuerAlternativeName)
        {

        },

        ISSUINGDP("Issuing Distribution Points", Extension.issuingDistributionPoint)
        {

        },

        CRLNUMBER("CRL Number", Extension.cRLNumber)
        {

        },

        AUTHORITY_INFO_ACCESS("Authority Information Access", Extension.authorityInfoAccess)
        {

        },

        SUBJECT_INFO_ACCESS("Subject Information Access", Extension.subjectInfoAccess)
        {

        },

        PRIVATE_KEY_USAGE("Private Key Usage", Extension.privateKeyUsagePeriod)
        {

        },

        NETSCAPE_CERT_TYPE("Netscape Certificate Type", MiscObjectIdentifiers.netscapeCertType)
        {

        },

        NETSCAPE_COMMENT_TYPE("Netscape Comment Type", MiscObjectIdentifiers.netscapeCertComment)
        {

        },

        NETSCAPE_BASE_URL("Netscape Base URL", MiscObjectIdentifiers.netscapeBaseURL)
        {

        },

        NETSCAPE_REVOCATION_URL("Netscape Revocation URL", MiscObjectIdentifiers.netscapeRevocationURL)
        {

        },

        NETSCAPE_CA_REVOCATION_URL("Netscape CA Revocation URL", MiscObjectIdentifiers.netscapeCARevocationURL)
        {

        },

        NETSCAPE_RENEWAL_URL("Netscape Renewal URL", MiscObjectIdentifiers.netscapeRenewalURL)
        {

        },

        NETSCAPE_CA_POLICY_URL("Netscape CA Policy URL", MiscObjectIdentifiers.netscapeCApolicyURL)
        {

        },

        NETSCAPE_SSl_SERVER_NAME("Netscape SSL Server Name", MiscObjectIdentifiers.netscapeSSLServerName)
        {

        },

        SMIME_CAPABILITIES("S/MIME Capabilities", PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities)
        {

        },

        CERTIFICATE_POLICY("Certificate Policies", Extension.certificatePolicies)
        {

        },

        POLICY_MAPPINGS("Policy Mappings", Extension.policyMappings)
        {

        },

        SUBJECT_DIRECTORY_ATTRIBUTES("Subject Directory Attributes", Extension.subjectDirectoryAttributes)
        {

        },

        NAME_CONSTRAINTS("Name Constraints", Extension.nameConstraints)
        {

        },

        POLICY_CONSTRAINTS("Policy Constraints", Extension.policyConstraints)
        {

        },

        INHIBIT_ANY_POLICY("Inhibit Any Policy", Extension.inhibitAnyPolicy)
        {

        },

        // Following are Non ITU Extensions.
        ENTRUST_VERSION_EXTENSION("Entrust Version Extension", MiscObjectIdentifiers.entrustVersionExtension)
        {

        },
        /**
         * OCSP_NO_CHECK builds its OID from the outer class's OID_OCSP_NO_CHECK. That is a
         * compile-time constant string, so it can be used here although it is declared at the end
         * of the class.
         */
        OCSP_NO_CHECK("OCSP No Check", new ASN1ObjectIdentifier(OID_OCSP_NO_CHECK));

        /**
         * typeStr is the label returned by both getTypeString and toString, so printing a constant
         * yields text such as "Basic Constraints" rather than the enum name.
         */
        private String typeStr;
        private ASN1ObjectIdentifier oid;

        EXTENSION_OID(String typeStr, ASN1ObjectIdentifier oid)
        {
            this.typeStr = typeStr;
            this.oid = oid;
        }

        public String getTypeString()
        {
            return typeStr;
        }

        public String toString()
        {
            return this.typeStr;
        }

        public ASN1ObjectIdentifier getOid()
        {
            return oid;
        }

        public String getOidString()
        {
            return oid.getId();
        }
    }

    /*
     *  Display names for extension OIDs, used by lookupName.
     */
    private enum EXT_NAMES_NOT_YET_DECODED
    {
        ISSUING_ALTERNATIVE_NAME(Extension.issuerAlternativeName, "Issuer Alternative Name"),
        DELTA_CRL_INDICATOR(Extension.deltaCRLIndicator, "Delta CRL Indicator");

        private ASN1ObjectIdentifier oid;
        private String oidName;

        EXT_NAMES_NOT_YET_DECODED(ASN1ObjectIdentifier oid, String oidName)
        {
            this.oid = oid;
            this.oidName = oidName;
        }

        public ASN1ObjectIdentifier getOid()
        {
            return oid;
        }

        public String getOidName()
        {
            return oidName;
        }
    }

    /**
     * Decodes Certificate Policies. For each PolicyInformation it writes the policy OID, then one
     * line per qualifier. One policy with a CPS qualifier gives "Certificate Policy Id: <name>\n
     * Policy Qualifier Id: <name>\n     Certification Practice Statement URI: <uri>\n".
     */
    private CryptoExtension certificatePolicyImpl = new CryptoExtension() {

        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedPolicyInfo = new StringBuffer();
            // A null return means the OID is absent from exts. The decoder then returns null,
            // which is the value the CryptoExtension contract uses for a missing extension.
            byte[] certExt = CryptoUtils.getExtensionBytes(exts, Extension.certificatePolicies);

            if (certExt == null)
            {
                return null;
            }

            ASN1Sequence pSeq = CryptoUtils.convertToASN1Sequence(certExt);

            // pSeq is checked for null on every pass, so a null from convertToASN1Sequence
            // produces an empty string instead of an exception.
            for (int i = 0; pSeq != null && i < pSeq.size(); i++)
            {
                PolicyInformation pInfo = PolicyInformation.getInstance(pSeq.getObjectAt(i));
                String oidStr = pInfo.getPolicyIdentifier().getId();
                // Falls back to the dotted OID when BriritixOIDs has no name for it. The same pattern
                // is used for every OID printed in this class.
                String oidName = BriritixOIDs.getOIDName(oidStr) == null ? oidStr : BriritixOIDs.getOIDName(oidStr);

                extractedPolicyInfo.append("Certificate Policy Id: " + oidName + "\n");
                // Policy qualifiers are optional. When they are missing, getPolicyQualifiers
                // returns null, the inner loop does not run, and only the policy id line is
                // written.
                ASN1Sequence polQs = pInfo.getPolicyQualifiers();
                for (int j = 0; polQs != null && j < polQs.size(); j++)
                {
                    // Each qualifier is a SEQUENCE of the qualifier OID followed by its value, and
                    // these casts assume that shape. A ClassCastException here reaches
                    // extractExtensions, which logs it and stores nothing for the whole extension.
                    ASN1Sequence polQ = (ASN1Sequence)polQs.getObjectAt(j);
                    String polQOid = ((ASN1ObjectIdentifier)polQ.getObjectAt(0)).getId();
                    String polQoidName = BriritixOIDs.getOIDName(polQOid) == null ? polQOid : BriritixOIDs.getOIDName(polQOid);

                    extractedPolicyInfo.append("   Policy Qualifier Id: " + polQoidName);
                    // 1.3.6.1.5.5.7.2.1 and 1.3.6.1.5.5.7.2.2 are the standard CPS-pointer and
                    // user-notice qualifier ids. They only add a heading line; for any other
                    // qualifier id the value follows on the same line as the id.
                    if (polQOid.equals("1.3.6.1.5.5.7.2.1"))
                    {
                        extractedPolicyInfo.append("\n     Certification Practice Statement URI: ");
                    } else if (polQOid.equals("1.3.6.1.5.5.7.2.2"))
                    {
                        extractedPolicyInfo.append("\n     User Notice: ");
                    }

                    // The qualifier value at index 1 is rendered by convertASNtoString whatever
                    // its ASN.1 type; for a user notice that is the whole UserNotice structure.
                    String qualStr = CryptoUtils.convertASNtoString(polQ.getObjectAt(1));
                    extractedPolicyInfo.append(qualStr + "\n");
                }
            }
            return extractedPolicyInfo.toString();
        }

    };

    /**
     * Decodes Policy Mappings, a SEQUENCE of (issuerDomainPolicy, subjectDomainPolicy) pairs,
     * numbering the entries from 1. One mapping gives "PolicyMapping 1 \n\tissuerDomainPolicy =
     * <name>\n\tsubjectDomainPolicy = <name>\n".
     */
    private CryptoExtension policyMappingImpl = new CryptoExtension() {
        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedPolicyMapping = new StringBuffer();
            byte[] extBytes = CryptoUtils.getExtensionBytes(exts, Extension.policyMappings);

            if (extBytes == null)
            {
                return null;
            }

            // The parsed bytes are cast directly, so a body that is not a SEQUENCE throws
            // ClassCastException, which extractExtensions logs.
            ASN1Sequence dseq = (ASN1Sequence)ASN1Primitive.fromByteArray(extBytes);

            for (int i = 0; i < dseq.size(); i++)
            {
                ASN1Sequence s = (ASN1Sequence)dseq.getObjectAt(i);

                // len guards each side separately. A pair with one element still prints its issuer
                // policy, and an empty pair prints only the header line.
                int len = s.size();

                extractedPolicyMapping.append("PolicyMapping " + (i + 1) + " \n");
                if (len > 0)
                {
                    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)s.getObjectAt(0);
                    extractedPolicyMapping.append('\t');
                    String oidStr = oid.getId();
                    String oidName = BriritixOIDs.getOIDName(oidStr) == null ? oidStr : BriritixOIDs.getOIDName(oidStr);

                    extractedPolicyMapping.append("issuerDomainPolicy = " + oidName + "\n");
                }

                if (len > 1)
                {
                    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)s.getObjectAt(1);
                    extractedPolicyMapping.append('\t');
                    String oidStr = oid.getId();
                    String oidName = BriritixOIDs.getOIDName(oidStr) == null ? oidStr : BriritixOIDs.getOIDName(oidStr);

                    extractedPolicyMapping.append("subjectDomainPolicy = " + oidName + "\n");
                }
            }

            return extractedPolicyMapping.toString();
        }
    };

    /**
     * Decodes Basic Constraints. A CA with pathLenConstraint 0 gives "Is a Certificate
     * Authority\nMaximum number of intermediate CAs = 0", and a CA without one ends in ":
     * unlimited". A non-CA gives only "Is not a Certificate Authority\n".
     */
    private CryptoExtension basicConstraintsImpl = new CryptoExtension() {

        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedBasicConstraints = new StringBuffer();

            byte[] extBytes = CryptoUtils.getExtensionBytes(exts, Extension.basicConstraints);
            if (extBytes == null)
            {
                return null;
            }

            BasicConstraints bcExt = BasicConstraints.getInstance(CryptoUtils.convertToASN1Sequence(extBytes));

            extractedBasicConstraints.append(bcExt.isCA() ? "Is a Certificate Authority" : "Is not a Certificate Authority");
            extractedBasicConstraints.append("\n");

            // The path length is read only for CAs, so a non-CA carrying a pathLenConstraint
            // prints nothing about it. Both branches below require isCA, one for the null case and
            // one for the non-null case.
            BigInteger max = bcExt.isCA() ? bcExt.getPathLenConstraint() : null;

            if (max == null && bcExt.isCA())
            {
                extractedBasicConstraints.append("Maximum number of intermediate CAs: unlimited");
            } else if (bcExt.isCA())
            {
                extractedBasicConstraints.append("Maximum number of intermediate CAs = " + max);
            }

            return extractedBasicConstraints.toString();
        }

    };

    /**
     * Decodes Key Usage into one label line per set bit, in KEYUSAGE declaration order.
     */
    private CryptoExtension keyUsageImpl = new CryptoExtension() {

        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedKeyUsage = new StringBuffer();
            byte[] keyUExt = CryptoUtils.getExtensionBytes(exts, Extension.keyUsage);

            if (keyUExt == null)
            {
                return null;
            }

            ASN1Primitive keyUseP = ASN1Primitive.fromByteArray(keyUExt);

            KeyUsage keyUs = KeyUsage.getInstance(keyUseP);

            byte[] keyUsBytes = keyUs.getBytes();
            // The first byte holds digitalSignature (0x80) down to encipherOnly (0x01), in the
            // same positions as the BouncyCastle KeyUsage constants, so it is used unchanged. For
            // example, bytes {0xA0} give keyMap 0xA0, which matches Digital Signature and Key
            // Encipherment.
            int keyMap = keyUsBytes[0] & 0xff;
            // The second byte carries the decipherOnly bit (0x8000)
            if (keyUsBytes.length > 1)
            {
                // Shifting left by 8 puts the second byte's top bit at 0x8000. For example, bytes
                // {0x08, 0x80} give 0x8008, which prints Key Agreement and then Decipher Only.
                keyMap |= (keyUsBytes[1] & 0xff) << 8;
            }

            for (KEYUSAGE ku : KEYUSAGE.values())
            {
                // Each KEYUSAGE value is a single bit, so this equality test is the same as a
                // non-zero test. Output follows the enum order, so Decipher Only always comes
                // last.
                if ((keyMap & ku.getVal()) == ku.getVal())
                {
                    extractedKeyUsage.append(ku + "\n");
                }
            }

            return extractedKeyUsage.toString();
        }
    };

    /**
     * Decodes Extended Key Usage, one line per purpose. A known purpose prints its
     * EXTENDED_KEYUSAGE description; any other prints the string convertASNtoString produced, so
     * unknown purposes still appear.
     */
    private CryptoExtension extendedKeyUsageImpl = new CryptoExtension() {
        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedEKeyUsage = new StringBuffer();
            byte[] keyUExt = CryptoUtils.getExtensionBytes(exts, Extension.extendedKeyUsage);
            if (keyUExt == null)
            {
                return null;
            }

            ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(keyUExt);

            for (int i = 0; i < seq.size(); i++)
            {
                ASN1Encodable object = seq.getObjectAt(i);

                String oidString = CryptoUtils.convertASNtoString(object);
                // mapOidToExtKeyUsage compares this string with each constant's dotted OID. It
                // matches only when convertASNtoString renders an OID in dotted form.
                EXTENDED_KEYUSAGE eku = EXTENDED_KEYUSAGE.mapOidToExtKeyUsage(oidString);

                if (eku != null)
                {
                    extractedEKeyUsage.append(eku.description + "\n");
                } else
                {
                    extractedEKeyUsage.append(oidString + "\n");
                }
            }

            return extractedEKeyUsage.toString();
        }
    };

    /**
     * Decodes Subject Key Identifier as the hex that getHexStringFromBCObject gives for the raw
     * identifier octets, with no label and no newline.
     */
    private CryptoExtension subjectKeyIdentifierImpl = new CryptoExtension() {
        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            StringBuffer extractedSubjectKeyIdentifier = new StringBuffer();
            byte[] skidExt = CryptoUtils.getExtensionBytes(exts, Extension.subjectKeyIdentifier);
            if (skidExt == null)
            {
                return null;
            }

            SubjectKeyIdentifier keyID = SubjectKeyIdentifier.getInstance(ASN1Primitive.fromByteArray(skidExt));
            extractedSubjectKeyIdentifier.append(CryptoUtils.getHexStringFromBCObject(keyID.getKeyIdentifier()));

            return extractedSubjectKeyIdentifier.toString();
        }
    };

    /**
     * Decodes Authority Key Identifier. Each of its three optional parts is written only when
     * present, so an identifier-only extension yields the single line "Key Identifier: <hex>\n".
     */
    private CryptoExtension authorityKeyIdentifierImpl = new CryptoExtension() {
        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            byte[] akidExt = CryptoUtils.getExtensionBytes(exts, Extension.authorityKeyIdentifier);
            if (akidExt == null)
            {
                return null;
            }

            StringBuffer extractedAuthorityKeyIdentifier = new StringBuffer();

            ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(akidExt);
            AuthorityKeyIdentifier keyId = AuthorityKeyIdentifier.getInstance(seq);
            byte[] keyIDBytes = keyId.getKeyIdentifier();

            if (keyIDBytes != null)
            {
                extractedAuthorityKeyIdentifier.append("Key Identifier: " + CryptoUtils.getHexStringFromBCObject(keyIDBytes));
                extractedAuthorityKeyIdentifier.append("\n");
            }

            // Issuer names are indented by three spaces through convertGeneralNamesToString, the
            // same indent the CRL distribution point names use.
            GeneralNames genName = keyId.getAuthorityCertIssuer();

            if (genName != null)
            {
                extractedAuthorityKeyIdentifier.append("Certificate Issuer:\n");
                extractedAuthorityKeyIdentifier.append(CryptoUtils.convertGeneralNamesToString(genName, "   "));
            }

            BigInteger serialNumber = keyId.getAuthorityCertSerialNumber();
            if (serialNumber != null)
            {
                extractedAuthorityKeyIdentifier.append("Certificate Serial Number: " + CryptoUtils.getHexStringFromBCObject(serialNumber));
                extractedAuthorityKeyIdentifier.append("\n");
            }

            return extractedAuthorityKeyIdentifier.toString();
        }
    };

    /**
     * Decodes Issuer Alternative Name. One SubjectAltName rendering per entry is joined with "\n",
     * with no trailing newline, and entries that cannot become a GeneralName are skipped.
     */
    private CryptoExtension issuerAltNameImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] ianBytes = CryptoUtils.getExtensionBytes(exts, Extension.issuerAlternativeName);
        if (ianBytes == null)
        {
            return null;
        }

        StringBuffer extractedIssuerAltName = new StringBuffer();

        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(ianBytes);
        ASN1TaggedObject taggedObject = null;

        for (int i = 0; i < seq.size(); i++)
        {
            SubjectAltName sAltName = null;
            // taggedObject is reset on every pass, so a failure on this element cannot reuse the
            // previous element's tagged object in the fallback below.
            taggedObject = null;
            try
            {
                // GeneralName.getInstance accepts the usual tagged encodings and throws
                // IllegalArgumentException otherwise, which sends control to the fallback.
                taggedObject = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
                GeneralName genName = GeneralName.getInstance(taggedObject);
                sAltName = new SubjectAltName(genName);

            }catch(IllegalArgumentException e){
                try{
                    // A null here means the element was not a tagged object at all, so there is
                    // nothing to rebuild and the entry is skipped.
                    if (taggedObject == null)
                    {
                        continue;
                    }
                    // Rebuilds the name from an implicitly tagged SEQUENCE: the tag number is kept
                    // and the content is re-read as a SEQUENCE, which can succeed where
                    // getInstance failed. If this also throws, the entry is dropped without
                    // output.
                    GeneralName genName = new GeneralName(taggedObject.getTagNo(), ASN1Sequence.getInstance(taggedObject, false));
                    sAltName = new SubjectAltName(genName);
                }catch(IllegalArgumentException ex){
                    // ignore.
                }
            }

            if (sAltName != null)
            {
                // A separator goes before every entry except the first, so two names print as
                // "A\nB".
                if (extractedIssuerAltName.length() > 0)
                {
                    extractedIssuerAltName.append("\n");
                }
                extractedIssuerAltName.append(sAltName.toString());
            }
        }

        return extractedIssuerAltName.toString();
    }
};

/**
 * Shared by CRL Distribution Points and Freshest CRL, which use the same CRLDistributionPoints
 * syntax; only the OID read from exts differs. Each DistributionPoint adds its name, reasons and
 * CRL issuer in that order, each part only when present.
 */
private String getCrlDpExt(Extensions exts, ASN1ObjectIdentifier oid) throws IOException
{
    byte[] crlBytes = CryptoUtils.getExtensionBytes(exts, oid);
    if (crlBytes == null)
    {
        return null;
    }

    StringBuffer crlDPExt = new StringBuffer();

    ASN1Sequence asn1Seq = CryptoUtils.convertToASN1Sequence(crlBytes);

    CRLDistPoint dp = CRLDistPoint.getInstance(asn1Seq);

    DistributionPoint[] dPoints = dp.getDistributionPoints();

    for (int j = 0; j < dPoints.length; j++)
    {
        DistributionPoint dPoint = dPoints[j];

        DistributionPointName dName;

        if ((dName = dPoint.getDistributionPoint()) != null)
        {
            // A DistributionPointName is either a full GeneralNames or a name relative to the CRL
            // issuer. getType returns one of the two, so at most one of these ifs runs.
            if (dName.getType() == DistributionPointName.FULL_NAME)
            {
                crlDPExt.append("Full Name:\n");
                crlDPExt.append(CryptoUtils.convertGeneralNamesToString((GeneralNames)dName.getName(), "   "));
            }

            if (dName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER)
            {
                // The relative name is printed only when extractRdnStringValue returns non-null;
                // otherwise this point writes nothing for its name.
                String onlyRdn = CryptoUtils.extractRdnStringValue(dName.getName());
                if (onlyRdn != null)
                {
                    crlDPExt.append("Name relative to CRL Issuer:\n   ");
                    crlDPExt.append(onlyRdn + "\n");
                }
            }
        }

        ReasonFlags rFlags = dPoint.getReasons();
        if (rFlags != null)
        {
            crlDPExt.append("Reasons: \n\t");
            // The reason bits are tested against each CryptoUtils.REASON_FLAGS value in enum order
            // and written by enum name.
            int val = rFlags.intValue();
            // anyWritten becomes true once a reason has been written. It puts ", " before every later
            // reason, so two reasons print as "A, B".
            boolean anyWritten = false;
            for (CryptoUtils.REASON_FLAGS reason : CryptoUtils.REASON_FLAGS.values())
            {
                if ((val & reason.getReasonCode()) == reason.getReasonCode())
                {
                    if (anyWritten)
                    {
                        crlDPExt.append(", ");
                    }
                    crlDPExt.append(reason.name());
                    anyWritten = true;
                }
            }
            crlDPExt.append("\n");
        }

        GeneralNames gNames = dPoint.getCRLIssuer();

        if (gNames != null)
        {
            crlDPExt.append("CRL Issuer: \n");
            crlDPExt.append(CryptoUtils.convertGeneralNamesToString(gNames, "   "));
        }
    }
    return crlDPExt.toString();
}
/**
 * Both distribution point registrations delegate to getCrlDpExt with their own OID, so a change to
 * its output format affects both.
 */
private CryptoExtension crlDistPointImpl = new CryptoExtension() {
    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        return getCrlDpExt(exts, Extension.cRLDistributionPoints);
    }
};

/**
 * Freshest CRL reuses the same formatter with Extension.freshestCRL.
 */
private CryptoExtension deltaCrlDistPointImpl = new CryptoExtension() {
    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        return getCrlDpExt(exts, Extension.freshestCRL);
    }
};

/**
 * Decodes Issuing Distribution Point on a CRL. It writes the distribution point name in the same
 * format as getCrlDpExt, then one line for each true flag, then the covered reasons one per line.
 */
private CryptoExtension issuingDistPointImpl = new CryptoExtension() {
    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] certExt = CryptoUtils.getExtensionBytes(exts, Extension.issuingDistributionPoint);
        if (certExt == null)
        {
            return null;
        }

        StringBuffer extractedIssuingDp = new StringBuffer();

        ASN1Sequence iDPSeq = CryptoUtils.convertToASN1Sequence(certExt);

        IssuingDistributionPoint iDPoint = IssuingDistributionPoint.getInstance(iDPSeq);

        DistributionPointName dName;

        if ((dName = iDPoint.getDistributionPoint()) != null)
        {
            if (dName.getType() == DistributionPointName.FULL_NAME)
            {
                extractedIssuingDp.append("Full Name:\n");
                extractedIssuingDp.append(CryptoUtils.convertGeneralNamesToString((GeneralNames)dName.getName(), "   "));
            }

            if (dName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER)
            {
                String onlyRdn = CryptoUtils.extractRdnStringValue(dName.getName());

                if (onlyRdn != null)
                {
                    extractedIssuingDp.append("Name relative to CRL Issuer:\n   ");
                    extractedIssuingDp.append(onlyRdn + "\n");
                }
            }
        }

        // The four flags are independent booleans. Each true one adds its own line, which starts
        // with a newline rather than ending with one.
        if (iDPoint.onlyContainsUserCerts())
        {
            extractedIssuingDp.append("\nCRL contains only user Certificates.");
        }

        if (iDPoint.onlyContainsCACerts())
        {
            extractedIssuingDp.append("\nCRL contains only CA Certificates.");
        }

        if (iDPoint.onlyContainsAttributeCerts())
        {
            extractedIssuingDp.append("\nCRL contains only Attribute Certificates.");
        }

        if (iDPoint.isIndirectCRL())
        {
            extractedIssuingDp.append("\nThis is an indirect CRL.");
        }

        ReasonFlags rFlags = iDPoint.getOnlySomeReasons();
        if (rFlags != null)
        {
            extractedIssuingDp.append("\nRevocation Reasons covered:\n");
            int val = rFlags.intValue();

            for (CryptoUtils.REASON_FLAGS reason : CryptoUtils.REASON_FLAGS.values())
            {
                if ((val & reason.getReasonCode()) == reason.getReasonCode())
                {
                    extractedIssuingDp.append("\t" + reason + "\n");
                }
            }
        }

        return extractedIssuingDp.toString();
    }
};

/**
 * Decodes CRL Number. getPositiveValue reads the content octets as unsigned, so an encoding whose
 * single content byte is 0xFF prints "255" rather than "-1".
 */
private CryptoExtension crlNumberImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] crlNumByte = CryptoUtils.getExtensionBytes(exts, Extension.cRLNumber);
        if (crlNumByte == null)
        {
            return null;
        }

        ASN1Integer crlNumber = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(crlNumByte));
        return crlNumber.getPositiveValue().toString();
    }
};

/**
 * Delta CRL Indicator holds a CRL number and is decoded exactly as crlNumberImpl, with the same
 * unsigned reading.
 */
private CryptoExtension deltaCrlIndImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] crlNumByte = CryptoUtils.getExtensionBytes(exts, Extension.deltaCRLIndicator);
        if (crlNumByte == null)
        {
            return null;
        }
        ASN1Integer crlNumber = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(crlNumByte));
        return crlNumber.getPositiveValue().toString();
    }
};

/**
 * Decodes Authority Information Access. Each access description prints a label for the two
 * standard methods, the dotted method OID in parentheses, and the location on an indented "URI:"
 * line.
 */
private CryptoExtension authInfoAccessImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {

        byte[] autInfoBytes = CryptoUtils.getExtensionBytes(exts, Extension.authorityInfoAccess);
        if (autInfoBytes == null)
        {
            return null;
        }

        StringBuffer extractedAuthAccess = new StringBuffer();

        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(autInfoBytes);
        AuthorityInformationAccess autInfoAccess = AuthorityInformationAccess.getInstance(seq);
        AccessDescription[] accessDes = autInfoAccess.getAccessDescriptions();

        for (int i = 0; i < accessDes.length; i++)
        {
            String oid = accessDes[i].getAccessMethod().getId();
            // An OCSP entry prints "OCSP (1.3.6.1.5.5.7.48.1) : \n   URI: <location>\n". A method
            // matching neither id prints only "(<oid>) : " before the location.
            if (oid.equals("1.3.6.1.5.5.7.48.1"))
            {
                extractedAuthAccess.append("OCSP ");
            }
            if (oid.equals("1.3.6.1.5.5.7.48.2"))
            {
                extractedAuthAccess.append("CA Issuers ");
            }

            extractedAuthAccess.append("(" + oid + ") : ");

            // The location GeneralName is wrapped in SubjectAltName and rendered by its
            // getStringValue.
            SubjectAltName genName = new SubjectAltName(accessDes[i].getAccessLocation());
            extractedAuthAccess.append("\n   URI: ");
            extractedAuthAccess.append(genName.getStringValue() + "\n");
        }
        return extractedAuthAccess.toString();

    }
};

/**
 * Decodes Subject Information Access. It shares the AccessDescription syntax, so the
 * AuthorityInformationAccess parser is used. Its location line is labelled with the GeneralName
 * type from getType instead of the fixed "URI" of the authority variant.
 */
private CryptoExtension subjectInfoAccessImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {

        byte[] subInfoBytes = CryptoUtils.getExtensionBytes(exts, Extension.subjectInfoAccess);
        if (subInfoBytes == null)
        {
            return null;
        }

        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(subInfoBytes);
        AuthorityInformationAccess subInfoAccess = AuthorityInformationAccess.getInstance(seq);
        AccessDescription[] accessDes = subInfoAccess.getAccessDescriptions();

        StringBuffer extractedSubInfoAccess = new StringBuffer();

        for (int i = 0; i < accessDes.length; i++)
        {
            String oid = accessDes[i].getAccessMethod().getId();

            // 1.3.6.1.5.5.7.48.5 and 1.3.6.1.5.5.7.48.3 are the standard caRepository and
            // timeStamping access methods; any other method gets no label.
            if (oid.equals("1.3.6.1.5.5.7.48.5"))
            {
                extractedSubInfoAccess.append("CA Repository ");
            }

            if (oid.equals("1.3.6.1.5.5.7.48.3"))
            {
                extractedSubInfoAccess.append("Time Stamping ");
            }

            extractedSubInfoAccess.append("(" + oid + ") : ");

            SubjectAltName genName = new SubjectAltName(accessDes[i].getAccessLocation());

            extractedSubInfoAccess.append("\n" + genName.getType().getTypeString() + " : ");
            extractedSubInfoAccess.append(genName.getStringValue() + "\n");
        }
        return extractedSubInfoAccess.toString();
    }
};

/**
 * Decodes Name Constraints as a "Permitted Subtrees" block and an "Excluded Subtrees" block, each
 * written only when its array is non-empty. Every subtree line shows the base name, the minimum,
 * and the maximum when present.
 */
private CryptoExtension nameConstraintsImpl = new CryptoExtension() {
    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, Extension.nameConstraints);
        if (extBytes == null)
        {
            return null;
        }
        StringBuffer nameConstraints = new StringBuffer();
        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(extBytes);

        NameConstraints nc = NameConstraints.getInstance(seq);
        GeneralSubtree[] ncGenSubTree = nc.getPermittedSubtrees();
        if (ncGenSubTree != null && ncGenSubTree.length > 0)
        {
            nameConstraints.append("Permitted Subtrees");

            for (GeneralSubtree subTree : ncGenSubTree)
            {
                SubjectAltName baseName = new SubjectAltName(subTree.getBase());
                nameConstraints.append("\n\tBase: ").append(baseName.getStringValue());
                // The minimum is always printed, since the library reports 0 when the encoding
                // omits it. getMaximum is null when absent, and the maximum is then left out.
                nameConstraints.append(", Minimum:").append(subTree.getMinimum());

                if (subTree.getMaximum() != null)
                {
                    nameConstraints.append(", Maximum:").append(subTree.getMaximum());
                }
            }
            nameConstraints.append("\n");
        }

        ncGenSubTree = nc.getExcludedSubtrees();

        if (ncGenSubTree != null && ncGenSubTree.length > 0)
        {
            nameConstraints.append("Excluded Subtrees");
            for (GeneralSubtree subTree : ncGenSubTree)
            {
                SubjectAltName baseName = new SubjectAltName(subTree.getBase());
                nameConstraints.append("\n\tBase: ").append(baseName.getStringValue());

                // An excluded line looks like "\n\tBase: <name>; Minimum: 0". This block separates
                // with "; " where the permitted block uses ", ".
                nameConstraints.append("; Minimum: ").append(subTree.getMinimum());

                if (subTree.getMaximum() != null)
                {
                    nameConstraints.append("; Maximum: ").append(subTree.getMaximum());
                }
            }
        }
        return nameConstraints.toString();
    }
};

/**
 * Decodes Policy Constraints: tag [0] is requireExplicitPolicy and tag [1] is
 * inhibitPolicyMapping. With both set to 2 the output is "Require Explicit Policy Skip
 * Certificates = 2\nInhibit Policy Mapping Skip Certificates = 2".
 */
private CryptoExtension policyConstraintsImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, Extension.policyConstraints);
        if (extBytes == null)
        {
            return null;
        }
        StringBuffer policyConstraints = new StringBuffer();
        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(extBytes);
        for (Enumeration e = seq.getObjects(); e.hasMoreElements();)
        {
            ASN1TaggedObject o = ASN1TaggedObject.getInstance(e.nextElement());
            // Tags other than 0 and 1 are ignored. An element that is not tagged makes getInstance
            // throw IllegalArgumentException, which extractExtensions logs.
            switch (o.getTagNo())
            {
                case 0:
                    // false selects implicit tagging: the context tag replaces the INTEGER tag, so
                    // the content octets are read directly as an integer.
                    ASN1Integer repPolicyIndexInt = ASN1Integer.getInstance(o, false);
                    policyConstraints.append("Require Explicit Policy Skip Certificates = " + repPolicyIndexInt.toString());
                    break;
                case 1:
                    ASN1Integer inhibitPolicyIndexInt = ASN1Integer.getInstance(o, false);
                    // The newline is added only when a tag [0] line already exists, so a lone tag
                    // [1] line has nothing before it.
                    if (policyConstraints.length() > 0)
                    {
                        policyConstraints.append("\n");
                    }
                    policyConstraints.append("Inhibit Policy Mapping Skip Certificates = " + inhibitPolicyIndexInt.toString());
                    break;
            }
        }

        return policyConstraints.toString();
    }
};

/**
 * Decodes Inhibit Any Policy, a bare INTEGER skip count, e.g. "Inhibit Any Policy Skip
 * Certificates = 0".
 */
private CryptoExtension inhibitAnyPolicyImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, Extension.inhibitAnyPolicy);
        if (extBytes == null)
        {
            return null;
        }
        StringBuffer inhibitAnyPolicy = new StringBuffer();
        // The cast requires a plain INTEGER; any other type throws ClassCastException, which
        // extractExtensions logs.
        ASN1Integer inhibitIndexInt = (ASN1Integer)ASN1Primitive.fromByteArray(extBytes);

        inhibitAnyPolicy.append("Inhibit Any Policy Skip Certificates = " + inhibitIndexInt.getValue().intValue());
        return inhibitAnyPolicy.toString();
    }
};

/**
 * Decodes Subject Directory Attributes as one "Attribute: <name>" line per attribute, followed by
 * its values as "   Value[j] = \"<text>\"". Types OtherName recognises are named and decoded by
 * OtherName; others print the dotted OID and convertASNtoString of each value.
 */
private CryptoExtension subjectDirectoryAttrImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extOct = CryptoUtils.getExtensionBytes(exts, Extension.subjectDirectoryAttributes);
        if (extOct == null)
        {
            return null;
        }
        StringBuffer subjectDirectoryAttr = new StringBuffer();

        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(extOct);
        SubjectDirectoryAttributes subDirAttr = SubjectDirectoryAttributes.getInstance(seq);
        Vector subAttr = subDirAttr.getAttributes();
        for (int i = 0; i < subAttr.size(); i++)
        {
            // A newline goes before every attribute after the first, so the text has no trailing
            // newline.
            if (i != 0)
            {
                subjectDirectoryAttr.append("\n");
            }
            Attribute attr = (Attribute)subAttr.get(i);
            OtherName.OTHER_NAME_TYPE type = OtherName.getOtherNameTypeFromOid(attr.getAttrType().getId());
            boolean knownOtherName = true;

            // UNKNOWN switches this attribute to generic rendering; knownOtherName carries that
            // choice into the value loop.
            if (type == OtherName.OTHER_NAME_TYPE.UNKNOWN)
            {
                subjectDirectoryAttr.append("Attribute: " + attr.getAttrType().getId() + "\n");
                knownOtherName = false;
            } else
            {
                subjectDirectoryAttr.append("Attribute: " + type.getTypeString() + "\n");
            }

            ASN1Set attValues = attr.getAttrValues();

            for (int j = 0; j < attValues.size(); j++)
            {
                try
                {
                    if (j != 0)
                    {
                        subjectDirectoryAttr.append("\n");
                    }

                    String attValueStr = "";
                    ASN1Primitive obj = attr.getAttrValues().getObjectAt(j).toASN1Primitive();

                    if (knownOtherName)
                    {
                        // OtherName decodes the value from its DER encoding. If it throws
                        // OtherNameException, the value is left out, but the newline written
                        // before it stays.
                        OtherName on = new OtherName(type, obj.getEncoded());
                        attValueStr = on.getStringValue();
                    } else
                    {
                        attValueStr = CryptoUtils.convertASNtoString(obj);
                    }
                    subjectDirectoryAttr.append("   Value[" + j + "] = \"" + attValueStr + "\"");
                }catch(OtherNameException ex){
                }
            }
        }
        return subjectDirectoryAttr.toString();
    }
};

/**
 * Decodes Private Key Usage Period. notBefore and notAfter are each optional, and each is printed
 * on its own line through formatTime when present.
 */
private CryptoExtension privKeyUsageImpl = new CryptoExtension() {
    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extbytes = CryptoUtils.getExtensionBytes(exts, Extension.privateKeyUsagePeriod);
        if (extbytes == null)
        {
            return null;
        }
        StringBuffer extractedPrivKeyUsage = new StringBuffer();
        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(extbytes);
        try
        {
            PrivateKeyUsagePeriod privKeyUsage = PrivateKeyUsagePeriod.getInstance(seq);
            ASN1GeneralizedTime notBefore = privKeyUsage.getNotBefore();
            if (notBefore != null)
            {
                String str = formatTime(notBefore);
                extractedPrivKeyUsage.append("Private KeyUsage Period NotBefore: " + str);
                extractedPrivKeyUsage.append("\n");
            }
            ASN1GeneralizedTime notAfter = privKeyUsage.getNotAfter();
            if (notAfter != null)
            {
                String str = formatTime(notAfter);
                extractedPrivKeyUsage.append("Private KeyUsage Period NotAfter: " + str + "\n");
            }
        }catch(ParseException e){
            // A time that formatTime cannot parse is reported as IOException, so extractExtensions
            // logs it and stores no text for this extension.
            throw new IOException("Exception in parsing Private Key Usage");
        }
        return extractedPrivKeyUsage.toString();
    }

    // Reformats a GeneralizedTime for display. getTime gives digits followed by a zone such as
    // "GMT+00:00", which the pattern's "z" accepts. The result uses the JVM default locale and
    // time zone, MEDIUM for the date and LONG for the time.
    private String formatTime(ASN1GeneralizedTime time) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
        Date date = sdf.parse(time.getTime());
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
        return formatter.format(date);
    }
};

/**
 * Decodes the Netscape Cert Type bit string into one label per set bit, in NETSCAPE_CERT_TYPES
 * order.
 */
private CryptoExtension netscapeCertTypeImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, MiscObjectIdentifiers.netscapeCertType);
        if (extBytes == null)
        {
            return null;
        }
        StringBuffer netscapeCertType = new StringBuffer();
        int bits = 0;
        // The value must be a BIT STRING. Any other type fails this cast, and extractExtensions
        // logs it.
        DERBitString bitString = (DERBitString)ASN1Primitive.fromByteArray(extBytes);

        // For a one-byte bit string intValue is that byte, whose bits line up with the
        // NetscapeCertType constants. For example, 0xC0 matches SSL Client (0x80) and SSL Server
        // (0x40).
        bits = new NetscapeCertType(bitString).intValue();

        for (NETSCAPE_CERT_TYPES netcertType : NETSCAPE_CERT_TYPES.values())
        {
            if ((bits & netcertType.getVal()) == netcertType.getVal())
            {
                netscapeCertType.append(netcertType + "\n");
            }
        }
        return netscapeCertType.toString();
    }
};

/**
 * Decodes S/MIME Capabilities into one "Capability Identifier: <name>" line per capability, plus
 * an "S/MIME Parameters:" line when parameters are present.
 */
private CryptoExtension smimeCapImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {

        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities);

        if (extBytes == null)
        {
            return null;
        }
        StringBuffer smimeCap = new StringBuffer();
        SMIMECapabilities smimeCapabilities = SMIMECapabilities.getInstance(ASN1Primitive.fromByteArray(extBytes));
        // Passing null to getCapabilities returns every capability rather than only those for one
        // OID.
        Vector smimeVector = smimeCapabilities.getCapabilities(null);

        for (Iterator iter = smimeVector.iterator(); iter.hasNext();)
        {
            SMIMECapability smimeCapability = (SMIMECapability)iter.next();

            String capId = smimeCapability.getCapabilityID().getId();
            String capName = BriritixOIDs.getOIDName(capId) == null ? capId : BriritixOIDs.getOIDName(capId);

            smimeCap.append("Capability Identifier: " + capName);
            ASN1Encodable capParams = smimeCapability.getParameters();
            if (capParams != null)
            {
                smimeCap.append("\nS/MIME Parameters: ");
                smimeCap.append(CryptoUtils.convertASNtoString(capParams));
            }
            smimeCap.append("\n");
        }
        return smimeCap.toString();
    }
};

/**
 * Decodes the Entrust Version extension: the first SEQUENCE element is returned as a
 * GeneralString, and an empty SEQUENCE falls back to the hex of the whole value. A first element
 * of another type throws ClassCastException, which extractExtensions logs.
 */
private CryptoExtension entrustVersionExtImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, MiscObjectIdentifiers.entrustVersionExtension);
        if (extBytes == null)
        {
            return null;
        }
        ASN1Sequence seq = CryptoUtils.convertToASN1Sequence(extBytes);
        if (seq.size() > 0)
        {
            return ((DERGeneralString)seq.getObjectAt(0)).getString();
        } else
        {
            return CryptoUtils.convertBytesToHex(extBytes);
        }
    }
};

/**
 * Decodes OCSP No Check. A NULL body returns "", which differs from null: getExtension then gives
 * "" for a present extension and null only when it is absent or failed. Any other body is shown as
 * hex.
 */
private CryptoExtension ocspNoCheckImpl = new CryptoExtension() {

    @Override
    public String extractExtension(Extensions exts) throws IOException
    {
        byte[] extBytes = CryptoUtils.getExtensionBytes(exts, new ASN1ObjectIdentifier(OID_OCSP_NO_CHECK));
        if (extBytes == null)
        {
            return null;
        }
        // fromByteArray throws IOException on bytes that are not valid DER, and extractExtensions
        // logs the failure.
        ASN1Primitive value = ASN1Primitive.fromByteArray(extBytes);

        if (value instanceof ASN1Null)
        {
            return "";
        }

        return CryptoUtils.convertBytesToHex(extBytes);
    }
};
/**
 * Builds a decoder for an extension whose value is one IA5String, with the OID taken from the
 * captured constant. One factory serves the seven Netscape string extensions registered in the
 * constructor. Output is the string plus "\n"; a body of another type throws ClassCastException,
 * which extractExtensions logs.
 */
private CryptoExtension getCryptoExtensionImplForIa5String(final EXTENSION_OID objid)
{
    return new CryptoExtension() {

        @Override
        public String extractExtension(Extensions exts) throws IOException
        {
            byte[] extBytes = CryptoUtils.getExtensionBytes(exts, objid.getOid());
            if (extBytes == null)
            {
                return null;
            }
            StringBuffer oBuff = new StringBuffer();
            DERIA5String ia5String = (DERIA5String)ASN1Primitive.fromByteArray(extBytes);
            oBuff.append(ia5String.getString() + '\n');
            return oBuff.toString();
        }
    };
}

/**
 * Known extended key purposes with their display text. mapOidToExtKeyUsage scans them in
 * declaration order and returns the first whose dotted OID equals the argument, or null when none
 * does.
 */
public enum EXTENDED_KEYUSAGE
{
    SERVERAUTH(KeyPurposeId.id_kp_serverAuth, "TLS WWW server authentication"),
    CLIENTAUTH(KeyPurposeId.id_kp_clientAuth, "TLS WWW client authentication"),
    CODE_SIGNING(KeyPurposeId.id_kp_codeSigning, "Signing of downloadable executable code"),
    EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection, "Email protection"),
    TIME_STAMPING(KeyPurposeId.id_kp_timeStamping, "Binding the hash of an object to a time"),
    OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning, "Signing OCSP responses"),
    SMART_CARD_LOGON(KeyPurposeId.id_kp_smartcardlogon, "Microsoft Smart Card Login"),
    ANY_EXTENDED_KU(KeyPurposeId.anyExtendedKeyUsage, "Any Extended KeyUsage");

    public KeyPurposeId kpId;
    public String description;

    EXTENDED_KEYUSAGE(KeyPurposeId kpId, String desc)
    {
        this.kpId = kpId;
        this.description = desc;
    }

    public static EXTENDED_KEYUSAGE mapOidToExtKeyUsage(String oid)
    {
        for (EXTENDED_KEYUSAGE eKu : EXTENDED_KEYUSAGE.values())
        {
            if (oid.equals(eKu.kpId.getId()))
            {
                return eKu;
            }
        }
        return null;
    }
}

/**
 * Key Usage bits, each with a label that toString returns and keyUsageImpl prints, plus a longer
 * description. bitVal holds the BouncyCastle KeyUsage constant that keyUsageImpl tests against its
 * keyMap.
 */
public enum KEYUSAGE
{
    DIGITAL_SIGNATURE("Digital Signature", KeyUsage.digitalSignature, "Subject public key is used with a digital signature mechanism to support security services other than certificate or crl signing")
    {

    },

    NON_REPUDIATION("Non Repudiation", KeyUsage.nonRepudiation, "Subject public key is used to verify digital signatures used to provide a non-repudation service which protects against signing entity falsely denying some action, excluding certificate or CRL signing")
    {

    },

    KEY_ENCIPHERMENT("Key Encipherment", KeyUsage.keyEncipherment, "Subject public key is used for Key transport")
    {

    },

    DATA_ENCIPHERMENT("Data Encipherment", KeyUsage.dataEncipherment, "Subject public key is used for enciphering user data other than cryptographic keys")
    {

    },

    KEY_AGREEMENT("Key Agreement", KeyUsage.keyAgreement, "Subject public key is used for key agreement, e.g., when a Diffie-Hellman key is used for key management, this bit is set")
    {

    },

    KEY_CERT_SIGN("Key Cert Sign", KeyUsage.keyCertSign, "Subject public key is used for verifying a signature on public key certificates")
    {

    },

    CRL_SIGN("CRL Sign", KeyUsage.cRLSign, " Subject public key is used for verifying a signature on CRL, delta CRL or ARL")
    {

    },

    ENCIPHER_ONLY("Encipher Only", KeyUsage.encipherOnly, "Undefined in the absence of KeyAgreement bit. When both of them are set subject public key may be used only for enciphering data while performing key agreement")
    {

    },

    DECIPHER_ONLY("Decipher Only", KeyUsage.decipherOnly, "Undefined in the absence of KeyAgreement bit. When both of them are set subject public key may be used only for deciphering data while performing key agreement")
    {

    };

    private String typeStr;
    private String description;
    private int bitVal;

    KEYUSAGE(String typeStr, int bitVal, String desc)
    {
        this.typeStr = typeStr;
        this.bitVal = bitVal;
        this.description = desc;
    }

    public int getVal()
    {
        return bitVal;
    }

    public String getDescription()
    {
        return description;
    }

    public String toString()
    {
        return this.typeStr;
    }
}

/**
 * Netscape Cert Type bits with their labels. netscapeCertTypeImpl prints the label of each bit set
 * in the decoded value.
 */
private enum NETSCAPE_CERT_TYPES
{
    SSL_CLIENT("SSL Client", NetscapeCertType.sslClient){},
    SSL_SERVER("SSL Server", NetscapeCertType.sslServer){},
    SMIME("S/MIME", NetscapeCertType.smime){},
    OBJSIGN("Object Signing", NetscapeCertType.objectSigning){},
    RESERVED("Reserved", NetscapeCertType.reserved){},
    SSL_CA("SSL Certificate Authority", NetscapeCertType.sslCA){},
    SMIME_CA("S/MIME Certificate Authority", NetscapeCertType.smimeCA){},
    OBJSIGN_CA("Object Signing Certificate Authority", NetscapeCertType.objectSigningCA){};

    private String typeStr;
    private int bitVal;

    NETSCAPE_CERT_TYPES(String typeStr, int bitVal)
    {
        this.typeStr = typeStr;
        this.bitVal = bitVal;
    }

    public int getVal()
    {
        return bitVal;
    }

    public String toString()
    {
        return this.typeStr;
    }
}

/**
 * Decoder registry keyed by EXTENSION_OID, filled by the constructor before extractExtensions
 * reads it. A constant with no entry here is recognised but never decoded, and it is stored in
 * neither value map.
 */
private Map<EXTENSION_OID, CryptoExtension> extensionObjectsMap = new EnumMap<EXTENSION_OID, CryptoExtension>(EXTENSION_OID.class);
/**
 * Keyed by dotted OID string for extensions with no EXTENSION_OID constant; each value is the
 * CryptoUtils hex of that extension's bytes.
 */
private Map<String, String> unknownExtMap = new HashMap<String, String>(); // Contains mapping of oid and value in hex
/**
 * Decoded text per recognised extension, written only by extractExtensions. A missing key means
 * the extension was absent or its decoder threw.
 */
private Map<EXTENSION_OID, String> extensionValuesMap = new EnumMap<EXTENSION_OID, String>(EXTENSION_OID.class);

/**
 * The input Extensions object, kept after decoding for getX509ExtensionObject and both isCritical
 * methods.
 */
private org.bouncycastle.asn1.x509.Extensions extensions;

/**
 * Runs once when the class is initialised, before any instance is built, and constructs a
 * CryptoInitializer.
 */
static
{
    new CryptoInitializer();
}

/**
 * extensions must not be null, because extractExtensions enumerates its OIDs during construction.
 * Every value is decoded once, here; the getters only read the stored results.
 */
public X509CryptoExtensions(org.bouncycastle.asn1.x509.Extensions extensions)
{
    //Intialise the Extension Objects
    extensionObjectsMap.put(EXTENSION_OID.BASIC_CONSTRAINTS, basicConstraintsImpl);
    extensionObjectsMap.put(EXTENSION_OID.KEY_USAGE, keyUsageImpl);
    extensionObjectsMap.put(EXTENSION_OID.EXTENDED_KEYUSAGE, extendedKeyUsageImpl);
    extensionObjectsMap.put(EXTENSION_OID.SUBJECT_KEY_IDENTIFIER, subjectKeyIdentifierImpl);
    extensionObjectsMap.put(EXTENSION_OID.AUTHORITY_KEY_IDENTIFIER, authorityKeyIdentifierImpl);
    extensionObjectsMap.put(EXTENSION_OID.CRLDP, crlDistPointImpl);
    extensionObjectsMap.put(EXTENSION_OID.FRESHEST_CRL, deltaCrlDistPointImpl);
    extensionObjectsMap.put(EXTENSION_OID.DELTA_CRL_INDICATOR, deltaCrlIndImpl);

    extensionObjectsMap.put(EXTENSION_OID.AUTHORITY_INFO_ACCESS, authInfoAccessImpl);
    extensionObjectsMap.put(EXTENSION_OID.SUBJECT_INFO_ACCESS, subjectInfoAccessImpl);
    extensionObjectsMap.put(EXTENSION_OID.ISSUINGDP, issuingDistPointImpl);
    extensionObjectsMap.put(EXTENSION_OID.CRLNUMBER, crlNumberImpl);
    extensionObjectsMap.put(EXTENSION_OID.PRIVATE_KEY_USAGE, privKeyUsageImpl);

    // Netscape Extensions.
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_CERT_TYPE, netscapeCertTypeImpl);
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_COMMENT_TYPE, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_COMMENT_TYPE));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_REVOCATION_URL, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_REVOCATION_URL));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_BASE_URL, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_BASE_URL));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_CA_REVOCATION_URL, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_CA_REVOCATION_URL));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_RENEWAL_URL, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_RENEWAL_URL));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_CA_POLICY_URL, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_CA_POLICY_URL));
    extensionObjectsMap.put(EXTENSION_OID.NETSCAPE_SSl_SERVER_NAME, getCryptoExtensionImplForIa5String(EXTENSION_OID.NETSCAPE_SSl_SERVER_NAME));

    //Other X509 Extensions.
    extensionObjectsMap.put(EXTENSION_OID.SMIME_CAPABILITIES, smimeCapImpl);
    extensionObjectsMap.put(EXTENSION_OID.SUBJECT_DIRECTORY_ATTRIBUTES, subjectDirectoryAttrImpl);
    extensionObjectsMap.put(EXTENSION_OID.CERTIFICATE_POLICY, certificatePolicyImpl);
    extensionObjectsMap.put(EXTENSION_OID.POLICY_MAPPINGS, policyMappingImpl);
    extensionObjectsMap.put(EXTENSION_OID.NAME_CONSTRAINTS, nameConstraintsImpl);
    extensionObjectsMap.put(EXTENSION_OID.POLICY_CONSTRAINTS, policyConstraintsImpl);
    extensionObjectsMap.put(EXTENSION_OID.INHIBIT_ANY_POLICY, inhibitAnyPolicyImpl);

    // Other non X.509 Extensions.
    extensionObjectsMap.put(EXTENSION_OID.ENTRUST_VERSION_EXTENSION, entrustVersionExtImpl);
    extensionObjectsMap.put(EXTENSION_OID.OCSP_NO_CHECK, ocspNoCheckImpl);

    extensionObjectsMap.put(EXTENSION_OID.ISSUER_ALT_NAMES, issuerAltNameImpl);

    // Both this assignment and the registrations above must come before extractExtensions, since
    // that call reads the field and the decoder map.
    this.extensions = extensions;

    extractExtensions();
}

/**
 * Contract for one decoder: it finds its own OID in the whole Extensions set and returns display
 * text, or null when the OID is absent. IOException, IllegalArgumentException and
 * ClassCastException from bad encodings are caught by extractExtensions.
 */
public interface CryptoExtension
{

    /*
     * Returns the extension as a string, or null if the extension is not present.
     */
    String extractExtension(Extensions exts) throws IOException;
}

/**
 * Decodes every extension present in this.extensions into the value maps. OIDs are matched through
 * a HashMap built from EXTENSION_OID, which relies on ASN1ObjectIdentifier equality by dotted
 * value. A failure on one OID is logged and the loop moves on, so one bad extension does not stop
 * the others.
 */
private void extractExtensions()
{
    //Construct a HashMap for EXTENSION_OID, OID
    Map<ASN1ObjectIdentifier, X509CryptoExtensions.EXTENSION_OID> extOidMap = new HashMap<ASN1ObjectIdentifier, X509CryptoExtensions.EXTENSION_OID>();
    for (EXTENSION_OID extOid : EXTENSION_OID.values())
    {
        extOidMap.put(extOid.getOid(), extOid);
    }

    Map<ASN1ObjectIdentifier, X509CryptoExtensions.EXT_NAMES_NOT_YET_DECODED> notDecodedOidMap = new HashMap<ASN1ObjectIdentifier, X509CryptoExtensions.EXT_NAMES_NOT_YET_DECODED>();

    for (EXT_NAMES_NOT_YET_DECODED extName : EXT_NAMES_NOT_YET_DECODED.values())
    {
        notDecodedOidMap.put(extName.getOid(), extName);
    }

    Enumeration e = extensions.oids();
    while (e.hasMoreElements())
    {
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)e.nextElement();

        try
        {
            // Subject Alternative Name is skipped before lookup, so it is stored neither in
            // extensionValuesMap nor in unknownExtMap.
            if (oid.equals(Extension.subjectAlternativeName))
            {
                continue;
            }
            EXTENSION_OID extOid = extOidMap.get(oid);

            if (extOid != null)
            {
                CryptoExtension cryptoExtension = extensionObjectsMap.get(extOid);
                if (cryptoExtension != null)
                {
                    // The decoder receives the whole Extensions object and locates this OID again
                    // itself, rather than being given this OID's bytes.
                    extensionValuesMap.put(extOid, cryptoExtension.extractExtension(extensions));
                }
            } else
            {
                byte[] extbytes = CryptoUtils.getExtensionBytes(extensions, oid);

                if (extbytes != null)
                {
                    unknownExtMap.put(oid.getId(), CryptoUtils.convertBytesToHex(extbytes));
                }
            }
        }catch(IOException | IllegalArgumentException | ClassCastException ex){
            // Only the OID is logged. The exception is not passed on, and the extension gets no
            // entry in either map.
            JavaCryptoLog.X509_Exception("Error in extracting extension " + oid);
        }
    }
}

/**
 * Returns the text cached at construction, or null when the extension was absent, unrecognised or
 * failed to decode. The stored Extensions object is not read again.
 */
public String getExtension(EXTENSION_OID extension)
{
    if (extensionValuesMap.get(extension) != null)
    {
        return extensionValuesMap.get(extension);
    }
    return null;
}

/**
 * Returns the internal map itself, so changes the caller makes are seen by later calls on this
 * instance.
 */
public Map<String, String> getUnknownExtMap()
{
    return unknownExtMap;
}

/**
 * Name precedence: the EXTENSION_OID text first, then EXT_NAMES_NOT_YET_DECODED, then the
 * BriritixOIDs name, and finally the dotted OID itself.
 */
public String lookupName(String oidString)
{
    String name = null;

    EXTENSION_OID eOid = getExtOidObject(oidString);

    if (eOid != null)
    {
        name = eOid.getTypeString();
    } else
    {
        // The BriritixOIDs name, or the OID itself when it has none, is the default; a matching
        // EXT_NAMES_NOT_YET_DECODED entry then replaces it.
        String oidName = BriritixOIDs.getOIDName(oidString);
        name = oidName == null ? oidString : oidName;
        for (EXT_NAMES_NOT_YET_DECODED extName : EXT_NAMES_NOT_YET_DECODED.values())
        {
            if (extName.getOid().getId().equals(oidString))
            {
                name = extName.oidName;
            }
        }
    }

    return name;
}

/**
 * Gives the raw Extension entry for a constant, or null when no Extensions object is held. The
 * library also returns null for an OID that is not present.
 */
public org.bouncycastle.asn1.x509.Extension getX509ExtensionObject(EXTENSION_OID oid)
{
    if (extensions == null)
    {
        return null;
    }
    return extensions.getExtension(oid.getOid());
}

/**
 * The extension must be present, because the result of getX509ExtensionObject is used without a
 * null check.
 */
public boolean isCritical(EXTENSION_OID oid)
{
    org.bouncycastle.asn1.x509.Extension ext = getX509ExtensionObject(oid);
    return ext.isCritical();
}

/**
 * oidstr is parsed first. A malformed string makes the ASN1ObjectIdentifier constructor throw
 * IllegalArgumentException, which is caught and reported as not critical.
 */
public boolean isCritical(String oidstr)
{
    try
    {
        ASN1ObjectIdentifier objid = new ASN1ObjectIdentifier(oidstr);
        org.bouncycastle.asn1.x509.Extension ext = extensions.getExtension(objid);
        return ext.isCritical();
    }catch(IllegalArgumentException e){
    }
    return false;
}
/**
 * Linear scan over EXTENSION_OID that compares dotted strings exactly. It returns null when
 * nothing matches, and lookupName uses it as its first source of names.
 */
public static EXTENSION_OID getExtOidObject(String oidstr)
{
    for (EXTENSION_OID extOid : EXTENSION_OID.values())
    {
        if (extOid.getOidString().equals(oidstr))
        {
            return extOid;
        }
    }
    return null;
}
/**
 * Dotted OID of the OCSP no-check extension, used both for the OCSP_NO_CHECK constant's identifier
 * and for ocspNoCheckImpl's lookup.
 */
public static final String OID_OCSP_NO_CHECK = "1.3.6.1.5.5.7.48.1.5";

}

/*
 * Collects X.509 extensions for a certificate request and turns them into a BouncyCastle
 * Extensions object. Key usage, basic constraints, subject directory attributes and subject
 * alternative names each have their own field. Any other extension goes into a map keyed by OID,
 * so a later extension with the same OID replaces the earlier one. Fields are filled through
 * setters and add methods or by parsing an existing BouncyCastle Extensions object.
 * createX509ExtensionObj checks that the CA flag and the keyCertSign bit agree, then emits basic
 * constraints, key usage, alternative names, directory attributes and finally the mapped
 * extensions.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

public class Extensions {

    private KeyUsage keyUsage;
    private BasicConstraints basicConstraints;
    private SubjectDirectoryAttributes subjectDirAttr;
    private List<SubjectAltName> subjectAltNames;
    /**
     * HashMap iteration order decides the order in which these entries appear in
     * createX509ExtensionObj output.
     */
    private Map<ASN1ObjectIdentifier, Extension> otherExtensions = new HashMap<>();

    private static Logger logger = Logger.getLogger();

    static {
        new CryptoInitializer();
    }

    public Extensions(){
        subjectAltNames = new ArrayList<>();
    }

    public Extensions(org.bouncycastle.asn1.x509.Extensions exts) {
        // The alternative-name list is created inside populateFieldsFromX509Ext, since this
        // constructor does not set it.
        populateFieldsFromX509Ext(exts);
    }

    private void populateFieldsFromX509Ext(org.bouncycastle.asn1.x509.Extensions exts) {
        // Also reached from addX509Extensions, where the list already exists and parsed names are
        // appended to it.
        if (subjectAltNames == null) {
            subjectAltNames = new ArrayList<>();
        }
        Enumeration e = exts.oids();
        while (e.hasMoreElements()) {
            ASN1ObjectIdentifier oid= (ASN1ObjectIdentifier) e.nextElement();
            if (oid.equals(Extension.subjectAlternativeName)) {
                // The helper reads the whole extensions object; its names are appended without the
                // duplicate check that addSubjectAltName does.
                List<SubjectAltName> altNames = CryptoUtils.getSubjectAltNamesfromExt(exts);
                subjectAltNames.addAll(altNames);
            }
            else if (oid.equals(Extension.basicConstraints)) {
                // Typed fields are overwritten, so merging a second object replaces earlier basic
                // constraints, key usage or directory attributes.
                basicConstraints = BasicConstraints.getInstance(exts.getExtension(oid).getParsedValue());
            }
            else if (oid.equals(Extension.keyUsage)) {
                keyUsage = KeyUsage.getInstance(exts.getExtension(oid).getParsedValue());
            }
            else if (oid.equals(Extension.subjectDirectoryAttributes)) {
                subjectDirAttr = SubjectDirectoryAttributes.getInstance(exts.getExtension(oid).getParsedValue());
            }
            else {
                otherExtensions.put(oid, exts.getExtension(oid));
            }
        }
    }

    public void addSubjectAltName(SubjectAltName subAltName) {
        // Duplicates are found with List.contains, that is, with SubjectAltName.equals.
        if (!subjectAltNames.contains(subAltName)) {
            subjectAltNames.add(subAltName);
        }
        
    }

    public void addSubjectAltNames(List<SubjectAltName> subAltNames) {
        subjectAltNames.addAll(subAltNames);
    }

    public void generateSubjectDirectoryAttributes(List<OtherName> attributes) {
        // Null or empty input leaves any existing directory attributes unchanged.
        if (attributes == null || attributes.size() == 0) return;
        ASN1EncodableVector attr = null;
        // Values are grouped by other-name type, and each type becomes one Attribute whose set
        // holds all its values; e.g. two values of one type and one of another give two
        // Attributes, the first with a two-element set.
        Map<OtherName.OTHER_NAME_TYPE, ASN1EncodableVector> encoded = new HashMap<>();
        Vector<Attribute> subjectDirAttrs = new Vector<Attribute>();
        for (OtherName a: attributes){
            try{
                if(encoded.get(a.getOthernameType()) == null){
                    attr = new ASN1EncodableVector();
                    // The vector is registered before conversion, so a type whose values all fail
                    // to convert still yields an Attribute with an empty set.
                    encoded.put(a.getOthernameType(), attr);
                }
                // A conversion failure is logged and only that value is skipped; the loop goes on
                // with the rest.
                ASN1Sequence val = CryptoUtils.convertToASN1Sequence(a.getEncodedValue());
                encoded.get(a.getOthernameType()).add(val);
            } catch (IllegalArgumentException e) {
                JavaCryptoLog.CryptoException("Error in generating Directory Attribute Extension.\n");
            } catch (IOException e) {
                JavaCryptoLog.CryptoException("Invalid contents of Subject Directory Attributes.\n");
            }
        }

        for(OtherName.OTHER_NAME_TYPE type: encoded.keySet()){
            DERSet s = new DERSet(encoded.get(type));
            subjectDirAttrs.add(new Attribute(new ASN1ObjectIdentifier(type.getObjectId()), s));
        }
        
        // Replaces any earlier directory attributes rather than merging with them.
        subjectDirAttr = new SubjectDirectoryAttributes(subjectDirAttrs);
    }


    //Constructs Extensions Set using added extensions from BouncyCastle.
    private ASN1Set constructASN1SetOfUserExtensions() {
        ASN1EncodableVector extensions = new ASN1EncodableVector();
        if (subjectDirAttr != null) extensions.add(subjectDirAttr);
        for(SubjectAltName sa: subjectAltNames) {
            extensions.add(sa.getName());
        }
        if (basicConstraints != null) {
            extensions.add(basicConstraints);
        }
        if (keyUsage != null) {
            extensions.add(keyUsage);
        }
        if (otherExtensions.size() > 0) {
            for (Extension e : otherExtensions.values()) {
                // Only the parsed value is added, so two objects whose mapped extensions differ
                // only in OID or criticality compare equal.
                extensions.add(e.getParsedValue());
            }
        }
        // A DER set sorts its elements by encoding, so insertion order does not affect equals or
        // hashCode.
        return new DERSet(extensions);
    }

    @Override
    public boolean equals(Object ext) {
        if(!(ext instanceof Extensions)) return false;
        Extensions rhs = (Extensions) ext;

        //An approximate implementation of equals
        ASN1Set thisExtensions = constructASN1SetOfUserExtensions();
        ASN1Set rhsExtensions = rhs.constructASN1SetOfUserExtensions();
        return thisExtensions.equals(rhsExtensions);
    }

    @Override
    public int hashCode() {
        // Built from the same set as equals, so equal objects hash alike.
        return constructASN1SetOfUserExtensions().hashCode();
    }

    public void setKeyUsage(KeyUsage keyUsage) {
        this.keyUsage = keyUsage;
    }

    /* Generates a KeyUsage Object with default supported values.
     *
     *               CertSign, CrlSign, digSignature, nonRepudiation, keyEncipherment
     * CA:              X        X
     * RSA:                               X              X               X
     * DSA/ECDSA:                         X              X
     *
     */
    public void setDefaultKeyUsage(boolean ca, CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES keyType){
        if (ca){
            //CA: certificate and CRL signing
            keyUsage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);   
           
        } else {
            if (keyType == CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.RSA) {
                keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);  
            } else {
                keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
            }
        }
    }

    public void setBasicConstraints(BasicConstraints basicConstraints) {
        this.basicConstraints = basicConstraints;
    }

    public void addX509Extension(Extension x509Extension) {
        // Replaces a mapped extension with the same OID; this is how the subject key identifier
        // added at generation supersedes an existing one.
        this.otherExtensions.put(x509Extension.getExtnId(), x509Extension);
    }

    /* Generates the extensions object from all extensions handled by BouncyCastle.  
     * This method throws an exception of type CryptoException to indicate inconsistent
     * use of keyUsage and basicConstraint fields.
     * */
    public org.bouncycastle.asn1.x509.Extensions createX509ExtensionObj() throws CryptoException{
        List<Extension> exts = new ArrayList<Extension>();
        
        /* A CA certificate needs the keyCertSign bit set in its key usage.
         */
        if (basicConstraints != null) {
            // A CA flag with no key usage, or with key usage lacking keyCertSign, is rejected;
            // e.g. BasicConstraints(true) with the non-CA default digitalSignature|nonRepudiation
            // throws here.
            if (basicConstraints.isCA() && (keyUsage == null || (CryptoUtils.getKeyUsageIntValue(keyUsage) & KeyUsage.keyCertSign) != KeyUsage.keyCertSign)) {
                throw new CryptoException("KeyCertSign be asserted when Basic Constraints indicate that it is a CA");
            }
            
            Extension basicConstraintsExt;
            try {
                // Emitted as critical; an encoding failure is only logged, and the extension is
                // left out while building continues.
                basicConstraintsExt = new Extension(Extension.basicConstraints, true, new DEROctetString(basicConstraints));
                exts.add(basicConstraintsExt);    
            } catch (IOException e) {
                logger.warning("Error while adding basic constraints extension: "+e.getMessage());
            }
        }
       
        /* If the keyCertSign bit is asserted but the basic constraints
         * do not indicate a CA, throw exception.
         */
        if (keyUsage != null) {
            // This is the reverse check, e.g. setDefaultKeyUsage(true, ...) without basic
            // constraints throws; together the two checks require keyCertSign exactly when the CA
            // flag is set.
            if ((CryptoUtils.getKeyUsageIntValue(keyUsage) & KeyUsage.keyCertSign) == KeyUsage.keyCertSign 
                    && (basicConstraints == null || !basicConstraints.isCA())) {
                throw new CryptoException("KeyCertSign should not be asserted when  Basic Constraints indicate that it is not a CA");
            }
            
            try {
                // Also critical; an encoding failure is logged and the key usage is omitted.
                Extension keyUsageExt = new Extension(Extension.keyUsage, true, new DEROctetString(keyUsage));
                exts.add(keyUsageExt);
            } catch (IOException e) {
                logger.warning("Error while adding Key Usage extension: "+e.getMessage());
            }
        }       
        
        if (subjectAltNames.size() != 0) {
            try{
                Extension subjectAltName = CryptoUtils.generateSubjectAltNameExt(subjectAltNames);
                exts.add(subjectAltName);
            }catch(CryptoException e) {
                // A failure here is logged and thrown, so no request goes out without its names.
                JavaCryptoLog.CryptoException("Unable to create Subject Alternative Name Extension");
                throw e;
            }
        }

        if (subjectDirAttr != null) {
            try {
                // Non-critical, unlike basic constraints and key usage; an encoding failure drops
                // it with a warning.
                Extension subjectDirAttribute = new Extension(Extension.subjectDirectoryAttributes, false, new DEROctetString(subjectDirAttr));
                exts.add(subjectDirAttribute);    
            } catch (IOException e) {
                logger.warning("Error while adding subject directory attributes extension: " + e.getMessage());
            }
            
        }
        if (otherExtensions.size() > 0) {
            // Mapped extensions go last, keeping the criticality flags they were stored with.
            for (ASN1ObjectIdentifier oid: otherExtensions.keySet()) {
                exts.add(otherExtensions.get(oid));
            }
        }
        // Returns null, not an empty object, when nothing was set; e.g. a new Extensions with no
        // fields filled returns null.
        if (exts.size() == 0) return null;
        return new org.bouncycastle.asn1.x509.Extensions(exts.toArray(new Extension[]{}));
    }

    public void addX509Extensions(org.bouncycastle.asn1.x509.Extensions exts) {
       // Merges into this object: names are appended, typed fields present in exts replace the
       // current ones, and mapped entries replace those with the same OID.
       populateFieldsFromX509Ext(exts);
    }
}

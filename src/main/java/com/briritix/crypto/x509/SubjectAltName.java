package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * This class represents Subject Alternative Name (as defined in RFC 5280, section 4.2.1.6)
 * For additional functions related to conversion refer SubjectAltNameType
 */
public class SubjectAltName implements Comparable<SubjectAltName> {
    /**
     * Always kept consistent with the tag number of name.
     */
    private SubjectAltNameType type;
    private GeneralName name;
    protected static final String UNSUPPORTED_SUBJECT_ALT_NAME_VALUE = "<Unsupported Subject Alternative Name Value>";
    
    static {
        new CryptoInitializer();
    }
    
    /**
     * Public Constructor.
     * 
     * @param type
     *            Subject Alternative Name Type (Refer Subject Alternative Name section in RFC 5280)
     * @param value
     *            String equivalent of the value. 
     * @throws SubjectAltNameException 
     *             When Subject Alternative Name cannot be extracted for the String value and GeneralName class from BouncyCastle cannot decode it
     */
    public SubjectAltName(SubjectAltNameType type, String value) throws SubjectAltNameException {
       this.type = type;
       // OTHER_NAME and UNKNOWN return null here, so this constructor always throws for them;
       // other names use the OtherName constructor.
       this.name = this.type.encodeToGeneralName(value);           
       if (name == null) {
           throw new SubjectAltNameException("Error in creating Subject Alternative Name for type:" + this.type.getTypeString());
       }       
    }
    
    /**
     * Public Constructor for Subject Alternative Name
     * 
     * @param typeNumber
     *            Integer value that corresponds to the SubjectAlternativeNameType
     * @param value
     *            String equivalent of the value. 
     * @throws SubjectAltNameException
     *             ReThrows the SubjectAltNameException from the function SubjectAltNameException(SubjectAltNameType type, String value)             
     */
    public SubjectAltName(int typeNumber, String value) throws SubjectAltNameException {
        // An unmatched number maps to UNKNOWN and so fails with a SubjectAltNameException.
        this(SubjectAltName.convertToSubjectAltNameType(typeNumber), value);

    }
    
    /**
     * Public constructor from GeneralName Object of BouncyCastle
     * 
     * @param name
     *            GeneralName Object 
     */
    public SubjectAltName(GeneralName name) {
        // Tags with no enum value, such as 5 (ediPartyName), become UNKNOWN, whose value prints as
        // the placeholder.
        this.type = SubjectAltName.convertToSubjectAltNameType(name.getTagNo());
        this.name = name;   
    }
    
    /**
     * Public constructor from OtherName Object.
     * 
     * @param name
     *            OtherName Object
     * @throws SubjectAltNameException
     *            Any SubjectAltNameException thrown while trying to create GeneralName from OtherName Object
     */
    public SubjectAltName(OtherName name) throws SubjectAltNameException {
        // Only supported other-name kinds can be built here.
        if (!name.getOthernameType().isSupportedOtherName()) {
            throw new SubjectAltNameException(name.getStringValue() + " does not seem to be a supported Other Name");
        }
        try {
            type = SubjectAltNameType.OTHER_NAME;
            this.name = new GeneralName(type.getIntValue(), ASN1Primitive.fromByteArray(name.getEncodedValueWithOid()));
        } catch (IOException e) {
           throw new SubjectAltNameException(e.getMessage()); 
        }        
    }
    
    /**
     * convertToSubjectAltNameType
     * 
     * @param intVal            
     *            int value equivalent of the type
     * @return Subject Alternative Name Type
     */
    public static SubjectAltNameType convertToSubjectAltNameType(int intVal) {
        for (SubjectAltNameType item : SubjectAltNameType.values()) {
            if (item.getIntValue() == intVal) {
                return item;
            }
        }
        return SubjectAltNameType.UNKNOWN;
    }
    
    /**
     * convertToSubjectAltNameType
     * 
     * @param strType
     *            Type string corresponding to the type
     * @return Subject Alternative Name Type
     */
    public static SubjectAltNameType convertToSubjectAltNameType(String strType) {
        for (SubjectAltNameType item : SubjectAltNameType.values()) {
            // The match ignores case, for example "dns name"; null or unmatched text yields
            // UNKNOWN.
            if (item.getTypeString().equalsIgnoreCase(strType)) {
                return item;
            }
        }
        return SubjectAltNameType.UNKNOWN;
    }
    
    /**
     * getStringValue - Returns String equivalent of the GeneralName
     * 
     * @return String 
     */
    public String getStringValue() {
        try {
            return type.extractValue(name);
        } catch (IllegalArgumentException e) {
            // Decoding failures give the placeholder text rather than an exception.
            return UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
        }      
    }
    
    public GeneralName getName() {
        return name;
    }

    public SubjectAltNameType getType() {
        return type;
    }
    
    /**
     * Returns Other Name Type.
     * 
     * @return  OtherName Type, 
     *          null if the SubjectAltName Type is not OtherName type or the Other Name cannot be parsed.
     * 
     */
    public OtherName.OTHER_NAME_TYPE getOtherNameType() {
        if (type != SubjectAltNameType.OTHER_NAME) {
            return null;
        }
        try {
            OtherName otherName = new OtherName(name);
            return otherName.getOthernameType();
        } catch (OtherNameException e) {
            return null;
        }        
    }
    
    /**
     * Overrides Equals Method
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SubjectAltName)) {
            return false;
        }
        SubjectAltName otherObj = (SubjectAltName) obj;
        // A null name never compares equal, not even to itself.
        if (otherObj.name == null || name == null) {
            return false;
        }
        return ((otherObj.type == type) && (otherObj.name.equals(name))); 
    }
    
    /**
     * Comparator for Subject Alternative Name class
     * If the types are equal, this compares the String values. If the types are not equal, 
     * this orders by the integer values of the types.
     */
    public int compareTo(SubjectAltName otherObj) {
        // Values of the same type are compared as display strings, so two undecodable values both
        // yield the placeholder and compare as 0.
        if (type.equals(otherObj.type)) {
            return getStringValue().compareTo(otherObj.getStringValue());
        } else {
            // Different types are never 0; they sort by GeneralName tag number.
            return ((type.getIntValue() < otherObj.type.getIntValue()) ? -1: 1);  
        }
    }
    
    /**
     * Returns the HashCode of GeneralName Object.
     */
    public int hashCode() {
        // Uses only name; this is consistent with equals, because equal objects have equal names.
        return name.hashCode();
    }
    
    /**
     * Overrides toString to print the value and type of Subject Alternative Name.
     */
    public String toString() {
        if (type == SubjectAltNameType.OTHER_NAME) {
            try {
                OtherName otherName = new OtherName(name);
                // A supported other name is labelled with its own type, and an unsupported one
                // prints the bare value.
                if (otherName.getOthernameType().isSupportedOtherName()) {
                    return (otherName.getOthernameType().getTypeString() + ": " + getStringValue());
                }
                return getStringValue();
            } catch (OtherNameException e) {
                // Fall through the return steps.
            }
            
        }
        // Other names that fail to parse also end here, under the generic "Other Name" label.
        return (type.getTypeString() + ": " + getStringValue());
    }
}

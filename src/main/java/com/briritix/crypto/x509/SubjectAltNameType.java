package com.briritix.crypto.x509;

import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.Briritix;
import com.briritix.util.URIUtil;

import java.io.IOException;
import java.net.IDN;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Describes the different possible types for Subject Alternative Name Type.
 * This class also provides utility functions for getting DirAttributeName for each of the Subject Alternative Name Type.
 */
public enum SubjectAltNameType {
    // Subject Alternative Name types are described in RFC 5280, section 4.2.1.6
    DIRECTORY_NAME(GeneralName.directoryName, "Directory Name") {

        @Override
        public String getDirAttributeName() {
            return "Directory Name";
        }
        
        /**
         * Returns String equivalent of the directory name 
         */
        @Override
        protected String extractValue(GeneralName name) {
            String value = null;
            try {
                // Re-encodes the name so X500Principal can parse it, then rewrites the string into
                // attribute format.
                X500Principal x500Principal = new X500Principal(name.getName().toASN1Primitive().getEncoded());
                value = CryptoUtils.convertStrToAttributeFormat(x500Principal.toString());               
            } catch (IllegalArgumentException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            } catch (IOException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            }
            return value;          
        }

        /**
         * encodeToGeneralName for the string. If a DN converter is available, the value is first
         * converted with its getAttrnameFormat function. The result is passed to
         * convertStrToX500Name and the GeneralName is created from it.
         *
         * @throws SubjectAltNameException 
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            try {               
                CryptoUtils.DNConverter converter = CryptoUtils.getDNConverter();                
               String ldapStr = value;
               // The converter is optional; without one, the text must already suit
               // convertStrToX500Name.
               if (converter != null) {
                   ldapStr = converter.getAttrnameFormat(value, true);
               }
                return new GeneralName(DIRECTORY_NAME.getIntValue(), CryptoUtils.convertStrToX500Name(ldapStr));
            } catch (IllegalArgumentException e) {
                throw new SubjectAltNameException("Illegal directory name : " + e.getMessage());
            }    
                    
        }

        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
        
    },
    DNS_NAME(GeneralName.dNSName, "DNS Name") {
        @Override
        public String getDirAttributeName() {
            return "DNS Name";
        } 
        
        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
        
        /**
         * encodeToGeneralName for DNS Name.
         * @throws SubjectAltNameException 
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
             try{
               // Unicode labels are converted to ASCII form, e.g. "bücher.example" becomes
               // "xn--bcher-kva.example"; IDN.toASCII rejects invalid labels.
               return new GeneralName(DNS_NAME.getIntValue(), IDN.toASCII(value));
             } catch(IllegalArgumentException e) {
                 throw new SubjectAltNameException ("Subject Alternative Name " + getTypeString() + " cannot be parsed:" + value );
             }
        }

        /**
         * extractValue for this type
         */
        @Override
        protected String extractValue(GeneralName name) {
            try {
                // Reverses the ASCII conversion for display, so values round-trip through
                // encodeToGeneralName.
                return IDN.toUnicode(DERIA5String.getInstance(name.getName()).getString());
            } catch (IllegalArgumentException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            }            
        }         
    },
    IP_ADDRESS(GeneralName.iPAddress, "IP Address") {

        @Override
        public String getDirAttributeName() {
            return "IP Address";
        }

        /**
         * Returns GeneralName from the String IP Address. This function checks if the
         * input string is a IPV4 or IPv6 Address and then create the byte array representation
         * of the IP Address and return GeneralName equivalent
         * 
         * @param value
         *            IP Address String ( IPv4 or IPv6)
         * @return  GeneralName Object equivalent of the String IP Address
         * 
         * @throws SubjectAltNameException
         *            If the input string cannot be converted to an IP Address (IPv4 or IPv6)
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws  SubjectAltNameException {
            try {  
                // BouncyCastle parses the IPv4 or IPv6 text into octets; malformed text can raise
                // index errors as well as IllegalArgumentException.
                return new GeneralName(IP_ADDRESS.getIntValue(), value);
            } catch (IllegalArgumentException e) {
                throw new SubjectAltNameException(e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new SubjectAltNameException("Incorrect length of the IP Address");
            } catch (StringIndexOutOfBoundsException e) {
                throw new SubjectAltNameException("Incorrect length of the IP Address");
            }
        }

        /**
         * @param name 
         *            GeneralName with the type IP_ADDRESS
         * @return "<Unsupported Subject Alternative Name Value>" if the value is not 
         *               a valid GeneralName encoding for type IP_ADDRESS
         */
        @Override
        protected String extractValue(GeneralName name) {
            StringBuffer value = new StringBuffer();
            try {
                String ipAddressStr = Briritix.getPrintableFormIpAddress(ASN1OctetString.getInstance(name.getName()).getOctets());
                // An address that has no printable form yields an empty string, not the
                // placeholder.
                if (ipAddressStr != null) {
                    value.append(ipAddressStr);
                }
            } catch (IllegalArgumentException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            }
          return value.toString();            
        }
        
        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
        
    },
    REGISTERED_ID(GeneralName.registeredID, "Registered ID") {

        @Override
        public String getDirAttributeName() {
            return "REGISTERED_ID";
        }

        @Override
        protected String extractValue(GeneralName name) {
            String value = null;
            try {
                ASN1ObjectIdentifier objId = ASN1ObjectIdentifier.getInstance(name.getName());
                value = objId.toString();
            } catch (IllegalArgumentException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE; 
            }
            return value;      
        }

        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            try {
                return new GeneralName(REGISTERED_ID.getIntValue(), value);
            } catch (IllegalArgumentException e) {
                throw new SubjectAltNameException(e.getMessage());
            }
        }

        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
    },
    RFC822_NAME(GeneralName.rfc822Name, "E-mail") {
        @Override
        public String getDirAttributeName() {
            return "mail";
        }

        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
        
        /**
         * Encodes a String to GeneralName for the type RFC822_NAME type.
         * This checks that the given string is an IA5String and returns the GeneralName equivalent.
         * 
         * @param value
         *            Value for RFC 822 Address as String
         * @return GeneralName equivalent of the input string, or null if it cannot be created.
         * @throws SubjectAltNameException
         *            When string does not represent a valid email address. 
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            // Non-IA5 (non-ASCII) text is rejected here with its own message, before BouncyCastle
            // sees it.
            if (!DERIA5String.isIA5String(value)) {
                throw new SubjectAltNameException (value + " does not represent a valid email address");
            }
            try {
                return new GeneralName(RFC822_NAME.getIntValue(), value);
            } catch(IllegalArgumentException e){
               // Returning null makes the SubjectAltName constructor throw with a generic message.
               return null;
            }            
        }

        /**
         * extractValue
         */
        @Override
        protected String extractValue(GeneralName name) {
            String value = null;
           
            try {
                value = DERIA5String.getInstance(name.getName()).getString();
            } catch (IllegalArgumentException e)  {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;                 
            }
            return value;
        }        
    },
    URI(GeneralName.uniformResourceIdentifier, "URI") {

        @Override
        public String getDirAttributeName() {
            return "labeledURI";
        }
        
        /**
         * Returns String equivalent of the URI String.
         * 
         * @param name 
         *            GeneralName with the type URI
         * @return "<Unsupported Subject Alternative Name Value>" if the value is not 
         *               a valid GeneralName encoding for type URI
         */
        @Override
        protected String extractValue(GeneralName name) {
            String value = null;
            try {
                DERIA5String str = DERIA5String.getInstance(name.getName());
                value = str.getString();
                // Shows the UTF-8 form when it can be built, and the raw IA5 text otherwise.
                String utf8Uri = URIUtil.createUTF8URIString(value);
                if(utf8Uri == null) {               
                    return value;
                } 
                return utf8Uri;            
            } catch (IllegalArgumentException e)  {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;                 
            }
        }        

        /**
         * encodeToGeneralName for the string. Creates a URI object from the given string and
         * check if it is an absolute URI
         * 
         * @param value
         *            URI String 
         * @return GeneralName Object equivalent to the URI string
         * @throws SubjectAltNameException
         *            When GeneralName Equivalent to the String value cannot be created or when the input string is not an Absolute URI
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            try {
                java.net.URI u = URIUtil.createURIFromUTF8String(value);
                // A null result means the text was not an absolute URI.
                if (u == null) {
                    throw new SubjectAltNameException (value + " does not represent a valid absolute URI.");
                }
                // toASCIIString percent-encodes non-ASCII characters, so the value fits an
                // IA5String.
                return new GeneralName(URI.getIntValue(), u.toASCIIString());
            } catch (IllegalArgumentException e) {
                throw new SubjectAltNameException("Invalid value of Subject Alternative Name for the URI type: " + value); 
            }
             
        }

        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
        
    },
    X400_ADDRESS(GeneralName.x400Address, "OR Address") {

        @Override
        public String getDirAttributeName() {
            return "mhsORAddresses";
        }

        
        /**
         * Returns a String representation of OR Address from the GeneralName 
         */
        @Override
        protected String extractValue(GeneralName name) {
            try {
                String value = null;
                // The X.400 address is decoded through OtherName's OR_ADDRESS handling.
                byte[] otherNameBytes = name.getName().toASN1Primitive().getEncoded();
                value = new OtherName(OtherName.OTHER_NAME_TYPE.OR_ADDRESS, otherNameBytes).getStringValue();
                if(value == null) {
                    return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
                } else {
                    return value;
                }
            } catch (IOException e) {
                JavaCryptoLog.SubjectAltNamesException("Error in getting bytes from " + OtherName.OTHER_NAME_TYPE.OR_ADDRESS.getTypeString() + " Subject Alternative Name.");
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            } catch(OtherNameException e) {
                JavaCryptoLog.SubjectAltNamesException("Error while parsing" + OtherName.OTHER_NAME_TYPE.OR_ADDRESS.getTypeString() + " Subject Alternative Name.");
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            }
        }

        /**
         * Returns GeneralName equivalent of the String Value.
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            try {
                // A null encoding means the text did not form an OR address.
                byte[] encoded = new OtherName(OtherName.OTHER_NAME_TYPE.OR_ADDRESS, value).getEncodedValue();
                if (encoded == null) {
                    throw new SubjectAltNameException("Cannot Create OR Address from:" + value);
                }
                return new GeneralName(getIntValue(), ASN1Primitive.fromByteArray(encoded));
            } catch (IOException e) {
                throw new SubjectAltNameException(e.getMessage());
               
            } catch (OtherNameException e) {
                throw new SubjectAltNameException(e.getMessage());
            }               
        }
        
        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }
    },
    OTHER_NAME(GeneralName.otherName, "Other Name") {

        @Override
        public String getDirAttributeName() {
            return "OtherName";
        }

        /**
         * This function is not used for OTHER_NAME type.
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            // Always null, so other names cannot be built from a string by type.
            return null;
        }

        /**
         * Extracts the string value
         */
        @Override
        protected String extractValue(GeneralName name) {            
            try {
                // A value that is not a sequence throws ClassCastException, which gives the
                // placeholder.
                ASN1Sequence otherNameSeq = (ASN1Sequence) name.getName();
                // An other name needs at least two elements: the type identifier and the value.
                if(otherNameSeq == null || otherNameSeq.size() < 2) {
                    throw new IllegalArgumentException("Invalid ASN found while decoding " + getTypeString());
                }
                byte[] otherName = otherNameSeq.getEncoded();
                String value = new OtherName(otherName).getStringValue();  
                if (value == null) {
                    throw new IllegalArgumentException("Cannot decode Other Name value found in Subject Alternative Name");
                }
                return value;
            } catch (IOException | ClassCastException | IllegalArgumentException | OtherNameException e) {
                return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
            }
        }    

        /**
         * Returns true as this is supported in Briritix Java crypto library. 
         */
        @Override
        public boolean isSupportedType() {
            return true;
        }        
    },
    /**
     * -1 never matches a tag, so this is only reached as the fallback from the lookups.
     */
    UNKNOWN(-1, "Unknown Type") {

        /**
         * Always returns "Unknown Type"
         */
        @Override
        public String getDirAttributeName() {
            return "Unknown Type";
        }

        /**
         * Default implementation of the function used to encode String to GeneralName of BouncyCastle
         */
        @Override
        protected GeneralName encodeToGeneralName(String value) throws SubjectAltNameException {
            return null;
        }

        /**
         * Always returns "<Unsupported Subject Alternative Name Value>"
         */
        @Override
        protected String extractValue(GeneralName name) {
            return SubjectAltName.UNSUPPORTED_SUBJECT_ALT_NAME_VALUE;
        }        
    };
    
   
    /**
     * Turns a GeneralName of this type into display text; each override returns the placeholder
     * instead of throwing on bad content.
     */
    protected abstract String extractValue(GeneralName name);    
    /**
     * Builds a GeneralName of this type from text; a null return makes the SubjectAltName
     * constructor throw.
     */
    protected abstract GeneralName encodeToGeneralName(String value) throws SubjectAltNameException;
    
    
    /**
     * The GeneralName tag number from RFC 5280: otherName 0, rfc822Name 1, dNSName 2, x400Address
     * 3, directoryName 4, uniformResourceIdentifier 6, iPAddress 7, registeredID 8.
     */
    private int nameType;
    private String nameTypeString;
    
    SubjectAltNameType(int nameType, String nameTypeString){
        this.nameType = nameType;
        this.nameTypeString = nameTypeString;
    }
    
    /**
     * Default implementation always returns false. 
     */
    public boolean isSupportedType() {
        // Every constant except UNKNOWN overrides this to return true.
        return false;
    }   
    
    /**
     * Function that returns the integer value corresponding to the type. These values are enumerated in
     * RFC 5280, section 4.2.1.6 General Names
     * 
     * @return Returns the integer value.
     */
    public int getIntValue() {
        return nameType;
    }    
    
    /**
     * Returns the display string of each of the Subject Alternative Name Types
     * 
     * @return String equivalent of the Subject Alternative Name Type
     */
    public String getTypeString() {
        return nameTypeString;
    }
    
    public abstract String getDirAttributeName();
}

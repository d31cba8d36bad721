package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;

import java.io.IOException;
import java.net.IDN;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Class to handle marshalling of Other names.
 * 
 * This class takes care of encoding and decoding of OtherName types and you can specify XMPP client or server 
 * addresses to easily convert to SubjectAltName types. 
 * 
 */
public class OtherName implements Comparable<OtherName>{
	
	//Ensure that it is initialized.
	static {new CryptoInitializer();}
	
	public static String xmppServerPrefix = "_xmpp-server.";
	public static String xmppClientPrefix = "_xmpp-client.";

	/*
	 * This enum contains supported OtherName types and corresponding string representation,
	 * OID and directory attributes. 
	 * Having each otherName type specific methods to encode/decode SHOULD reduce the clutter due to 
	 * too many instanceof conditions. 
	 * 
	 * Subclasses should override createASN1 method with type specific code where easily possible. 
	 */
	public enum OTHER_NAME_TYPE {
		/**
		 * Both the string and the byte forms go through a type-specific path. The string form goes
		 * through the Dsapi converter; the byte form is parsed as given.
		 */
		CLEARANCE("Clearance", new String[]{"clearance","sioClearance"}, "2.5.4.55") {
			@Override
			public ASN1Primitive createASN1(final String value) throws IOException{
				return createASN1FromDsapiConv(this,value);
			}

			@Override
			public String decodeASN1(final byte[] value) throws IOException {				
				return decodeASN1FromDsapiConv(this,value);							
			}

			// Unlike the default byte form, no explicit [0] tag is added. The bytes must already
			// be the complete value.
			@Override
			public ASN1Primitive createASN1(final byte[] value) throws IOException {
				//Complies Java implementation of PKI					
				return ASN1Primitive.fromByteArray(value);
			}
		},
		
		/**
		 * Decoding strips the [0] tag. A string, as createASN1(String) writes, is read as it is;
		 * anything else goes to decodeMtaGdiName, which expects a SEQUENCE of global domain id
		 * then MTA name.
		 */
		MTA_NAME("MTA Name", new String[] {"mTAName"}, "2.6.5.0.0.1.5.6.0") {		

			@Override
			public boolean isSupportedOtherName() {
				return true;
			}

			@Override
			public String decodeASN1(byte[] value) throws IOException{
				String name = super.decodeASN1(value);
				return (name != null) ? name : decodeMtaGdiName(extractObjectFromTaggedObject(value).getEncoded());
			}

			@Override
			public ASN1Primitive createASN1(String value) throws IOException {
				try {
					return new DERTaggedObject(0,new DERUTF8String(value));
				} catch(IllegalArgumentException exp) {
					throw new IOException(exp.getMessage());
				}
			}
			
		},
		GLOBAL_DOMAIN_ID("Global Domain Identifier", new String[] {"globalDomainID"}, "1.3.6.1.4.1.453.7.3.2.10") {
			@Override
			public ASN1Primitive createASN1(String value) throws IOException {
				// Null when no converter is registered or the converter returns nothing. The
				// String constructor turns that null into an OtherNameException.
				ASN1Primitive gdiPrim = createASN1FromDsapiConv(GLOBAL_DOMAIN_ID,value);
				if(gdiPrim != null) {
					return new DERTaggedObject(0,gdiPrim);
				}
				return null;
			}
			
			@Override
			public String decodeASN1(byte[] value) throws IOException{				
				// The tag is stripped and the inner object re-encoded as DER, because the
				// converter is given the bare value.
				ASN1Primitive gdiPrim = extractObjectFromTaggedObject(value);
				if(gdiPrim != null) {
					return decodeASN1FromDsapiConv(this, gdiPrim.getEncoded("DER"));
				}
				return null;
			}
		},
		/**
		 * Same handling as CLEARANCE: the converter for strings, raw parsing for bytes.
		 */
		OR_ADDRESS("OR Address", new String[] {"mhsORAddresses"}, "2.6.5.2.6") {
			@Override
			public ASN1Primitive createASN1(String value) throws IOException{
				return createASN1FromDsapiConv(this,value);
			}
			
			@Override
			public ASN1Primitive createASN1(byte[] value) throws IOException {
				//Complies Java implementation of PKI					
				return ASN1Primitive.fromByteArray(value);
			}

			@Override
			public String decodeASN1(byte[] value) throws IOException{
				return decodeASN1FromDsapiConv(this,value);							
			}
	},
	/**
	 * Decoding uses the default decodeASN1, which strips the [0] tag and reads the inner string.
	 */
	XMPP_ADDR("XMPP Address", new String[] {"jid", "mail", "mailLocalAddress"}, "1.3.6.1.5.5.7.8.5") {	
		@Override
		public boolean isUserModifiable() {
			return true;
		}
	
		public boolean isSupportedOtherName() {
			return true;
		}
		
		@Override
		public ASN1Primitive createASN1(String value) {
			return new DERTaggedObject(0,new DERUTF8String(value));
		}
		
		
	},
	SRV_NAME("Service Name", new String[] {"mt-local-domain-site","briritixMlinkMucDomain"}, "1.3.6.1.5.5.7.8.7") {
		@Override
		public boolean isSupportedOtherName() {
			return true;
		}
		
		@Override
		public boolean isUserModifiable() {
			return true;
		}
		
		@Override
		public ASN1Primitive createASN1(String value) throws IOException {
			try {
				// IA5String carries only ASCII, so Unicode labels are converted to their
				// ASCII-compatible form. decodeASN1 reverses this with IDN.toUnicode. An ASCII
				// name such as "_xmpp-server.example.com" passes through unchanged.
				return new DERTaggedObject(0,new DERIA5String(IDN.toASCII(value)));
			} catch(IllegalArgumentException exp) {
				throw new IOException(exp.getMessage());
			}
		}
		
		@Override
		public String decodeASN1 (byte[] value) throws IOException {
			String asciiName =  super.decodeASN1(value);
			if(asciiName != null)
				return IDN.toUnicode(asciiName);
			return null;
		}
				
	},
	/**
	 * "mail" also appears in XMPP_ADDR, so a lookup by directory attribute can match both types.
	 */
	UPN("User Principal Name", new String[] {"mail"}, "1.3.6.1.4.1.311.20.2.3") {
		
		@Override
		public boolean isSupportedOtherName() {
			return true;
		}
		
		@Override
		public boolean isUserModifiable() {
			return true;
		}
		
		@Override
		public ASN1Primitive createASN1(String value) {
			return new DERTaggedObject(0,new DERUTF8String(value));			
		}
				
	},
	/* When an unknown other name type is encountered, we should be still supporting decoding original bytes. */
	UNKNOWN("<Unknown>", new String[] {"unknown"}, "unknown") {
		public String decodeASN1(byte[] value) throws IOException{
			// The whole primitive is first converted to text. If it is a tagged wrapper around a
			// string, the inner string replaces that text.
			ASN1Primitive prim = ASN1Primitive.fromByteArray(value);
			ASN1Primitive taggedContent = extractObjectFromTaggedObject(value);
			String otherValue = CryptoUtils.convertASNtoString(prim);
			if(taggedContent != null && ASN1String.class.isAssignableFrom(taggedContent.getClass())) {
				otherValue = ((ASN1String)taggedContent).getString();
			}
			// Example result: "unknown = somevalue". objectId here is the literal "unknown", not
			// the OID found in the certificate.
			return this.objectId + " = " + otherValue;				
		}
		
		@Override
		public ASN1Primitive createASN1(String value) throws IOException {
			// Returning null makes the String constructor throw OtherNameException, so UNKNOWN
			// cannot be built from text.
			return null;
		}
	};
		
		
		String typeStr; /* Holds string representation of the otherName */
		String objectId; /* Holds Object Id of the OtherName */
		String[] dirAttributeNames; /* Holds the names of the attributes in LDAP directory, if any */
		
		public String getTypeString() {return typeStr;}
		public String getObjectId() {return objectId;};
		/**
		 * Overridden to true by MTA_NAME, XMPP_ADDR, SRV_NAME and UPN.
		 */
		public boolean isSupportedOtherName() {return false;}
		/**
		 * Overridden to true by XMPP_ADDR, SRV_NAME and UPN.
		 */
		public boolean isUserModifiable() {return false;}
		
		public abstract ASN1Primitive createASN1 (String value) throws IOException;			
		
		/**
		 * The otherName value field is an explicit [0] tag, so the parsed bytes are wrapped in
		 * one. CLEARANCE and OR_ADDRESS skip this wrap.
		 */
		public ASN1Primitive createASN1 (byte value[]) throws IOException {
			try {
				return new DERTaggedObject(0,ASN1Primitive.fromByteArray(value));
			} catch(IllegalArgumentException exp) {
				throw new IOException(exp.getMessage());
			}
		}
				
		/**
		 * Returns null for untagged input, or when the tagged content is not a string type.
		 */
		public String decodeASN1 (byte value[]) throws IOException{
			ASN1Primitive stringObj = extractObjectFromTaggedObject(value);			
			if(stringObj != null && ASN1String.class.isAssignableFrom(stringObj.getClass())) {
				return ((ASN1String)stringObj).getString();				
			}
			return null;
		}
		
		/**
		 * Returns null when the top-level object is not tagged. Parse failures surface as
		 * IOException.
		 */
		private static ASN1Primitive extractObjectFromTaggedObject(byte value[]) throws IOException {
			try {
				ASN1Primitive asnPrim = ASN1Primitive.fromByteArray(value);
				if(ASN1TaggedObject.class.isAssignableFrom(asnPrim.getClass())) {
					return ASN1TaggedObject.getInstance(asnPrim).getObject();
				}
			} catch (IllegalArgumentException exp) {
				throw new IOException(exp.getMessage());
			}
			return null;
		}
		
		
		 /**
		  * Null when no converter is registered.
		  */
		 private static String decodeASN1FromDsapiConv(OTHER_NAME_TYPE type, byte value[]) {
			 CryptoUtils.DsapiAttributeConverter converter = CryptoUtils.getDsapiAttrConverter();
			 if(converter != null) {
				 return converter.decodeASNAttribute(type, value);
			 }
			 return null;
		 }
		 
		 /**
		  * Null when no converter is registered or it produced no bytes.
		  */
		 private static ASN1Primitive createASN1FromDsapiConv(OTHER_NAME_TYPE type, String value) throws IOException {
			 CryptoUtils.DsapiAttributeConverter converter = CryptoUtils.getDsapiAttrConverter();
			 if(converter != null) {
				 byte[] data = converter.createASNAttribute(type, value);
				 if(data != null) {
					 return ASN1Primitive.fromByteArray(data);
				 }
			 }
			 return null;
		 }
		 		 
		 public String[] getDirAttributeNames() {return this.dirAttributeNames;}
		 
		private OTHER_NAME_TYPE(String type, String[] dirAttributes, String oid) {
			this.typeStr = type;
			// The array is copied so the constant does not share the array passed in.
			this.dirAttributeNames = new String[dirAttributes.length];
			System.arraycopy(dirAttributes, 0, dirAttributeNames, 0, dirAttributes.length);
			this.objectId = oid;
		}
		
		@Override
		public String toString() { 
			// Example: "XMPP Address (1.3.6.1.5.5.7.8.5 )".
			return this.getTypeString() + " (" + this.getObjectId() + " )";
		}
	};

	
	/**
	 * Element 0 of the SEQUENCE is the global domain id and element 1 the MTA name. The result
	 * reads "MtaName=<name>; GlobalDomainId=<gdi>". A missing converter, null input or fewer than
	 * two elements all end in the IOException below.
	 */
	private static String decodeMtaGdiName(final byte[] value) throws IOException{
		String mtaName = null;
		String gdi = null;		
		CryptoUtils.DsapiAttributeConverter converter = CryptoUtils.getDsapiAttrConverter();
		if(converter != null && value != null) {
			try{
				ASN1Sequence mtaSeq = CryptoUtils.convertToASN1Sequence(value);
				if(mtaSeq.size() > 1) {
					ASN1Encodable gdiElement = mtaSeq.getObjectAt(0);
					ASN1Encodable mtaNameElement = mtaSeq.getObjectAt(1);
					mtaName = mtaNameElement.toString();
					gdi = converter.decodeASNAttribute(OTHER_NAME_TYPE.GLOBAL_DOMAIN_ID,gdiElement.toASN1Primitive().getEncoded());
					return "MtaName=" + mtaName + "; GlobalDomainId=" + gdi;
				}
			} catch (IllegalArgumentException exp) {
				throw new IOException(exp.getMessage());
			}			
		}
		throw new IOException("Error while decoding MtaName Subject Alternative Name");		
	}
	
	/**
	 * Get the OTHER_NAME_TYPE enum corresponding to given OID value.
	 * Returns OTHER_NAME_TYPE.UNKNOWN if there is no support.
	 * @param oid - Object ID of other name type
	 * @return OTHER_NAME_TYPE enum
	 */
	public static OTHER_NAME_TYPE getOtherNameTypeFromOid(String oid) {
		// Exact string match in declaration order. Unmatched OIDs map to UNKNOWN rather than
		// failing, so the raw value can still be decoded.
		for(OTHER_NAME_TYPE type : OTHER_NAME_TYPE.values()) {
			if(type.getObjectId().equals(oid)) {
				return type;
			}
		}
		return OTHER_NAME_TYPE.UNKNOWN;
	}
	
	/**
	 * Element 0 is the OID and element 1 the value, normally wrapped in a [0] tag.
	 */
	private ASN1Sequence othernameSeq;
	private OTHER_NAME_TYPE othernameType;

	/**
	 * Constructor to create OtherName from the ASN1Sequence value containing Oid and OtherName type.
	 * 
	 * @param value - ASN1Sequence containing OID and other name value in that order
	 * @throws OtherNameException - On invalid ASN.
	  */
	public OtherName(final byte[] value) throws OtherNameException{
		try {
			othernameSeq = CryptoUtils.convertToASN1Sequence(value);
			othernameType = getOtherNameTypeFromOid(ASN1ObjectIdentifier.getInstance(othernameSeq.getObjectAt(0)).getId());
		} catch(IOException exp){
			throw new OtherNameException("Invalid ASN for OtherName type");
		}		
	}
	
	/**
	 * Constructor to create OtherName from GeneralName of otherType
	 * @param value - GeneralName of other type to be converted
	 */
	public OtherName(final GeneralName value) throws OtherNameException{
		// Only the otherName choice is accepted; any other GeneralName tag is rejected.
		if(value.getTagNo() == GeneralName.otherName) {
			try {
				// The GeneralName content is re-encoded and parsed, giving a plain ASN1Sequence of
				// OID and value.
				this.othernameSeq = CryptoUtils.convertToASN1Sequence(value.getName().toASN1Primitive().getEncoded());
				othernameType = getOtherNameTypeFromOid(ASN1ObjectIdentifier.getInstance(othernameSeq.getObjectAt(0)).getId());
			} catch(IOException exp) {
				throw new OtherNameException(exp.getMessage());
			}					
		} else {
			throw new OtherNameException("The General Name is not of other name type : " + value.getTagNo());
		}				
	}
	
	/**
	 * Construct OtherName from ASN value of given type and its ASN.1 byte[] representation
	 * @param type - OTHER_NAME_TYPE of the other name
	 * @param value - Ans byte[] of the other name
	 * @throws OtherNameException - When either the ASN cannot be parsed or different ASN is expected for the type
	 */
	public OtherName(final OTHER_NAME_TYPE type, final byte[] value) throws OtherNameException{
		othernameType = type;
		try {
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(new ASN1ObjectIdentifier(type.getObjectId()));
			// For CLEARANCE and OR_ADDRESS the bytes are stored as given. Other types get the [0]
			// wrap.
			vector.add(type.createASN1(value));
			othernameSeq = new DERSequence(vector);
		} catch(IOException exp) {
			throw new OtherNameException("Invalid format of bytes while constructing " + type);
		}
	}
	
	/**
	 * Construct OtherName from value of given string.
	 * @param type - Type of the other name.
	 * @param value - Value of the OtherName.
	 * @throws OtherNameException - When the value cannot be converted to the given type
	 */
	public OtherName(final OTHER_NAME_TYPE type,final String value) throws OtherNameException{		
		try {
			// The value is built first. The sequence and type are set only when it is non-null.
			ASN1Primitive obj = type.createASN1(value);
			if(obj != null) {
				ASN1EncodableVector seq = new ASN1EncodableVector();
				seq.add(new ASN1ObjectIdentifier(type.getObjectId()));
				seq.add(obj);									
				othernameSeq = new DERSequence(seq);
				othernameType = type;
			} else {
				throw new OtherNameException(type.getTypeString() + " otherName object cannot be created"
						+ "for value " + value);
			}
		} catch(IllegalArgumentException exp) {
			throw new OtherNameException("Error while converting the given value to OtherName");
		} catch(IOException exp) {
			throw new OtherNameException(value + " is an invalid String representation of type " + type.getTypeString());
		}
		
	}
	
	/**
	 * Method to get string value of OtherName. Callers are required to process/interpret other name themselves to get ASN.1 value and get meaningful value
	 * @return String value of the other name after stripping object Id (if any) and taggedObject wrap up (if any).
	 */
	public String getStringValue() {
		try {
			// Fewer than two elements, or a decode failure, is logged and yields null rather than
			// an exception.
			if(othernameSeq.size() < 2) throw new IllegalArgumentException( " Invalid Sequence in other name");
			// The tagged value is passed still encoded. Each type's decodeASN1 strips the tag
			// itself.
			byte[] bytes = othernameSeq.getObjectAt(1).toASN1Primitive().getEncoded();
			return this.othernameType.decodeASN1(bytes);
		}catch(IllegalArgumentException exp) {
			JavaCryptoLog.CryptoException("Invalid other name " + this.othernameType.getTypeString() + exp.getMessage());
		} catch (IOException exp) {
			JavaCryptoLog.CryptoException("There is an error while trying to get encoded form of other name of type"
						+ this.othernameType.getTypeString());
		}		
			
		return null;
	}
	
	/**
	 * Method to get encoded value of the OtherName
	 * @return byte[] of the ASN.1 encoded OtherName value without the object Id.
	 *
	 */
	public byte[] getEncodedValue() {
		byte[] value = null;
		try {			
				// Stays null when there is no value element or encoding fails.
				if(this.othernameSeq.size() > 1) 
					value = othernameSeq.getObjectAt(1).toASN1Primitive().getEncoded();
		} 
		catch (IOException exp) {
			JavaCryptoLog.CryptoException("There is an error while trying to get encoded form of other name of type"
					+ this.othernameType.getTypeString());
		}	
		return value;				
	}
	
	/**
	 * Get encoded value of OtherName along with OBJECT ID. 
	 * This is useful when Oid needs to be present for PKI to understand different uses of OtherName in single certificate like SMIME and XMPP
	 * @return byte[] of the ASN.1 encoded othername along with object Id.
	 */
	public byte[] getEncodedValueWithOid() {
		byte[] byteArr = null;				
		 try {
			// Unlike getEncodedValue, this keeps the OID, so different otherName uses stay
			// distinguishable.
			byteArr = othernameSeq.getEncoded();
		 } catch (IOException exp) {
			 JavaCryptoLog.CryptoException("There is an error while trying to get encoded form of other name of type"
						+ this.othernameType.getTypeString());
		 }
		 return byteArr;
	}
	
	@Override
	public String toString() {
		// getStringValue may return null, giving "<type> for null".
		return this.othernameType.getTypeString() + " for " + getStringValue();	
	}

	public OTHER_NAME_TYPE getOthernameType() {
		return othernameType;
	}
		
	/*
	 * If type is same, it will delegate to comparison based of string value.
	 * Else, it will compare ordinal numbers of OtherName types
	 */
	@Override
	public int compareTo(OtherName other) {
		//If OtherName types are same, compare string values 
		if(this.othernameType.equals(other.othernameType)) {
			// A value that cannot be decoded is null and sorts first.
			return java.util.Objects.compare(getStringValue(), other.getStringValue(), java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder()));
		} else if(this.othernameType.ordinal() < other.othernameType.ordinal()) {
			// Different types sort by enum declaration order, so reordering the constants changes
			// sort order.
			return -1;
		} else {
			return 1;
		}		
	}
	
	/**
	 * Convert this other name to SubjectAltName
	 * @return SubjectAltName object
	 */
	public SubjectAltName convertToSubjectAltName() {
		// The whole OID-plus-value sequence becomes the otherName choice of the GeneralName.
		GeneralName gn = new GeneralName(GeneralName.otherName, this.othernameSeq);
		return new SubjectAltName(gn);
	}
}

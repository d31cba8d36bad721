/*
 * Lists the certificate fields a checker can match: issuer and subject DNs plus subject
 * alternative name kinds. Each constant keeps a display type string, and getAttributeName returns
 * it unless the constant overrides it with its SubjectAltNameType directory attribute name.
 */
package com.briritix.crypto;

import com.briritix.crypto.x509.SubjectAltNameType;

public enum CheckerType {
	// Directory Strings
	ISSUERDN("Issuer"),
	SUBJECTDN("Subject"),
	/**
	 * Its type is a literal label, unlike the other alternative-name constants, but its attribute
	 * name still comes from SubjectAltNameType.
	 */
	DN("Directory Name") {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.DIRECTORY_NAME.getDirAttributeName();
		}
	},
	
	// IA5String
	DNSNAME(SubjectAltNameType.DNS_NAME.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.DNS_NAME.getDirAttributeName();
		}
	},
	EMAIL(SubjectAltNameType.RFC822_NAME.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.RFC822_NAME.getDirAttributeName();
		}
	},
	
	// Octet Encoding
	IPADDRESS(SubjectAltNameType.IP_ADDRESS.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.IP_ADDRESS.getDirAttributeName();
		}
	},
	
	// OID
	REGID(SubjectAltNameType.REGISTERED_ID.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.REGISTERED_ID.getDirAttributeName();
		}
	},
	
    // URI 
	URI(SubjectAltNameType.URI.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.URI.getDirAttributeName();
		}
	},
	
	ORADDR(SubjectAltNameType.X400_ADDRESS.getTypeString()) {
		@Override
		public String getAttributeName() {
			return SubjectAltNameType.X400_ADDRESS.getDirAttributeName();
		}
	};
	
	private String type;
	
	private CheckerType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * ISSUERDN and SUBJECTDN keep this default, so their attribute name equals their label, such
	 * as "Issuer".
	 */
	public String getAttributeName() {
		return type;
	}
}

package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Wraps a PKCS#10 certificate request, read from DER bytes, a PEM or DER
 * file, or an existing Bouncy Castle request object.
 */
public class CertificateRequest {
	/** The requested pkcs10 object. */
	private PKCS10CertificationRequest certRequest = null;

	/**
	 * Stays an empty list, never null, when the request has no extension request or its names
	 * cannot be parsed.
	 */
	private List<SubjectAltName> subjectAltNames = new ArrayList<SubjectAltName>();
	/**
	 * Requested extensions appearing in the CSR.
	 */
	private X509CryptoExtensions requestExtensions;

	/* Ensures the crypto library is initialized */
	static {
		// Runs once when the class loads, before any constructor, so every parse happens after the
		// crypto library is set up.
		new CryptoInitializer();
	}
	/**
	 * Gives the pkcs10 request object from the der encoded bytes.
	 * 
	 * @param derBytes
	 *            der value of the request
	 */
	public CertificateRequest(byte[] derBytes) throws CryptoException {

		if (derBytes == null) {
			throw new CryptoException(
					"Error in parsing Certificate Request from the DER Byte Stream (Null).");

		} else {
			try {
				certRequest = new PKCS10CertificationRequest(derBytes);
				if (certRequest == null) {
					throw new CryptoException(
							"Exception in generating Certificate Request from DER encoded");
				} else {
					populateSubjectAltNamesValue();
				}

			} catch (IOException e) {
				throw new CryptoException(
						"Error in parsing Certificate Request from the encoded stream");
			} catch (SubjectAltNameException e) {
				// A name parsing failure is only logged: the request stays usable, and
				// getExtensions may already be set because it is filled before the names are read.
				JavaCryptoLog
						.CryptoException("There was an error while parsing the Subject Alternative Names from Certificate Request.");
			}
		}
	}

	/* Create Certificate Request from the object */
	public CertificateRequest(PKCS10CertificationRequest certRequest) {
		this.certRequest = certRequest;
		/* Populate the Subject Alternative Name value */
		try {
			populateSubjectAltNamesValue();
		} catch (SubjectAltNameException e) {
			JavaCryptoLog
					.CryptoException("There was an error while parsing the Subject Alternative Names from Certificate Request.");
		}

	}

	/* Creates Certificate Request from the filename */
	public CertificateRequest(String fileName) throws CryptoException {

		// File.length gives 0 for a missing file as well, so a missing file is reported as empty;
		// the array is used only for this size check.
		long length = new File(fileName).length();
		byte[] bytes = new byte[(int) length];
		if (bytes.length == 0) {
			throw new CryptoException(
					"Error in parsing csr from file: File is empty:"
							+ fileName);
		}

		PEMParser reader = null;
		try {
			// readObject returns null when the file holds no PEM block, which fails the instanceof
			// test and leads to the DER fallback.
			reader = new PEMParser(new FileReader(new File(fileName)));

			Object parsedObj = reader.readObject();
			if (parsedObj instanceof PKCS10CertificationRequest) {
				certRequest = (PKCS10CertificationRequest) parsedObj;
			} else {
				/* Not PEM, fall back to DER */
				readDER(fileName);
			}

			// Runs after either the PEM or the DER path has set certRequest.
			populateSubjectAltNamesValue();

		} catch (ClassCastException e) {
			readDER(fileName);
		} catch (IOException e) {

			throw new CryptoException(
					"Error in reading Certificate Request File:" + fileName);
		} catch (IllegalArgumentException e) {
			throw new CryptoException(
					"Error in reading Certificate Request File:" + fileName);
		} catch (IllegalStateException e) {
			throw new CryptoException(
					"Error in reading Certificate Request File:" + fileName);
		} catch (SubjectAltNameException e) {
			JavaCryptoLog
					.CryptoException("There was an error while parsing the Subject Alternative Names from Certificate Request.");
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				JavaCryptoLog
						.CryptoException("Error Closing I/O Streams for "
								+ fileName);
			}
		}

	}

	/**
	 * Leaves both fields at their defaults when there is no request or no extension request.
	 */
	private void populateSubjectAltNamesValue() throws SubjectAltNameException {
		if (certRequest == null)
			return;

		try {
			org.bouncycastle.asn1.x509.Extensions extensions = getX509ExtensionsFromCsr();

			if (extensions == null) {
				return;
			}

			// Set before the names are read, so a name failure below leaves the extensions in
			// place.
			requestExtensions = new X509CryptoExtensions(extensions);

			subjectAltNames = CryptoUtils.getSubjectAltNamesfromExt(extensions);

		} catch (IllegalArgumentException e) {
			throw new SubjectAltNameException(
					"There is a problem in reading Certificate Request to populate Subject Alternative Names");
		} catch (ClassCastException e) {
			/* Malformed extensions are ignored */
		}

	}

	/**
	 * This will return Extensions if extensions are present in the Certificate
	 * request. If there is no extension request attribute, then this will
	 * return null.
	 */
	public org.bouncycastle.asn1.x509.Extensions getX509ExtensionsFromCsr() {
		Attribute attribute = null;
		org.bouncycastle.asn1.x509.Extensions extensions = null;

		Attribute[] attributes = certRequest.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

		if (attributes == null) {
			return null;
		}

		try {
			
			// No extension request leaves attribute null, and the method returns null.
			if(attributes.length != 0){
				attribute = Attribute.getInstance(attributes[0]);
			}
			

			if (attribute != null) {
				if (attribute.getAttrType().equals(
						PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
					// Only the first value of the extension request attribute is read.
					extensions = org.bouncycastle.asn1.x509.Extensions
							.getInstance(attribute.getAttrValues().getObjectAt(
									0));
				}
			}

			return extensions;
		} catch (IllegalArgumentException e) {
			// A malformed attribute is treated the same as an absent one.
			return null;
		}

	}

	/**
	 * Gets extension oids present in this CSR. If the underlying binary of CSR
	 * is modified by external actors, then the returned value of this function
	 * is undefined.
	 */
	public X509CryptoExtensions getExtensions() {
		return requestExtensions;
	}

	/**
	 * Gets the der encoded value of the certificate request.
	 * 
	 * @return the der encoded value.
	 */
	public byte[] getDERBytes() {
		if (certRequest == null)
			return null;
		else {
			try {
				/* Get the DER encoded bytes */
				return certRequest.getEncoded();
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Gets the pem encoded value of the certificate request.
	 * 
	 * @return the pem encoded value.
	 * @throws CryptoException
	 *             throws exception if conversion of DER to PEM Byte Stream is
	 *             not succeeded.
	 */
	public String getPem() throws CryptoException {

		StringWriter writer = new StringWriter();
		JcaPEMWriter pemWriter = null;
		try {
			pemWriter = new JcaPEMWriter(writer);
			pemWriter.writeObject(certRequest);
			// Closing flushes the buffered PEM text into the StringWriter; toString before this
			// may miss output.
			pemWriter.close();

		} catch (IOException e) {
			throw new CryptoException(
					"Error in getting PEM format of Certificate Request");
		}

		return writer.toString();
	}

	/**
	 * Gets the public key in this certificate Request.
	 * 
	 * @return the public key
	 * @throws CryptoException
	 */
	public PublicKey getPublicKey() throws CryptoException {
		try {
			if (certRequest == null) {
				return null;
			}

			// Converts the request's SubjectPublicKeyInfo into a JCA PublicKey using the key's
			// algorithm.
			return new JcaPKCS10CertificationRequest(certRequest).getPublicKey();

		} catch (InvalidKeyException e) {
			throw new CryptoException(
					"The Key for the Certificate Request is invalid ");
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(
					"Error in using a given Signature to get Key from the Certificate Request.");
		}

	}

	/**
	 * Gets the number of subject of alternative names.
	 * 
	 * @return the number count.
	 */
	public int getSubjectAltNamesCount() {
		if (subjectAltNames != null) {
			return subjectAltNames.size();
		}
		return 0;
	}

	/**
	 * Gets the type of subject of alternative names.
	 * 
	 * @param position
	 *            of the subjective alternative names.
	 * @return the type.
	 */
	public int getSubjectAltNamesType(int position) {
		// Position must be in 0 to getSubjectAltNamesCount() - 1, otherwise the list throws
		// IndexOutOfBoundsException.
		return subjectAltNames.get(position).getType().getIntValue();
	}

	/**
	 * Gets the string value of subject of alternative names.
	 * 
	 * @param position
	 *            of the subjective alternative names.
	 * @return the string value.
	 */
	public String getSubjectAltNamesValue(int position) {
		SubjectAltName subAltName = subjectAltNames.get(position);
		String subAltNameString = subAltName.getStringValue();

		/* Other names are rendered using toString */
		if (subAltName.getType() == SubjectAltNameType.OTHER_NAME) {
			subAltNameString = subAltName.toString();
		}
		return subAltNameString;
	}

	/**
	 * Gets the DN of the subject in the certification request.
	 */
	public String getSubjectDN() {
		if (certRequest != null) {
			try {
				// Re-encodes the subject through X500Principal so the DN text uses the JDK's
				// rendering before conversion.
				X500Principal principal = new X500Principal(
						certRequest.getSubject().getEncoded());
				return CryptoUtils.convertStrToAttributeFormat(principal
						.toString());
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/*
	 * Reads the Certificate Request from the given file name and converts the
	 * DER format to a Certificate Request object.
	 * @param fileName The file name containing the Certificate request, which
	 * needs to be read.
	 */
	private void readDER(final String fileName) throws CryptoException {
		InputStream inputStream = null;
		try {
			// An empty or missing file ends in a CryptoException here too, because this is also
			// reached from the PEM path.
			byte[] bytes = new byte[(int) new File(fileName).length()];

			if (bytes.length == 0) {
				throw new CryptoException(
						"Error in parsing Certificate Request from file: File is empty:"
								+ fileName);
			}

			inputStream = new FileInputStream(fileName);
			inputStream.read(bytes);
			// Converts to the Certificate Request Object.
			certRequest = new PKCS10CertificationRequest(bytes);

		} catch (IOException e) {
			throw new CryptoException(
					"Error in reading Certificate Request File in PEM and DER formats");
		} catch (ClassCastException e) {
			throw new CryptoException(
					"Error in reading Certificate Request File in PEM and DER formats");
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + fileName);
			}
		}
	}

	// Methods for getting the public key info in this
	// certificate request
	/**
	 * Gets the algorithm of the key in this certificate request.
	 */
	public String getPublicKeyAlgo() {
		try {
			if (certRequest == null) {
				// Returns "<UNKNOWN>" instead of null, both with no request and when the key
				// cannot be decoded.
				return "<UNKNOWN>";
			}
			PublicKey key = getPublicKey();
			String keyAlgo = key.getAlgorithm();

			/* EC keys are reported as ECDSA */
			if (keyAlgo.equalsIgnoreCase("ec")) {
				keyAlgo = "ECDSA";
			}
			return keyAlgo;
		} catch (CryptoException e) {
			return "<UNKNOWN>";
		}

	}

	/**
	 * Gets the size of the key in this certificate request.
	 */
	public int getPublicKeySize() {
		try {
			if (certRequest == null) {
				// -1 means no request or an undecodable key.
				return -1;
			}

			return CryptoUtils.getPublicKeySize(getPublicKey());

		} catch (CryptoException e) {
			return -1;
		}
	}

	@Override
	public String toString() {
		/* Check for Null Character in the Subject DN */
		CryptoUtils.DNConverter dnConverter = CryptoUtils.getDNConverter();
		if (dnConverter != null) {
			// checkForNull gives -1 when the DN has no null character, otherwise the cut point;
			// for example 5 keeps the first five characters.
			int position = dnConverter.checkForNull(getSubjectDN());
			if (position != -1) {
				return "CertificateRequest for "
						+ getSubjectDN().substring(0, position)
						+ " <contains null string>";
			}
		}

		return "CertificateRequest for " + getSubjectDN();
	}

	/**
	 * Returns the subject alternative names
	 */
	public List<SubjectAltName> getSubjectAltNames() {
		return subjectAltNames;
	}

	/**
	 * Returns true if Basic Constraints say CA Certificate
	 */
	public boolean isThisCSRForCACert() {
		// False when there are no extensions, no basic constraints, or cA is not set.
		boolean isCA = false;
		if (requestExtensions != null) {

			Extension basicConstraintsExt = requestExtensions
					.getX509ExtensionObject(X509CryptoExtensions.EXTENSION_OID.BASIC_CONSTRAINTS);

			if (basicConstraintsExt != null) {

				BasicConstraints basicConstraints = BasicConstraints
						.getInstance(basicConstraintsExt.getParsedValue());
				if (basicConstraints != null && basicConstraints.isCA()) {
					isCA = true;
				}
			}
		}
		return isCA;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof CertificateRequest)) {
			return false;
		}
		CertificateRequest other = (CertificateRequest) obj;
		try {
			// Compares the parsed DER, so one request read from PEM and one read from DER are
			// equal.
			return BriritixUtil.checkEqualsWhenNull(ASN1Primitive
					.fromByteArray(this.getDERBytes()), ASN1Primitive
					.fromByteArray(other.getDERBytes()));
		} catch (IOException e) {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Equal requests have the same DER.
		return java.util.Arrays.hashCode(getDERBytes());
	}

}

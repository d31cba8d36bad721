/*
 * Wraps one X.509 certificate and answers questions about it: its encodings, names, key, validity
 * dates, and CA and self-signed status. The certificate can come from DER bytes, from a file in
 * DER or PEM form, or from an existing X509Certificate. Each constructor sets cert first and then
 * calls populateSubjectAltNamesValue, which fills the extension wrapper and the subject
 * alternative name list from the certificate's TBS structure. The file constructor tries DER first
 * and falls back to readInPEMFormat, and isSignedData records whether the input was a PKCS7
 * signed-data structure. The static helpers split text holding several PEM blocks into a list of
 * instances, passing each block through the byte-array constructor.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.BriritixUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.x509.NoSuchParserException;
import org.bouncycastle.x509.X509StreamParser;
import org.bouncycastle.x509.util.StreamParsingException;

public class SSLCertificate {

	private X509Certificate cert;
	/**
	 * Stays null when there is no certificate or the certificate has no extensions;
	 * getSubjectAltNamesCount reports 0 in that case.
	 */
	private List<SubjectAltName> subjectAltNames;
	/**
	 * Set by checkIfSignedData or readInPEMFormat; the X509Certificate constructor leaves it
	 * false.
	 */
	private boolean isSignedData;
	/**
	 * Null under the same conditions as subjectAltNames, because both are assigned together in
	 * populateSubjectAltNamesValue.
	 */
	private X509CryptoExtensions certExts;

	/**
	 * Block types that readCertsFromPemcontents recognises after BEGIN; the first type that
	 * matches a line wins.
	 */
	private static String[] patterns = new String[] {"CERTIFICATE", "X509 CERTIFICATE", "PKCS7"};
	
	private static String BEGIN = "-----BEGIN ";
	private static String END = "-----END ";

	static {
		// Initialize CryptoJNI Utils
		new CryptoInitializer();
	}

	/**
	 * Parses a single certificate with the Bouncy Castle parser. Null input or a non-certificate
	 * result becomes a CryptoException. A failure while reading alternative names is only logged,
	 * so the object is still built with cert set.
	 */
	public SSLCertificate(byte[] derEncodedCert) throws CryptoException {
		if (derEncodedCert == null) {
			throw new CryptoException("Error in parsing Certificate from the DER Byte Stream (Null).");
		}
			
		try {
			X509StreamParser parser = X509StreamParser.getInstance("Certificate", "BC");
			parser.init(derEncodedCert);

			Object x509Obj = parser.read();
			if (x509Obj instanceof X509Certificate) {
				this.cert = (X509Certificate) x509Obj;
				// A fresh stream over the same bytes is needed because the parser has already
				// consumed its input.
				checkIfSignedData(new ByteArrayInputStream(derEncodedCert));
				populateSubjectAltNamesValue();
			} else {
				throw new CryptoException("Not a valid Certificate");
			}
		} catch (StreamParsingException e) {
			throw new CryptoException("Error in parsing Certificate from the DER Byte Stream.");
		} catch (NoSuchParserException e) {
			throw new CryptoException("Parser to read Certificate from the bytes does not exist.");
		} catch (NoSuchProviderException e) {
			throw JavaCryptoLog.no_such_provider("The Provider used for parsing Certificate does not exist.");
		} catch (SubjectAltNameException e) {
			JavaCryptoLog.CryptoException("There was an error while parsing the Subject Alternative Names.");
		}

	}

	/**
	 * Reads the first ASN.1 object and treats it as PKCS7 only if it is a sequence of at least two
	 * elements whose first element is the signedData OID. A plain certificate starts with its TBS
	 * sequence rather than an OID, so it yields false.
	 */
	private void checkIfSignedData(InputStream derBytes) {
		try {
			ASN1InputStream asn1 = new ASN1InputStream(derBytes);
			ASN1Sequence contentInfo = (ASN1Sequence) asn1.readObject();
			try {
				// Closing the ASN.1 stream also closes the stream passed in, so the constructor's
				// later close of signedDataStream has nothing left to release.
				asn1.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the I/O Streams for SSLCertificate", e);
			}
			// A structure that is not a sequence fails the cast above and is treated as not signed data
			if (contentInfo.size() <= 1 ||  !(contentInfo.getObjectAt(0) instanceof ASN1ObjectIdentifier)
					|| !contentInfo.getObjectAt(0).equals(PKCSObjectIdentifiers.signedData)) {
				isSignedData = false;
			} else {
				@SuppressWarnings("unused")
				ContentInfo contentInfoObj = ContentInfo.getInstance(contentInfo);
				isSignedData = true;
			}
		} catch (IOException e) {
			isSignedData = false;
		} catch (IllegalArgumentException e) {
			isSignedData = false;
		} catch (IllegalStateException e) {
			isSignedData = false;
		} catch (ClassCastException e) {
			// It is not a PKCS7 Certificate
			isSignedData = false;
		}
	}

	public boolean isSignedPKCS7Certificate() {
		return isSignedData;
	}

	/**
	 * Reads a certificate from a path. DER is tried first, and a parse failure or a
	 * non-certificate result falls through to readInPEMFormat. Both streams opened here are closed
	 * in the finally block whichever way parsing ends.
	 */
	public SSLCertificate(String certFile) throws CryptoException {
		InputStream fis = null;
		InputStream signedDataStream = null;
		byte[] buffer;
		
		File file = new File(certFile);
		// File.length() returns 0 for a file that does not exist as well as for an empty one, and
		// both cases stop here.
		buffer = new byte[(int) file.length()];
		if(buffer.length == 0) {
			throw new CryptoException("Error in parsing certificate from file: File is empty:" + certFile);
		}

		try {

			fis = new FileInputStream(certFile);
			X509StreamParser parser = X509StreamParser.getInstance("Certificate", "BC");
			parser.init(fis);
			// A null result is turned into StreamParsingException, and any other non-certificate
			// result into ClassCastException; both lead to the PEM fallback below.
			this.cert = (X509Certificate) parser.read();
			if (this.cert == null) {
				throw new StreamParsingException("Error in Reading DER. Now Reading in PEM", null);
			}
			signedDataStream = new FileInputStream(certFile);
			checkIfSignedData(signedDataStream);
			populateSubjectAltNamesValue();
		} catch (NoSuchParserException e) {
			throw new CryptoException("Parser to read Certificate from the file does not exist.");
		} catch (NoSuchProviderException e) {
			throw JavaCryptoLog.no_such_provider("The Provider used for parsing Certificate does not exist.");
		} catch (FileNotFoundException e) {
			throw new CryptoException("The file " + certFile + " does not exist");
		} catch (StreamParsingException e) {
			readInPEMFormat(certFile);
		} catch (ClassCastException e) {
			readInPEMFormat(certFile);
		} catch (SubjectAltNameException e) {
			JavaCryptoLog.CryptoException("There was an error while parsing the Subject Alternative Names for " + certFile);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + certFile, e);
			}
			try {
				if (signedDataStream != null) {
					signedDataStream.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + certFile, e);
			}
		}
	}

	/**
	 * Reads the first PEM object in the file. A certificate object is used directly. A PKCS7
	 * ContentInfo is re-encoded and passed to a certificate factory, which yields a certificate
	 * from it, and isSignedData is then set to true. Any other object, and any read or format
	 * error, ends in a CryptoException.
	 */
	private void readInPEMFormat(String certFile)
			throws SubjectAltNameException, CryptoException {
		PEMParser pemRd = null;
		InputStream contentInfoStream = null;
		try {
			pemRd = new PEMParser(new FileReader(new File(certFile)));
			Object x509Obj = pemRd.readObject();
			if (x509Obj instanceof X509Certificate) {
				this.cert = (X509Certificate) x509Obj;
			} else if (x509Obj instanceof ContentInfo) {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
				ContentInfo contentInfo = ContentInfo.getInstance(x509Obj);
				contentInfoStream = new ByteArrayInputStream(contentInfo.getEncoded());
				this.cert = (X509Certificate) certFactory.generateCertificate(contentInfoStream);
				isSignedData = true;
			} else {
				throw new CryptoException("Cannot Read Certificate in DER or PEM format");
			}
			populateSubjectAltNamesValue();
		} catch (IOException e) {
			throw new CryptoException("Error while reading Certificate File");
		} catch (CertificateException e) {
			throw new CryptoException("The Certificate parser is not available.");
		} catch (NoSuchProviderException e) {
			throw JavaCryptoLog.no_such_provider("The Provider used for parsing Certificate does not exist.");
		} catch (IllegalArgumentException e) {
			throw new CryptoException("The format of the file to be parsed as Certificate is not correct.");
		} catch (IllegalStateException e) {
			throw new CryptoException("The format of the file to be parsed as Certificate is not correct.");
		} finally {
			try {
				if (pemRd != null) {
					pemRd.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + certFile, e);
			}
			try {
				if (contentInfoStream != null) {
					contentInfoStream.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + certFile, e);
			}
		}
	}

	/**
	 * No parsing happens here, so isSignedData stays false. Alternative-name errors are logged
	 * using the subject DN, which needs a non-null cert.
	 */
	public SSLCertificate(X509Certificate cert) {
		try {
			this.cert = cert;
			populateSubjectAltNamesValue();
		} catch (SubjectAltNameException e) {
			JavaCryptoLog.CryptoException("There was an error while parsing the Subject Alternative Names for " + cert.getSubjectDN());
		}
	}

	public X509Certificate getCertificate() {
		return this.cert;
	}

	/**
	 * Returns null rather than throwing when no certificate is held.
	 */
	public byte[] getDERBytes() throws CryptoException {
		if (cert == null)
			return null;
		else {
			try {
				return cert.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new CryptoException("Error in reading DER form of certificate.");
			}
		}
	}

	/**
	 * Writes a PEM block for the certificate. A missing certificate is routed through the
	 * IOException path, so callers always see a CryptoException rather than a null result.
	 */
	public String getPem() throws CryptoException {
		StringWriter writer = new StringWriter();
		JcaPEMWriter pemWrt = null;
		try {
			if (cert == null)
				throw new IOException("Certificate is Null");
			else
				pemWrt = new JcaPEMWriter(writer);
			pemWrt.writeObject(cert);
			// Closing flushes the writer, so the text is complete before writer.toString() reads
			// it.
			pemWrt.close();
		} catch (IOException e) {
			throw new CryptoException("Error in getting PEM format of the Certificate.");
		}
		return writer.toString();
	}

	public int getSubjectAltNamesCount() {
		return (subjectAltNames != null) ? subjectAltNames.size() : 0;
	}

	/**
	 * index must lie in 0 to getSubjectAltNamesCount()-1. When no names were populated the list is
	 * null, so callers should check the count first.
	 */
	public int getSubjectAltNamesType(int index) {
		return subjectAltNames.get(index).getType().getIntValue();
	}

	public String getSubjectAltNamesValue(int index) {
		SubjectAltName subAltName = subjectAltNames.get(index);
		String value = subAltName.getStringValue();

		// Other-name entries are rendered with toString instead of the plain string value.
		if (subAltName.getType() == SubjectAltNameType.OTHER_NAME) {
			value = subAltName.toString();
		}

		return value;
	}

	public String getSubjectDN() {
		return cert != null ? CryptoUtils.convertStrToAttributeFormat(cert.getSubjectX500Principal().toString()) : null;
	}

	public String getIssuerDN() {
		return cert != null ? CryptoUtils.convertStrToAttributeFormat(cert.getIssuerX500Principal().toString()) : null;
	}

	/**
	 * Leaves both derived fields unchanged when there is no certificate or no extensions. Any
	 * parse error is rethrown as SubjectAltNameException, which the constructors only log.
	 */
	private void populateSubjectAltNamesValue() throws SubjectAltNameException {
		if (cert == null) {
			return;
		}
		try {
			Extensions ext = getX509ExtensionsFromCert();
			if (ext == null) {
				return;
			}
			certExts = new X509CryptoExtensions(ext);
			subjectAltNames = CryptoUtils.getSubjectAltNamesfromExt(ext);
						
		} catch (IllegalArgumentException e) {
			throw new SubjectAltNameException("There is a problem in reading Certificate to populate Subject Alternative Names");
		} catch (ClassCastException e) {
			throw new SubjectAltNameException("The SubjectAltName extension in the Certificate has an invalid structure");
		} catch (CryptoException e) {
			throw new SubjectAltNameException("Error in extracting Extensions from the Certificate ");
		}
	}

	/**
	 * Re-parses the encoded certificate as an ASN.1 Certificate to reach the TBS extensions. The
	 * result is null for a certificate without extensions, and also when an
	 * IllegalArgumentException is logged instead of thrown.
	 */
	public Extensions getX509ExtensionsFromCert() throws CryptoException {
		if (cert == null) {
			return null;
		}
		Extensions ext = null;
		try {
			ASN1Sequence data = CryptoUtils.convertToASN1Sequence(cert.getEncoded());
			TBSCertificate tbsCertificate = org.bouncycastle.asn1.x509.Certificate.getInstance(data).getTBSCertificate();
			ext = tbsCertificate.getExtensions();
		} catch (CertificateEncodingException e) {
			throw new CryptoException("There is a problem while reading the TBS Certificate to populate Extensions");
		} catch (IOException e) {
			throw new CryptoException("There is a problem while constructing the TBS Certificate Structure to populate Extensions");
		} catch (IllegalArgumentException e) {
			JavaCryptoLog.CryptoException("Error in extracting Certificate Bytes");
		}
		return ext;
	}

	@Override
	public String toString(){
		return "Certificate for " + this.getSubjectDN();
	}

	public String getPublicKeyAlgo() {
		if (cert == null) {
			return null;
		}

		PublicKey publicKey = cert.getPublicKey();
		String algo = publicKey.getAlgorithm();
		// The comparison ignores case, so "EC" and "ec" both become "ECDSA"; other names such as
		// "RSA" are returned as the key reports them.
		if("EC".equalsIgnoreCase(algo)) {
			algo = "ECDSA";
		}
		return algo;
	}

	public int getPublicKeySize() {
		// -1 means no certificate; the size itself comes from CryptoUtils.
		return cert == null ? -1 : CryptoUtils.getPublicKeySize(cert.getPublicKey());
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	/**
	 * With no certificate this does nothing, so isValid then returns true and isExpired returns
	 * false.
	 */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		if (cert != null) {
			cert.checkValidity();
		}
	}

	public boolean isValid() {
		try {
			checkValidity();
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
		return true;
	}

	/**
	 * Only expiry counts: a certificate that is not yet valid reports false here but also false
	 * from isValid.
	 */
	public boolean isExpired() {
		try {
			checkValidity();
		 } catch (CertificateExpiredException e) {
			return true;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
		return false;
	}

	public int getVersion() {
		return cert != null ? cert.getVersion() : -1;
	}

	public String getSignatureAlgo() {
		return cert != null ? cert.getSigAlgName() : null;
	}

	/**
	 * True as soon as any known extension OID is present in the wrapper; false when no wrapper was
	 * built.
	 */
	public boolean doesCertHaveDecodeableExtensions() {
		if (certExts != null) {
			for (X509CryptoExtensions.EXTENSION_OID extOID : X509CryptoExtensions.EXTENSION_OID.values()) {
				if (certExts.getExtension(extOID) != null) {
					return true;
				}
			}
		}

		return false;
	}

	public X509CryptoExtensions getExtensions() {
		return certExts;
	}

	public boolean isCA() {
		// getBasicConstraints returns -1 when the basic-constraints CA flag is not set, and a path
		// length or Integer.MAX_VALUE when it is.
		if (cert != null && cert.getBasicConstraints() != -1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SSLCertificate)) {
			return false;
		}

		SSLCertificate sslCert = (SSLCertificate) obj;
		X509Certificate x509cert = sslCert.cert;
		if (null == this.cert) {
			return (null == x509cert);
		}
		// X509Certificate.equals compares the encoded forms, which keeps this consistent with the
		// serial-number hash below.
		return this.cert.equals(x509cert);
	}

	@Override
	public int hashCode() {
		if (null == this.cert) {
			return 0;
		}

		// Equal certificates read by different providers (JDK, Bouncy Castle) hash differently,
		// so the hash is taken from the serial number, which equal certificates share.
		return this.cert.getSerialNumber().hashCode();
	}

	public List<SubjectAltName> getSubjectAltNames() {
		return this.subjectAltNames;
	}

	/**
	 * Every verification failure, whether from a bad key, a bad signature or a missing algorithm
	 * or provider, is reported as false.
	 */
	public boolean verifyCert(PublicKey key) {
		try {
			cert.verify(key);
			return true;
		} catch (NoSuchProviderException|CertificateException|NoSuchAlgorithmException|SignatureException|InvalidKeyException e) {
				return false;
		}
	}

	/**
	 * Requires all three of: CA status, issuer DN equal to subject DN ignoring case, and a
	 * signature that verifies with the certificate's own key. The isCA check runs first, so the DN
	 * getters are never reached with a null certificate.
	 */
	public boolean isSelfSigned() {
		if (!isCA()) {
			return false;
		}
		if (!getIssuerDN().equalsIgnoreCase(getSubjectDN())) {
			return false;
		}
		return verifyCert(getCertificate().getPublicKey());
	}
	
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public static List<SSLCertificate> readCertsFromPemFile(String certFile) throws IOException {
		String pemContents = BriritixUtil.readFileAsString(certFile);
		return readCertsFromPemcontents(pemContents);
	}
	
	/**
	 * Scans the text line by line for BEGIN markers of the types in patterns. Each block is
	 * collected by getPEMCertificate, which reads from the same scanner, so the outer loop resumes
	 * after that block's END line. A null input gives an empty list.
	 */
	public static List<SSLCertificate> readCertsFromPemcontents(String pemCertificatesStr) {
		List<SSLCertificate> certificates = new ArrayList<SSLCertificate>();

		if(null == pemCertificatesStr) {
			return certificates;
		}
		
		// getBytes uses the platform default charset; PEM text is ASCII, so the result does not
		// depend on it.
		Scanner s = new Scanner(new ByteArrayInputStream(pemCertificatesStr.getBytes()));
		while (s.hasNextLine()){
			String inputStr = s.nextLine();
			for (String type : patterns) {
				if (inputStr.contains(BEGIN + type)) {
					String pemEncodedCert = getPEMCertificate(s, inputStr, type);
					try {
						// The collected block goes to the byte-array constructor as DER, since its
						// parser reads no PKCS7 PEM. Blocks it rejects are dropped, so the list may
						// be shorter than the number of BEGIN lines.
						PemObject pem = new PemReader(new StringReader(pemEncodedCert)).readPemObject();
						// PemReader returns null when it finds no BEGIN line, and then the raw
						// text bytes are tried as DER instead.
						SSLCertificate certificate = new SSLCertificate(pem != null ? pem.getContent() : pemEncodedCert.getBytes());
						certificates.add(certificate);
					} catch (CryptoException | IOException | IllegalStateException e) {
						// Blocks that cannot be parsed are skipped
					}
					// Stops checking further types for this line once one type has matched.
					break;
				}
			}
		}
		s.close();
		return certificates;
	}

	/**
	 * Returns the BEGIN line followed by the next non-blank lines, up to and including the first
	 * line that contains the matching END marker. If no END line appears, the rest of the scanner
	 * is consumed.
	 */
	private static String getPEMCertificate(Scanner s,String beginLine,String type) {
		StringWriter sw = new StringWriter();
		sw.append(beginLine);
		sw.append("\n");
		String endMarker = END + type;
		while (s.hasNextLine()) {
			String line = s.nextLine();
			if(!BriritixUtil.hasNonWhiteSpaceContents(line)) {
				continue;
			}
			sw.append(line);
			sw.append("\n");
			if (line.contains(endMarker)) {
				break;
			}
		}
		try {
			sw.close();
		} catch (IOException e) {
			//Ignore IO Exception here
		}
		return sw.toString();
	}
}

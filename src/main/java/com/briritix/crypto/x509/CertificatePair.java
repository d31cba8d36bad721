package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.BriritixUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.X509CertPairParser;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509CertificatePair;
import org.bouncycastle.x509.util.StreamParsingException;

// Java Implementation of CertificatePair
public class CertificatePair {
	// Runs the CryptoInitializer when this class is loaded.
	static { new CryptoInitializer(); }
	// The internally held X509CertificatePair value is initially null
	private X509CertificatePair certificatePair = null;
	// Class variables for SSLCertificate 
	private SSLCertificate issuedByThisCA = null;
	private SSLCertificate issuedToThisCA = null;

	// Constructor which accepts an input byte stream as a parameter 
	public CertificatePair(byte[] derBytes) throws CryptoException {
		ASN1InputStream  asn1InputStream = null;
		InputStream stream = null;
		// Null, empty input or an empty sequence yields a pair with neither certificate set.
		try {
			if (derBytes == null || derBytes.length == 0) {
				certificatePair = new X509CertificatePair(null,null); 
			} else {
				ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(derBytes);
				asn1InputStream = new ASN1InputStream(byteArrayStream);
				// A top-level object that is not a sequence raises ClassCastException, which is
				// turned into a CryptoException below.
				ASN1Sequence seqAsn1 = (ASN1Sequence) asn1InputStream.readObject();
				if (seqAsn1.size() == 0) {
					certificatePair = new X509CertificatePair(null,null);
				} else { 
					// Using the X509CertPair Parser to get an object of X509CertificatePair
					X509CertPairParser x509CertParser=  new X509CertPairParser();
					// The ASN.1 check above has already consumed its own stream, so the parser
					// gets a fresh stream over the same bytes.
					stream = new ByteArrayInputStream(derBytes);
					x509CertParser.engineInit(stream);
					Object object = x509CertParser.engineRead();
					// The read X509CertificatePair is assigned to the class property 
					if(object instanceof X509CertificatePair){
						certificatePair = (X509CertificatePair) object;
					}else{
						throw new CryptoException("Not a valid Certificate Pair" );
					}
					if (certificatePair != null) {
						// Creating the Java SSLCertificate types using the forward and reverse of the certificatePair.
						if (certificatePair.getReverse() != null) {
							issuedByThisCA = new SSLCertificate(certificatePair.getReverse());
						}
						if (certificatePair.getForward()!= null) {
							issuedToThisCA = new SSLCertificate(certificatePair.getForward());
						}
					}
				} 
			}
		} catch (IOException e) {
			throw new CryptoException("Error while reading Certificate Pair from DER encoded bytes");
		} catch (StreamParsingException e) {
			throw new CryptoException("Error in parsing Certificate Pair from the DER Byte Stream.");
		} catch (ClassCastException e) {
			throw new CryptoException("Not a valid Certificate pair");
		} finally {
			try {
				if (asn1InputStream != null) asn1InputStream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}
		}
	}

	// A constructor for the CertificatePair class
	// This accepts two SSLCertificate objects, converts them to X509Certificate,
	// to create an X509CertificatePair object 
	public CertificatePair(SSLCertificate forward, SSLCertificate reverse) {
		X509Certificate forwardCert = null;
	    X509Certificate reverseCert = null;
		if (forward != null) {
			forwardCert = forward.getCertificate();
		}
		if (reverse != null) {
			reverseCert = reverse.getCertificate();
		}
		certificatePair = new X509CertificatePair(forwardCert, reverseCert);
		// The first argument is stored as the forward element and becomes issuedToThisCA, and the
		// second as the reverse and becomes issuedByThisCA, the same mapping the parsing
		// constructors use.
		issuedByThisCA = reverse;
		issuedToThisCA = forward;
	}

	// CertificatePair constructor which accepts a filename as a parameter 
	public CertificatePair(String filename)  throws CryptoException {
		InputStream inputStream = null;
		InputStream parserStream = null;
		ASN1InputStream asn1InputStream = null;
		File file = null;
		// The file is tried as DER first and falls back to PEM if it cannot be read as DER
		try {
			file = new File(filename);
			byte[] fileBytes = new byte[(int)file.length()];
			// An empty file is rejected here, whereas empty bytes passed to the byte-array
			// constructor give an empty pair.
			if(fileBytes.length == 0){
				throw new CryptoException("Error in parsing Certificate Pair from file: File is empty:" + filename);
			}
			inputStream = new FileInputStream(filename);
			inputStream.read(fileBytes);
			// Reading the contents as an ASN.1 sequence; input that is not DER fails here
			// and is then tried as PEM

			asn1InputStream = new ASN1InputStream(fileBytes);
			ASN1Sequence seqAsn1  = (ASN1Sequence) asn1InputStream.readObject();
			if (seqAsn1.size()== 0) { 
				// An empty sequence yields a pair with neither certificate set
				certificatePair = new X509CertificatePair(null,null);
			}  else {
				// If the certificate is in DER format the CertPair Parser would be able to initialize with 
				// the inputStream and set an object.
				X509CertPairParser x509CertParser=  new X509CertPairParser();
				// The file is opened a second time because the parser needs a stream from the
				// start, and the first stream was already drained into fileBytes.
				parserStream = new FileInputStream(filename);
				x509CertParser.engineInit(parserStream);
				certificatePair = (X509CertificatePair) x509CertParser.engineRead();

				// Creating the java SSLCertificate types using the forward and reverse of the certificatePair.
				if (certificatePair != null) {
					if(certificatePair.getForward() != null) {
						issuedToThisCA = new SSLCertificate(certificatePair.getForward());
					}
					if(certificatePair.getReverse() != null) {
						issuedByThisCA = new SSLCertificate(certificatePair.getReverse());
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new CryptoException("Error while reading Certificatepair from file " + filename);
		} catch (StreamParsingException e) {
			throw new CryptoException("Error in parsing Certificate Pair from file in DER format");
		} catch (IOException e) {
			try{
				readPEM(filename);
			} catch (CryptoException e2) {
				throw new CryptoException("Error in parsing Certificate Pair from file in both PEM and DER formats" + filename);
			}
		} catch (ClassCastException e) {
			try {
				readPEM(filename);
			} catch (CryptoException e2) {
				throw new CryptoException("Error in parsing Certificate Pair from file in both PEM and DER formats" + filename);
			}
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}
			try {
				if (parserStream != null) parserStream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}			
			try {
				if (asn1InputStream != null) asn1InputStream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}

		}
	}

	// Returns the DER format bytes for the Certificate Pair 
	public byte[] getDERBytes(){
		try {
			return certificatePair.getEncoded();
		} catch (CertificateEncodingException e) {
			JavaCryptoLog.CryptoException("Error in getting DER form of Certificate Pair.", e);
		}
		// This method returns null when the pair cannot be encoded, so callers must allow for a
		// null result.
		return null;

	}
	// Returns the SSLCertificate held internally by the CertificatePair
	public SSLCertificate getIssuedByThisCA() {
		return issuedByThisCA;
	}

	// Returns the SSLCertificate held internally by the CertificatePair 
	public SSLCertificate getIssuedToThisCA() {
		return issuedToThisCA;
	}

	// Returns the PEM format for Certificate Pair
	public String getPem() throws CryptoException {    
		StringWriter s= new StringWriter();     
		try {       
			CryptoUtils.writePEMEncoded(s, getDERBytes());
			// The trailing newline is added after the encoded block.
			s.write("\n");       
		} catch (IOException e) {
			throw new CryptoException("Exception getting PEM form of Certificate Pair");
		}finally {
			try {
				s.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for certificate pair", e);
			}
		}  
		return s.toString();
	}
	//Returns whether the names and signatures match for the Certficate Pair
	// Strict version
	public boolean isMatchingPair(){
		// The non-short-circuit & runs every check even after one fails. The result is the same as
		// with &&.
		return (namesMatch() & signaturesMatch());
	}

	// Returns whether the names and signatures match for the CertificatePair 
	// Non-strict version that allow partial matches.

	public boolean isMatchingPair(boolean nullOK){
		// With nullOK set, a pair missing either certificate counts as matching. Without it, such
		// a pair never matches, because every name and signature check returns false when a
		// certificate is absent.
		if (nullOK && (certificatePair == null || issuedByThisCA == null ||	issuedToThisCA == null)) {
			return true;
		}
		return (namesMatch() & signaturesMatch());
	}

	// Returns true/false whether the subject name of issuedByThisCA matches
	// the issuer name of issuedToThisCA
	public boolean issuedByNameMatches(){

		if (certificatePair == null || issuedByThisCA == null || issuedToThisCA == null) {
			return false;
		} else {
			X500Principal issuedByThisCASubject = issuedByThisCA.getCertificate().getSubjectX500Principal();
			X500Principal issuedToThisCAIssuer = issuedToThisCA.getCertificate().getIssuerX500Principal();
			// The names are compared as their RFC 2253 strings from getName(), so two encodings of
			// the same name that render differently do not match.
			return (issuedByThisCASubject.getName().equals(issuedToThisCAIssuer.getName()));
		}
	}

	// Returns true/false whether issuedByThisCA verifies with the public key of issuedToThisCA (false if either is missing)
	public boolean issuedBySignatureMatches(){

		boolean result = false;
		try {	    	
			if (certificatePair == null || issuedByThisCA == null || issuedToThisCA == null) {
				result = false;
			} else {
				X509Certificate issuedByCert = getIssuedByThisCA().getCertificate();
				X509Certificate issuedToCert = getIssuedToThisCA().getCertificate();
				// If the signature doesnot match then the verify method throws a
				// SignatureException otherwise it returns void           
				issuedByCert.verify(issuedToCert.getPublicKey());
				result = true;  
			}
		} catch (SignatureException e) {
			result = false;
		} catch (InvalidKeyException e) {
			result = false;
		} catch (NoSuchAlgorithmException e) {
			result = false;
		} catch (NoSuchProviderException e) {
			result = false;
		} catch (CertificateException e) {
			result = false; 
		}
		return result;
	}

	/**
	 * Returns true/false whether the subject name of issuedToThisCA matches
	 * the issuer name of issuedByThisCA.
	 */
	public boolean  issuedToNameMatches(){

		if (certificatePair == null || issuedByThisCA == null || issuedToThisCA == null) {
			return false;
		} else {
			return (
					issuedToThisCA.getCertificate().getSubjectX500Principal().getName().
					equals(issuedByThisCA.getCertificate().getIssuerX500Principal().getName())  
			);
		}
	}

	//Returns true/false whether issuedToThisCA verifies with the public key of issuedByThisCA (false if either is missing)
	public boolean issuedToSignatureMatches(){

		boolean result = false;

		try {       

			if (certificatePair == null || issuedByThisCA == null || issuedToThisCA == null) {
				result = false;
			} else {    	  
				X509Certificate issuedToCert = getIssuedToThisCA().getCertificate();

				X509Certificate issuedByCert = getIssuedByThisCA().getCertificate();
				// If the signature doesnot match then the verify method throws a
				// SignatureException otherwise it returns void           
				issuedToCert.verify(issuedByCert.getPublicKey());
				result=true;    
			}

		} catch (SignatureException e) {
			result = false;
		} catch (InvalidKeyException e) {
			result = false;
		} catch (NoSuchAlgorithmException e) {
			result = false;
		} catch (NoSuchProviderException e) {
			result = false;
		} catch (CertificateException e) {
			result = false;
		}
		return result;
	}

	// Returns true/false whether the names match for the Certificate Pair
	public boolean namesMatch() {
		// Both directions must match. A pair with only one certificate always gives false.
		return (issuedByNameMatches() & issuedToNameMatches()); 
	}

	// Extract the base-64 encoded data and pass it to the parser and throws an exception if it is not in PEM format	
	private void readPEM(String filename) throws CryptoException {
		String line = "";
		StringBuffer textBuffer = new StringBuffer();
		BufferedReader reader = null;
		InputStream stream = null;
		try {
			// Loading the base64 encoded data into a single string
			reader = new BufferedReader(new FileReader(filename));
			// Every line but the armour lines is trimmed and joined with no separator, and the whole
			// text is decoded as one base64 block.
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("-----")) textBuffer.append(line.trim());
			}
			X509CertPairParser x509CertParser=  new X509CertPairParser();
			stream = new ByteArrayInputStream(Base64.decode(textBuffer.toString()));
			x509CertParser.engineInit(stream);
			certificatePair = (X509CertificatePair) x509CertParser.engineRead();
			if (certificatePair != null) {
				// Creating the java SSLCertificate types using the forward and reverse of the certificatePair.
				if (certificatePair.getForward() != null) {
					issuedToThisCA = new SSLCertificate(certificatePair.getForward());
				}
				if (certificatePair.getReverse() != null) {
					issuedByThisCA = new SSLCertificate(certificatePair.getReverse());
				}
			}
		} catch (IllegalStateException e) {
			throw new CryptoException(e.getMessage());
		} catch (IOException e) {
			throw new CryptoException("Error Reading Certificate Pair from the file " + filename);
		} catch (StreamParsingException e) {
			throw new CryptoException("Error Reading Certificate Pair from file in DER and PEM formats." + e);  
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CryptoException("Error Reading Certificate Pair from file in DER and PEM formats." + e);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for CertificatePair", e);
			}
		}
	}

	// Returns true/false whether the signatures match for the CertificatePair
	public boolean signaturesMatch() {
		return issuedBySignatureMatches() & issuedToSignatureMatches();
	}

	@Override
	// A function to return the string representation of a CertificatePair object
	public String toString() {
		return ("CertificatePair for " + "\"" + 
				(getIssuedByThisCA()==null ? "<none>" : getIssuedByThisCA().getSubjectDN()) + 
				"\"" + " and " + "\"" + 
				(getIssuedToThisCA()==null ? "<none>" : getIssuedToThisCA().getSubjectDN()) + "\"");
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==null)  return false;
		if(this == obj) return true;
		if(obj instanceof CertificatePair){
			CertificatePair c2=(CertificatePair) obj;
			// Only the two SSLCertificate fields take part in equality. Two empty pairs are
			// therefore equal.
			return  		
			BriritixUtil.checkEqualsWhenNull( issuedByThisCA, c2.issuedByThisCA) &&
			BriritixUtil.checkEqualsWhenNull( issuedToThisCA, c2.issuedToThisCA);
			
		}
		return false;
	}
	@Override
	public int hashCode() {
		// A missing certificate adds nothing to the hash. Objects that are equal under equals get
		// the same OR of the same field hashes, provided SSLCertificate's own hashCode agrees with
		// its equals.
		int hash=0;
		if(issuedByThisCA!=null) hash = hash | issuedByThisCA.hashCode();
		if(issuedToThisCA!=null) hash = hash | issuedToThisCA.hashCode();
		return hash;
	}
}

package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.util.BriritixUtil;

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
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/** Provides access to a certificate revocation list imported from a file
* or from a byte stream.
*/
public class CertificateRevocationList {
	/** Holds the certificate revocation list instance. */
	private X509CRLObject crlObj = null;	
	
	/** Holds the certificate revocation list's extensions. */
	private X509CryptoExtensions exts;
	
        /** Holds the certificate revocation list's extensions as Bouncy Castle Extensions. */
        private org.bouncycastle.asn1.x509.Extensions x509exts; 
	
	/* Ensures the crypto library is initialized */
	static {
		// Runs once when the class loads, before any CRL is parsed.
		new CryptoInitializer(); 
	}

	/* CRL can only be Imported */
	
	/** 
	* Constructor: Creates a new instance of the CertificateRevocationList from DER bytes
	* @param crlDER  the DER encoded CRL as a byte array
	*/
	public CertificateRevocationList(byte[] crlDER) throws CryptoException { 
		if (crlDER == null)
		{
			throw new CryptoException("Error in parsing CRL from the DER Byte Stream (Null).");
		}
		else 
		{
			try 
			{
				// The X509CRLObject constructor throws CRLException when the structure is not a
				// valid CRL.
				crlObj = new X509CRLObject(CertificateList.getInstance(ASN1Primitive.fromByteArray(crlDER)));
				populateExtensions();
				if (crlObj == null)
				{
					throw new CryptoException("Exception in reading CRL from DER Encoded");
				}
			} catch (CRLException e) {
				throw new CryptoException("Exception in reading CRL from DER Encoded");
			} catch (IOException e) {
				throw new CryptoException("Exception in reading CRL from Byte Stream");
			} catch (ClassCastException e) {
				// The bytes were valid ASN.1 but not a CRL structure.
				throw new CryptoException("Not a valid CRL");
			}catch (IllegalArgumentException e) {
				throw new CryptoException("Error in reading CRL from Byte Stream ");
			}catch (IllegalStateException e) {
				throw new CryptoException("Error in reading CRL from Byte Stream ");
			}
		}
	}
	
	public CertificateRevocationList(String fileName) throws CryptoException {
		InputStream inStream = null;
		try {

			// A missing file also has length 0; this CryptoException passes through the catches
			// below unchanged.
			long length = new File(fileName).length();
			byte[] bytes = new byte[(int) length];

			if (bytes.length == 0) {
				throw new CryptoException(
						"Error in parsing CRL from file: File is empty:"
								+ fileName);
			}

			// Reads the DER format
			inStream = new FileInputStream(fileName);
			// DER is tried first. An IOException or ClassCastException switches to PEM, while
			// other parsing errors are reported directly.
			ASN1InputStream derIn = new ASN1InputStream(inStream);
			ASN1Primitive asn1Object = derIn.readObject();

			
			crlObj = new X509CRLObject(CertificateList.getInstance(asn1Object));
			populateExtensions();
			derIn.close();
		} catch (FileNotFoundException e) {
			throw new CryptoException(
					"Exception in reading CRL from the file " + fileName + " :"
							+ e.getMessage());
		} catch (IOException e) {
			readPEMCRL(fileName); 
		} catch (ClassCastException e) {
			readPEMCRL(fileName);
		} catch (CRLException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName);
		} catch (IllegalArgumentException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName);
		}catch (IllegalStateException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException(
						"Error Closing I/O Streams for " + fileName, e);
			}
		}
		// After any successful construction crlObj is non-null, which the getters below rely on
		// without checking.
		if (crlObj == null) {
			throw new CryptoException("Exception in parsing CRL");
		}
	}

	/**
	 * Method to read CRL in PEM format 
	 * @param fileName the file containing the CRL
	 * @throws CryptoException
	 */
	private void readPEMCRL(String fileName) throws CryptoException {
		PEMParser reader = null;
		try {
			reader = new PEMParser(new FileReader(new File(fileName)));
			Object parsedObj = reader.readObject();
			// A CRL PEM block parses to X509CRLHolder; any other object, or null when there is no
			// PEM block, is rejected.
			if(parsedObj instanceof X509CRLHolder){
				crlObj = new X509CRLObject(((X509CRLHolder)parsedObj).toASN1Structure());
				populateExtensions(); 
			} else {
				throw new CryptoException("Cannot Read CRL in DER and PEM format");
			}
		} catch (IOException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName + " : " + e.getMessage());
		}catch (IllegalArgumentException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName + " : " + e.getMessage());
		}catch (IllegalStateException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName + " : " + e.getMessage());
		} catch (CRLException e) {
			throw new CryptoException(
					"Error while reading Certificate Revocation list File "
							+ fileName + " : " + e.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException(
						"Error Closing I/O Streams for " + fileName, e);
			}
		}
		
	}
	
        /** 
	* Returns the DER format of the encoded bytes of the Certificate Revocation List object.
	* @return the byte array containing the DER format of encoded bytes.
	*/
        public byte[] getDERBytes() {
                if (crlObj == null)
                        return null;
                else {
                        try {
                                return  crlObj.getEncoded();
                        } catch (CRLException e) {
				JavaCryptoLog.CryptoException(
						"Error in getting DER form of Certificate Revocation List.", e);
                                // Encoding failures are logged and reported as null instead of
                                // being thrown.
                                return null;
                        }
                }
        }
	
	/**
	* The issuing certificate in printable form.
	*/
	public String getIssuer() {
		return getIssuerDN();
	}
		
	/**
	 * Gets a text representation of the CRL's issuer.
	 * @return the string form of the issuer DN.
	 */
	public String getIssuerDN() {
	
		return CryptoUtils.convertStrToAttributeFormat(crlObj.getIssuerX500Principal().toString());
	}
		
	/**
	* The time of the last update.
	*/
	public Date getLastUpdateTime() {
		// The CRL's thisUpdate field is what is reported here as the last update.
		return crlObj.getThisUpdate();
	}
		
	/**
	*  The time of the last update in a printable format.
	*/
	public String getLastUpdateTimeText() {
		if (getLastUpdateTime() != null)
			return getLastUpdateTime().toString();
		else
		return "<unspecified>";
	}

	/**
	*  The time of the next update.
	*/
	public Date getNextUpdateTime() {
		// nextUpdate is optional in a CRL and is null when absent, which the text form shows as
		// "<unspecified>".
		return crlObj.getNextUpdate();
	}
		
	/**
	* The time of the next update in a printable format. 
	*/
	public String getNextUpdateTimeText() {
		if (getNextUpdateTime() != null)
		return getNextUpdateTime().toString();
		else
		return "<unspecified>";
	}
				
	/**
	* Returns the CRL (Certificate Revocation List) in PEM format.
	* @return the certificate revocation list object in PEM format.
	*/
	public String getPem() throws CryptoException {
		StringWriter writer = new StringWriter();
		JcaPEMWriter pemWriter = null;
		try {			
			pemWriter = new JcaPEMWriter(writer);
			pemWriter.writeObject(crlObj);
			// Closing flushes the buffered PEM text into the StringWriter before toString.
			pemWriter.close();
		} catch (IOException e) {
			throw new CryptoException("Exception getting PEM for CRL");
		}
		return writer.toString();
	}

	/**
	 * Returns the revoked certificates count in this Certificate Revocation List.
	 */
	public int getRevokedCount() { 
		// A CRL with no entries gives null here, so it counts as 0.
		if(crlObj.getRevokedCertificates() == null){
			return 0;
		}	
		
		return crlObj.getRevokedCertificates().size();
	} 
		
	/**
	* Gets the string representing this Certificate Revocation List.
	*/
	@Override
	public String toString() {
		return "CRL from " + getIssuerDN();
	}

	/**
	* Gives the set of revoked entries.
	*/ 
	public Set<X509CRLEntry> getRevokedEntries() { 
		// Returns null, not an empty set, when the CRL has no entries.
		if(crlObj.getRevokedCertificates() == null){
			return null;
		} 
		return crlObj.getRevokedCertificates(); /* Returns X509CRL Entry object in CRL */
	}

	/**
	 * Method to get X509 Extensions of this CRL.
	 * @return x509 extensions
	 */
        public  org.bouncycastle.asn1.x509.Extensions getX509Extensions() {
                // Null when the CRL has no extensions or they could not be parsed.
                return x509exts; 
        }
	
	/**
	 * Returns the X509 Crypto extensions. if null is returned means
	 * the CRL does not contain the extensions.
	 * @return Extensions
	 */
	public X509CryptoExtensions getExtensions() {
		return exts;
	}
	
	/**
	 * To get the Extensions present in this CRL.
	 */
	private void populateExtensions() { 
		// Failures are only logged, so the CRL stays usable with null extensions.
		try{
		// Need to Convert from TBS Certificate list object
                x509exts = TBSCertList.getInstance(CryptoUtils.convertToASN1Sequence(crlObj.getTBSCertList())).getExtensions();
                if(x509exts != null){
                        exts = new X509CryptoExtensions(x509exts);
                }
		} catch(IOException e){
			JavaCryptoLog.CryptoException("Error populating the extensions from the CRL " +e);
		}catch(CRLException e){
			JavaCryptoLog.CryptoException("Error populating the extensions from the CRL " +e);
		}catch (IllegalArgumentException e) {
			JavaCryptoLog.CryptoException("Error populating the extensions from the CRL " +e);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null){
			return false;
		}
			
		if(this == obj){
			return true;
		}
		
		if(!(obj instanceof CertificateRevocationList)){
			return false;
		}
		
		CertificateRevocationList other = (CertificateRevocationList) obj;
		
		return BriritixUtil.checkEqualsWhenNull(crlObj,other.crlObj);
	}

	@Override
	public int hashCode() {
		return (crlObj == null) ? 0 : crlObj.hashCode();
	}

        /**
         * Every verification failure returns false, so a bad signature looks the same as an
         * unsupported algorithm or provider.
         */
        public boolean verifyCRL(PublicKey publicKey) {
               
        	try{
        		crlObj.verify(publicKey);
        		return true;
        	}catch (NoSuchProviderException e) {
        		return false;
        	} catch (CRLException e){
        		return false;
        	}catch(NoSuchAlgorithmException e){
        		return false;
        	}catch(SignatureException e){
        		return false;
        	}catch(InvalidKeyException e){
        		return false;
        	}
        }
        
        public String getSignatureAlgo(){
        	if(crlObj == null)
        		return null;
        	
        	// Looks up the BC alias "Alg.Alias.Signature.<oid>"; without BC or an alias, the JCA
        	// name from getSigAlgName is used.
        	Provider p = Security.getProvider("BC");
        	if(p != null){
        	String name= p.getProperty("Alg.Alias.Signature."+crlObj.getSigAlgOID());
        		if(name !=null){
        			return name;
        		}
        	}
        	
        	return crlObj.getSigAlgName();
        	
        }
}

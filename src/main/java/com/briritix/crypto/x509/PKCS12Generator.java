package com.briritix.crypto.x509;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.swig.OpenSSLKey;
import com.briritix.crypto.swig.OpenSSLPKCS12Generator;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Writes a PKCS#12 file at the path given to the constructor, through the OpenSSL-backed
 * generator.
 */
public class PKCS12Generator {

	private String pkcsFileName = null;

	static {
		// As in OtherName, class loading initialises the crypto layer before any method here runs.
		new CryptoInitializer();
	}
	public PKCS12Generator(String fileName){
		this.pkcsFileName = fileName;
	}


	 /**
     * Generates the PKCS #12 file with SSLCertificate in DER format
     * 
     * @param certificateData The Certificate for that private key
     * @param caCertificateData The CA Certificate for that private key
     * @param privKey The Private Key which should be stored in the PKCS# 12 file
     * @param passphrase The passphrase used to encrypt the PKCS12 file
     * @throws CryptoException Error generating the PKCS#12 file
     */
	public void generatePKCS12(String certificateData, String caCertificateData, SSLKey privKey, String passphrase) throws CryptoException {
		SSLCertificate cert = new SSLCertificate(certificateData.getBytes());
		SSLCertificate caCert = new SSLCertificate(caCertificateData.getBytes());
		generatePKCS12(privKey,cert,caCert,passphrase);
	}
	
   /**
    * Generates the PKCS #12 file with SSLCertificate in DER format
    * 
    * @param privKey The Private Key which should be stored in the PKCS# 12 file
    * @param cert The Certificate for that private key
    * @param caCert The CA Certificate for that private key
    * @param passphrase The passphrase used to encrypt the PKCS12 file
    * @throws CryptoException Error generating the PKCS#12 file
    */
	public void generatePKCS12(SSLKey privKey, SSLCertificate cert, SSLCertificate caCert, String passphrase) throws CryptoException {
		// The key's encoded form is handed to the native key together with its explicit length.
		byte[] privKeyDER = privKey.getPrivateKey().getEncoded();
		OpenSSLKey key = new OpenSSLKey(privKeyDER,privKeyDER.length);
		OpenSSLPKCS12Generator pkcs12 = new OpenSSLPKCS12Generator(pkcsFileName);
		// This variant adds exactly one CA certificate and does not validate the passphrase.
		byte[] caCertDER = caCert.getDERBytes();
		pkcs12.addCACertificate(caCertDER,caCertDER.length);
		byte[] certDER = cert.getDERBytes();
		pkcs12.generatePKCS12(key,certDER,certDER.length,passphrase);
	}
	
   /**
    * Generates the PKCS #12 file with SSLCertificate in DER format
    * 
    * @param privKey The Private Key which should be stored in the PKCS# 12 file
    * @param cert The Certificate for that private key
    * @param chain The Certificate Chain in the order of Client Cert->Intermediate CA Cert->Root CA Cert
    * @param passphrase The passphrase used to encrypt the PKCS12 file
    * @throws CryptoException Error generating the PKCS#12 file
    */
	public void generatePKCS12(SSLKey privKey, SSLCertificate cert, List<SSLCertificate> chain, String passphrase) throws CryptoException {
		
		// A non-null result is the validation error message. It is thrown before any key or file
		// work starts.
		String passphraseError = PKCS12Reader.validateP12Passphrase(passphrase);
		if(passphraseError != null){
			throw new CryptoException(passphraseError);
		}
		byte[] privKeyDER = privKey.getPrivateKey().getEncoded();
		OpenSSLKey key = new OpenSSLKey(privKeyDER,privKeyDER.length);
		OpenSSLPKCS12Generator pkcs12 = new OpenSSLPKCS12Generator(pkcsFileName);
		for (SSLCertificate sslCert : chain) {
			// Skips the end-entity certificate so it is not added a second time as a CA
			// certificate. Other chain entries keep their order.
			if(sslCert.equals(cert)){//If the Certificate chain has the client also then ignore it.
				continue;
			}
			byte[] derCert = sslCert.getDERBytes();
			pkcs12.addCACertificate(derCert,derCert.length);
		}
		byte[] certDER = cert.getDERBytes();
		pkcs12.generatePKCS12(key,certDER,certDER.length,passphrase);
	}

	
    /**
     * Takes an existing PKCS#12 file and re-encrypts it in place with a different passphrase.  
     * The new PKCS#12 file will have the same name and location
     * As the original after completion.
     * 
     * @param originalPassphrase The Passphrase of the PKCS#12 file to change
     * @param newPassphrase The new passphrase for the PKCS#12
     * @throws KeyException Error if the PKCS#12 cannot be re-written with the new passphrase.
     * @throws CryptoException Error if file does not exist or is unable to read the PKCS#12
     */
    public void changePassphrase(String originalPassphrase, String newPassphrase) throws CryptoException, KeyException {
    	// Fails before any backup or rewrite when the file is missing.
    	if(!new File(pkcsFileName).exists()){
    			throw new CryptoException(pkcsFileName+" does not exist");
    	}
    	// Backup path is the file name plus "_copy", e.g. "keys.p12" becomes "keys.p12_copy".
    	File tempDuplicate = new File(pkcsFileName+"_copy");
    	try {
			PKCS12Reader reader = new PKCS12Reader(pkcsFileName, originalPassphrase);
			String keyAlias = null;
			// If several entries hold a private key, the last one listed wins.
			for (String friendlyName: reader.getFriendlyNames()) {
				if(reader.getPrivateKey(friendlyName)!=null){
					keyAlias = friendlyName;
				}
			}
			if(keyAlias == null)
				throw new CryptoException("Error getting the Private Key from the PKCS12 file.");
			
			// The first certificate is treated as the end-entity certificate and excluded from the
			// chain below.
			SSLCertificate clientCrt = reader.getFirstCertificate();
			if(clientCrt == null)
				throw new CryptoException("Error getting the Certificate for the Private Key from the PKCS12 file.");
			
			// Everything needed is read and checked before the backup copy is made. Earlier
			// failures leave no copy behind.
			byte[] clientBytes = clientCrt.getDERBytes();
			
			//Copy Existing file. Will be restored if we can't encrypt it with the new password.
			BriritixUtil.copyFile(pkcsFileName, tempDuplicate.getAbsolutePath(),false);
			byte[] privKeyDER = ((PrivateKey)reader.getPrivateKey(keyAlias)).getEncoded();
	    	OpenSSLKey privKey = new OpenSSLKey(privKeyDER,privKeyDER.length);
	    	SSLCertificate[] chain = reader.getCertificateChain(keyAlias);
	    	// The generator writes to the original path, so the file is overwritten in place and
	    	// only the backup allows a restore.
	    	OpenSSLPKCS12Generator pkcs12 = new OpenSSLPKCS12Generator(pkcsFileName);
	    	for (SSLCertificate sslCert : chain) {
	    		if(clientCrt.equals(sslCert)){
	    			continue;
	    		}
	    		byte[] derCert = sslCert.getDERBytes();
	    		pkcs12.addCACertificate(derCert,derCert.length);
	    	}
			try{
				pkcs12.generatePKCS12(privKey,clientBytes, clientBytes.length,newPassphrase);
				// Runs only after the new file is written. On CryptoException the backup is copied
				// back, then deleted, and a KeyException is thrown.
				tempDuplicate.delete();//Passphrase change successfully. Delete the backup copy
			}catch (CryptoException e) {
				//Restore original
				BriritixUtil.copyFile(tempDuplicate.getAbsolutePath(),pkcsFileName,true);
				tempDuplicate.delete();
				throw new KeyException("Unable to change the passphrase of the given p12 file:"+e.getMessage());
			}
    	} catch(IOException ex){
    		// Keystore, certificate and key-recovery errors from reading the old file are all
    		// rethrown as CryptoException.
    		throw new CryptoException("Error while changing passphrase of PKCS#12 file :"+ex.getMessage());
    	} catch (KeyStoreException ex) {
			throw new CryptoException("Error in loading the PKCS12 keystore while encrypting the PKCS12 with new password.");
		} catch (CertificateException ex) {
			throw new CryptoException("Error while changing passphrase of PKCS#12 file :"+ex.getMessage());
		} catch (UnrecoverableKeyException ex) {
			throw new CryptoException("Error while getting the Private Key of the PKCS12 file."+ex.getMessage());
		}
    }


}

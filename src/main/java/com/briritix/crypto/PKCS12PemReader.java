package com.briritix.crypto;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.util.BriritixUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.Key;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads PEM text holding one private key and certificates. It picks the user certificate and
 * builds its chain. After construction userCert is never null, because parsing either sets it or
 * throws.
 */
public class PKCS12PemReader extends CertWithKeyObject {
	
	private static final String BEGIN = "-----BEGIN ";
	private static final String END   = "-----END ";
	private static final String KEY_ID = "PRIVATE KEY";
	private static final String CERT_ID = "CERTIFICATE";

					
	private SSLKey privateKey;
	private SSLCertificate userCert;
	private List<SSLCertificate> chain;
	private String filename;

	private String pemContents;
	private boolean isDecrypted = false; 
	private String passphrase;
	
	/**
	 * Constructor
	 * @param data File name or PEM contents
	 * @param isFile <code>true</code> if <code>data</code> contains a file name
	 * @throws CryptoException
	 */
	public PKCS12PemReader(String data, boolean isFile) throws CryptoException {
		this(data, isFile, null);
	}

	/**
	 * Constructor
	 * @param data File name or PEM contents
	 * @param isFile <code>true</code> if <code>data</code> contains a file name
	 * @param passphrase passphrase used if the private key cannot be read without one
	 * @throws CryptoException
	 */

	public PKCS12PemReader(String data, boolean isFile, String passphrase) throws CryptoException  {
		// Either the text is given directly or it is read from the named file. Only the file form
		// records a filename.
		pemContents = !isFile? data : null;

		if (isFile) {
			try {
				pemContents = BriritixUtil.readFileAsString(data);
			} catch (IOException e) {
				throw new CryptoException("Error while reading PKCS#12 Pem from file " + data + " : " + e.getMessage());
			}
			filename = data;
		}

		// Empty or whitespace-only input is rejected before parsing.
		if (!BriritixUtil.hasNonWhiteSpaceContents(pemContents)) {
			throw new CryptoException("Invalid PEM contents");
		}		

		Reader reader = new StringReader(pemContents);
		try {
			readKeysAndCerts(reader, passphrase);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException ioexception) {}
			}
		}
	}

	/**
	 * This function will first try to decrypt all the PEMs blocks passed with no passphrase then it will use the passphrase passed as parameter. There can be only one key.
	 * @param passphrase
	 * @throws CryptoException
	 */
	public void decrypt(String passphrase) throws CryptoException {
		// No-op once a key has been read. Otherwise every block is parsed again with the new
		// passphrase.
		if (isDecrypted) { return; }

		Reader reader = new StringReader(pemContents);
		try {
			readKeysAndCerts(reader, passphrase);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException ioexception) {}
			}
		}
	}

	public String getPassphrase() {
		return passphrase;
	}

	@Override
	public Key getPrivateKey() {
		return privateKey != null? privateKey.getPrivateKey() : null;
	}
	
	public SSLKey getSSLPrivateKey() {
		return privateKey;
	}

	public boolean isDecrypted() {
		return isDecrypted;
	}
	
	
	public SSLCertificate getCertificate() {
		return userCert;
	}

	public List <SSLCertificate> getCertificateChain() {
		return chain;
	}

	/**
	 * Checks only expiry and not-yet-valid against the current time.
	 */
	public boolean isCertValid() {
		try {
			userCert.checkValidity();
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
	}
	
	@Override
	public String getUIString() {
		return userCert.getSubjectDN();
	}

	@Override
	public String getURI() {
		// PEM text passed directly has no filename, so the subject DN serves as identifier.
		if (filename != null) {
			return filename;
		} else {
			return getUIString();
		}
	}
	
	public String getFilename() { return filename; }

	/**
	 * Text outside BEGIN/END markers is skipped. Each returned block includes both marker lines.
	 */
	private List<String> getPemBlocks(Reader reader) throws IOException {
		List<String> blocks = new ArrayList<String>();

		BufferedReader bufferedReader = new BufferedReader(reader);
		String line = bufferedReader.readLine();

		while (line != null) {
			StringBuilder pem = new StringBuilder();

			// read until the start of a new PEM block
			while (line != null && !line.startsWith(BEGIN)) {
				line = bufferedReader.readLine();
			}

			if (line != null) {
				pem.append(line + "\n");
			}

			// read until the end of a PEM block
			while (line != null && !line.startsWith(END)) {
				line = bufferedReader.readLine();	
				pem.append(line + "\n");
			}

			String pemBlock = pem.toString();
			if (pemBlock.length() > 0) {
				blocks.add(pemBlock);
			}
		}
		bufferedReader.close();
	
		return blocks;
	}
	
	private void readKeysAndCerts(Reader reader, String passphrase) throws CryptoException {
		List<String> pemBlocks;
		boolean keyBlockFound = false;

		try {
			pemBlocks = getPemBlocks(reader);
		} catch (IOException e) {
			throw new CryptoException("Unable to read PEM contents for PKCS#12: " + e.getMessage());
		}

		List<SSLCertificate> allCerts = new ArrayList<SSLCertificate>();
		
		for (String pemBlock : pemBlocks) {

			// Classified by substring, with the key test first. Any label containing "PRIVATE KEY"
			// counts as a key, and blocks matching neither label are ignored.
			if (pemBlock.contains(KEY_ID)) {
				// First we try no password,
				keyBlockFound = true;
				try {
					try {
						// An empty passphrase is tried first. On success the stored passphrase
						// stays null.
						privateKey = new SSLKey(pemBlock, "", false);
						this.passphrase = null;
					} catch (CryptoException ce) {
					}
					// If no password didn't work we try with the user passphrase
					if (privateKey == null) {
						privateKey = new SSLKey(pemBlock, passphrase, false);
						this.passphrase = passphrase;
					}
				} catch (CryptoException ce) {
					// an undecryptable key is reported after all blocks are read
				}
			} else if (pemBlock.contains(CERT_ID)) {
				allCerts.add (new SSLCertificate(pemBlock.getBytes()));
			}
		}
		// A missing key block is always fatal, whatever the passphrase.
		if (!keyBlockFound) {
			throw new CryptoException("Missing private key.");
		}
		// With a null passphrase an unreadable key is not fatal. The object is built without a
		// key, isDecrypted stays false, and decrypt can be called later.
		if (privateKey == null && passphrase != null) {
			throw new CryptoException("Cannot decrypt private key.");
		}

		// At this point we have the key, we find the certificate matching it (if key is not null), and we finally make a chain.

		// Each pairing starts with no user certificate, so a fallback from an earlier read never stays.
		userCert = null;
		List <SSLCertificate> caCerts = new ArrayList<SSLCertificate>();

		for (SSLCertificate cert : allCerts) {

			// A certificate matching the key always wins. Without a key, the first non-CA
			// certificate is taken as fallback.
			if ((privateKey != null) && (CryptoUtils.checkIfKeysMatch(privateKey.getPrivateKey(), cert.getPublicKey()))) {
				userCert = cert;
			} else if (cert.isCA()) {
				caCerts.add(cert);
			} else {
				if (userCert == null && privateKey == null) {
					userCert = cert;
				}
			}

			
		}
		if ((privateKey != null) && (userCert == null)) {
			throw new CryptoException("Certificate matching the private key has not been found");
		}
		
		if (userCert != null && userCert.isCA()) {
			caCerts.remove(userCert);
		}

		if (userCert == null && caCerts.size() == 0) {
			throw new CryptoException("No certificates found");
		}

		// With no key match and no non-CA certificate, the first CA certificate becomes the user
		// certificate.
		if (userCert == null && caCerts.size() > 0) {
			userCert = caCerts.get(0);
		}

		/* Decrypted only once the private key has been obtained */		
		isDecrypted = (privateKey != null);


		/* If no usercert (promoted from a ca cert) we do not create a chain */
		if (userCert != null) 
		{
			chain = CryptoUtils.createChain(userCert, caCerts);
		}		
	}
	
}

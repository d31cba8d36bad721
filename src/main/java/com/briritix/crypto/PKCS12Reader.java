package com.briritix.crypto;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.logging.MessageFacility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Load PKCS12 credentials.
 * This class is a wrapper for the {@link java.security.KeyStore}
 * to enable it to read PKCS12 files.
 * 
 * <p> The public API provides read-only access to the contents of a PKCS12
 * file, listing Friendlynames for each entry, and providing access to
 * SSLCertificate and a Private Key for the entry, given a friendly name.
 * 
 * <p>The class must be instantiated by providing a filename and optionally a passphrase,
 * the file will subsequently be read and loaded into memory.
 */
public class PKCS12Reader extends CertWithKeyObject implements Iterable<String> {

	public static final String keyStoreType = "PKCS12";
	private KeyStore keyStore = null;
	private String filename = null;
	private char[] pwd = null;

	/**
	 * Enum representing different file types.
	 *
	 */
	public enum PKCS12FileType {
		DECRYPTED(""), NOT_DECRYPTED("<Undecrypted PKCS#12 file>"), EXPIRED("<Client Certificate Expired>"), INVALID("<Invalid PKCS#12 File>");
		PKCS12FileType(String typeStr) {
			this.typeStr = typeStr;
		}
		private String typeStr;
		public String getTypeStr() {return typeStr;}
	};

	/**
	 * The one-argument constructor never changes this value except to INVALID. DECRYPTED and
	 * EXPIRED are set only by the passphrase constructor.
	 */
	private PKCS12FileType fileType = PKCS12FileType.NOT_DECRYPTED;

	/** List of friendly (i.e. user supplied) string names of the entries in the PKCS#12 file. */
	private List<String> friendlyNames = null;

	/*
	 * Initialises the native crypto library before the class is used.
	 */
	static {
		new CryptoInitializer();
	}

	/*
	 * Getting a list of all the friendlynames first is easy enough.
	 * Subsequently getCertificate provides
	 * an SSLCertificate for that name (or null if there is none).
	 * 
	 * The equivalent for the private key is getPrivateKey()
	 * 
	 * Chains can be handled through getCertificateChain()
	 * 
	 * Methods are provided to make it possible for
	 * callers to discover what entries are in a file.
	 */
	private boolean readFriendlyNames() {
		// Each call builds a new list, so names from an earlier load are discarded.
		friendlyNames = new ArrayList<String>();
		Enumeration<String> e = null;
		try {
			e = keyStore.aliases();
		} catch (KeyStoreException ex) {
			JavaCryptoLog.pkcs12_error("Failed to read aliases from " + filename, ex);
			return false;
		}

		while(e.hasMoreElements())
			friendlyNames.add(e.nextElement());
		return true;
	}
	
	protected void loadPKCS12() throws IOException {
		InputStream is = new FileInputStream(filename);
		
		try {
			// A null password lets the store be read without a passphrase. This is used by the
			// one-argument constructor and by the probe in loadPKCS12(String).
			keyStore.load(is, null);
			
			if(!readFriendlyNames()) {
				throw new IOException("Unable to read friendly names from keystore");
			}			
		} catch (NoSuchAlgorithmException e) {
			JavaCryptoLog.pkcs12_error("Failed to parse PKCS#12 file " + filename, e);
			throw new IOException(e.getMessage());
		} catch (CertificateException e) {
			JavaCryptoLog.pkcs12_error("Failed to parse PKCS#12 file " + filename, e);
			throw new IOException(e.getMessage());
		} catch (IOException e) {
			// Only IOException marks the file INVALID. Algorithm and certificate errors are
			// rethrown as IOException without changing fileType.
			fileType = PKCS12FileType.INVALID;
			JavaCryptoLog.pkcs12_error("Failed to parse PKCS#12 file " + filename);
			throw e;
		} finally {	
				try {
					is.close();
				} catch (IOException ex) {
					JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + filename);
				}
		}
	}
	
	/**
	 * Loads the file into the internal KeyStore using
	 * the given passphrase.
	 * 
	 * @param passphrase passphrase used to decrypt the file.
	 * Throws an IOException if the load fails.
	 */
	private void loadPKCS12(String passphrase) throws IOException, CertificateException {
		boolean isEmptyPassphrase = false;
		try {
			// This probe checks whether the file parses with no passphrase at all, and any failure
			// is ignored. It also fills friendlyNames and may set fileType to INVALID; a later
			// successful load replaces both.
			loadPKCS12();
			isEmptyPassphrase = true;
		} catch (IOException ex) {}
		InputStream is = new FileInputStream(filename);

		try {
			if (passphrase != null) {
				// The passphrase is kept so getPrivateKey can recover entries with the same
				// passphrase that opened the store.
				pwd = passphrase.toCharArray();
				keyStore.load(is, pwd);
			}
			else {
				throw new IOException("Passphrase cannot be null");
			}
			if(!readFriendlyNames()) {
				throw new IOException("Unable to read friendly names from keystore");
			}
		} catch (NoSuchAlgorithmException e) {
			JavaCryptoLog.pkcs12_error("Failed to parse PKCS#12 file " + filename, e);
			throw new CertificateException(e);
		} catch (CertificateException e) {
			JavaCryptoLog.pkcs12_error("Failed to parse PKCS#12 file " + filename, e);
			throw e;
		} catch (IOException e) {
			// The Bouncy Castle retry runs only when the file opened without a passphrase but
			// failed with the given one. Any other IOException is rethrown unchanged.
			if (isEmptyPassphrase) {
				/* try to load PKCS#12 with BC provider */
				if (tryLoadWithBCProvider(passphrase)) {		/* success */
					// Returning here still runs the finally block, so the stream is closed.
					return;
				}
				JavaCryptoLog.pkcs12_error("Failed to decrypt PKCS#12 file " + filename);
				throw e;
			}
			else {
				throw e;
			}
		} finally {
				try {
					is.close();
				} catch (IOException ex) {
					JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + filename);
				}
		}
	}


	/*
	 * Attempts to load the key store using the Bouncy Castle provider.
	 * Returns true if the key store was loaded, false otherwise.
	 */
	private boolean tryLoadWithBCProvider(String passphrase) {
		
		InputStream is = null;
		try {
			is = new FileInputStream(filename);
			// This replaces the default-provider keyStore with a "BC" instance before loading. If
			// no provider named "BC" is registered, the NoSuchProviderException is swallowed and
			// the method returns false.
			keyStore = KeyStore.getInstance(keyStoreType, "BC");
			if (passphrase == null) {
				// A null passphrase loads with an empty char array here. The no-passphrase
				// loadPKCS12() passes null instead.
				keyStore.load(is, "".toCharArray());
			}
			else {
				keyStore.load(is, passphrase.toCharArray());
			}
			// The result is ignored, so true is returned even if the aliases could not be listed.
			readFriendlyNames();
			return true;
		} catch (KeyStoreException e) {
		} catch (NoSuchProviderException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (CertificateException e) {
		} catch (IOException e) {
		} catch (ClassCastException e) {

		} finally {
			try {
				if(is != null)
				is.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + filename);
			}
		}
		return false;
	}
	
	/**
	 * Iterator over the friendly names of the keystore entries.
	 */
	public Iterator<String> iterator() {
		// When no names were read (an invalid file), iterate over none.
		if(friendlyNames == null)
			return java.util.Collections.<String>emptyIterator();
		return new Iterator<String>() {

			private Iterator<String> names = friendlyNames.iterator();
			public boolean hasNext() {
				return names.hasNext();
			}
			public String next() {
				return names.next();
			}
			public void remove() {
				// Removal is rejected so that iteration cannot change friendlyNames.
				throw new UnsupportedOperationException("Update of friendlyNames is not supported");
			}
		};
	}
	/**
	 * @return Number of entries in the PKCS#12 file.
	 */
	public int getEntryCount() {
		if(friendlyNames == null)
			return 0;
		return friendlyNames.size();
	}

	public String getFilename() {
		return filename;
	}


	/**
	 * Builds a class using the specified filename.
	 * Note that the class will successfully instantiate, even if
	 * the file cannot be correctly read, but the internal keystore
	 * structures will not be populated so all the accessors will
	 * return null and the file type will indicate that the
	 * file is not decrypted. Use getFileType() to check for this case.
	 * @param filename Absolute path to the file to be read.
	 */
	public PKCS12Reader(String filename) throws KeyStoreException {
		/*
		 * This constructor is probably not that useful, since by
		 * the semantics of the file format, you won't know what's
		 * in the entry until you provide the passphrase.
		 */
		this.filename = filename;

		try {
			keyStore = KeyStore.getInstance(keyStoreType);
			loadPKCS12();
		} catch (KeyStoreException e) {
			JavaCryptoLog.no_pkcs12_provider("PKCS12Reader(\"" + filename+ "\")", e);
			throw e;
		} catch (IOException e) {
			// The one-argument constructor swallows load failures, so the instance still exists
			// with fileType INVALID.
			fileType = PKCS12FileType.INVALID;
			JavaCryptoLog.CryptoException("The file is not a valid PKCS#12 - PKCS12Reader(\"" + filename+ "\")");
		}
	}

	/**
	 * Attempt to load a PKCS#12 file from the given location, using the
	 * provided passphrase, setting filetype to DECRYPTED or EXPIRED.
	 * If the file cannot be loaded or decrypted, or contains no certificate,
	 * an exception will be thrown.
	 * @param filename
	 * @param passphrase
	 */
	public PKCS12Reader(String filename, String passphrase) throws KeyStoreException, CertificateException, IOException {
		this.filename = filename;

		try {
			keyStore = KeyStore.getInstance(keyStoreType);
		} catch (KeyStoreException e) {
			JavaCryptoLog.no_pkcs12_provider("PKCS12Reader(\"" + filename+ "\",passphrase)", e);
			throw e;
		}
		try {
			if (passphrase == null) {
				// A null passphrase is treated as the empty string. loadPKCS12(String) itself
				// throws on null.
				loadPKCS12("");
			}
			else {
				loadPKCS12(passphrase);
			}
		} catch (CertificateException ex) {
			if(!tryLoadWithBCProvider(passphrase)) {
				throw ex;
			}
		}
		
		// This line is reached only after one of the loads succeeded. It overrides any INVALID
		// left by the no-passphrase probe.
		fileType = PKCS12FileType.DECRYPTED;
		
		SSLCertificate cert = getFirstCertificate();
		if(cert == null) {
			// Only the first alias is checked. A file whose first entry has no certificate fails
			// construction even if later entries have one.
			throw new IOException("No Certificate associated with the Private Key");
		}

		try {
			// Only expiry is caught here. It marks the file EXPIRED but still yields a usable
			// instance.
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			fileType = PKCS12FileType.EXPIRED;
		}
	}

	/**
	 * Return the certificate with the given friendlyName.
	 * @param friendlyName friendly name for the certificate (e.g. from getFriendlyNames())
	 * @return SSLCertificate or null if it doesn't exist in the PKCS12 file.
	 * @throws CertificateEncodingException 
	 */
	public SSLCertificate getCertificate(String friendlyName) throws CertificateEncodingException {
		Certificate cert = null;
		
		try {
			cert = keyStore.getCertificate(friendlyName);
			if(cert == null)
				return null;

			if(!(cert instanceof X509Certificate)) {
				throw new CertificateEncodingException("Certificate is not an X509Certificate");
			}
			return new SSLCertificate((X509Certificate) cert);
		} catch (CertificateEncodingException e) {
			JavaCryptoLog.pkcs12_error("Failed to load certificate for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			throw e;
		} catch (KeyStoreException e) {
			JavaCryptoLog.pkcs12_error("KeyStoreException when trying to load certificate for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			// KeyStoreException is mapped to CertificateEncodingException so callers need to
			// handle only one exception type.
			throw new CertificateEncodingException("KeyStore error");
		}
	}

	/**
	 * Get the SSLCertificate object for the first entry of this .p12 file.
	 * @return null if there is no certificate.
	 */
	public SSLCertificate getFirstCertificate() {
		if(friendlyNames == null || friendlyNames.size() == 0)
			return null;
		try {
			return getCertificate(friendlyNames.get(0));
		} catch (CertificateEncodingException e) {
			// An exception will be logged in the method, so we just need to return null
			return null;
		}
	}

	public SSLCertificate getCertificate() {
		return getFirstCertificate();
	}

	/**
	 * Get the Private Key corresponding to the specified friendlyName.
	 * @param friendlyName of key in this PKC12 file.
	 * @return Key, or null if it cannot be loaded.
	 * @throws UnrecoverableKeyException 
	 */
	public Key getPrivateKey(String friendlyName) throws UnrecoverableKeyException {
		try {
			// pwd is still null after the one-argument constructor, so keys are requested with no
			// password.
			return keyStore.getKey(friendlyName, pwd);
		} catch (NoSuchAlgorithmException e) {
			JavaCryptoLog.pkcs12_error("Failed to load key for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			return null;
		} catch (KeyStoreException e) {
			JavaCryptoLog.pkcs12_error("Failed to load key for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			return null;
		} catch (UnrecoverableKeyException e) {
			JavaCryptoLog.pkcs12_error("Failed to load key for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			throw e;
		}
	}

	/**
	 * Get the Private Key corresponding to the first friendlyName.
	 * @return The Private Key, or null if it doesn't exist or cannot be recovered.
	 */
	public Key getFirstPrivateKey() {
		if(friendlyNames == null || friendlyNames.size() == 0)
			return null;

		try {
			return getPrivateKey(friendlyNames.get(0));
		} catch (UnrecoverableKeyException e) {
			// An exception is already logged by the method, so we just return null
			return null;
		}
	}


	public Key getPrivateKey() {
		return getFirstPrivateKey();
	}
	
	/**
	 * Get the SSLKey for the first private key in the file.
	 * @return the SSLKey or null if there is no key or it cannot be converted.
	 */
	public SSLKey getFirstSslKey() {
	     Key key=getFirstPrivateKey();
	     if(key!=null) {
	                 try {
	                         // The cast assumes the first entry's key is a PrivateKey.
	                         return new SSLKey((PrivateKey)key);
	                 } catch(CryptoException ex) {
	                         return null;
	                 }
	     }
	     return null;
	}

	/**
	 * Get the certificate chain for a specific friendly name.
	 * @param friendlyName
	 * @return Array of certificates in the chain, or null if there is none.
	 * @throws CertificateEncodingException 
	 */
	public SSLCertificate[] getCertificateChain(String friendlyName) throws CertificateEncodingException {
		Certificate[] certs = null;
		SSLCertificate[] chain = null;

		try {
			certs = keyStore.getCertificateChain(friendlyName);
			if(certs == null)
				return null;
			chain = new SSLCertificate[certs.length];
			for(int i = 0; i < certs.length; i++) {
				if(!(certs[i] instanceof X509Certificate)) {
					throw new CertificateEncodingException("Certificate is not an X509Certificate");
				}
				chain[i] = new SSLCertificate((X509Certificate) certs[i]);
			}
			return chain;
		} catch (CertificateEncodingException e) {
			JavaCryptoLog.pkcs12_error("Failed to load certificate chain for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			throw e;
		} catch (KeyStoreException e) {
			JavaCryptoLog.pkcs12_error("KeyStoreException when trying to load certificate chain for \"" + friendlyName + "\" from \"" + filename + "\"", e);
			throw new CertificateEncodingException("KeyStore error");
		}
	}

	/**
	 * Return the certificate chain of the first friendly name.
	 * @return Array of entries in the certificate chain, or null if it doesn't exist or cannot be loaded.
	 */
	public SSLCertificate[] getFirstCertificateChain() {
		if(friendlyNames == null || friendlyNames.size() == 0)
			return null;

		try {
			return getCertificateChain(friendlyNames.get(0));
		} catch (CertificateEncodingException e) {
			// An exception is already logged by the method, so we just return null
			return null;
		}
	}

	/**
	 * Return the filename of the PKC12 file.
	 * A suffix describing the file type will be added.
	 */
	public String toString() {
		// DECRYPTED has an empty type string, so "<decrypted>" is used instead.
		return filename + ((fileType == PKCS12FileType.DECRYPTED)?"<decrypted>":fileType.getTypeStr());
	}

	public String[] getFriendlyNames() {
		if(friendlyNames == null || friendlyNames.size() == 0)
			return null;
		String[] fn = new String[friendlyNames.size()];
		return friendlyNames.toArray(fn);
	}

	public static void main(String[] args) {
		MessageFacility.initializeLogging("pkcs12test","dualogging.xml");
		if (args.length < 2) {
			System.out.println("usage: PKCS12Reader [filename] [passphrase]");
			return;
		}

		/* Try with no passphrase */
		try {
			System.out.println("Attempting to read " + args[0] + " with no passphrase");
			PKCS12Reader reader = new PKCS12Reader(args[0]);
			System.out.println("loaded ok, found " + reader.getEntryCount() + " aliases");
			for(String alias : reader)
				System.out.println("alias: " + alias);
		} catch (KeyStoreException e) {
			System.out.println("Could not initialise PKCS#12 classes: " + e);
			return;
		}
		try  {
			/* Try with specified passphrase */
			System.out.println("Attempting to read " + args[0] + " with passphrase");
			PKCS12Reader reader = new PKCS12Reader(args[0], args[1]);
			System.out.println("loaded ok, found " + reader.getEntryCount() + " aliases");
			for(String alias : reader) {
				try {
					System.out.println("  cert : " + reader.getCertificate(alias).getSubjectDN());
				} catch (CertificateEncodingException e) {
					System.out.println("Failed to read certificate for " + alias);
				}
			}
		} catch (CertificateException e) {
			System.out.println("passphrase appears to be wrong: " + e);
		} catch (IOException e) {
			System.out.println(args[0] + " does not appear to be valid PKCS#12:" + e);
		} catch (KeyStoreException e) {
			System.out.println("Could not initialise PKCS#12 classes: " + e);
		}
	}
	/**
	 * Returns the last modification time of the file.
	 */
	public Date getCreationTime() {
		File f = new File(filename);
		// File.lastModified returns 0 for a missing file, which gives a Date at the epoch.
		return new Date(f.lastModified());
	}

	public PKCS12FileType getFileType() {
		return fileType;
	}

	/**
	 * Get the subjectName of the first certificate included in this file
	 * or the first of the friendly names.
	 * 
	 * If the file is not decrypted and there are none, returns "<cannot decrypt>"
	 */

	public String getBasicInformation() {
		if(fileType == PKCS12FileType.DECRYPTED || fileType == PKCS12FileType.EXPIRED) {
			if(getFirstCertificate() != null)
				return getFirstCertificate().getSubjectDN();
			else {
				// getFriendlyNames returns null, not an empty array, when there are no names. If
				// no name is returned here, the method falls through and returns the file type's
				// string, which is empty for DECRYPTED.
				if(getFriendlyNames().length != 0)
					return getFriendlyNames()[0];
			}
		}
		
		if(fileType == PKCS12FileType.NOT_DECRYPTED) {
			String base = "<cannot decrypt>";
			if(getFriendlyNames() != null) {
				// A store opened without a passphrase can still list aliases. The first alias is
				// shown, with "..." appended when there are more.
				base = getFriendlyNames()[0];
				if(getFriendlyNames().length > 1)				//If more than one entry in the keyStore
					base+="...";								//Add "..." after the first entry
			}
			return base;
		}
		else
		return fileType.getTypeStr();
	}
	
	
	/**
	 * Get the certificate in the chain which has subject the same as its issuer
	 * and verifies its own signature
	 *
	 * returns null if none found
	 *
	 */
	public SSLCertificate getTrustAnchor() {
		
		if(fileType == PKCS12FileType.DECRYPTED || fileType == PKCS12FileType.EXPIRED) {
			
			SSLCertificate[] chain = getFirstCertificateChain();
			if(chain != null) {
				for(SSLCertificate cert : chain) {
					// The cheap issuer/subject comparison runs first. The signature check confirms
					// that the certificate is self-signed and not just self-named.
					if(cert.getIssuerDN().equals(cert.getSubjectDN())) {
						/*
						 * If public key can verify the certificate then 
						 * it must be self-signed
						 */
						if(cert.verifyCert(cert.getCertificate().getPublicKey()))
							return cert;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Get the URI for the URI manager
	 *
	 * @return Returns the filename
	 */
	public String getURI() {
		return getFilename();
	}

	public String getUIString() {
		SSLCertificate cert = getCertificate();
		if(cert != null)
			return cert.getSubjectDN();
		else
			return "File: " + getFilename();
	}
	
	/**
	 * Returns a PEM formatted string containing the private key,
	 * the certificate and its chain.
	 * @param passphrase the passphrase for the private key
	 * @throws IOException
	 */
	public String getPEM(String passphrase) throws IOException {
	
		// Only a file opened with a passphrase can be exported. INVALID and NOT_DECRYPTED files
		// are rejected.
		if(fileType != PKCS12FileType.DECRYPTED && fileType != PKCS12FileType.EXPIRED)
				throw new IOException("Unable to decrypt PKCS#12 file using the provided passphrase");
		
		SSLKey key = getFirstSslKey();
		if(key == null)
			throw new IOException("Unable to get private key from the PKCS#12 file");
		StringBuilder output = new StringBuilder();
		
		try {
			// The key goes first, followed by the leaf certificate and then the entries returned
			// by createChain.
			output.append(key.getPem(passphrase));
			
			SSLCertificate cert = getFirstCertificate();
			if(cert == null)
				throw new IOException("Unable to get certificate from the PKCS#12 file");
			
			List<SSLCertificate> chain = CryptoUtils.createChain(cert, Arrays.asList(getFirstCertificateChain()));
			
			output.append(cert.getPem());
			
			for (SSLCertificate c : chain) {
				output.append(c.getPem());
			}
				
			return output.toString();		
			
		} catch (CryptoException e) {
			throw new IOException("Unable to get PEM format: " + e.getMessage());
		}
	}
	
	public static String validateP12Passphrase(String passphrase) {
		// An empty passphrase is rejected here, although the constructor treats null as the empty
		// string.
		if(passphrase == null || passphrase.length() == 0) {
			return "Passphrase must not be empty";
		}

		for(int i = 0; i < passphrase.length(); i++) {
			char c = passphrase.charAt(i);
			// Only characters 32 to 127 are accepted. For example, a space (32) passes, while a
			// tab (9) or 'é' (233) is reported back to the caller.
			if((c > 127) || (c < 32)) {
				return "Passphrase cannot contain '" + passphrase.charAt(i) + "'";
			}
		}
		
		return null;
	}

}

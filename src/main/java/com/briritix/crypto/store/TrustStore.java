package com.briritix.crypto.store;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Creates a TLS trust environment and provides access to the current trust
 * set as well as functionality to add or remove trusted certificates.
 */
public class TrustStore {
	
	private static final Logger logger = Logger.getLogger();
	
	private File directory = null;

	/**
	 * 	Initializes a TrustStore.
     *  @param directoryPath The path for the trusted certificate directory.
	 */
	public TrustStore(String directoryPath) throws IOException {
		if (directoryPath == null) {
			throw new NullPointerException("TrustStore directoryPath may not be null");
		}
		directory = new File(directoryPath);
		// mkdirs creates any missing parent folders too.
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IOException("TrustStore directoryPath must point to a directory");
			}
		}
		else {
			if (!directory.mkdirs()) {
				throw new IOException("Unable to create TrustStore directory " + directoryPath);
			}
		}
	}

    /**
     *  Returns the file holding the certificate for the given key.
     */
	private File certFile(String id) {
		// The key and the suffix are joined with no separator: key "abc" gives the file
		// "abccert.pem".
		return new File(directory, id + certSuffix);
	}
	
	static final String certSuffix = "cert.pem";
	static final int certSuffixLen = certSuffix.length();
	
	/**
	 * @return A set of all unique keys that exist in the trust store.
	 */
	public Set<String> getCertificateKeys() {
		// Any file whose name ends in the suffix counts. A file named exactly "cert.pem" yields
		// the empty key.
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(certSuffix);
			}
		};
		File[] files = directory.listFiles(filter);
		// listFiles returns null on an I/O error; that case is treated as an empty store.
		if (files == null || files.length == 0) {
			return new HashSet<String>();
		}
		int count = files.length;
		Set<String> ids = new HashSet<String>();
		for (int i=0; i<count; i++) {
			File file = files[i];
			String name = file.getName();
			String id = name.substring(0, name.length() - certSuffixLen);
			ids.add(id);
		}
		return ids;
	}

	/**
	 * Returns a certificate, given its key.
     * @param key The key to get.
	 * @return The certificate that matches the given key, or null if no certificate matches.
	 */
	public SSLCertificate getCertificate(String key) {
		String fileName = key + certSuffix;
		File file = new File(directory, fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			return new SSLCertificate(file.getAbsolutePath());
		}
		catch (CryptoException e) {
            logger.warning("Unable to read certificate " + file + "\n" + e.getMessage());
			return null;
		}
	}
	
	/**
	* Adds a certificate, returning the key that refers to the certificate.
	* If a certificate is already in the trust store, this method returns the
	* key that references that certificate.
	* @param cert The certificate to add.
	* @return The key that will reference the given certificate.
	*/
	public String addCertificate(SSLCertificate cert) throws IOException {
		// Duplicates are found by loading and comparing every stored certificate. Entries that
		// cannot be read are skipped.
		Set<String> ids = getCertificateKeys();
		for (String id: ids) {
			SSLCertificate stored = getCertificate(id);
			if (stored != null && stored.equals(cert)) {
				return id;
			}
	    }
		String id = UUID.randomUUID().toString();
		File file = certFile(id);
		FileOutputStream stream = new FileOutputStream(file);
		try {
			byte[] bytes = cert.getPem().getBytes();
			stream.write(bytes);
		}
		catch (IOException e) {
			logger.warning("Unable to write certificate " + cert + " to " + file + " :" + e);
			throw e;
		}
		catch (CryptoException ce) {
			logger.warning("Unable to write certificate " + cert + " to " + file + " :" + ce);
			// The file has already been created at this point. The error is rethrown as
			// IOException to fit the method signature.
			throw new IOException(ce.getMessage());
		}
		finally {
			// Runs whether or not the write succeeded.
			stream.close();
		}
		return id;
	}
	
	/**
	 * Removes the certificate stored under the given key.
     * @param key The key to remove. 
	 */
	public void removeKey(String key) throws IOException {
		File file = certFile(key);
		// An unknown key also fails here, because delete returns false.
		if (!file.delete()) {
			throw new IOException("\"" + file + "\" could not be deleted.");
		}
	}
	
	public String toString() {
		return "Truststore in " + directory.getAbsolutePath();
	}
}

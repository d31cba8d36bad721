/*
 * Loads a PKCS#7 signed-data structure from DER bytes or from a file. It keeps the parsed ASN.1
 * sequence, its ContentInfo view and an SSLCertificate built from the same input. The byte
 * constructor parses DER only. The path constructor tries DER first and, if that parse throws,
 * re-reads the file as PEM between BEGIN/END PKCS7 markers. A null ContentInfo after parsing is
 * reported as a CryptoException. getDERBytes re-encodes the stored sequence, and getPem wraps that
 * encoding in markers with 64-character base64 lines.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.logging.JavaCryptoLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.encoders.Base64;

/**
 * Class for loading a PKCS7 S/MIME certificate.
 */
public class PKCS7Content {

	static {
		// Runs once, when the class is first loaded, before any constructor.
		new CryptoInitializer();
	}
	/**
	 * Raw top-level sequence whose encoding getDERBytes returns; it is always set together with
	 * signedCert.
	 */
	private ASN1Sequence signedCertASN;
	/**
	 * Non-null once a constructor returns normally; getDERBytes treats null as "not parsed".
	 */
	private ContentInfo signedCert;
	/**
	 * Built from the same input before parsing, so a failure in SSLCertificate is thrown before
	 * any PKCS#7 parsing.
	 */
	private SSLCertificate cert;

	public PKCS7Content(final byte derBytes[]) throws CryptoException {
		if (derBytes == null) {
			throw new CryptoException("Error in parsing PKCS7 S/Mime " + "Certificate from the DER Byte Stream (Null).");
		}

		this.cert = new SSLCertificate(derBytes);
		try {

			// A well-formed sequence that is not signedData leaves signedCert null, and the check
			// below reports it.
			this.parseSMimeX509Certificate(new ByteArrayInputStream(derBytes));
			if (this.signedCert == null) {
				throw new CryptoException("Error while parsing PKCS7 S/Mime Certificate.");
			}

		} catch (IllegalArgumentException e) {
			// Bouncy Castle runtime failures become CryptoException; the original cause is not
			// attached.
			throw new CryptoException("The PKCS7 S/Mime format is invalid.");
		} catch (IllegalStateException e) {
			throw new CryptoException("The PKCS7 S/Mime format is invalid.");
		} catch (ClassCastException e) {
			throw new CryptoException("The PKCS7 S/Mime format is not an ASN1 " + "sequence");
		} catch (IOException e) {
			throw new CryptoException("The PKCS7 S/Mime format is not a " + "valid ASN1.");
		}

	}

	public PKCS7Content(final String path) throws CryptoException, IOException {
		final File file = new File(path);
		// File.length() also returns 0 for a path that does not exist, so a missing file gets this
		// message rather than the IOException below.
		if (file.length() == 0) {
			throw new CryptoException("Error in parsing PKCS7 S/Mime " + "Certificate from file: File is empty:" + path);
		}
		try {
			this.cert = new SSLCertificate(path);
			// The FileInputStream is closed when parseSMimeX509Certificate closes the
			// ASN1InputStream that wraps it.
			this.parseSMimeX509Certificate(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new IOException("The file " + path + " does not exist");
		} catch (ClassCastException | IOException | IllegalArgumentException e) {
			// Not DER-encoded; fall back to PEM.
			readInPEMFormat(path);
		}

		if (this.signedCert == null) {
			throw new CryptoException("Error while parsing PKCS7 S/Mime Certificate.");
		}
	}
	
	private void readInPEMFormat(final String path) throws CryptoException {
		try {
			// The FileReader is closed by readPKCS7PEM's finally block, through its
			// BufferedReader.
			this.signedCertASN = this.readPKCS7PEM(new FileReader(path));
			this.signedCert = ContentInfo.getInstance(signedCertASN);
		} catch (FileNotFoundException e) {
			throw new CryptoException("Error while reading the PKCS7 " + "file " + path + "\n " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Error while reading PKCS7 from " + path + " :" + e.getMessage());
		} catch (IllegalStateException e) {
			throw new CryptoException("Error while reading PKCS7 from "	+ path + " :" + e.getMessage());
		}
	}

	/**
	 * Reads only the first ASN.1 object, so any bytes after it are ignored. A top-level object
	 * that is not a sequence throws ClassCastException to the caller.
	 */
	@SuppressWarnings("deprecation")
	private void parseSMimeX509Certificate(final InputStream inStream) throws ClassCastException, IOException, CryptoException {
		ASN1InputStream asn1inStream = null;
		try {
			 asn1inStream = new ASN1InputStream(inStream);
			 
			 final ASN1Sequence sequence = (ASN1Sequence) asn1inStream.readObject();

			 // A ContentInfo is SEQUENCE { contentType OID, [0] content }, so signedData has at
			 // least two elements and the signedData OID first.
			 if (sequence.size() > 1 && sequence.getObjectAt(0) instanceof ASN1ObjectIdentifier && sequence.getObjectAt(0).equals(PKCSObjectIdentifiers.signedData)) {
				 this.signedCertASN = sequence;
				 this.signedCert = ContentInfo.getInstance(this.signedCertASN);
			 }
		} finally {
			try {
				asn1inStream.close();
			} catch (final IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the Streams for PKCS#7", e);
			}
		}
	}

	public SSLCertificate getUserCertificate() {
		return this.cert;
	}

	/**
	 * Returns null when nothing was parsed or encoding fails; the failure is logged, not thrown.
	 */
	public byte[] getDERBytes() {
		try {
			if (this.signedCert == null) {
				return null;
			}
			return this.signedCertASN.getEncoded();
		}
		 catch (final IOException e) {
			 JavaCryptoLog.CryptoException("Error in reading PKCS7 S/Mime form of certificate.", e);
		}
		return null;
	}

	public String getPem() throws CryptoException {
		final StringWriter writer = new StringWriter();
		final JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
		try {
			// One buffer reused for every line; only the first index chars are written. Example:
			// 100 base64 chars give lines of 64 and 36.
			final char[] lineChars = new char[64];
			final byte[] bytes = Base64.encode(this.getDERBytes());
			pemWriter.write("-----BEGIN PKCS7-----");
			pemWriter.newLine();

			for (int i = 0; i < bytes.length; i += lineChars.length) {
				int index = 0;

				while (index != lineChars.length && i + index < bytes.length) {
					lineChars[index] = (char) bytes[i + index];
					index++;
				}

				pemWriter.write(lineChars, 0, index);
				pemWriter.newLine();
			}
			pemWriter.write("-----END PKCS7-----");
			pemWriter.newLine();
			// Closing flushes the JcaPEMWriter into the StringWriter; without it toString could
			// miss buffered text.
			pemWriter.close();
		} catch (final IOException e) {
			throw new CryptoException("Error in getting PEM form of PKCS7");
		}
		return writer.toString();
	}

	@Override
	public String toString() {
		// Describes the object by the user certificate's subject, not by the PKCS#7 content.
		return "PKCS7 for " + cert.getSubjectDN();
	}

	private ASN1Sequence readPKCS7PEM(final Reader reader) throws CryptoException {
		String line;
		final StringBuffer        pemBuf = new StringBuffer();
		final String        endMarker = "-----END PKCS7";
		final ByteArrayOutputStream       bOut = new ByteArrayOutputStream();
		final BufferedReader            bufferedReader = new BufferedReader(reader);
		ASN1InputStream asn1InputStream = null;
		try {
			final String        beginMarker = "-----BEGIN PKCS7";
			final String        beginLine = bufferedReader.readLine();

			// Only the first line is checked for the begin marker; leading blank lines are
			// rejected.
			if (beginLine.indexOf(beginMarker) == -1) {
				throw new CryptoException("Begin Marker missing in the PKCS7 file: " + beginLine);
			}

			while ((line = bufferedReader.readLine()) != null) {
				if (line.indexOf(endMarker) != -1) {
					break;
				}
				pemBuf.append(line.trim());
				try {
					// Decodes the longest prefix whose length is a multiple of 4 and keeps the
					// rest. Example: a 65-char line decodes 64 chars and carries 1 char into the
					// next line.
					Base64.decode(pemBuf.substring(0, (pemBuf.length() / 4) * 4), bOut);
				} catch (IllegalStateException e) {
					throw new CryptoException(e.getMessage());
				}
				pemBuf.delete(0, (pemBuf.length() / 4) * 4);
			}

			// Leftover chars are checked before the end marker, so a file with neither reports
			// truncation first.
			if (pemBuf.length() != 0) {
				throw new CryptoException("base64 data appears to be truncated");
			}
			if (line == null) {
				throw new CryptoException(endMarker + " not found" );
			}

			asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(bOut.toByteArray()));
			
            // A decoded object that is not a sequence throws ClassCastException, mapped below to a
            // CryptoException.
            return (ASN1Sequence) asn1InputStream.readObject();

		} catch (IOException e) {
			throw new CryptoException("Problem reading and parsing PKCS7 object: " + e.toString());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Problem parsing PKCS7 object: " + e.toString());
		} catch (IllegalStateException e) {
			throw new CryptoException("Problem parsing PKCS7 object: " + e.toString());
		} catch (ClassCastException e) {
			throw new CryptoException("The PKCS7 object does not contain valid contents");
		} finally {
			// Each close has its own try, so one failing close is logged and the others still run.
			try {
				bOut.close();
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the I/O Streams for PKCS#7 PEM", e);
			}
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the I/O Streams for PKCS#7 PEM", e);
			}
			try {
				if (asn1InputStream != null) {
					asn1InputStream.close();
				}
			} catch (IOException e) {
				JavaCryptoLog.CryptoException("Error Closing the I/O Streams for PKCS#7 PEM", e);
			}
		}
	}
}

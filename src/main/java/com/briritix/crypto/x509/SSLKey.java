package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.swig.OpenSSLKey;
import com.briritix.logging.JavaCryptoLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * This class represents an SSL Key.
 */
public class SSLKey {
    /**
     * Null until a constructor or key reader succeeds; the getters dereference it without a null
     * check.
     */
    private KeyPair pair = null;
    static {
        // Runs once when the class is loaded, so the native layer is set up before any OpenSSLKey
        // is built.
        new CryptoInitializer();
    }
    
    /**
     * Public constructor. 
     * 
     * @param privateKey
     *            Private Key
     * @throws CryptoException 
     *
     */
    public SSLKey(PrivateKey privateKey) throws CryptoException {
        // Goes through the PKCS#8 encoding, so the public half is rebuilt rather than taken from
        // the caller.
        createSSLKeyFromPrivateKeyBytes(privateKey.getEncoded());
    }
    
    /**
     * Public constructor for SSL Key.
     * 
     * @param privateKeyBytes
     *            Private Key bytes
     * @throws CryptoException 
     * 
     */
    public SSLKey(byte[] privateKeyBytes) throws CryptoException {
        createSSLKeyFromPrivateKeyBytes(privateKeyBytes);
    }
    
    /**
     * Public Constructor for SSLKey wrapping an existing KeyPair object.
     * 
     * @param pair
     *            KeyPair Object
     */
    public SSLKey(KeyPair pair) {
        this.pair = pair;
    }  
    
    /**
     * Public constructor for SSL Key. 
     * 
     * @param keyString
     *            Key represented using a PEM file or hexadecimal (according to the value of pem parameter)
     * @param password
     *            The password that protects the pair.
     */
    public SSLKey(String keyString, String password) throws CryptoException {
        this(keyString, password, true);
    }
    
    /**
     * Public constructor for SSL Key.
     * 
     * @param keyString
     *            Key represented using a PEM file or hexadecimal (according to the value of pem parameter)
     * @param password
     *            The password that protects the pair.
     * @param pem
     *            True if key is represented using a PEM file.
     *            False if key is represented using hexadecimal.
     */
    public SSLKey(String keyString, String password, boolean pem) throws CryptoException {
       // In PEM mode keyString is a file name; otherwise the string itself is passed to
       // OpenSSLKey.
       if (pem) {
           // A null password becomes an empty one, so unencrypted keys still read.
           readPemKeyFromFile(keyString, (password == null ? "" : password));
       } else {
           // The string and its length go to OpenSSLKey, whose DER output must be PKCS#8 for the
           // step below.
           OpenSSLKey openSSLKey = new OpenSSLKey(keyString, keyString.length(), (password == null ? "" : password));
           createSSLKeyFromPrivateKeyBytes(openSSLKey.getDERBytes());
       }      
    }
    
    /**
     * Reads RSA/DSA/EC key file in PEM format.
     * 
     * @param filename   
     *              RSA/DSA/EC key file name
     * @param password
     * @throws CryptoException 
     *           When file format is incorrect (either due to incorrect contents or incorrect passwords)
     *           
     */
    private void readPemKeyFromFile(String filename, String password) throws CryptoException {
        PEMParser pemParser = null;
        File file = new File(filename);
        PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password != null ? password.toCharArray() : "".toCharArray());
        // Requires a provider registered under the name "BC".
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");
        try {
            // Built inside the try so that a missing file also takes the OpenSSL fallback rather
            // than escaping.
            pemParser = new PEMParser(new FileReader(file));
            Object pemObject = pemParser.readObject();
            if (pemObject instanceof PEMEncryptedKeyPair) {
                //Decryptor.
                pair = keyConverter.getKeyPair(((PEMEncryptedKeyPair) pemObject).decryptKeyPair(decProv));                                        
            } else if (pemObject instanceof PEMKeyPair) {
                pair = keyConverter.getKeyPair((PEMKeyPair) pemObject);               
            } else {
                // Any other object, or null from an empty file, lands in the IOException handler
                // and so also tries the OpenSSL reader.
                throw new IOException("Not a private key format");    
            }
        } catch (IllegalStateException e) {
            // Unlike PEM and I/O errors, this failure is not retried with OpenSSL.
            throw new CryptoException("Invalid contents in file " + filename);
        } catch(PEMException e) {
            // PEMException is a subclass of IOException, so this clause must stay first to be
            // reached; both fall back to the OpenSSL reader.
            readOpenSSLKey(filename, password);
        } catch (IOException e) {
           readOpenSSLKey(filename, password);
        } finally {
            try {
                if (pemParser != null) {
                    pemParser.close();
                }
            } catch (IOException e) {
                // A failure while closing is only logged, so a key already read is kept.
                JavaCryptoLog.CryptoException("Error Closing I/O Streams for " + filename, e);
            } 
        }
    }
    
    /**
     * Reads RSA key file if bouncyCastle library fails.
     * 
     * @param filename
     *            RSA/DSA/EC key file name
     * @param password           
     * @throws CryptoException
     */
    private void readOpenSSLKey(String filename, String password) throws CryptoException {       
        OpenSSLKey opensslKey = new OpenSSLKey(filename, password);
        createSSLKeyFromPrivateKeyBytes(opensslKey.getDERBytes());
    }
        
    /**
     * Creating KeyPair using Private Keys.
     * 
     * @param keyBytes
     *            Private Key bytes
     * @throws CryptoException
     */
    private void createSSLKeyFromPrivateKeyBytes(byte[] keyBytes) throws CryptoException {
        // keyBytes must be a DER PrivateKeyInfo (PKCS#8); null is rejected before any parsing.
        if (keyBytes == null) {
            throw new CryptoException("Error while creating Key Pair from private key");
        }
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyBytes);
        // The public key comes from OpenSSL, because PKCS#8 need not carry it.
        OpenSSLKey openSSLKey = new OpenSSLKey(keyBytes, keyBytes.length);
        byte[] pubBytes = openSSLKey.getPublicDERBytes();
        String algoName = null;
        try {
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(keyBytes));
            AlgorithmIdentifier algId = privateKeyInfo.getPrivateKeyAlgorithm();
            // Only RSA, DSA and EC OIDs map to a KeyFactory; "ECDSA" is the name the BC provider
            // uses for EC keys.
            if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
                algoName = "RSA";
            } else if (algId.getAlgorithm().equals(X9ObjectIdentifiers.id_dsa)) {
                algoName = "DSA";
            } else if (algId.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
                algoName = "ECDSA";                
            } else {
                throw new CryptoException("This key type is not supported");
            }
            KeyFactory keyFactory = KeyFactory.getInstance(algoName, "BC");
            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
                       
            // Re-encodes the SubjectPublicKeyInfo as DER, so X509EncodedKeySpec gets a DER-encoded
            // structure.
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(pubBytes));
            byte[] publicKeyDer = new DERBitString(publicKeyInfo).getBytes();
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(publicKeyDer);
            PublicKey pubKey = keyFactory.generatePublic(pubSpec);
            pair = new KeyPair(pubKey, privateKey);
        } catch (NoSuchProviderException e) {
            // When the provider is missing this is only logged, and pair keeps its previous value.
            JavaCryptoLog.no_such_provider(e.getMessage());            
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(e.getMessage() + ": " + e.getMessage());
        } catch (IOException e) {
            throw new CryptoException("Invalid Key: " + e.getMessage());
        }
    }
    
    /**
     * This method returns KeyPair object.
     * 
     * @return KeyPair Object containing public and private keys
     */
    public KeyPair getKeyPair() {
        return pair;
    }
    
    /**
     * getPem - Returns encrypted PEM string that contains the private key
     * 
     * @param password
     *            Password for PEM Encryption. If no password needs to be set, a blank string must be provided
     * @return PEM encoded string that contains the private key
     * @throws CryptoException
     *  
     */
    public String getPem(String password) throws CryptoException {    
        StringWriter keyWriter = new StringWriter();
        PrivateKey prvKey = getPrivateKey();
        PEMEncryptor encryptor = null;        
        try {          
            // These casts fail for keys without CRT parameters or of another DSA type, which
            // surfaces as the CryptoException below.
            if (prvKey.getAlgorithm().equals("RSA")) {
                prvKey = (RSAPrivateCrtKey) prvKey;
            } else if (prvKey.getAlgorithm().equals("DSA")) {
                prvKey = (DSAPrivateKey) prvKey;
            }
            // Both null and "" mean an unencrypted PEM.
            if (password == null || password.length() == 0) {
              // Unencrypted EC keys are written in their own PEM format
               if (getAlgorithm().equals("ECDSA")) {  
                  return writeEcKeyWithoutPass();
               }
               JcaPEMWriter pemWriter = new JcaPEMWriter(keyWriter);
               pemWriter.writeObject(prvKey);
               pemWriter.close();
            } else {
                // Writes a traditional OpenSSL-style encrypted PEM, with the cipher named in a
                // DEK-Info header.
                encryptor = new JcePEMEncryptorBuilder("AES-256-CBC").build(password.toCharArray());
                JcaPEMWriter pemWriter = new JcaPEMWriter(keyWriter);
                pemWriter.writeObject(prvKey, encryptor);
                pemWriter.close();
            }
        } catch (IOException e) {
            throw new CryptoException("Error in getting PEM format of the Private Key.\n" + e.getMessage());
        } catch (ClassCastException e) {
            throw new CryptoException("Error in getting PEM from Private Key because of unsupported structure \n" + e.getMessage());
        }               
        return keyWriter.toString();   
    }
    
    /**
     * Returns PrivateKey.
     * 
     * @return PrivateKey object
     */
    public PrivateKey getPrivateKey() {
        return pair.getPrivate();
    }
    
    /**
     * Returns public Key for this Keypair.
     * 
     * @return PublicKey 
     */
    public PublicKey getPublicKey() {
        return pair.getPublic();
    }
    
    /**
     * Prints the private key type and format
     */
    public String toString() {
        return (pair.getPrivate().getAlgorithm() + " Key with " + pair.getPrivate().getFormat() + " Format");      
    }
    
    /**
     * This function returns algorithm used to generate the key
     * 
     * @return Algorithm string
     */
    public String getAlgorithm() {
        // Maps "EC" to "ECDSA" so callers see one name whichever provider made the key.
        String algo = pair.getPublic().getAlgorithm();
        if (algo.equalsIgnoreCase("EC")) {
            return "ECDSA";
        } else
        return algo;
    }
    
    /**
     * Writes an unencrypted EC key as "EC PRIVATE KEY" PEM rather than the PKCS#8 form
     * JcaPEMWriter would give.
     */
    private String writeEcKeyWithoutPass() throws IOException
    {
        StringWriter keyWriter = new StringWriter();
        String type = "EC PRIVATE KEY";
        String beginning = "-----BEGIN " + type + "-----";
        String ending = "-----END " + type + "-----";
        keyWriter.write(beginning);
        keyWriter.write("\n");
        
        // Writes the inner EC private key structure taken from the PKCS#8 encoding
        PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(getPrivateKey().getEncoded()));
        // Strips the PKCS#8 wrapper, leaving the inner EC private key structure.
        byte[] bytes = keyInfo.parsePrivateKey().toASN1Primitive().getEncoded();
        CryptoUtils.writePEMEncoded(keyWriter, bytes);
        // The footer starts on its own line, and the output ends with a newline.
        keyWriter.write("\n" + ending);
        keyWriter.write("\n");
        keyWriter.close();
        return keyWriter.toString();        
    }
}

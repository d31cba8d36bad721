/*
 * Builds a signed PKCS#10 certificate request for one subject with BouncyCastle. The constructors
 * normalize the subject string and record the key algorithm, key size and optional EC curve.
 * generateCertificateRequest then either creates a key pair from those settings or takes a
 * supplied key, completes the extensions and signs the request. The key, the request and the
 * extensions object, which by then holds a subject key identifier, stay in fields for the getters.
 * getCertificateRequest and getKey return null until generateCertificateRequest has been called.
 */
package com.briritix.crypto.x509;

import com.briritix.crypto.swig.CryptoInitializer;

import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class CsrGenerator {

    private String algorithm = "RSA";
    private int keySize = 2048; //Default
    /**
     * Curve name passed to key generation; the constructor sets it only for ECDSA, so otherwise it
     * stays null unless setEcCurve is called.
     */
    private String ecCurve;
      
    private String dnString;
    /**
     * Result of the last successful generateCertificateRequest call; null before one.
     */
    private CertificateRequest certificateRequest;
    private SSLKey key = null;
    /**
     * Null means generateCertificateRequest fills in defaults; a caller-supplied object is stored
     * by reference and modified in place.
     */
    private Extensions reqExtensions;

    static {
        new CryptoInitializer();
    }
    
    /**
     * Returns true only when the certificate read from certPEMPath has the same public key as the
     * request. A CryptoException while reading it gives false; any other exception propagates.
     */
    public static boolean FileContainsMatchingCert(String certPEMPath, CertificateRequest certificateRequest){
        try {
            PublicKey publicKey = new SSLCertificate(certPEMPath).getCertificate().getPublicKey();
            return CryptoUtils.comparePublicKey(publicKey, certificateRequest.getPublicKey());
        } catch (CryptoException e) {
            return false;
        }     
    }

    public CsrGenerator(String subjectName){
        this(subjectName, null);
    }
        
    public CsrGenerator(String subjectName, Extensions reqExtensions) {
        // A null algorithm, a zero key size and a null curve leave the RSA/2048 defaults in place.
        this(subjectName, reqExtensions, null, 0, null);
    }

    public CsrGenerator(String subjectName, Extensions reqExtensions, String algorithm, int keysize) {
        this(subjectName, reqExtensions, algorithm, keysize, null);
    }

    /*
     * Constructor: sets up the subject name, request extensions and key parameters.
     * The curve is only used for ECDSA; a key size of 0 keeps the default.
     */
    public CsrGenerator(String dnString, Extensions reqExtensions, String algorithm, int keysize, String ecCurve) {
        // Stored in normalized form, so getDnString returns the converted value, not the caller's
        // text.
        this.dnString = CryptoUtils.convertUserStrToAttributeFormat(dnString);
        this.reqExtensions = reqExtensions;
        if (algorithm != null) {
            setAlgorithm(algorithm);
            // The match ignores case, so "ecdsa" also keeps the curve; for any other algorithm a
            // given curve is dropped.
            if (algorithm.equalsIgnoreCase("ECDSA")) {
                if (ecCurve != null) {
                    setEcCurve(ecCurve);
                }
            }
        }
        if (keysize != 0) {
            setKeySize(keysize);
        }
    }
 
    /*
    * Generate a new key pair and the Certificate Request for it.
    */
    public void generateCertificateRequest() throws CryptoException {
        // Uses whatever algorithm, keySize and ecCurve hold now, so setters called after
        // construction take effect here.
        generateCertificateRequest(CryptoUtils.generateKeys(algorithm, keySize, ecCurve));
    }
    
    public void generateCertificateRequest(SSLKey key) throws CryptoException {
        try {
            this.key = key;
            // The key, not the constructor, decides algorithm and keySize: after this call the
            // getters report the key's values, and the algorithm name also selects the signature
            // below.
            algorithm = this.key.getAlgorithm();
            keySize = CryptoUtils.getPublicKeySize(this.key.getPublicKey());
            
            // Defaults apply only when no extensions were supplied; supplied extensions are used
            // as given, apart from the subject key identifier added next.
            if (reqExtensions == null){
                reqExtensions = new Extensions();
                /* certSign bit needs to be asserted if BasicConstraints is set as CA
                 * Setting isCA to 'false' is default 
                 */
                reqExtensions.setDefaultKeyUsage(false,
                        CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(algorithm));
                reqExtensions.setBasicConstraints(new BasicConstraints(false));
            }
            
            /* SubjectKeyIdentifier extension is always added and replaces any extension
             * with the same oid already present in reqExtensions.
             */
            Extension subjectKeyIdentifierExt = CryptoUtils.generateSubjectKeyIdentifier(this.key.getPublicKey());
            reqExtensions.addX509Extension(subjectKeyIdentifierExt);
            // Throws CryptoException when the CA flag and the keyCertSign bit disagree; never null
            // here, because the subject key identifier just added is always emitted.
            org.bouncycastle.asn1.x509.Extensions extensions = reqExtensions.createX509ExtensionObj();
            
            PKCS10CertificationRequestBuilder requestBuilder;
            X500Name subjectName = null;
            try {
                subjectName = CryptoUtils.convertStrToX500Name(dnString);
            }catch(IllegalArgumentException e) {
                throw new CryptoException("Illegal subject name : " + e.getMessage());
            }
            
            requestBuilder = new PKCS10CertificationRequestBuilder(subjectName,
                    SubjectPublicKeyInfo.getInstance(this.key.getPublicKey().getEncoded()));
            // The extensions go into the PKCS#9 extensionRequest attribute, the standard place for
            // requested certificate extensions in a PKCS#10 request.
            requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
            // The signature name is built from the key's algorithm, e.g. an "RSA" key gives
            // "SHA256WithRSA", resolved by the BouncyCastle provider.
            ContentSigner sigGen = new JcaContentSignerBuilder("SHA256With"+algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(this.key.getPrivateKey());
            
            // Assigned only on success; if an earlier step throws, key, algorithm and keySize are
            // already replaced while the previous request stays.
            certificateRequest = new CertificateRequest(requestBuilder.build(sigGen));
        } catch (OperatorCreationException e) {
            throw new CryptoException("Error when generating the Certificate Request for " + dnString);
        }

    }

    public CertificateRequest getCertificateRequest(){
        return certificateRequest;
    }

    public SSLKey getKey() {
        return key;
    }

    /**
     * Returns the same object that generation modified, including the added subject key
     * identifier.
     */
    public Extensions getReqExtensions() {
        return reqExtensions;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize){
        this.keySize = keySize;
    }

    public String getAlgorithm() {
        return algorithm;
    }
    
    public void setReqExtensions(Extensions reqExtensions) {
        this.reqExtensions = reqExtensions;
    }

    public void setDnString(String dnString) {
        this.dnString = CryptoUtils.convertUserStrToAttributeFormat(dnString);
    }

    public String getDnString() {
        return dnString;
    }

    public String getEcCurve() {
        return ecCurve;
    }

    public void setEcCurve(String ecCurve) {
        this.ecCurve = ecCurve;
    }

}

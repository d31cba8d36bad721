// OpenSSLObject, OpenSSLKey and OpenSSLPKCS12Generator natives: private keys read from DER, PEM or
// hexadecimal text, generated (RSA, DSA, EC) and written as PEM, and PKCS#12 files written from a
// key, its certificate and CA certificates.
#include "javacrypto.h"

#include <algorithm>
#include <cctype>
#include <cstring>
#include <fstream>
#include <sstream>
#include <openssl/bio.h>
#include <openssl/buffer.h>
#include <openssl/crypto.h>
#include <openssl/dsa.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

// A DER object and its PEM text.
class OpenSSLObject {
public:
    unsigned char* der = nullptr;
    int der_len = 0;
    std::string pem;
    ~OpenSSLObject() { OPENSSL_free(der); }
};

// A private key with its PKCS#8 DER and its SubjectPublicKeyInfo DER, which Java reads through
// the pointers getDER / getPublicDER for as long as the key lives.
class OpenSSLKey {
public:
    EVP_PKEY* evp_pkey;
    unsigned char* der = nullptr;
    int der_len = 0;
    unsigned char* publicDer = nullptr;
    int publicDer_len = 0;

    // Takes ownership of key.
    explicit OpenSSLKey(EVP_PKEY* key) : evp_pkey(key) {
        PKCS8_PRIV_KEY_INFO* p8 = EVP_PKEY2PKCS8(key);
        if (p8) der_len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
        PKCS8_PRIV_KEY_INFO_free(p8);
        publicDer_len = i2d_PUBKEY(key, &publicDer);
        if (der_len <= 0 || publicDer_len <= 0) {
            release();
            throwOpenSSLError("Unable to encode the key");
        }
    }
    ~OpenSSLKey() { release(); }

private:
    void release() {
        OPENSSL_free(der);
        OPENSSL_free(publicDer);
        EVP_PKEY_free(evp_pkey);
    }
};

class OpenSSLPKCS12Generator {
public:
    std::string fileName;
    STACK_OF(X509)* caCerts = sk_X509_new_null();
    explicit OpenSSLPKCS12Generator(const std::string& name) : fileName(name) {}
    ~OpenSSLPKCS12Generator() { sk_X509_pop_free(caCerts, X509_free); }
};

// Hands OpenSSL the password held in u; an empty one refuses, so nothing prompts on a terminal.
static int passwordCallback(char* buf, int size, int, void* u) {
    const std::string* password = (const std::string*)u;
    if (password->empty() || (int)password->size() > size) return 0;
    memcpy(buf, password->data(), password->size());
    return (int)password->size();
}

static EVP_PKEY* readDerKey(const std::string& der) {
    ERR_clear_error();
    const unsigned char* p = (const unsigned char*)der.data();
    EVP_PKEY* key = d2i_AutoPrivateKey(nullptr, &p, (long)der.size());
    if (!key) throwOpenSSLError("Unable to read the private key from DER");
    return key;
}

// A private key from PEM text (PKCS#8, encrypted or not, or a traditional key), or else from
// hexadecimal DER.
static EVP_PKEY* readKeyText(const std::string& text, const std::string& password) {
    ERR_clear_error();
    if (text.find("-----BEGIN") == std::string::npos) {
        std::string hex;
        for (char c : text)
            if (!isspace((unsigned char)c)) hex += c;
        long len = 0;
        unsigned char* bytes = OPENSSL_hexstr2buf(hex.c_str(), &len);
        if (!bytes) throwOpenSSLError("The key is neither PEM nor hexadecimal DER");
        std::string der((char*)bytes, len);
        OPENSSL_free(bytes);
        return readDerKey(der);
    }
    BIO* bio = BIO_new_mem_buf(text.data(), (int)text.size());
    EVP_PKEY* key = PEM_read_bio_PrivateKey(bio, nullptr, passwordCallback, (void*)&password);
    BIO_free(bio);
    if (!key) throwOpenSSLError("Unable to read the private key (wrong password or bad PEM)");
    return key;
}

// Runs body, which returns a new native object; a CryptoException becomes the Java exception.
#define NEW_OBJECT(body) JC_TRY return (jlong)(body); JC_CATCH(0)

// OpenSSLObject

JNIFN(jlong, OpenSSLObject_1der_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)((OpenSSLObject*)p)->der;
}

JNIFN(jint, OpenSSLObject_1der_1len_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((OpenSSLObject*)p)->der_len;
}

JNIFN(jstring, OpenSSLObject_1pem_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((OpenSSLObject*)p)->pem);
}

JNIFN(void, delete_1OpenSSLObject)(JNIEnv*, jclass, jlong p) {
    delete (OpenSSLObject*)p;
}

// OpenSSLKey

JNIFN(jlong, OpenSSLKey_1evp_1pkey_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)((OpenSSLKey*)p)->evp_pkey;
}

JNIFN(jint, OpenSSLKey_1der_1len_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((OpenSSLKey*)p)->der_len;
}

JNIFN(jint, OpenSSLKey_1publicDer_1len_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((OpenSSLKey*)p)->publicDer_len;
}

JNIFN(jlong, new_1OpenSSLKey_1_1SWIG_10)(JNIEnv* jenv, jclass, jlong pkey) {
    if (!pkey) {
        throwJava(jenv, "java/lang/NullPointerException", "No EVP_PKEY");
        return 0;
    }
    EVP_PKEY_up_ref((EVP_PKEY*)pkey);
    NEW_OBJECT(new OpenSSLKey((EVP_PKEY*)pkey))
}

JNIFN(jlong, new_1OpenSSLKey_1_1SWIG_11)(JNIEnv* jenv, jclass, jbyteArray der, jlong len) {
    NEW_OBJECT(new OpenSSLKey(readDerKey(fromJava(jenv, der, len))))
}

JNIFN(jlong, new_1OpenSSLKey_1_1SWIG_12)(JNIEnv* jenv, jclass, jstring fileName, jstring password) {
    JC_TRY
    std::string name = fromJava(jenv, fileName);
    std::ifstream in(name, std::ios::binary);
    if (!in) throw CryptoException("Unable to open the key file " + name);
    std::stringstream text;
    text << in.rdbuf();
    return (jlong) new OpenSSLKey(readKeyText(text.str(), fromJava(jenv, password)));
    JC_CATCH(0)
}

JNIFN(jlong, new_1OpenSSLKey_1_1SWIG_13)(JNIEnv* jenv, jclass, jstring keyText, jlong len, jstring password) {
    JC_TRY
    std::string text = fromJava(jenv, keyText);
    if (len >= 0 && (size_t)len < text.size()) text.resize((size_t)len);
    return (jlong) new OpenSSLKey(readKeyText(text, fromJava(jenv, password)));
    JC_CATCH(0)
}

JNIFN(void, delete_1OpenSSLKey)(JNIEnv*, jclass, jlong p) {
    delete (OpenSSLKey*)p;
}

JNIFN(jstring, OpenSSLKey_1getPem)(JNIEnv* jenv, jclass, jlong p, jobject, jstring password) {
    JC_TRY
    std::string pass = fromJava(jenv, password);
    BIO* bio = BIO_new(BIO_s_mem());
    int ok = pass.empty()
        ? PEM_write_bio_PKCS8PrivateKey(bio, ((OpenSSLKey*)p)->evp_pkey, nullptr, nullptr, 0, nullptr, nullptr)
        : PEM_write_bio_PKCS8PrivateKey(bio, ((OpenSSLKey*)p)->evp_pkey, EVP_aes_256_cbc(),
                                        (char*)pass.data(), (int)pass.size(), nullptr, nullptr);
    std::string pem = bioText(bio);
    if (!ok) throwOpenSSLError("Unable to write the private key as PEM");
    return toJava(jenv, pem);
    JC_CATCH(nullptr)
}

JNIFN(jlong, OpenSSLKey_1getDER)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return (jlong)((OpenSSLKey*)p)->der;
}

JNIFN(jlong, OpenSSLKey_1getPublicDER)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return (jlong)((OpenSSLKey*)p)->publicDer;
}

static EVP_PKEY* generateDsa(int bits) {
    EVP_PKEY* params = nullptr;
    EVP_PKEY* key = nullptr;
    EVP_PKEY_CTX* ctx = EVP_PKEY_CTX_new_from_name(nullptr, "DSA", nullptr);
    if (ctx && EVP_PKEY_paramgen_init(ctx) > 0 && EVP_PKEY_CTX_set_dsa_paramgen_bits(ctx, bits) > 0
        && EVP_PKEY_CTX_set_dsa_paramgen_q_bits(ctx, bits >= 2048 ? 256 : 160) > 0
        && EVP_PKEY_paramgen(ctx, &params) > 0) {
        EVP_PKEY_CTX* kctx = EVP_PKEY_CTX_new_from_pkey(nullptr, params, nullptr);
        if (kctx && EVP_PKEY_keygen_init(kctx) > 0) EVP_PKEY_keygen(kctx, &key);
        EVP_PKEY_CTX_free(kctx);
    }
    EVP_PKEY_free(params);
    EVP_PKEY_CTX_free(ctx);
    return key;
}

JNIFN(jlong, OpenSSLKey_1generateKeys)(JNIEnv* jenv, jclass, jstring keyType, jint bitSize, jstring description) {
    JC_TRY
    std::string type = fromJava(jenv, keyType);
    std::transform(type.begin(), type.end(), type.begin(), ::toupper);
    EVP_PKEY* key = nullptr;
    ERR_clear_error();
    if (type == "RSA") {
        if (bitSize > 0) key = EVP_RSA_gen((unsigned int)bitSize);
    } else if (type == "DSA") {
        if (bitSize > 0) key = generateDsa(bitSize);
    } else if (type == "ECDSA") {
        std::string curve = fromJava(jenv, description);
        if (curve.empty()) {
            curve = bitSize == 256 ? "P-256" : bitSize == 384 ? "P-384" : bitSize == 521 ? "P-521" : "";
            if (curve.empty()) throw CryptoException("No EC curve of " + std::to_string(bitSize) + " bits");
        }
        // The JDK's names of the two curves OpenSSL calls prime192v1 and prime256v1.
        if (curve == "secp192r1") curve = "prime192v1";
        if (curve == "secp256r1") curve = "prime256v1";
        key = EVP_PKEY_Q_keygen(nullptr, nullptr, "EC", curve.c_str());
        if (!key) throwOpenSSLError("Unable to generate an EC key on curve " + curve);
    } else {
        throw CryptoException("Unknown key type " + type);
    }
    if (!key) throwOpenSSLError("Unable to generate a " + type + " key of " + std::to_string(bitSize) + " bits");
    return (jlong) new OpenSSLKey(key);
    JC_CATCH(0)
}

// OpenSSLPKCS12Generator

static X509* readCertificate(JNIEnv* jenv, jbyteArray der, jlong len) {
    X509* cert = certFromDer(fromJava(jenv, der, len));
    if (!cert) throwOpenSSLError("Unable to read the certificate");
    return cert;
}

JNIFN(jlong, new_1OpenSSLPKCS12Generator)(JNIEnv* jenv, jclass, jstring fileName) {
    return (jlong) new OpenSSLPKCS12Generator(fromJava(jenv, fileName));
}

JNIFN(void, OpenSSLPKCS12Generator_1addCACertificate)(JNIEnv* jenv, jclass, jlong p, jobject, jbyteArray der, jlong len) {
    JC_TRY
    sk_X509_push(((OpenSSLPKCS12Generator*)p)->caCerts, readCertificate(jenv, der, len));
    JC_CATCH()
}

// The friendly name: the certificate's common name, else its whole subject.
static std::string friendlyName(X509* cert) {
    X509_NAME* subject = X509_get_subject_name(cert);
    int i = X509_NAME_get_index_by_NID(subject, NID_commonName, -1);
    unsigned char* utf8 = nullptr;
    if (i >= 0 && ASN1_STRING_to_UTF8(&utf8, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(subject, i))) >= 0) {
        std::string name((char*)utf8);
        OPENSSL_free(utf8);
        return name;
    }
    char* line = X509_NAME_oneline(subject, nullptr, 0);
    std::string name = line ? line : "";
    OPENSSL_free(line);
    return name;
}

JNIFN(void, OpenSSLPKCS12Generator_1generatePKCS12)(JNIEnv* jenv, jclass, jlong p, jobject, jlong key, jobject,
                                                    jbyteArray certDer, jlong len, jstring passphrase) {
    JC_TRY
    OpenSSLPKCS12Generator* gen = (OpenSSLPKCS12Generator*)p;
    if (!key) throw CryptoException("No private key for the PKCS#12 file");
    if (!passphrase) throw CryptoException("No passphrase for the PKCS#12 file");
    EVP_PKEY* pkey = ((OpenSSLKey*)key)->evp_pkey;
    X509* cert = readCertificate(jenv, certDer, len);
    ERR_clear_error();
    if (X509_check_private_key(cert, pkey) != 1) {
        X509_free(cert);
        throwOpenSSLError("The private key does not belong to the certificate");
    }
    std::string pass = fromJava(jenv, passphrase);
    // OpenSSL 3's defaults: AES-256-CBC with PBKDF2 for key and certificates, an HMAC-SHA256 MAC.
    PKCS12* p12 = PKCS12_create(pass.c_str(), friendlyName(cert).c_str(), pkey, cert, gen->caCerts, 0, 0, 0, 0, 0);
    X509_free(cert);
    if (!p12) throwOpenSSLError("Unable to create the PKCS#12 structure");
    BIO* out = BIO_new_file(gen->fileName.c_str(), "wb");
    int ok = out && i2d_PKCS12_bio(out, p12) == 1;
    if (out && BIO_free(out) != 1) ok = 0;
    PKCS12_free(p12);
    if (!ok) throwOpenSSLError("Unable to write the PKCS#12 file " + gen->fileName);
    JC_CATCH()
}

JNIFN(void, delete_1OpenSSLPKCS12Generator)(JNIEnv*, jclass, jlong p) {
    delete (OpenSSLPKCS12Generator*)p;
}

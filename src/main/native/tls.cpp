// CryptoInitializer.init_x509, OpenSSLUtil and the natives of OpenSSLClientSession.
#include "javacrypto.h"

#include <mutex>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

// The identity set by init_x509: what a new session presents when setClientCertificate is not
// called.

static std::mutex identityLock;
static X509* defaultCert = nullptr;
static STACK_OF(X509)* defaultChain = nullptr;
static EVP_PKEY* defaultKey = nullptr;

static void setIdentity(X509* cert, STACK_OF(X509)* chain, EVP_PKEY* key) {
    std::lock_guard<std::mutex> lock(identityLock);
    X509_free(defaultCert);
    sk_X509_pop_free(defaultChain, X509_free);
    EVP_PKEY_free(defaultKey);
    defaultCert = cert;
    defaultChain = chain;
    defaultKey = key;
}

// An encrypted key is not read: no passphrase is asked for.
static int noPassphrase(char*, int, int, void*) {
    return -1;
}

JNIFN(jboolean, CryptoInitializer_1init_1x509_1_1SWIG_10)(JNIEnv* jenv, jclass, jstring chainFile, jstring keyFile) {
    OPENSSL_init_ssl(0, nullptr);
    std::string chainPath = fromJava(jenv, chainFile), keyPath = fromJava(jenv, keyFile);
    X509* cert = nullptr;
    STACK_OF(X509)* chain = sk_X509_new_null();
    EVP_PKEY* key = nullptr;
    if (BIO* in = BIO_new_file(chainPath.c_str(), "r")) {
        cert = PEM_read_bio_X509(in, nullptr, nullptr, nullptr);
        while (X509* x = PEM_read_bio_X509(in, nullptr, nullptr, nullptr)) sk_X509_push(chain, x);
        BIO_free(in);
    }
    if (BIO* in = BIO_new_file(keyPath.c_str(), "r")) {
        key = PEM_read_bio_PrivateKey(in, nullptr, noPassphrase, nullptr);
        BIO_free(in);
    }
    bool ok = cert && key && X509_check_private_key(cert, key) == 1;
    ERR_clear_error();
    if (!ok) {
        X509_free(cert);
        sk_X509_pop_free(chain, X509_free);
        EVP_PKEY_free(key);
        return false;
    }
    setIdentity(cert, chain, key);
    return true;
}

JNIFN(jboolean, CryptoInitializer_1init_1x509_1_1SWIG_11)(JNIEnv*, jclass) {
    setIdentity(nullptr, nullptr, nullptr);
    return OPENSSL_init_ssl(0, nullptr) == 1;
}

// OpenSSLUtil

class OpenSSLUtil {};

// The TLS 1.2 and older ciphers the string selects; "" when it selects none (TLS 1.3 suites are
// not chosen by cipher strings, so they are not listed).
JNIFN(jstring, OpenSSLUtil_1getCipherString)(JNIEnv* jenv, jclass, jstring cipherString) {
    std::string names;
    SSL_CTX* ctx = SSL_CTX_new(TLS_method());
    if (ctx && SSL_CTX_set_ciphersuites(ctx, "") == 1
            && SSL_CTX_set_cipher_list(ctx, fromJava(jenv, cipherString).c_str()) == 1) {
        STACK_OF(SSL_CIPHER)* ciphers = SSL_CTX_get_ciphers(ctx);
        for (int i = 0; i < sk_SSL_CIPHER_num(ciphers); i++) {
            if (!names.empty()) names += ':';
            names += SSL_CIPHER_get_name(sk_SSL_CIPHER_value(ciphers, i));
        }
    }
    SSL_CTX_free(ctx);
    ERR_clear_error();
    return toJava(jenv, names);
}

JNIFN(jlong, new_1OpenSSLUtil)(JNIEnv*, jclass) {
    return (jlong)new OpenSSLUtil();
}

JNIFN(void, delete_1OpenSSLUtil)(JNIEnv*, jclass, jlong p) {
    delete (OpenSSLUtil*)p;
}

// OpenSSLClientSession: the SSL_CTX* and SSL* live in the Java fields SSL_CTX and SSL; the SSL
// reads from and writes to memory BIOs, and the written bytes go to jnicb_dataReadyForNetwork.

#define SESSIONFN(ret, name) \
    extern "C" JNIEXPORT ret JNICALL Java_com_briritix_crypto_openssl_OpenSSLClientSession_##name

static const char* const JNI_SSL_EXCEPTION = "com/briritix/crypto/openssl/JNISSLException";

// Kept as the SSL's app data.
struct SessionData {
    bool handshakeDone = false;
};

static jclass sessionClass(JNIEnv* jenv) {
    static jclass cls = (jclass)jenv->NewGlobalRef(jenv->FindClass("com/briritix/crypto/openssl/OpenSSLClientSession"));
    return cls;
}

static jfieldID field(JNIEnv* jenv, const char* name) {
    return jenv->GetFieldID(sessionClass(jenv), name, "J");
}

static SSL* sessionOf(JNIEnv* jenv, jobject self) {
    return (SSL*)jenv->GetLongField(self, field(jenv, "SSL"));
}

// Calls a jnicb_ method with data (or none); false when it threw or ended the session.
static bool callback(JNIEnv* jenv, jobject self, SSL* ssl, const char* name, const unsigned char* data, int len) {
    jclass cls = sessionClass(jenv);
    if (data) {
        jbyteArray bytes = toJava(jenv, data, len);
        jenv->CallVoidMethod(self, jenv->GetMethodID(cls, name, "([B)V"), bytes);
        jenv->DeleteLocalRef(bytes);
    } else {
        jenv->CallVoidMethod(self, jenv->GetMethodID(cls, name, "()V"));
    }
    return !jenv->ExceptionCheck() && sessionOf(jenv, self) == ssl;
}

// Hands everything the SSL has written to the network callback.
static bool flush(JNIEnv* jenv, jobject self, SSL* ssl) {
    BIO* out = SSL_get_wbio(ssl);
    unsigned char buf[16384];
    while (BIO_ctrl_pending(out) > 0) {
        int n = BIO_read(out, buf, sizeof(buf));
        if (n <= 0) break;
        if (!callback(jenv, self, ssl, "jnicb_dataReadyForNetwork", buf, n)) return false;
    }
    return true;
}

// Ends the session once: frees it, clears the handles, then reports it. An exception already
// pending is kept and thrown again afterwards.
static void endSession(JNIEnv* jenv, jobject self, SSL* ssl) {
    jthrowable pending = jenv->ExceptionOccurred();
    jenv->ExceptionClear();
    if (sessionOf(jenv, self) == ssl) {
        SSL_CTX* ctx = SSL_get_SSL_CTX(ssl);
        delete (SessionData*)SSL_get_app_data(ssl);
        jenv->SetLongField(self, field(jenv, "SSL"), 0);
        jenv->SetLongField(self, field(jenv, "SSL_CTX"), 0);
        SSL_free(ssl);
        SSL_CTX_free(ctx);
        callback(jenv, self, nullptr, "jnicb_sessionShutdown", nullptr, 0);
    }
    if (pending && !jenv->ExceptionCheck()) jenv->Throw(pending);
}

// A fatal TLS error: the alert goes out, the session ends, and JNISSLException is thrown when
// thrown is set and no other exception is pending.
static void fail(JNIEnv* jenv, jobject self, SSL* ssl, const std::string& text, bool thrown) {
    std::string message = text;
    try {
        throwOpenSSLError(text);
    } catch (const CryptoException& e) {
        message = e.errorText;
    }
    flush(jenv, self, ssl);
    endSession(jenv, self, ssl);
    if (thrown && !jenv->ExceptionCheck()) throwJava(jenv, JNI_SSL_EXCEPTION, message);
}

// Moves the handshake on, then passes on the decrypted data; the peer's close_notify is answered
// and ends the session.
static void pump(JNIEnv* jenv, jobject self, SSL* ssl) {
    SessionData* data = (SessionData*)SSL_get_app_data(ssl);
    if (!data->handshakeDone) {
        ERR_clear_error();
        int r = SSL_do_handshake(ssl);
        int err = SSL_get_error(ssl, r);
        if (r <= 0) {
            if (err != SSL_ERROR_WANT_READ) {
                fail(jenv, self, ssl, "TLS handshake failed", true);
            } else {
                flush(jenv, self, ssl);
            }
            return;
        }
        data->handshakeDone = true;
        if (!flush(jenv, self, ssl) || !callback(jenv, self, ssl, "jnicb_handshakeDone", nullptr, 0)) return;
    }
    unsigned char buf[16384];
    for (;;) {
        ERR_clear_error();
        int n = SSL_read(ssl, buf, sizeof(buf));
        int err = SSL_get_error(ssl, n);
        if (n > 0) {
            if (!flush(jenv, self, ssl) || !callback(jenv, self, ssl, "jnicb_dataReadyForApplication", buf, n)) return;
        } else if (err == SSL_ERROR_WANT_READ) {
            flush(jenv, self, ssl);
            return;
        } else if (err == SSL_ERROR_ZERO_RETURN) {
            SSL_shutdown(ssl);
            flush(jenv, self, ssl);
            endSession(jenv, self, ssl);
            return;
        } else {
            fail(jenv, self, ssl, "TLS read failed", true);
            return;
        }
    }
}

static SSL* liveSession(JNIEnv* jenv, jobject self) {
    SSL* ssl = sessionOf(jenv, self);
    if (!ssl) throwJava(jenv, JNI_SSL_EXCEPTION, "No SSL session");
    return ssl;
}

SESSIONFN(void, jni_1newSession)(JNIEnv* jenv, jobject self, jstring cipherString) {
    // The licence check comes before any SSL context exists.
    jclass utils = jenv->FindClass("com/briritix/crypto/x509/CryptoUtils");
    if (!utils) return;
    jmethodID isHGE = jenv->GetStaticMethodID(utils, "isHGE", "()Z");
    if (!isHGE) return;
    jboolean licensed = jenv->CallStaticBooleanMethod(utils, isHGE);
    if (jenv->ExceptionCheck()) return;
    if (!licensed) {
        jfieldID f = jenv->GetStaticFieldID(sessionClass(jenv), "NO_HGE_ERROR_STRING", "Ljava/lang/String;");
        if (!f) return;
        std::string text = fromJava(jenv, (jstring)jenv->GetStaticObjectField(sessionClass(jenv), f));
        throwJava(jenv, "com/briritix/crypto/openssl/NoHGELicenseException", text);
        return;
    }

    std::string ciphers = fromJava(jenv, cipherString);
    ERR_clear_error();
    SSL_CTX* ctx = SSL_CTX_new(TLS_client_method());
    SSL* ssl = nullptr;
    try {
        if (!ctx) throwOpenSSLError("Cannot create SSL context");
        if (SSL_CTX_set_cipher_list(ctx, ciphers.c_str()) != 1) {
            std::string text = "No cipher matches \"" + ciphers + "\"";
            ERR_clear_error();
            SSL_CTX_free(ctx);
            throwJava(jenv, "com/briritix/crypto/openssl/NoMatchingCiphersException", text);
            return;
        }
        // Application data is written without queueing, which a renegotiation would need.
        SSL_CTX_set_options(ctx, SSL_OP_NO_RENEGOTIATION);
        {
            std::lock_guard<std::mutex> lock(identityLock);
            if (defaultCert && SSL_CTX_use_cert_and_key(ctx, defaultCert, defaultKey, defaultChain, 1) != 1)
                throwOpenSSLError("Cannot set the client identity");
        }
        ssl = SSL_new(ctx);
        if (!ssl) throwOpenSSLError("Cannot create SSL session");
        BIO* in = BIO_new(BIO_s_mem());
        BIO* out = BIO_new(BIO_s_mem());
        if (!in || !out) {
            BIO_free(in);
            BIO_free(out);
            throwOpenSSLError("Cannot create memory BIOs");
        }
        BIO_set_mem_eof_return(in, -1);
        SSL_set_bio(ssl, in, out);
        SSL_set_connect_state(ssl);
        SSL_set_app_data(ssl, new SessionData());
    } catch (const CryptoException& e) {
        SSL_free(ssl);
        SSL_CTX_free(ctx);
        throwJava(jenv, JNI_SSL_EXCEPTION, e.errorText);
        return;
    }
    jenv->SetLongField(self, field(jenv, "SSL_CTX"), (jlong)ctx);
    jenv->SetLongField(self, field(jenv, "SSL"), (jlong)ssl);
}

// The client certificate, its chain and PKCS#8 key, of the key type given; replaces any identity
// the session had.
static void setClientCertificate(JNIEnv* jenv, jobject self, jbyteArray derCert, jobjectArray derChain,
        jbyteArray derKey, int keyType) {
    SSL* ssl = liveSession(jenv, self);
    if (!ssl) return;
    X509* cert = nullptr;
    STACK_OF(X509)* chain = sk_X509_new_null();
    EVP_PKEY* key = nullptr;
    ERR_clear_error();
    try {
        if (!(cert = certFromDer(fromJava(jenv, derCert, -1)))) throwOpenSSLError("Cannot read the client certificate");
        jsize n = derChain ? jenv->GetArrayLength(derChain) : 0;
        for (jsize i = 0; i < n; i++) {
            jbyteArray item = (jbyteArray)jenv->GetObjectArrayElement(derChain, i);
            X509* x = certFromDer(fromJava(jenv, item, -1));
            jenv->DeleteLocalRef(item);
            if (!x) throwOpenSSLError("Cannot read an intermediate certificate");
            sk_X509_push(chain, x);
        }
        std::string der = fromJava(jenv, derKey, -1);
        const unsigned char* p = (const unsigned char*)der.data();
        if (!(key = d2i_AutoPrivateKey(nullptr, &p, (long)der.size()))) throwOpenSSLError("Cannot read the private key");
        if (EVP_PKEY_get_base_id(key) != keyType) throw CryptoException("The private key is not of the expected type");
        SSL_certs_clear(ssl);
        if (SSL_use_cert_and_key(ssl, cert, key, chain, 1) != 1) throwOpenSSLError("Cannot set the client certificate");
    } catch (const CryptoException& e) {
        throwJava(jenv, JNI_SSL_EXCEPTION, e.errorText);
    }
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    EVP_PKEY_free(key);
}

SESSIONFN(void, jni_1setClientCertificateRSA)(JNIEnv* jenv, jobject self, jbyteArray cert, jobjectArray chain, jbyteArray key) {
    setClientCertificate(jenv, self, cert, chain, key, EVP_PKEY_RSA);
}

SESSIONFN(void, jni_1setClientCertificateDSA)(JNIEnv* jenv, jobject self, jbyteArray cert, jobjectArray chain, jbyteArray key) {
    setClientCertificate(jenv, self, cert, chain, key, EVP_PKEY_DSA);
}

SESSIONFN(void, jni_1setClientCertificateECDSA)(JNIEnv* jenv, jobject self, jbyteArray cert, jobjectArray chain, jbyteArray key) {
    setClientCertificate(jenv, self, cert, chain, key, EVP_PKEY_EC);
}

SESSIONFN(void, jni_1connect)(JNIEnv* jenv, jobject self) {
    if (SSL* ssl = liveSession(jenv, self)) pump(jenv, self, ssl);
}

SESSIONFN(void, jni_1handleDataFromNetwork)(JNIEnv* jenv, jobject self, jbyteArray data) {
    SSL* ssl = liveSession(jenv, self);
    if (!ssl) return;
    std::string bytes = fromJava(jenv, data, -1);
    if (BIO_write(SSL_get_rbio(ssl), bytes.data(), (int)bytes.size()) != (int)bytes.size()) {
        fail(jenv, self, ssl, "Cannot buffer network data", true);
        return;
    }
    pump(jenv, self, ssl);
}

// A write that fails ends the session, which the shutdown callback reports.
SESSIONFN(void, jni_1handleDataFromApplication)(JNIEnv* jenv, jobject self, jbyteArray data) {
    SSL* ssl = sessionOf(jenv, self);
    if (!ssl) return;
    std::string bytes = fromJava(jenv, data, -1);
    ERR_clear_error();
    if (SSL_write(ssl, bytes.data(), (int)bytes.size()) <= 0) {
        fail(jenv, self, ssl, "TLS write failed", false);
        return;
    }
    flush(jenv, self, ssl);
}

// Sends close_notify after a finished handshake and ends the session without waiting for the
// peer's.
SESSIONFN(void, jni_1shutdown)(JNIEnv* jenv, jobject self) {
    SSL* ssl = sessionOf(jenv, self);
    if (!ssl) return;
    if (((SessionData*)SSL_get_app_data(ssl))->handshakeDone) {
        ERR_clear_error();
        SSL_shutdown(ssl);
        flush(jenv, self, ssl);
    }
    endSession(jenv, self, ssl);
}

SESSIONFN(jobjectArray, jni_1getServerCertificates)(JNIEnv* jenv, jobject self) {
    SSL* ssl = sessionOf(jenv, self);
    STACK_OF(X509)* chain = ssl ? SSL_get_peer_cert_chain(ssl) : nullptr;
    if (!chain) return nullptr;
    jclass byteArrayClass = jenv->FindClass("[B");
    jobjectArray certs = jenv->NewObjectArray(sk_X509_num(chain), byteArrayClass, nullptr);
    for (int i = 0; i < sk_X509_num(chain); i++) {
        std::string der = derOf(sk_X509_value(chain, i));
        if (der.empty()) return nullptr;
        jbyteArray item = toJava(jenv, (const unsigned char*)der.data(), (int)der.size());
        jenv->SetObjectArrayElement(certs, i, item);
        jenv->DeleteLocalRef(item);
    }
    return certs;
}

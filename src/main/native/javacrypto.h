// Shared declarations of the native "javacrypto" library: the C++ exception that the Java
// proxies wrap, and the helpers every JNI file uses to cross the JNI boundary.
#ifndef JAVACRYPTO_H
#define JAVACRYPTO_H

#include <jni.h>
#include <string>
#include <vector>
#include <openssl/x509.h>

#define JAVACRYPTO_VERSION 16200

// A JNI function of com.briritix.crypto.swig.javacryptoJNI, by its SWIG-mangled name.
#define JNIFN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_briritix_crypto_swig_javacryptoJNI_##name

class CryptoException {
public:
    std::string errorText;
    CryptoException(const std::string& text) : errorText(text) {}
    CryptoException(const CryptoException& ce) = default;
    CryptoException& operator=(const CryptoException& ce) = default;
};

// Throws CryptoException with the text and OpenSSL's queued errors, if any.
[[noreturn]] void throwOpenSSLError(const std::string& text);
// Logs through JavaCryptoLog.jni_exception and throws com.briritix.crypto.x509.CryptoException.
void throwJavaCryptoException(JNIEnv* jenv, const CryptoException& e);
// Throws a Java exception of the named class with the message.
void throwJava(JNIEnv* jenv, const char* className, const std::string& message);
std::string fromJava(JNIEnv* jenv, jstring s);
jstring toJava(JNIEnv* jenv, const std::string& s);
jstring toJava(JNIEnv* jenv, const char* s);
std::string fromJava(JNIEnv* jenv, jbyteArray bytes, jlong len);
jbyteArray toJava(JNIEnv* jenv, const unsigned char* data, int len);
// The certificate that DER bytes hold, or null.
X509* certFromDer(const std::string& der);
// The DER bytes of a certificate; empty for null or one that cannot be written.
std::string derOf(X509* x);
// What a memory BIO holds; the BIO is freed.
std::string bioText(BIO* b);

// Wraps a JNI body whose native CryptoException becomes a Java exception; ret is what the
// function returns then.
#define JC_TRY try {
#define JC_CATCH(ret) } catch (const CryptoException& e) { throwJavaCryptoException(jenv, e); return ret; }

#endif

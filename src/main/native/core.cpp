// CryptoInitializer, IntVector, byteArray, CryptoException and BriritixCsr natives, and the
// helpers declared in javacrypto.h.
#include "javacrypto.h"

#include <cstdlib>
#include <openssl/err.h>
#include <openssl/rand.h>
#include <openssl/ssl.h>

void throwOpenSSLError(const std::string& text) {
    std::string msg = text;
    unsigned long err;
    char buf[256];
    while ((err = ERR_get_error()) != 0) {
        ERR_error_string_n(err, buf, sizeof(buf));
        msg += std::string(": ") + buf;
    }
    throw CryptoException(msg);
}

void throwJava(JNIEnv* jenv, const char* className, const std::string& message) {
    jclass cls = jenv->FindClass(className);
    if (cls) jenv->ThrowNew(cls, message.c_str());
}

void throwJavaCryptoException(JNIEnv* jenv, const CryptoException& e) {
    jclass log = jenv->FindClass("com/briritix/logging/JavaCryptoLog");
    jmethodID m = log ? jenv->GetStaticMethodID(log, "jni_exception", "(Ljava/lang/String;)V") : nullptr;
    if (m) jenv->CallStaticVoidMethod(log, m, toJava(jenv, e.errorText));
    jenv->ExceptionClear();
    throwJava(jenv, "com/briritix/crypto/x509/CryptoException", e.errorText);
}

std::string fromJava(JNIEnv* jenv, jstring s) {
    if (!s) return std::string();
    const char* c = jenv->GetStringUTFChars(s, nullptr);
    std::string r(c);
    jenv->ReleaseStringUTFChars(s, c);
    return r;
}

jstring toJava(JNIEnv* jenv, const std::string& s) {
    return jenv->NewStringUTF(s.c_str());
}

jstring toJava(JNIEnv* jenv, const char* s) {
    return s ? jenv->NewStringUTF(s) : nullptr;
}

std::string fromJava(JNIEnv* jenv, jbyteArray bytes, jlong len) {
    if (!bytes) return std::string();
    jsize n = jenv->GetArrayLength(bytes);
    if (len >= 0 && len < n) n = (jsize)len;
    std::string r(n, '\0');
    jenv->GetByteArrayRegion(bytes, 0, n, (jbyte*)&r[0]);
    return r;
}

jbyteArray toJava(JNIEnv* jenv, const unsigned char* data, int len) {
    jbyteArray a = jenv->NewByteArray(len);
    jenv->SetByteArrayRegion(a, 0, len, (const jbyte*)data);
    return a;
}

X509* certFromDer(const std::string& der) {
    const unsigned char* p = (const unsigned char*)der.data();
    return d2i_X509(nullptr, &p, (long)der.size());
}

std::string derOf(X509* x) {
    unsigned char* buf = nullptr;
    int len = x ? i2d_X509(x, &buf) : 0;
    std::string der = len > 0 ? std::string((char*)buf, len) : std::string();
    OPENSSL_free(buf);
    return der;
}

std::string bioText(BIO* b) {
    char* data;
    long len = BIO_get_mem_data(b, &data);
    std::string s(data, len);
    BIO_free(b);
    return s;
}

// CryptoInitializer

class CryptoInitializer {};

JNIFN(jlong, new_1CryptoInitializer)(JNIEnv*, jclass) {
    OPENSSL_init_ssl(0, nullptr);
    return (jlong)new CryptoInitializer();
}

JNIFN(void, delete_1CryptoInitializer)(JNIEnv*, jclass, jlong p) {
    delete (CryptoInitializer*)p;
}

JNIFN(jint, CryptoInitializer_1getJavaCryptoVersion)(JNIEnv*, jclass) {
    return JAVACRYPTO_VERSION;
}

// IntVector

typedef std::vector<int> IntVector;

JNIFN(jlong, new_1IntVector_1_1SWIG_10)(JNIEnv*, jclass) {
    return (jlong)new IntVector();
}

JNIFN(jlong, new_1IntVector_1_1SWIG_11)(JNIEnv*, jclass, jlong n) {
    return (jlong)new IntVector((size_t)n);
}

JNIFN(jlong, IntVector_1size)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)((IntVector*)p)->size();
}

JNIFN(jlong, IntVector_1capacity)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)((IntVector*)p)->capacity();
}

JNIFN(void, IntVector_1reserve)(JNIEnv*, jclass, jlong p, jobject, jlong n) {
    ((IntVector*)p)->reserve((size_t)n);
}

JNIFN(jboolean, IntVector_1isEmpty)(JNIEnv*, jclass, jlong p, jobject) {
    return ((IntVector*)p)->empty();
}

JNIFN(void, IntVector_1clear)(JNIEnv*, jclass, jlong p, jobject) {
    ((IntVector*)p)->clear();
}

JNIFN(void, IntVector_1add)(JNIEnv*, jclass, jlong p, jobject, jint x) {
    ((IntVector*)p)->push_back(x);
}

JNIFN(jint, IntVector_1get)(JNIEnv* jenv, jclass, jlong p, jobject, jint i) {
    IntVector* v = (IntVector*)p;
    if (i < 0 || (size_t)i >= v->size()) {
        throwJava(jenv, "java/lang/IndexOutOfBoundsException", "vector index out of range");
        return 0;
    }
    return (*v)[i];
}

JNIFN(void, IntVector_1set)(JNIEnv* jenv, jclass, jlong p, jobject, jint i, jint val) {
    IntVector* v = (IntVector*)p;
    if (i < 0 || (size_t)i >= v->size()) {
        throwJava(jenv, "java/lang/IndexOutOfBoundsException", "vector index out of range");
        return;
    }
    (*v)[i] = val;
}

JNIFN(void, delete_1IntVector)(JNIEnv*, jclass, jlong p) {
    delete (IntVector*)p;
}

// byteArray

JNIFN(jlong, new_1byteArray)(JNIEnv*, jclass, jint n) {
    return (jlong)new unsigned char[n]();
}

JNIFN(void, delete_1byteArray)(JNIEnv*, jclass, jlong p) {
    delete[] (unsigned char*)p;
}

JNIFN(jshort, byteArray_1getitem)(JNIEnv*, jclass, jlong p, jint i) {
    return ((unsigned char*)p)[i];
}

JNIFN(void, byteArray_1setitem)(JNIEnv*, jclass, jlong p, jint i, jshort v) {
    ((unsigned char*)p)[i] = (unsigned char)v;
}

// CryptoException

JNIFN(void, CryptoException_1errorText_1set)(JNIEnv* jenv, jclass, jlong p, jobject, jstring s) {
    ((CryptoException*)p)->errorText = fromJava(jenv, s);
}

JNIFN(jstring, CryptoException_1errorText_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((CryptoException*)p)->errorText);
}

JNIFN(jlong, new_1CryptoException_1_1SWIG_10)(JNIEnv* jenv, jclass, jstring s) {
    return (jlong)new CryptoException(fromJava(jenv, s));
}

JNIFN(jlong, new_1CryptoException_1_1SWIG_11)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)new CryptoException(*(CryptoException*)p);
}

JNIFN(jlong, CryptoException_1_1_1briritix_1assign_1CE_1_1)(JNIEnv*, jclass, jlong p, jobject, jlong other, jobject) {
    return (jlong) & (*(CryptoException*)p = *(CryptoException*)other);
}

JNIFN(void, delete_1CryptoException)(JNIEnv*, jclass, jlong p) {
    delete (CryptoException*)p;
}

// BriritixCsr

class BriritixCsr {};

static std::string homeFolder() {
    const char* home = getenv("HOME");
    return home ? home : ".";
}

JNIFN(jstring, BriritixCsr_1x509_1generate_1passphrase)(JNIEnv* jenv, jclass) {
    static const char chars[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char rnd[8];
    if (RAND_bytes(rnd, sizeof(rnd)) != 1) return nullptr;
    std::string pass;
    for (unsigned char c : rnd) pass += chars[c % (sizeof(chars) - 1)];
    return toJava(jenv, pass);
}

JNIFN(jstring, BriritixCsr_1get_1user_1x509)(JNIEnv* jenv, jclass) {
    return toJava(jenv, homeFolder() + "/.briritix/x509");
}

JNIFN(jstring, BriritixCsr_1get_1user_1default_1csrdir)(JNIEnv* jenv, jclass) {
    return toJava(jenv, homeFolder() + "/.briritix/x509/csr");
}

JNIFN(jstring, BriritixCsr_1get_1common_1default_1csrdir)(JNIEnv* jenv, jclass) {
    const char* dirs = getenv("XDG_DATA_DIRS");
    std::string common = dirs && *dirs ? std::string(dirs).substr(0, std::string(dirs).find(':')) : "/usr/local/share";
    return toJava(jenv, common + "/briritix/x509/csr");
}

JNIFN(jlong, new_1BriritixCsr)(JNIEnv*, jclass) {
    return (jlong)new BriritixCsr();
}

JNIFN(void, delete_1BriritixCsr)(JNIEnv*, jclass, jlong p) {
    delete (BriritixCsr*)p;
}

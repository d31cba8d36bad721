// CryptoInitializer.init_x509, OpenSSLUtil and the natives of OpenSSLClientSession.
#include "javacrypto.h"

#include <openssl/ssl.h>

JNIFN(jboolean, CryptoInitializer_1init_1x509_1_1SWIG_11)(JNIEnv*, jclass) {
    return OPENSSL_init_ssl(0, nullptr) == 1;
}

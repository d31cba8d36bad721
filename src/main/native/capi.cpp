// CAPIUtil, X509Stack and CertWithURI natives: certificates of the Windows system stores of the
// current user and the local machine, each named by a CAPI URI
//     capi://<CurrentUser|LocalMachine>/<store name>/<SHA-1 thumbprint, 40 hex digits>
// On a machine that is not Windows the store calls come from the stand-in in stubs/wincrypt.h.
#include "javacrypto.h"

#ifdef _WIN32
#include <windows.h>
#include <wincrypt.h>
#else
#include "wincrypt.h"
#endif

#include <cctype>
#include <memory>
#include <openssl/x509.h>

namespace {

const std::string uriPrefix = "capi://";

class CertWithURI {
public:
    std::string der;
    std::string uri;
};

class X509Stack {
public:
    std::vector<std::unique_ptr<CertWithURI>> certs;
};

class CAPIUtil {};

// The Java wrappers of CAPIUtil's results do not own them: each thread keeps its latest results
// here until its next call of the same kind, and the Java side reads them before that.
thread_local std::unique_ptr<X509Stack> lastStack;
thread_local std::unique_ptr<CertWithURI> lastCert;

struct Location {
    const char* name;
    DWORD flag;
};
const Location locations[] = {{"CurrentUser", CERT_SYSTEM_STORE_CURRENT_USER},
                              {"LocalMachine", CERT_SYSTEM_STORE_LOCAL_MACHINE}};

bool validStoreName(const std::string& name) {
    if (name.empty()) return false;
    for (char c : name) {
        if (!std::isalnum((unsigned char)c) && c != '_' && c != '-' && c != ' ') return false;
    }
    return true;
}

HCERTSTORE openStore(DWORD location, const std::string& name) {
    if (!validStoreName(name)) return nullptr;
    return CertOpenStore(CERT_STORE_PROV_SYSTEM_A, 0, 0,
                         location | CERT_STORE_OPEN_EXISTING_FLAG | CERT_STORE_READONLY_FLAG, name.c_str());
}

bool hasPrivateKey(PCCERT_CONTEXT ctx) {
    DWORD len = 0;
    return CertGetCertificateContextProperty(ctx, CERT_KEY_PROV_INFO_PROP_ID, nullptr, &len);
}

std::unique_ptr<CertWithURI> makeCert(PCCERT_CONTEXT ctx, const Location& location, const std::string& store) {
    BYTE hash[20];
    DWORD len = sizeof(hash);
    if (!CertGetCertificateContextProperty(ctx, CERT_SHA1_HASH_PROP_ID, hash, &len) || len != sizeof(hash))
        return nullptr;
    static const char hex[] = "0123456789abcdef";
    std::string thumbprint;
    for (BYTE b : hash) {
        thumbprint += hex[b >> 4];
        thumbprint += hex[b & 15];
    }
    auto cert = std::make_unique<CertWithURI>();
    cert->der.assign((const char*)ctx->pbCertEncoded, ctx->cbCertEncoded);
    cert->uri = uriPrefix + location.name + "/" + store + "/" + thumbprint;
    return cert;
}

// The certificates of one store, all or only those with a private key; an empty stack when the
// store can't be opened.
jlong listStore(const Location& location, const std::string& name, bool withKeyOnly) {
    auto stack = std::make_unique<X509Stack>();
    if (HCERTSTORE store = openStore(location.flag, name)) {
        PCCERT_CONTEXT ctx = nullptr;
        while ((ctx = CertEnumCertificatesInStore(store, ctx)) != nullptr) {
            if (withKeyOnly && !hasPrivateKey(ctx)) continue;
            if (auto cert = makeCert(ctx, location, name)) stack->certs.push_back(std::move(cert));
        }
        CertCloseStore(store, 0);
    }
    lastStack = std::move(stack);
    return (jlong)lastStack.get();
}

// Splits a CAPI URI into its location, store name and 20-byte thumbprint; false when it is not one.
bool parseURI(const std::string& uri, const Location** location, std::string& store, BYTE hash[20]) {
    if (uri.compare(0, uriPrefix.size(), uriPrefix) != 0) return false;
    size_t s1 = uri.find('/', uriPrefix.size());
    if (s1 == std::string::npos) return false;
    size_t s2 = uri.find('/', s1 + 1);
    if (s2 == std::string::npos) return false;
    std::string loc = uri.substr(uriPrefix.size(), s1 - uriPrefix.size());
    store = uri.substr(s1 + 1, s2 - s1 - 1);
    std::string thumbprint = uri.substr(s2 + 1);
    *location = nullptr;
    for (const Location& l : locations) {
        if (loc == l.name) *location = &l;
    }
    if (!*location || !validStoreName(store) || thumbprint.size() != 40) return false;
    for (int i = 0; i < 20; i++) {
        std::string byte = thumbprint.substr(2 * i, 2);
        if (!std::isxdigit((unsigned char)byte[0]) || !std::isxdigit((unsigned char)byte[1])) return false;
        hash[i] = (BYTE)std::stoi(byte, nullptr, 16);
    }
    return true;
}

}  // namespace

// CertWithURI

JNIFN(jlong, new_1CertWithURI)(JNIEnv*, jclass, jlong x509) {
    auto* cert = new CertWithURI();
    cert->der = derOf((X509*)x509);
    return (jlong)cert;
}

JNIFN(void, delete_1CertWithURI)(JNIEnv*, jclass, jlong p) {
    delete (CertWithURI*)p;
}

JNIFN(jlong, CertWithURI_1getX509Bytes_1p)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)((CertWithURI*)p)->der.data();
}

JNIFN(jint, CertWithURI_1getX509Len_1p)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((CertWithURI*)p)->der.size();
}

JNIFN(jstring, CertWithURI_1getCAPIURI_1p)(JNIEnv* jenv, jclass, jlong p, jobject) {
    const std::string& uri = ((CertWithURI*)p)->uri;
    return uri.empty() ? nullptr : toJava(jenv, uri);
}

// X509Stack

JNIFN(void, delete_1X509Stack)(JNIEnv*, jclass, jlong p) {
    delete (X509Stack*)p;
}

JNIFN(jint, X509Stack_1getStackSize)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((X509Stack*)p)->certs.size();
}

JNIFN(jlong, X509Stack_1getCertWithURI)(JNIEnv*, jclass, jlong p, jobject, jint n) {
    auto& certs = ((X509Stack*)p)->certs;
    return (n < 0 || (size_t)n >= certs.size()) ? 0 : (jlong)certs[n].get();
}

// CAPIUtil

JNIFN(jlong, CAPIUtil_1getCertFromURI_1p)(JNIEnv* jenv, jclass, jstring juri) {
    const Location* location;
    std::string store;
    CRYPT_HASH_BLOB blob;
    BYTE hash[20];
    lastCert.reset();
    if (!parseURI(fromJava(jenv, juri), &location, store, hash)) return 0;
    HCERTSTORE h = openStore(location->flag, store);
    if (!h) return 0;
    blob.cbData = sizeof(hash);
    blob.pbData = hash;
    PCCERT_CONTEXT ctx = CertFindCertificateInStore(h, X509_ASN_ENCODING | PKCS_7_ASN_ENCODING, 0,
                                                    CERT_FIND_SHA1_HASH, &blob, nullptr);
    if (ctx) {
        lastCert = makeCert(ctx, *location, store);
        CertFreeCertificateContext(ctx);
    }
    CertCloseStore(h, 0);
    return (jlong)lastCert.get();
}

JNIFN(jlong, CAPIUtil_1getCertsFromStore_1p)(JNIEnv* jenv, jclass, jstring store) {
    return listStore(locations[0], fromJava(jenv, store), false);
}

JNIFN(jlong, CAPIUtil_1getUserCertsWithPrivateKey_1p)(JNIEnv*, jclass) {
    return listStore(locations[0], "My", true);
}

JNIFN(jlong, CAPIUtil_1getLocalMachineCertsWithPrivateKey_1p)(JNIEnv*, jclass) {
    return listStore(locations[1], "My", true);
}

JNIFN(jboolean, CAPIUtil_1isCAPIURI)(JNIEnv* jenv, jclass, jstring uri) {
    const Location* location;
    std::string store;
    BYTE hash[20];
    return parseURI(fromJava(jenv, uri), &location, store, hash);
}

JNIFN(jlong, new_1CAPIUtil)(JNIEnv*, jclass) {
    return (jlong) new CAPIUtil();
}

JNIFN(void, delete_1CAPIUtil)(JNIEnv*, jclass, jlong p) {
    delete (CAPIUtil*)p;
}

// Stand-in for the Windows certificate store API, for machines that are not Windows: implements
// the calls declared in stubs/wincrypt.h over folders of certificate files (see there), reading
// each certificate with OpenSSL and computing its SHA-1 thumbprint with OpenSSL.
#include "wincrypt.h"

#include <algorithm>
#include <cstdlib>
#include <cstring>
#include <filesystem>
#include <fstream>
#include <iterator>
#include <string>
#include <vector>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

namespace fs = std::filesystem;

namespace {

struct StubCert {
    std::vector<BYTE> der;
    BYTE sha1[20];
    std::string keyFile;  // empty when the certificate has no private key
};

struct StubStore {
    std::vector<StubCert> certs;
};

// A certificate context: a copy of one certificate of the store, valid until freed.
struct StubContext : CERT_CONTEXT {
    StubCert cert;
    size_t index;
};

// The certificate of a file, PEM or DER, as DER; empty when the file holds none.
std::vector<BYTE> readCertificate(const fs::path& file) {
    std::ifstream in(file, std::ios::binary);
    std::string data((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    BIO* bio = BIO_new_mem_buf(data.data(), (int)data.size());
    X509* x = PEM_read_bio_X509(bio, nullptr, nullptr, nullptr);
    BIO_free(bio);
    if (!x) {
        const unsigned char* p = (const unsigned char*)data.data();
        x = d2i_X509(nullptr, &p, (long)data.size());
    }
    std::vector<BYTE> der;
    if (x) {
        int len = i2d_X509(x, nullptr);
        if (len > 0) {
            der.resize(len);
            unsigned char* p = der.data();
            i2d_X509(x, &p);
        }
        X509_free(x);
    }
    return der;
}

PCCERT_CONTEXT makeContext(HCERTSTORE store, size_t index) {
    auto* ctx = new StubContext();
    ctx->cert = static_cast<StubStore*>(store)->certs[index];
    ctx->index = index;
    ctx->dwCertEncodingType = X509_ASN_ENCODING;
    ctx->pbCertEncoded = ctx->cert.der.data();
    ctx->cbCertEncoded = (DWORD)ctx->cert.der.size();
    ctx->hCertStore = store;
    return ctx;
}

BOOL giveProperty(const void* data, DWORD len, void* pvData, DWORD* pcbData) {
    if (!pcbData) return FALSE;
    if (pvData) {
        if (*pcbData < len) {
            *pcbData = len;
            return FALSE;
        }
        std::memcpy(pvData, data, len);
    }
    *pcbData = len;
    return TRUE;
}

}  // namespace

HCERTSTORE CertOpenStore(LPCSTR lpszStoreProvider, DWORD, HCRYPTPROV_LEGACY, DWORD dwFlags, const void* pvPara) {
    const char* root = std::getenv("BRIRITIX_CAPI_STORE_ROOT");
    if (lpszStoreProvider != CERT_STORE_PROV_SYSTEM_A || !pvPara || !root || !*root) return nullptr;
    const char* location;
    if (dwFlags & CERT_SYSTEM_STORE_CURRENT_USER) location = "CurrentUser";
    else if (dwFlags & CERT_SYSTEM_STORE_LOCAL_MACHINE) location = "LocalMachine";
    else return nullptr;
    std::string name = static_cast<const char*>(pvPara);
    if (name.empty() || name.find('/') != std::string::npos || name == "." || name == "..") return nullptr;

    fs::path dir = fs::path(root) / location / name;
    std::error_code ec;
    if (!fs::is_directory(dir, ec)) return nullptr;
    std::vector<fs::path> files;
    for (const auto& entry : fs::directory_iterator(dir, ec)) {
        if (entry.is_regular_file(ec) && entry.path().extension() != ".key") files.push_back(entry.path());
    }
    std::sort(files.begin(), files.end());

    auto* store = new StubStore();
    for (const auto& file : files) {
        StubCert cert;
        cert.der = readCertificate(file);
        if (cert.der.empty()) continue;
        unsigned int n = 0;
        EVP_Digest(cert.der.data(), cert.der.size(), cert.sha1, &n, EVP_sha1(), nullptr);
        fs::path key = file;
        key.replace_extension(".key");
        if (fs::is_regular_file(key, ec)) cert.keyFile = key.string();
        store->certs.push_back(std::move(cert));
    }
    return store;
}

BOOL CertCloseStore(HCERTSTORE hCertStore, DWORD) {
    delete static_cast<StubStore*>(hCertStore);
    return TRUE;
}

PCCERT_CONTEXT CertEnumCertificatesInStore(HCERTSTORE hCertStore, PCCERT_CONTEXT pPrevCertContext) {
    size_t next = pPrevCertContext ? static_cast<const StubContext*>(pPrevCertContext)->index + 1 : 0;
    CertFreeCertificateContext(pPrevCertContext);
    if (!hCertStore || next >= static_cast<StubStore*>(hCertStore)->certs.size()) return nullptr;
    return makeContext(hCertStore, next);
}

PCCERT_CONTEXT CertFindCertificateInStore(HCERTSTORE hCertStore, DWORD, DWORD, DWORD dwFindType,
                                          const void* pvFindPara, PCCERT_CONTEXT pPrevCertContext) {
    size_t next = pPrevCertContext ? static_cast<const StubContext*>(pPrevCertContext)->index + 1 : 0;
    CertFreeCertificateContext(pPrevCertContext);
    auto* hash = static_cast<const CRYPT_HASH_BLOB*>(pvFindPara);
    if (!hCertStore || dwFindType != CERT_FIND_SHA1_HASH || !hash || hash->cbData != 20) return nullptr;
    auto& certs = static_cast<StubStore*>(hCertStore)->certs;
    for (size_t i = next; i < certs.size(); i++) {
        if (std::memcmp(certs[i].sha1, hash->pbData, 20) == 0) return makeContext(hCertStore, i);
    }
    return nullptr;
}

BOOL CertGetCertificateContextProperty(PCCERT_CONTEXT pCertContext, DWORD dwPropId, void* pvData, DWORD* pcbData) {
    if (!pCertContext) return FALSE;
    const StubCert& cert = static_cast<const StubContext*>(pCertContext)->cert;
    if (dwPropId == CERT_SHA1_HASH_PROP_ID) return giveProperty(cert.sha1, 20, pvData, pcbData);
    if (dwPropId == CERT_KEY_PROV_INFO_PROP_ID && !cert.keyFile.empty())
        return giveProperty(cert.keyFile.c_str(), (DWORD)cert.keyFile.size() + 1, pvData, pcbData);
    return FALSE;
}

BOOL CertFreeCertificateContext(PCCERT_CONTEXT pCertContext) {
    delete static_cast<const StubContext*>(pCertContext);
    return TRUE;
}

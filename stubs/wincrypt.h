// Stand-in for the Windows certificate store API (wincrypt.h), for machines that are not Windows:
// declares only the types, constants and functions that src/main/native/capi.cpp calls.
// stubs/wincrypt.cpp implements them over folders of certificate files: the root folder is named
// by the environment variable BRIRITIX_CAPI_STORE_ROOT, and a system store is the folder
// ROOT/CurrentUser/<store> or ROOT/LocalMachine/<store> (e.g. ROOT/CurrentUser/My). Each file in
// it holds one certificate (DER or PEM); a certificate has a private key when a file with the same
// base name and the extension .key lies beside it (alice.pem, alice.key).
#ifndef BRIRITIX_STUB_WINCRYPT_H
#define BRIRITIX_STUB_WINCRYPT_H

#include <cstdint>

typedef uint32_t DWORD;
typedef int BOOL;
typedef unsigned char BYTE;
typedef const char* LPCSTR;
typedef uintptr_t HCRYPTPROV_LEGACY;
typedef void* HCERTSTORE;

#ifndef TRUE
#define TRUE 1
#define FALSE 0
#endif

struct CERT_CONTEXT {
    DWORD dwCertEncodingType;
    BYTE* pbCertEncoded;
    DWORD cbCertEncoded;
    HCERTSTORE hCertStore;
};
typedef const CERT_CONTEXT* PCCERT_CONTEXT;

struct CRYPT_HASH_BLOB {
    DWORD cbData;
    BYTE* pbData;
};

#define X509_ASN_ENCODING 0x00000001
#define PKCS_7_ASN_ENCODING 0x00010000

// Store provider: a system store named by a char string.
#define CERT_STORE_PROV_SYSTEM_A ((LPCSTR)9)
#define CERT_SYSTEM_STORE_CURRENT_USER 0x00010000
#define CERT_SYSTEM_STORE_LOCAL_MACHINE 0x00020000
// The stand-in never writes and never creates a store, so these two change nothing in it.
#define CERT_STORE_OPEN_EXISTING_FLAG 0x00004000
#define CERT_STORE_READONLY_FLAG 0x00008000

#define CERT_FIND_SHA1_HASH 0x00010000

// The stand-in gives as CERT_KEY_PROV_INFO_PROP_ID the path of the key file.
#define CERT_KEY_PROV_INFO_PROP_ID 2
#define CERT_SHA1_HASH_PROP_ID 3

HCERTSTORE CertOpenStore(LPCSTR lpszStoreProvider, DWORD dwEncodingType, HCRYPTPROV_LEGACY hCryptProv,
                         DWORD dwFlags, const void* pvPara);
BOOL CertCloseStore(HCERTSTORE hCertStore, DWORD dwFlags);
PCCERT_CONTEXT CertEnumCertificatesInStore(HCERTSTORE hCertStore, PCCERT_CONTEXT pPrevCertContext);
PCCERT_CONTEXT CertFindCertificateInStore(HCERTSTORE hCertStore, DWORD dwCertEncodingType, DWORD dwFindFlags,
                                          DWORD dwFindType, const void* pvFindPara,
                                          PCCERT_CONTEXT pPrevCertContext);
BOOL CertGetCertificateContextProperty(PCCERT_CONTEXT pCertContext, DWORD dwPropId, void* pvData, DWORD* pcbData);
BOOL CertFreeCertificateContext(PCCERT_CONTEXT pCertContext);

#endif

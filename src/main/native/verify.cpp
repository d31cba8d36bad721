// Certification-path verification: the natives of CertificateVerifier, VerifyResult,
// VerifyFailure, CertificateInfo, CRLInfo, RetrieveStatusValue and LocationInfo. OpenSSL builds
// and checks the path; issuers missing from what the caller gave are looked up in the configured
// LDAP directory, and CRLs are fetched from distribution points and that directory (fetch.h).
#include "javacrypto.h"
#include "fetch.h"

#include <memory>
#include <set>
#include <openssl/asn1.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

// Codes of CertVerificationUtils.CertCrlLocation. Certificates given by the caller (the target
// and the other certificates) are from_file.
enum {
    from_file = 1, from_ldap_ca = 3, from_ldap_conf_ca = 5, from_ldap_conf_cross = 6, from_http = 7,
    from_trust_anchor = 10
};

// A locVal holds up to eight location codes, one per 4 bits from the lowest; a zero nibble ends
// the list.
static int addLocation(int locVal, int code) {
    unsigned v = (unsigned)locVal;
    for (int shift = 0; shift < 32; shift += 4) {
        unsigned c = (v >> shift) & 0xF;
        if (c == (unsigned)code) return locVal;
        if (c == 0) return (int)(v | ((unsigned)code << shift));
    }
    return locVal;
}

struct X509Free { void operator()(X509* x) const { X509_free(x); } };
struct CrlFree { void operator()(X509_CRL* c) const { X509_CRL_free(c); } };
typedef std::unique_ptr<X509, X509Free> X509Ptr;
typedef std::unique_ptr<X509_CRL, CrlFree> CrlPtr;

static std::string derOf(X509_CRL* crl) {
    unsigned char* buf = nullptr;
    int len = crl ? i2d_X509_CRL(crl, &buf) : 0;
    std::string der = len > 0 ? std::string((char*)buf, len) : std::string();
    OPENSSL_free(buf);
    return der;
}

static X509Ptr parseCert(const std::string& der) {
    return X509Ptr(certFromDer(der));
}

// A name in the string form of RFC 4514 (as LDAP DNs are written).
static std::string nameText(const X509_NAME* name) {
    BIO* b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    return bioText(b);
}

static std::string timeText(const ASN1_TIME* t) {
    BIO* b = BIO_new(BIO_s_mem());
    ASN1_TIME_print(b, t);
    return bioText(b);
}

// The proxy classes' native objects.

struct CertificateInfo {
    enum { notChecked = 0, ocspChecked = 1, crlChecked = 2 };
    std::string der;
    bool isRevoked = false;
    int status = notChecked;
    int locVal = 0;
};

struct CRLInfo {
    std::string der;
    int locVal = 0;
};

struct VerifyFailure {
    std::string dn;
    short errorVal = 0;
    std::string errorString;
    bool hasXinfo = false;
    std::string xinfo;

    // As VerifyFailure.toString() in Java.
    std::string toString() const {
        return "Error verifying certificate for " + dn + " - \"" + errorString + "\"" +
               (hasXinfo ? " (" + xinfo + ")" : "");
    }
};

// status: 0 when the attempt got something usable (a certificate or CRL), 1 when it did not.
struct RetrieveStatusValue {
    int status;
    std::string url;
};

class LocationInfo {};

// The outcome flags of a verification.
struct X509_Verify_Status {
    bool verified = false, partialChain = false, trustAnchorError = false, internalError = false,
         revocationMissing = false;
};
typedef VerifyFailure X509_Verify_Error;

struct VerifyResult {
    X509_Verify_Status status;
    std::vector<std::unique_ptr<CertificateInfo>> path;
    std::vector<std::unique_ptr<CRLInfo>> crls;
    std::vector<std::unique_ptr<VerifyFailure>> failures;
    std::vector<std::unique_ptr<RetrieveStatusValue>> retrieveStatusValues;

    // A result that did not verify always names at least one failure.
    void ensureFailure() {
        if (status.verified || !failures.empty()) return;
        std::unique_ptr<VerifyFailure> f(new VerifyFailure());
        if (!path.empty()) {
            X509Ptr x = parseCert(path[0]->der);
            if (x) f->dn = nameText(X509_get_subject_name(x.get()));
        }
        f->errorVal = X509_V_ERR_UNSPECIFIED;
        f->errorString = "certificate not verified";
        failures.push_back(std::move(f));
    }

    std::string toString() const {
        std::string s = status.verified ? "Verified" : "Not verified";
        s += ": a path of " + std::to_string(path.size()) + (path.size() == 1 ? " certificate" : " certificates");
        if (status.verified) s += " up to a trust anchor";
        if (status.partialChain) s += ", partial chain (no trust anchor reached)";
        if (status.trustAnchorError) s += ", no usable trust anchor";
        if (status.revocationMissing) s += ", revocation status missing";
        if (status.internalError) s += ", internal error";
        if (!crls.empty()) s += ", " + std::to_string(crls.size()) + " CRL(s) used";
        for (size_t i = 0; i < failures.size(); i++) s += "\n" + std::to_string(i + 1) + ") " + failures[i]->toString();
        return s;
    }
};

struct CertificateVerifier {
    bool hasHost = false;
    std::string ldapHost;
    int ldapPort = 389;
    std::vector<X509Ptr> trustAnchors, otherCerts;

    VerifyResult* verify(X509Ptr target, bool checkCrls);
};

// One run of OpenSSL's verification: the path it built and every error it reported.

struct PassError {
    int err, depth;
    VerifyFailure failure;
};

struct Pass {
    std::vector<X509Ptr> chain;
    std::vector<PassError> errors;
    bool internal = false;
};

static VerifyFailure describe(int err, X509* cert) {
    VerifyFailure f;
    f.errorVal = (short)err;
    f.errorString = X509_verify_cert_error_string(err);
    if (!cert) return f;
    f.dn = nameText(X509_get_subject_name(cert));
    switch (err) {
    case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT:
    case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY:
    case X509_V_ERR_UNABLE_TO_VERIFY_LEAF_SIGNATURE:
        f.hasXinfo = true;
        f.xinfo = "issuer: " + nameText(X509_get_issuer_name(cert));
        break;
    case X509_V_ERR_CERT_NOT_YET_VALID:
        f.hasXinfo = true;
        f.xinfo = "not before " + timeText(X509_get0_notBefore(cert));
        break;
    case X509_V_ERR_CERT_HAS_EXPIRED:
        f.hasXinfo = true;
        f.xinfo = "not after " + timeText(X509_get0_notAfter(cert));
        break;
    case X509_V_ERR_UNABLE_TO_GET_CRL:
    case X509_V_ERR_CERT_REVOKED:
        f.hasXinfo = true;
        f.xinfo = "CRL issuer: " + nameText(X509_get_issuer_name(cert));
        break;
    }
    return f;
}

// Records each error OpenSSL meets (once per error and depth) and lets it go on.
static int recordError(int ok, X509_STORE_CTX* ctx) {
    if (ok) return 1;
    Pass* pass = (Pass*)X509_STORE_CTX_get_app_data(ctx);
    int err = X509_STORE_CTX_get_error(ctx), depth = X509_STORE_CTX_get_error_depth(ctx);
    for (const PassError& e : pass->errors)
        if (e.err == err && e.depth == depth) return 1;
    pass->errors.push_back({err, depth, describe(err, X509_STORE_CTX_get_current_cert(ctx))});
    return 1;
}

// A trust anchor is accepted whether or not it is self-signed (X509_V_FLAG_PARTIAL_CHAIN).
static void runPass(X509_STORE* store, X509* target, STACK_OF(X509)* untrusted, STACK_OF(X509_CRL)* crls, Pass& pass) {
    X509_STORE_CTX* ctx = X509_STORE_CTX_new();
    if (!ctx || !X509_STORE_CTX_init(ctx, store, target, untrusted)) {
        pass.internal = true;
    } else {
        unsigned long flags = X509_V_FLAG_PARTIAL_CHAIN;
        if (crls) {
            X509_STORE_CTX_set0_crls(ctx, crls);
            flags |= X509_V_FLAG_CRL_CHECK | X509_V_FLAG_CRL_CHECK_ALL;
        }
        X509_VERIFY_PARAM_set_flags(X509_STORE_CTX_get0_param(ctx), flags);
        X509_STORE_CTX_set_verify_cb(ctx, recordError);
        X509_STORE_CTX_set_app_data(ctx, &pass);
        int r = X509_verify_cert(ctx);
        if (r <= 0 && pass.errors.empty()) {
            int err = X509_STORE_CTX_get_error(ctx);
            if (err == X509_V_OK) err = X509_V_ERR_UNSPECIFIED;
            pass.errors.push_back({err, 0, describe(err, target)});
        }
        pass.internal = r < 0 || (r == 0 && pass.errors.size() == 1 && pass.errors[0].err == X509_V_ERR_UNSPECIFIED);
        for (const PassError& e : pass.errors)
            if (e.err == X509_V_ERR_OUT_OF_MEM || e.err == X509_V_ERR_UNSPECIFIED) pass.internal = true;
        STACK_OF(X509)* chain = X509_STORE_CTX_get0_chain(ctx);
        for (int i = 0; i < sk_X509_num(chain); i++) {
            X509* x = sk_X509_value(chain, i);
            X509_up_ref(x);
            pass.chain.emplace_back(x);
        }
    }
    if (pass.chain.empty()) {
        X509_up_ref(target);
        pass.chain.emplace_back(target);
    }
    X509_STORE_CTX_free(ctx);
    ERR_clear_error();
}

static bool isCrlError(int err) {
    switch (err) {
    case X509_V_ERR_UNABLE_TO_GET_CRL:
    case X509_V_ERR_UNABLE_TO_DECRYPT_CRL_SIGNATURE:
    case X509_V_ERR_CRL_SIGNATURE_FAILURE:
    case X509_V_ERR_CRL_NOT_YET_VALID:
    case X509_V_ERR_CRL_HAS_EXPIRED:
    case X509_V_ERR_ERROR_IN_CRL_LAST_UPDATE_FIELD:
    case X509_V_ERR_ERROR_IN_CRL_NEXT_UPDATE_FIELD:
    case X509_V_ERR_UNABLE_TO_GET_CRL_ISSUER:
    case X509_V_ERR_KEYUSAGE_NO_CRL_SIGN:
    case X509_V_ERR_UNHANDLED_CRITICAL_CRL_EXTENSION:
    case X509_V_ERR_DIFFERENT_CRL_SCOPE:
    case X509_V_ERR_CRL_PATH_VALIDATION_ERROR:
        return true;
    }
    return false;
}

// The certificates of a CertificatePair:
// SEQUENCE { issuedToThisCA [0] EXPLICIT Certificate OPTIONAL, issuedByThisCA [1] EXPLICIT Certificate OPTIONAL }.
static std::vector<X509Ptr> pairCerts(const std::string& der) {
    std::vector<X509Ptr> certs;
    const unsigned char* p = (const unsigned char*)der.data();
    long len;
    int tag, cls;
    if ((ASN1_get_object(&p, &len, &tag, &cls, (long)der.size()) & 0x80) || tag != V_ASN1_SEQUENCE) return certs;
    const unsigned char* end = p + len;
    while (p < end) {
        const unsigned char* q = p;
        if (ASN1_get_object(&q, &len, &tag, &cls, end - p) & 0x80) break;
        if (cls == V_ASN1_CONTEXT_SPECIFIC && (tag == 0 || tag == 1)) {
            const unsigned char* c = q;
            X509* x = d2i_X509(nullptr, &c, len);
            if (x) certs.emplace_back(x);
        }
        p = q + len;
    }
    ERR_clear_error();
    return certs;
}

static std::vector<std::string> distributionPoints(X509* cert) {
    std::vector<std::string> urls;
    STACK_OF(DIST_POINT)* dps = (STACK_OF(DIST_POINT)*)X509_get_ext_d2i(cert, NID_crl_distribution_points, nullptr, nullptr);
    for (int i = 0; i < sk_DIST_POINT_num(dps); i++) {
        DIST_POINT* dp = sk_DIST_POINT_value(dps, i);
        if (!dp->distpoint || dp->distpoint->type != 0) continue;
        GENERAL_NAMES* names = dp->distpoint->name.fullname;
        for (int j = 0; j < sk_GENERAL_NAME_num(names); j++) {
            GENERAL_NAME* gn = sk_GENERAL_NAME_value(names, j);
            if (gn->type == GEN_URI)
                urls.emplace_back((const char*)ASN1_STRING_get0_data(gn->d.uniformResourceIdentifier),
                                  ASN1_STRING_length(gn->d.uniformResourceIdentifier));
        }
    }
    sk_DIST_POINT_pop_free(dps, DIST_POINT_free);
    return urls;
}

// One call of verifyCertificate: every certificate known to it with where it came from, the CRLs
// fetched, and the result being filled.
class Verification {
public:
    Verification(CertificateVerifier& v, VerifyResult& r) : verifier(v), result(r) {}
    ~Verification() {
        X509_STORE_free(store);
        sk_X509_free(untrusted);
        sk_X509_CRL_free(crlStack);
    }

    void run(X509Ptr target, bool checkCrls);

private:
    struct Known {
        X509Ptr cert;
        int locVal;
        bool anchor;
    };
    struct Crl {
        CrlPtr crl;
        std::string der;
        int locVal;
    };

    CertificateVerifier& verifier;
    VerifyResult& result;
    std::vector<Known> known;
    std::vector<Crl> crls;
    std::set<std::string> asked;
    X509_STORE* store = nullptr;
    STACK_OF(X509)* untrusted = nullptr;
    STACK_OF(X509_CRL)* crlStack = nullptr;

    Known* find(X509* x) {
        for (Known& k : known)
            if (X509_cmp(k.cert.get(), x) == 0) return &k;
        return nullptr;
    }

    // Adds a certificate (or its location to the one already known); true when it is new.
    bool add(X509Ptr x, int loc, bool anchor) {
        if (Known* k = find(x.get())) {
            k->locVal = addLocation(k->locVal, loc);
            if (anchor && !k->anchor) {
                k->anchor = true;
                X509_STORE_add_cert(store, k->cert.get());
            }
            return false;
        }
        if (anchor) X509_STORE_add_cert(store, x.get());
        else sk_X509_push(untrusted, x.get());
        known.push_back({std::move(x), addLocation(0, loc), anchor});
        return true;
    }

    bool isAnchor(X509* x) {
        Known* k = find(x);
        return k && k->anchor;
    }

    std::string directoryLabel(const std::string& dn, const std::string& attr) {
        return "ldap://" + verifier.ldapHost + ":" + std::to_string(verifier.ldapPort) + "/" + dn + "?" + attr;
    }

    void attempt(const std::string& url, bool ok) {
        result.retrieveStatusValues.emplace_back(new RetrieveStatusValue{ok ? 0 : 1, url});
    }

    bool lookUpIssuer(X509* cert);
    void fetchCrls(X509* cert);
    void keepCrls(const std::string& url, bool fetched, const std::vector<std::string>& values, int loc);
};

// Looks the issuer of cert up in the configured directory; true when new certificates were had.
bool Verification::lookUpIssuer(X509* cert) {
    std::string dn = nameText(X509_get_issuer_name(cert));
    bool added = false;
    for (const char* attr : {"cACertificate;binary", "crossCertificatePair;binary"}) {
        std::string label = directoryLabel(dn, attr);
        if (!asked.insert(label).second) continue;
        std::vector<std::string> values;
        bool fetched = ldapGetAttribute(verifier.ldapHost, verifier.ldapPort, dn, attr, values);
        bool cross = std::string(attr) == "crossCertificatePair;binary";
        int found = 0;
        for (const std::string& v : fetched ? values : std::vector<std::string>()) {
            std::vector<X509Ptr> certs;
            if (cross) certs = pairCerts(v);
            else if (X509Ptr x = parseCert(v)) certs.push_back(std::move(x));
            for (X509Ptr& x : certs) {
                found++;
                added |= add(std::move(x), cross ? from_ldap_conf_cross : from_ldap_conf_ca, false);
            }
        }
        ERR_clear_error();
        attempt(label, found > 0);
    }
    return added;
}

void Verification::keepCrls(const std::string& url, bool fetched, const std::vector<std::string>& values, int loc) {
    int found = 0;
    for (const std::string& v : fetched ? values : std::vector<std::string>()) {
        const unsigned char* p = (const unsigned char*)v.data();
        CrlPtr crl(d2i_X509_CRL(nullptr, &p, (long)v.size()));
        if (!crl) continue;
        found++;
        std::string der = derOf(crl.get());
        bool seen = false;
        for (Crl& c : crls)
            if (c.der == der) {
                c.locVal = addLocation(c.locVal, loc);
                seen = true;
            }
        if (!seen) crls.push_back({std::move(crl), der, addLocation(0, loc)});
    }
    ERR_clear_error();
    attempt(url, found > 0);
}

// Fetches the CRLs of cert's issuer: from cert's distribution points and, with a directory
// configured, from the issuer's entry there. Each URL or entry is asked once per verification.
void Verification::fetchCrls(X509* cert) {
    for (const std::string& url : distributionPoints(cert)) {
        if (!asked.insert(url).second) continue;
        std::vector<std::string> values;
        if (url.compare(0, 7, "http://") == 0) {
            std::string body;
            bool fetched = httpGet(url, body);
            values.push_back(body);
            keepCrls(url, fetched, values, from_http);
        } else if (url.compare(0, 7, "ldap://") == 0) {
            keepCrls(url, ldapGetURL(url, "certificateRevocationList;binary", values), values, from_ldap_ca);
        }
    }
    if (!verifier.hasHost) return;
    std::string dn = nameText(X509_get_issuer_name(cert));
    std::vector<const char*> attrs = {"certificateRevocationList;binary"};
    if (X509_check_ca(cert)) attrs.push_back("authorityRevocationList;binary");
    for (const char* attr : attrs) {
        std::string label = directoryLabel(dn, attr);
        if (!asked.insert(label).second) continue;
        std::vector<std::string> values;
        keepCrls(label, ldapGetAttribute(verifier.ldapHost, verifier.ldapPort, dn, attr, values), values, from_ldap_conf_ca);
    }
}

void Verification::run(X509Ptr targetCert, bool checkCrls) {
    store = X509_STORE_new();
    untrusted = sk_X509_new_null();
    if (!store || !untrusted) throwOpenSSLError("Could not set up the certificate verification");
    X509* target = targetCert.get();
    add(std::move(targetCert), from_file, false);
    for (X509Ptr& a : verifier.trustAnchors) {
        X509_up_ref(a.get());
        add(X509Ptr(a.get()), from_trust_anchor, true);
    }
    for (X509Ptr& o : verifier.otherCerts) {
        X509_up_ref(o.get());
        add(X509Ptr(o.get()), from_file, false);
    }

    // Build the path, and while it stops short of a trust anchor at a certificate that is not
    // self-issued, look its issuer up in the configured directory.
    Pass pass;
    for (int round = 0;; round++) {
        pass = Pass();
        runPass(store, target, untrusted, nullptr, pass);
        X509* top = pass.chain.back().get();
        if (!verifier.hasHost || round >= 10 || isAnchor(top) || (X509_get_extension_flags(top) & EXFLAG_SI))
            break;
        if (!lookUpIssuer(top)) break;
    }

    bool reached = isAnchor(pass.chain.back().get());
    size_t below = pass.chain.size() - (reached ? 1 : 0);
    if (checkCrls) {
        for (size_t i = 0; i < below; i++) fetchCrls(pass.chain[i].get());
        crlStack = sk_X509_CRL_new_null();
        for (Crl& c : crls) sk_X509_CRL_push(crlStack, c.crl.get());
        pass = Pass();
        runPass(store, target, untrusted, crlStack, pass);
        reached = isAnchor(pass.chain.back().get());
        below = pass.chain.size() - (reached ? 1 : 0);
    }

    X509_Verify_Status& status = result.status;
    for (size_t i = 0; i < pass.chain.size(); i++) {
        std::unique_ptr<CertificateInfo> ci(new CertificateInfo());
        ci->der = derOf(pass.chain[i].get());
        Known* k = find(pass.chain[i].get());
        ci->locVal = k ? k->locVal : 0;
        if (checkCrls && i < below) {
            bool crlError = false;
            for (const PassError& e : pass.errors) {
                if (e.depth != (int)i) continue;
                if (e.err == X509_V_ERR_CERT_REVOKED) ci->isRevoked = true;
                crlError |= isCrlError(e.err);
            }
            ci->status = crlError ? CertificateInfo::notChecked : CertificateInfo::crlChecked;
            status.revocationMissing |= crlError;
        }
        result.path.push_back(std::move(ci));
    }
    // The trust anchor's own revocation is not asked for.
    for (PassError& e : pass.errors) {
        bool atAnchor = reached && e.depth == (int)pass.chain.size() - 1;
        if (atAnchor && isCrlError(e.err)) continue;
        status.trustAnchorError |= atAnchor;
        result.failures.emplace_back(new VerifyFailure(e.failure));
    }
    for (Crl& c : crls) result.crls.emplace_back(new CRLInfo{c.der, c.locVal});
    status.partialChain = !reached;
    status.trustAnchorError |= verifier.trustAnchors.empty();
    status.internalError = pass.internal;
    status.verified = reached && result.failures.empty() && !pass.internal;
    result.ensureFailure();
}

VerifyResult* CertificateVerifier::verify(X509Ptr target, bool checkCrls) {
    std::unique_ptr<VerifyResult> result(new VerifyResult());
    Verification(*this, *result).run(std::move(target), checkCrls);
    return result.release();
}

// LocationInfo

JNIFN(jlong, LocationInfo_1getLocations)(JNIEnv*, jclass, jint loc) {
    std::vector<int>* codes = new std::vector<int>();
    for (unsigned v = (unsigned)loc; v & 0xF; v >>= 4) codes->push_back(v & 0xF);
    return (jlong)codes;
}

JNIFN(jlong, new_1LocationInfo)(JNIEnv*, jclass) {
    return (jlong)new LocationInfo();
}

JNIFN(void, delete_1LocationInfo)(JNIEnv*, jclass, jlong p) {
    delete (LocationInfo*)p;
}

// VerifyFailure

JNIFN(jstring, VerifyFailure_1dn_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((VerifyFailure*)p)->dn);
}

JNIFN(jshort, VerifyFailure_1errorVal_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyFailure*)p)->errorVal;
}

JNIFN(jstring, VerifyFailure_1xinfo_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    VerifyFailure* f = (VerifyFailure*)p;
    return f->hasXinfo ? toJava(jenv, f->xinfo) : nullptr;
}

JNIFN(jstring, VerifyFailure_1errorString_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((VerifyFailure*)p)->errorString);
}

JNIFN(jlong, new_1VerifyFailure)(JNIEnv*, jclass, jlong p, jobject) {
    return (jlong)new VerifyFailure(*(VerifyFailure*)p);
}

JNIFN(jlong, VerifyFailure_1_1_1briritix_1assign_1VE_1_1)(JNIEnv*, jclass, jlong p, jobject, jlong other, jobject) {
    return (jlong) & (*(VerifyFailure*)p = *(VerifyFailure*)other);
}

JNIFN(void, delete_1VerifyFailure)(JNIEnv*, jclass, jlong p) {
    delete (VerifyFailure*)p;
}

// CRLInfo

JNIFN(jint, CRLInfo_1locVal_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((CRLInfo*)p)->locVal;
}

JNIFN(jlong, new_1CRLInfo_1_1SWIG_10)(JNIEnv*, jclass, jlong crl) {
    CRLInfo* c = new CRLInfo();
    c->der = derOf((X509_CRL*)crl);
    return (jlong)c;
}

JNIFN(jlong, new_1CRLInfo_1_1SWIG_11)(JNIEnv*, jclass) {
    return (jlong)new CRLInfo();
}

JNIFN(void, delete_1CRLInfo)(JNIEnv*, jclass, jlong p) {
    delete (CRLInfo*)p;
}

JNIFN(void, CRLInfo_1setLocVal)(JNIEnv*, jclass, jlong p, jobject, jint val) {
    ((CRLInfo*)p)->locVal = val;
}

JNIFN(jlong, CRLInfo_1getCRLBytes)(JNIEnv*, jclass, jlong p, jobject) {
    CRLInfo* c = (CRLInfo*)p;
    return c->der.empty() ? 0 : (jlong)c->der.data();
}

JNIFN(jint, CRLInfo_1getCRLLen)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((CRLInfo*)p)->der.size();
}

// CertificateInfo

JNIFN(jboolean, CertificateInfo_1isRevoked_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((CertificateInfo*)p)->isRevoked;
}

JNIFN(jint, CertificateInfo_1status_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((CertificateInfo*)p)->status;
}

JNIFN(jint, CertificateInfo_1locVal_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((CertificateInfo*)p)->locVal;
}

JNIFN(jlong, new_1CertificateInfo_1_1SWIG_10)(JNIEnv*, jclass, jlong x509, jboolean isRevoked, jint status) {
    CertificateInfo* ci = new CertificateInfo();
    ci->der = derOf((X509*)x509);
    ci->isRevoked = isRevoked;
    ci->status = status;
    return (jlong)ci;
}

JNIFN(void, delete_1CertificateInfo)(JNIEnv*, jclass, jlong p) {
    delete (CertificateInfo*)p;
}

JNIFN(jlong, new_1CertificateInfo_1_1SWIG_11)(JNIEnv*, jclass, jlong x509) {
    CertificateInfo* ci = new CertificateInfo();
    ci->der = derOf((X509*)x509);
    return (jlong)ci;
}

JNIFN(jlong, new_1CertificateInfo_1_1SWIG_12)(JNIEnv*, jclass) {
    return (jlong)new CertificateInfo();
}

JNIFN(jlong, CertificateInfo_1getX509Bytes)(JNIEnv*, jclass, jlong p, jobject) {
    CertificateInfo* ci = (CertificateInfo*)p;
    return ci->der.empty() ? 0 : (jlong)ci->der.data();
}

JNIFN(jint, CertificateInfo_1getX509Len)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((CertificateInfo*)p)->der.size();
}

JNIFN(void, CertificateInfo_1setCertStatus)(JNIEnv*, jclass, jlong p, jobject, jint status) {
    ((CertificateInfo*)p)->status = status;
}

JNIFN(void, CertificateInfo_1setIsRevoked)(JNIEnv*, jclass, jlong p, jobject, jboolean isRevoked) {
    ((CertificateInfo*)p)->isRevoked = isRevoked;
}

JNIFN(void, CertificateInfo_1setLocVal)(JNIEnv*, jclass, jlong p, jobject, jint val) {
    ((CertificateInfo*)p)->locVal = val;
}

// RetrieveStatusValue

JNIFN(jlong, new_1RetrieveStatusValue)(JNIEnv* jenv, jclass, jint status, jstring url) {
    return (jlong)new RetrieveStatusValue{status, fromJava(jenv, url)};
}

JNIFN(void, delete_1RetrieveStatusValue)(JNIEnv*, jclass, jlong p) {
    delete (RetrieveStatusValue*)p;
}

JNIFN(jint, RetrieveStatusValue_1status_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((RetrieveStatusValue*)p)->status;
}

JNIFN(jstring, RetrieveStatusValue_1url_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((RetrieveStatusValue*)p)->url);
}

// VerifyResult

// A result put together by a caller: reason holds the outcome flags (none when null), the path
// and CRLs are copied from pathInfo and crls, retrieveErrors holds the failures (numFailures of
// them, NumRetrieveErrors when numFailures is not given) and retrieveStatusValues the
// NumRetrieveErrors retrieval attempts.
static VerifyResult* newVerifyResult(jlong reason, jlong pathInfo, jint summaryPathLen, jlong crls, jint numCRLs,
                                     jlong retrieveErrors, jint numRetrieveErrors, jint numFailures, jlong retrieveStatusValues) {
    VerifyResult* r = new VerifyResult();
    if (reason) r->status = *(X509_Verify_Status*)reason;
    for (int i = 0; pathInfo && i < summaryPathLen; i++)
        if (CertificateInfo* ci = ((CertificateInfo**)pathInfo)[i]) r->path.emplace_back(new CertificateInfo(*ci));
    for (int i = 0; crls && i < numCRLs; i++)
        if (CRLInfo* c = ((CRLInfo**)crls)[i]) r->crls.emplace_back(new CRLInfo(*c));
    for (int i = 0; retrieveErrors && i < numFailures; i++)
        r->failures.emplace_back(new VerifyFailure(((X509_Verify_Error*)retrieveErrors)[i]));
    for (int i = 0; retrieveStatusValues && i < numRetrieveErrors; i++)
        if (RetrieveStatusValue* s = ((RetrieveStatusValue**)retrieveStatusValues)[i])
            r->retrieveStatusValues.emplace_back(new RetrieveStatusValue(*s));
    r->status.verified &= r->failures.empty();
    r->ensureFailure();
    return r;
}

JNIFN(jlong, new_1VerifyResult_1_1SWIG_10)(JNIEnv*, jclass, jlong reason, jlong pathInfo, jint summaryPathLen, jlong crls,
                                            jint numCRLs, jlong retrieveErrors, jint numRetrieveErrors, jint numFailures,
                                            jlong retrieveStatusValues) {
    return (jlong)newVerifyResult(reason, pathInfo, summaryPathLen, crls, numCRLs, retrieveErrors, numRetrieveErrors,
                                  numFailures, retrieveStatusValues);
}

JNIFN(jlong, new_1VerifyResult_1_1SWIG_11)(JNIEnv*, jclass, jlong reason, jlong pathInfo, jint summaryPathLen, jlong crls,
                                            jint numCRLs, jlong retrieveErrors, jint numRetrieveErrors, jint numFailures) {
    return (jlong)newVerifyResult(reason, pathInfo, summaryPathLen, crls, numCRLs, retrieveErrors, numRetrieveErrors,
                                  numFailures, 0);
}

JNIFN(jlong, new_1VerifyResult_1_1SWIG_12)(JNIEnv*, jclass, jlong reason, jlong pathInfo, jint summaryPathLen, jlong crls,
                                            jint numCRLs, jlong retrieveErrors, jint numRetrieveErrors) {
    return (jlong)newVerifyResult(reason, pathInfo, summaryPathLen, crls, numCRLs, retrieveErrors, numRetrieveErrors,
                                  numRetrieveErrors, 0);
}

JNIFN(void, delete_1VerifyResult)(JNIEnv*, jclass, jlong p) {
    delete (VerifyResult*)p;
}

JNIFN(jint, VerifyResult_1getNumCRLs)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((VerifyResult*)p)->crls.size();
}

JNIFN(jint, VerifyResult_1getNumFailures)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((VerifyResult*)p)->failures.size();
}

// The index getters give a zero pointer outside their range.
template <class T> static jlong item(const std::vector<std::unique_ptr<T>>& v, jint i) {
    return i >= 0 && (size_t)i < v.size() ? (jlong)v[i].get() : 0;
}

JNIFN(jlong, VerifyResult_1getVerifyFailure)(JNIEnv*, jclass, jlong p, jobject, jint i) {
    return item(((VerifyResult*)p)->failures, i);
}

JNIFN(jint, VerifyResult_1getSummaryPathLen)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((VerifyResult*)p)->path.size();
}

JNIFN(jstring, VerifyResult_1status2String)(JNIEnv* jenv, jclass, jlong p, jobject) {
    return toJava(jenv, ((VerifyResult*)p)->toString());
}

JNIFN(jlong, VerifyResult_1getCertificateInfo)(JNIEnv*, jclass, jlong p, jobject, jint i) {
    return item(((VerifyResult*)p)->path, i);
}

JNIFN(jlong, VerifyResult_1getCRLInfo)(JNIEnv*, jclass, jlong p, jobject, jint i) {
    return item(((VerifyResult*)p)->crls, i);
}

JNIFN(jint, VerifyResult_1getNumRetrieveStatusValues)(JNIEnv*, jclass, jlong p, jobject) {
    return (jint)((VerifyResult*)p)->retrieveStatusValues.size();
}

JNIFN(jlong, VerifyResult_1getRetrieveStatusValue)(JNIEnv*, jclass, jlong p, jobject, jint i) {
    return item(((VerifyResult*)p)->retrieveStatusValues, i);
}

JNIFN(jboolean, VerifyResult_1failed)(JNIEnv*, jclass, jlong p, jobject) {
    return !((VerifyResult*)p)->status.verified;
}

JNIFN(jboolean, VerifyResult_1trustAnchorError)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyResult*)p)->status.trustAnchorError;
}

JNIFN(jboolean, VerifyResult_1internalError)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyResult*)p)->status.internalError;
}

JNIFN(jboolean, VerifyResult_1partialChain)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyResult*)p)->status.partialChain;
}

JNIFN(jboolean, VerifyResult_1revocationMissing)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyResult*)p)->status.revocationMissing;
}

JNIFN(jboolean, VerifyResult_1wasVerified)(JNIEnv*, jclass, jlong p, jobject) {
    return ((VerifyResult*)p)->status.verified;
}

// CertificateVerifier

JNIFN(void, CertificateVerifier_1ldapHost_1set)(JNIEnv* jenv, jclass, jlong p, jobject, jstring host) {
    CertificateVerifier* v = (CertificateVerifier*)p;
    v->hasHost = host != nullptr;
    v->ldapHost = fromJava(jenv, host);
}

JNIFN(jstring, CertificateVerifier_1ldapHost_1get)(JNIEnv* jenv, jclass, jlong p, jobject) {
    CertificateVerifier* v = (CertificateVerifier*)p;
    return v->hasHost ? toJava(jenv, v->ldapHost) : nullptr;
}

JNIFN(void, CertificateVerifier_1ldapPort_1set)(JNIEnv*, jclass, jlong p, jobject, jint port) {
    ((CertificateVerifier*)p)->ldapPort = port;
}

JNIFN(jint, CertificateVerifier_1ldapPort_1get)(JNIEnv*, jclass, jlong p, jobject) {
    return ((CertificateVerifier*)p)->ldapPort;
}

JNIFN(jlong, new_1CertificateVerifier_1_1SWIG_10)(JNIEnv* jenv, jclass, jstring host, jint port) {
    CertificateVerifier* v = new CertificateVerifier();
    v->hasHost = host != nullptr;
    v->ldapHost = fromJava(jenv, host);
    v->ldapPort = port;
    return (jlong)v;
}

JNIFN(jlong, new_1CertificateVerifier_1_1SWIG_11)(JNIEnv* jenv, jclass, jstring host) {
    CertificateVerifier* v = new CertificateVerifier();
    v->hasHost = host != nullptr;
    v->ldapHost = fromJava(jenv, host);
    return (jlong)v;
}

JNIFN(jlong, new_1CertificateVerifier_1_1SWIG_12)(JNIEnv*, jclass) {
    return (jlong)new CertificateVerifier();
}

JNIFN(void, delete_1CertificateVerifier)(JNIEnv*, jclass, jlong p) {
    delete (CertificateVerifier*)p;
}

JNIFN(void, CertificateVerifier_1clearTrustAnchors)(JNIEnv*, jclass, jlong p, jobject) {
    ((CertificateVerifier*)p)->trustAnchors.clear();
}

JNIFN(void, CertificateVerifier_1clearOtherCerts)(JNIEnv*, jclass, jlong p, jobject) {
    ((CertificateVerifier*)p)->otherCerts.clear();
}

static X509Ptr certFromJava(JNIEnv* jenv, jbyteArray der, jlong len, const char* what) {
    X509Ptr x = parseCert(fromJava(jenv, der, len));
    if (!x) throwOpenSSLError(std::string("Could not parse the DER bytes of the ") + what);
    return x;
}

JNIFN(void, CertificateVerifier_1addTrustAnchor)(JNIEnv* jenv, jclass, jlong p, jobject, jbyteArray der, jlong len) {
    JC_TRY
    ((CertificateVerifier*)p)->trustAnchors.push_back(certFromJava(jenv, der, len, "trust anchor"));
    JC_CATCH()
}

JNIFN(void, CertificateVerifier_1addOtherCert)(JNIEnv* jenv, jclass, jlong p, jobject, jbyteArray der, jlong len) {
    JC_TRY
    ((CertificateVerifier*)p)->otherCerts.push_back(certFromJava(jenv, der, len, "certificate"));
    JC_CATCH()
}

JNIFN(jlong, CertificateVerifier_1verifyCertificate)(JNIEnv* jenv, jclass, jlong p, jobject, jbyteArray der, jlong len,
                                                     jboolean shouldVerifyCRLs) {
    JC_TRY
    X509Ptr target = certFromJava(jenv, der, len, "certificate to verify");
    return (jlong)((CertificateVerifier*)p)->verify(std::move(target), shouldVerifyCRLs);
    JC_CATCH(0)
}

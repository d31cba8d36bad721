// Fetching certificates and CRLs from LDAP directories and http:// URLs (see fetch.h).
#include "fetch.h"

#include <strings.h>
#include <sys/time.h>
#include <ldap.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/http.h>

static const int TIMEOUT_SECONDS = 10;

// Whether an attribute description (such as "cACertificate;binary") names attr, with or without
// its options.
static bool sameAttribute(const char* description, const std::string& attr) {
    std::string a(description), b(attr);
    a = a.substr(0, a.find(';'));
    b = b.substr(0, b.find(';'));
    return strcasecmp(a.c_str(), b.c_str()) == 0;
}

bool ldapGetAttribute(const std::string& host, int port, const std::string& dn, const std::string& attr,
                      std::vector<std::string>& values) {
    std::string uri = "ldap://" + host + ":" + std::to_string(port);
    LDAP* ld = nullptr;
    if (host.empty() || ldap_initialize(&ld, uri.c_str()) != LDAP_SUCCESS) return false;
    int version = LDAP_VERSION3;
    struct timeval timeout = {TIMEOUT_SECONDS, 0};
    ldap_set_option(ld, LDAP_OPT_PROTOCOL_VERSION, &version);
    ldap_set_option(ld, LDAP_OPT_NETWORK_TIMEOUT, &timeout);
    ldap_set_option(ld, LDAP_OPT_REFERRALS, LDAP_OPT_OFF);
    struct berval anonymous = {0, nullptr};
    LDAPMessage* result = nullptr;
    char* attrs[] = {const_cast<char*>(attr.c_str()), nullptr};
    bool found = false;
    if (ldap_sasl_bind_s(ld, nullptr, LDAP_SASL_SIMPLE, &anonymous, nullptr, nullptr, nullptr) == LDAP_SUCCESS &&
        ldap_search_ext_s(ld, dn.c_str(), LDAP_SCOPE_BASE, "(objectClass=*)", attrs, 0, nullptr, nullptr,
                          &timeout, 0, &result) == LDAP_SUCCESS) {
        LDAPMessage* entry = ldap_first_entry(ld, result);
        found = entry != nullptr;
        BerElement* ber = nullptr;
        for (char* a = entry ? ldap_first_attribute(ld, entry, &ber) : nullptr; a; a = ldap_next_attribute(ld, entry, ber)) {
            if (sameAttribute(a, attr)) {
                struct berval** vals = ldap_get_values_len(ld, entry, a);
                for (int i = 0; vals && vals[i]; i++) values.emplace_back(vals[i]->bv_val, vals[i]->bv_len);
                ldap_value_free_len(vals);
            }
            ldap_memfree(a);
        }
        ber_free(ber, 0);
    }
    ldap_msgfree(result);
    ldap_unbind_ext_s(ld, nullptr, nullptr);
    return found;
}

bool ldapGetURL(const std::string& url, const std::string& attr, std::vector<std::string>& values) {
    LDAPURLDesc* lud = nullptr;
    if (ldap_url_parse(url.c_str(), &lud) != LDAP_URL_SUCCESS) return false;
    bool ok = lud->lud_host && *lud->lud_host && lud->lud_dn &&
              ldapGetAttribute(lud->lud_host, lud->lud_port ? lud->lud_port : LDAP_PORT, lud->lud_dn,
                               lud->lud_attrs && lud->lud_attrs[0] ? lud->lud_attrs[0] : attr, values);
    ldap_free_urldesc(lud);
    return ok;
}

bool httpGet(const std::string& url, std::string& body) {
    if (url.compare(0, 7, "http://") != 0) return false;
    BIO* response = OSSL_HTTP_get(url.c_str(), nullptr, nullptr, nullptr, nullptr, nullptr, nullptr, 0, nullptr,
                                  nullptr, 1, 0, TIMEOUT_SECONDS);
    if (!response) {
        ERR_clear_error();
        return false;
    }
    char buf[4096];
    int n;
    while ((n = BIO_read(response, buf, sizeof(buf))) > 0) body.append(buf, n);
    BIO_free(response);
    return true;
}

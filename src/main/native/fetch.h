// Fetching certificates and CRLs for the verifier: from LDAP directories (OpenLDAP's client
// library, anonymous bind) and from http:// URLs. Hosts and ports come from the caller and the
// URLs.
#ifndef FETCH_H
#define FETCH_H

#include <string>
#include <vector>

// The values of attribute attr (such as "cACertificate;binary") of the entry dn on the LDAP
// server host:port. False when the server could not be asked or has no such entry.
bool ldapGetAttribute(const std::string& host, int port, const std::string& dn, const std::string& attr,
                      std::vector<std::string>& values);

// The values that an ldap://host[:port]/dn[?attr] URL names; attr is used when the URL names no
// attribute. False when the URL is not of that form or the values could not be had.
bool ldapGetURL(const std::string& url, const std::string& attr, std::vector<std::string>& values);

// The body of an http:// URL that answers 200 with a DER object (such as a CRL), read whole. False for any other answer or failure.
bool httpGet(const std::string& url, std::string& body);

#endif

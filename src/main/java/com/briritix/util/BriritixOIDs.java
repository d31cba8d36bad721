package com.briritix.util;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Readable names of object identifiers: certificate policy and qualifier ids, and the algorithms
 * that Bouncy Castle names.
 */
public class BriritixOIDs {
	private static final Map<String, String> names = new HashMap<String, String>();
	static {
		names.put("2.5.29.32.0", "anyPolicy");
		names.put("1.3.6.1.5.5.7.2.1", "CPS");
		names.put("1.3.6.1.5.5.7.2.2", "User Notice");
		names.put("1.2.840.113549.1.9.15", "S/MIME Capabilities");
		names.put("1.2.840.113549.3.7", "DES-EDE3-CBC");
		names.put("1.2.840.113549.3.2", "RC2-CBC");
	}
	private static final DefaultAlgorithmNameFinder algorithms = new DefaultAlgorithmNameFinder();

	/**
	 * @return the name of the identifier, or null when it has none
	 */
	public static String getOIDName(String oid) {
		if (names.containsKey(oid)) {
			return names.get(oid);
		}
		try {
			ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
			return algorithms.hasAlgorithmName(id) ? algorithms.getAlgorithmName(id) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

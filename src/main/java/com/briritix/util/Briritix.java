package com.briritix.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Platform facts and the HGE licence state that the library reads.
 */
public class Briritix {
	public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	/**
	 * The HGE licence states. UNLICENSED_BUILD and ALL are the states that grant HGE.
	 */
	public enum HGEState {
		NONE,
		UNLICENSED_BUILD,
		ALL
	}

	/**
	 * No HGE licence is installed with this library, so the state is always NONE.
	 */
	public static HGEState getHGEState() {
		return HGEState.NONE;
	}

	/**
	 * @param address a 4-byte IPv4 or 16-byte IPv6 address, or an address and its mask (8 or 32 bytes)
	 * @return its printable form ("address/mask" for a pair), or null for an empty address
	 * @throws IllegalArgumentException for any other length
	 */
	public static String getPrintableFormIpAddress(byte[] address) {
		if (address == null || address.length == 0) {
			return null;
		}
		if (address.length == 8 || address.length == 32) {
			int half = address.length / 2;
			return getPrintableFormIpAddress(Arrays.copyOf(address, half)) + "/"
					+ getPrintableFormIpAddress(Arrays.copyOfRange(address, half, address.length));
		}
		try {
			return InetAddress.getByAddress(address).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Incorrect length of the IP Address: " + address.length);
		}
	}
}

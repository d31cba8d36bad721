package com.briritix.util;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URIUtil {
	private static final Pattern escapes = Pattern.compile("(%[0-9A-Fa-f]{2})+");

	/**
	 * @param ascii a URI, with non-ASCII characters percent-encoded as UTF-8
	 * @return the URI with those characters decoded (other escapes stay), or null when the text
	 *         is no URI
	 */
	public static String createUTF8URIString(String ascii) {
		try {
			new URI(ascii);
		} catch (URISyntaxException e) {
			return null;
		}
		Matcher m = escapes.matcher(ascii);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = m.start(); i < m.end(); i += 3) {
				bytes.write(Integer.parseInt(ascii.substring(i + 1, i + 3), 16));
			}
			String text = m.group();
			try {
				String decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
				if (decoded.chars().allMatch(c -> c > 0x7F)) {
					text = decoded;
				}
			} catch (CharacterCodingException e) {
				// not UTF-8: the escapes stay
			}
			m.appendReplacement(result, Matcher.quoteReplacement(text));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * @param text a URI that may hold non-ASCII characters
	 * @return the URI, or null when it is not absolute
	 * @throws IllegalArgumentException when the text is no URI
	 */
	public static URI createURIFromUTF8String(String text) {
		URI uri = URI.create(text);
		return uri.isAbsolute() ? uri : null;
	}
}

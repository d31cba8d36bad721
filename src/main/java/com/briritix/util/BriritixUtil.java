package com.briritix.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class BriritixUtil {
	public static String readFileAsString(String fileName) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
	}

	public static boolean hasNonWhiteSpaceContents(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * Equal when both are null, or when both are set and equal.
	 */
	public static boolean checkEqualsWhenNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @param overwrite whether an existing target is replaced; otherwise it is an IOException
	 */
	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		if (overwrite) {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(Paths.get(from), Paths.get(to));
		}
	}
}

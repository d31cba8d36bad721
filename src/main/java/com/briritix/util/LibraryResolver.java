package com.briritix.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Loads the native libraries of the product.
 */
public class LibraryResolver {
	/**
	 * Loads the library from the class path folder that holds it (the build puts it beside the
	 * classes), else from java.library.path.
	 */
	public static void loadBriritixLibrary(String name) {
		URL url = LibraryResolver.class.getResource("/" + System.mapLibraryName(name));
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				System.load(new File(url.toURI()).getPath());
				return;
			} catch (URISyntaxException e) {
				// not a file path: java.library.path below
			}
		}
		System.loadLibrary(name);
	}
}

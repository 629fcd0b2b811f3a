/*
 * Stand-in for the maker's certificate-store library (com.zaldenia.ng.certificate), which no
 * registry serves: the operating system, from os.name.
 */
package com.zaldenia.ng.certificate.misc;

public class OS {

	private static final String name = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return name.startsWith("windows");
	}

	public static boolean isMac() {
		return name.startsWith("mac");
	}
}

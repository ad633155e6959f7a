package org.dranovex.asaf.core;

/**
 * Facts about the platform the program runs on.
 */
public class SystemInfo {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isMacOS() {
		return OS_NAME.startsWith("mac");
	}
}

package com.fenvetra.paclet.client;

import java.io.File;
import java.io.IOException;

public class MUtils {
	/**
	 * Sets user.dir to currentDir while resolving path, and the finally block always restores the
	 * old value. Falls back to the absolute path on IOException.
	 */
	public static String toCanonicalPath(String path, String currentDir) {
		String oldDir = System.getProperty("user.dir");
		try {
			System.setProperty("user.dir", currentDir);
		}
		catch (Exception ee) {
			// ignore
		}
		File result = new File(path);
		try {
			return result.getCanonicalPath();
		}
		catch (IOException e) {
			return result.getAbsolutePath();
		}
		finally {
			try {
				System.setProperty("user.dir", oldDir);
			}
			catch (Exception ee) {
				// ignore
			}
		}
	}
}

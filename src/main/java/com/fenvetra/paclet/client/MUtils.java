package com.fenvetra.paclet.client;

import java.io.File;
import java.io.IOException;

public class MUtils {
	/**
	 * Resolves a relative path against currentDir. Falls back to the absolute path on
	 * IOException.
	 */
	public static String toCanonicalPath(String path, String currentDir) {
		File result = new File(path);
		if (!result.isAbsolute()) {
			result = new File(currentDir, path);
		}
		try {
			return result.getCanonicalPath();
		}
		catch (IOException e) {
			return result.getAbsolutePath();
		}
	}
}

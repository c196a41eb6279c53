/*
 * Wraps java.io.File and java.nio.file calls so that failures come back as plain values (false, an
 * empty string or an empty list) instead of exceptions. Callers therefore cannot tell a missing
 * path from an unreadable one.
 */
package com.mitera.rui.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtil {

	public static final String PATH_SEP_STRING = File.separator;

	private FileUtil() {
		super();
	}

	// ===================================================================================
	public static boolean deleteFile(String path) {
		// Returns false when the delete fails, which includes a path that does not exist.
		return new File(path).delete();
	}

	// ===================================================================================
	/**
	 * The file's text, trimmed; "" when it cannot be read.
	 */
	public static String readFile(String path) {
		try {
			// The bytes are decoded as UTF-8 and then trimmed, so a trailing newline or
			// surrounding blanks never reach the caller.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
		} catch (IOException ex) {
			// Every IOException, including a missing file, gives "", so an empty file and an
			// unreadable one look the same.
			return "";
		}
	}

	// ===================================================================================
	public static boolean dirExists(String path) {
		return new File(path).isDirectory();
	}

	// ===================================================================================
	/**
	 * Names of the entries of a folder, sorted; empty when it cannot be listed.
	 */
	public static List<String> filesInDir(String path) {
		// File.list returns null when the path is not a folder or cannot be read; the null check
		// turns that into an empty list.
		String[] names = new File(path).list();
		List<String> rc = new ArrayList<>();
		if (names != null) rc.addAll(Arrays.asList(names));
		// A null comparator sorts by natural String order, which is case-sensitive: "B" comes
		// before "a".
		rc.sort(null);
		return rc;
	}
}

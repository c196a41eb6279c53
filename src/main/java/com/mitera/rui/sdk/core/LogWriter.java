package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Appends event lines to the current log file of the product in the config folder. finishFile
 * closes it under a name of its own, "<productIDHash>_<millis>_<n>.log"; those finished files are
 * what a sync uploads.
 */
public class LogWriter {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(LogWriter.class, Level.ALL);
	private static final String CURRENT_SUFFIX = ".cur";
	private static final String FINISHED_SUFFIX = ".log";
	private final ConfigAppTO app;
	/**
	 * Keeps apart finished names made in the same millisecond; it starts at 0 for each LogWriter.
	 */
	private int finishedCount;

	// ===================================================================================
	public LogWriter(ConfigAppTO app) {
		this.app = app;
	}

	// ===================================================================================
	/**
	 * Appends one line; false when it could not be written.
	 */
	public synchronized boolean write(String line) {
		// Opened in append mode and closed for each line, so nothing stays open between calls.
		try (OutputStream out = new FileOutputStream(currentFileName(), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException ex) {
			logger.error("Unable to write log line: ", ex);
			return false;
		}
	}

	// ===================================================================================
	/**
	 * Closes the current file under a finished name; a missing or empty one is left alone.
	 */
	public synchronized void finishFile() {
		File current = new File(currentFileName());
		// A missing file has length 0 too, so both cases return without a rename.
		if (current.length() == 0) return;
		// The name looks like "<hash>_123456_0.log". If the rename fails, the lines stay in the
		// current file, and later lines are added to it.
		String name = app.productIDHash + "_" + System.currentTimeMillis() + "_" + (finishedCount++) + FINISHED_SUFFIX;
		if (!current.renameTo(new File(app.fullPathName(name)))) {
			logger.error("Unable to finish log file '{}'.", current);
		}
	}

	// ===================================================================================
	/**
	 * Names of the product's log files in the config folder, oldest first: the finished ones, the
	 * current one, or both.
	 */
	public synchronized List<String> computeFileList(boolean finished, boolean current) {
		List<String> rc = new ArrayList<>();
		for (String name : FileUtil.filesInDir(app.effectiveConfigFilePath)) {
			// The hash prefix keeps other products' files in the same folder out of the list.
			boolean isFinished = name.startsWith(app.productIDHash + "_") && name.endsWith(FINISHED_SUFFIX);
			boolean isCurrent = name.equals(app.productIDHash + CURRENT_SUFFIX);
			if ((finished && isFinished) || (current && isCurrent)) rc.add(name);
		}
		return rc;
	}

	// ===================================================================================
	private String currentFileName() {
		// One current file per product, named by the product ID hash.
		return app.fullPathName(app.productIDHash + CURRENT_SUFFIX);
	}
}

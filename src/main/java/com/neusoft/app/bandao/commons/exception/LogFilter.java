/*
 * File name filter that accepts names ending in .err, .log or .location. Each name is lowercased
 * before the suffix test, so "A.LOG" passes too. The three suffix tests are also public, so
 * callers can tell accepted files apart by kind.
 */
package com.neusoft.app.bandao.commons.exception;

import java.io.File;
import java.io.FilenameFilter;

public class LogFilter implements FilenameFilter {
	public LogFilter() {
	}

	public boolean isErr(String filename) {
		if (filename.toLowerCase().endsWith(".err")) {
			return true;
		}
		return false;
	}

	public boolean isLog(String filename) {
		if (filename.toLowerCase().endsWith(".log")) {
			return true;
		}
		return false;
	}

	public boolean isLocation(String filename) {
		if (filename.toLowerCase().endsWith(".location")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String filename) {

		// The directory is ignored; only the name decides.
		return isErr(filename) || isLog(filename) || isLocation(filename);
	}
}

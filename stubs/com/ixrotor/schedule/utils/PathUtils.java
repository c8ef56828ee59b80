/* Stand-in for the platform's path helper: the application folder (setting app.path), without a trailing slash. */
package com.ixrotor.schedule.utils;

import com.runqian.mis2.util.ReadConfInfo;

import java.io.File;

public class PathUtils {
	public static String getAppPhyPath() {
		String path = new File(ReadConfInfo.getPropery("app.path")).getAbsolutePath().replace('\\', '/');
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	public static String getAppRealPath() {
		return getAppPhyPath();
	}
}

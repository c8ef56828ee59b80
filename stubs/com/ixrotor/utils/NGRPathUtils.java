/* Stand-in for the platform's path helper: the platform folder in the application. */
package com.ixrotor.utils;

public class NGRPathUtils {
	public static String getPathRoot() {
		return "/mis2/";
	}
}

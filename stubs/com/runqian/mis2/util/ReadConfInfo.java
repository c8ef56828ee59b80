/*
 * Stand-in for the platform's configuration reader: reads settings.properties from the classpath;
 * a JVM system property of the same name wins over the file.
 */
package com.runqian.mis2.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadConfInfo {
	private static final Properties CONF = new Properties();

	static {
		try (InputStream is = ReadConfInfo.class.getResourceAsStream("/settings.properties")) {
			if (is != null) {
				CONF.load(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getPropery(String key) {
		return System.getProperty(key, CONF.getProperty(key));
	}
}

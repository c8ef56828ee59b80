/* Stand-in for the platform's Base64 helper: UTF-8 text in the URL-safe alphabet, without padding. */
package com.ixrotor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
	public static String Base64Encode(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String Base64Decode(String text) {
		if (text == null) {
			return "";
		}
		return new String(Base64.getUrlDecoder().decode(text.replace("=", "")), StandardCharsets.UTF_8);
	}
}

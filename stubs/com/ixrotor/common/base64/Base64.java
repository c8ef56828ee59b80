/* Stand-in for the platform's Base64 encoder; encodes as Base64Util does. */
package com.ixrotor.common.base64;

import com.ixrotor.common.util.Base64Util;

public class Base64 {
	public static String encode(String text) {
		return Base64Util.Base64Encode(text);
	}
}

/* Stand-in for the platform's logger: prints the message. */
package com.ixrotor.common.log;

public class Logger {
	public static void debug(Object message) {
		System.out.println(message);
	}

	public static void info(Object message) {
		System.out.println(message);
	}
}

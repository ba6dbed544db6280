// Stand-in for the Facebook SDK 3.x: SDK-wide settings. The stand-in makes no requests to log, so
// a logging behaviour turned on changes nothing.
package com.facebook;

public final class Settings {

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}

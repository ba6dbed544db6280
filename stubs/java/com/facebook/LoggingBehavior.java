// Stand-in for the Facebook SDK 3.x: what the SDK logs.
package com.facebook;

public enum LoggingBehavior {
	REQUESTS
}

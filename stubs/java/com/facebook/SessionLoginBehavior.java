// Stand-in for the Facebook SDK 3.x: how a session logs in (the stand-in logs in the same way
// whichever is asked).
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}

// Stand-in for the Facebook SDK 3.x: the login screen a session opens for result when it has no
// token. The stand-in user logs in at once: it answers RESULT_OK and closes.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}

/*
 * Takes the reset code sent for a username and a new password, checks them on the screen and posts
 * them to the server's reset endpoint in a background task. resetPassword validates the fields and
 * starts ResetPasswordTask. The task shows a progress dialog, sends the JSON and turns the answer
 * into a title and message pair. onPostExecute picks the dialog from that title, and it closes the
 * screen only after a success.
 */
package com.mellabex.library.customer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Second step of a lost password: the reset code sent by e-mail or SMS for the "username" extra
 * and a new password. A successful reset closes the screen, so the customer logs in with it.
 */
public class ResetPassword extends UbiActivity {

	private String mUsername = "";
	private UbiEditText mCode;
	private UbiEditText mNewPassword;
	private UbiEditText mConfirmPassword;
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.cu_reset_password);
		setActionBarTitle(getString(R.string.sc_rp_title));

		// Without the extra the username stays "" and is sent that way.
		if (getIntent().hasExtra("username")) {
			mUsername = getIntent().getStringExtra("username");
		}

		UbiTextView info = (UbiTextView) findViewById(R.id.cu_rp_info_tv);
		info.setText(getString(R.string.sc_rp_info_format, mUsername));
		mCode = (UbiEditText) findViewById(R.id.cu_rp_code_et);
		mNewPassword = (UbiEditText) findViewById(R.id.cu_rp_new_password_et);
		mConfirmPassword = (UbiEditText) findViewById(R.id.cu_rp_confirm_password_et);

		UbiActionButton reset = (UbiActionButton) findViewById(R.id.cu_rp_reset_b);
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Reset Password");
	}

	private void resetPassword() {
		String code = mCode.getText().toString().trim();
		String password = mNewPassword.getText().toString().trim();

		// The checks run in order, with one dialog per attempt: blank code or password, then the
		// length rule, then the confirmation, which is trimmed like the password before comparing.
		// Only when all three pass does the keyboard close and the request start.
		if (code.equals("") || password.equals("")) {
			DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_rp_missing_fields));
		} else if (!CommonUtils.isPasswordLengthAlrightFor(password)) {
			DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_rp_password_too_short));
		} else if (!password.equals(mConfirmPassword.getText().toString().trim())) {
			DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_rp_passwords_differ));
		} else {
			CommonUtils.hideKeyboard(this, mNewPassword.getWindowToken());
			// The order matters: doInBackground reads the code as params[0] and the password as
			// params[1].
			AsyncTaskExecutor.execute(new ResetPasswordTask(), code, password);
		}
	}

	/**
	 * Sends {username, resetCode, newPassword}. Returns {title, message}; the title is the error
	 * string when the reset failed.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Integer, String[]> {

		@Override
		protected void onPreExecute() {
			// The dialog is kept in a field so that onPostExecute can dismiss it.
			mProgressDialog = new MyProgressDialog(ResetPassword.this);
			mProgressDialog.showTitle(getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getString(R.string.sc_rp_progress));
		}

		@Override
		protected String[] doInBackground(String... params) {
			// The answer starts as the generic failure, so any path that does not overwrite it
			// reports the error title with the generic message.
			String[] response = { getString(R.string.error), getString(R.string.sc_rp_error) };
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("username", mUsername);
				jObj.put("resetCode", params[0]);
				jObj.put("newPassword", params[1]);

				MyHttpResponse result = HTTPUtils.doHTTPPostRequest("https://api.rideservice.example/resources/auth/resetPassword/", jObj.toString());
				Logger.LOG("UbiC/ResetPassword", "status " + result.getStatusCode() + " content " + result.getContent());

				// Only status 200 counts as success. Any other status keeps the error title and,
				// when the body has a "text" field, shows that text instead of the generic
				// message.
				if (result.getStatusCode() == 200) {
					response[0] = getString(R.string.sc_rp_done_title);
					response[1] = getString(R.string.sc_rp_done_message);
				} else if (result.getContent() != null && !result.getContent().trim().equals("")) {
					// A refusal carries the server's "text", as the other auth calls do.
					JSONObject json = new JSONObject(result.getContent());
					if (json.has("text")) {
						response[1] = json.getString("text");
					}
				}
			} catch (IOException e) {
				// A network failure swaps in the no-connection message. Any other exception, such
				// as a body that is not JSON, is reported as severe and keeps the generic message.
				Logger.LOG("UbiC/ResetPassword", "ResetPasswordTask: " + e.toString());
				response[1] = getString(R.string.err_no_connection);
			} catch (Exception e) {
				new SystemReport(ResetPassword.this, e, "ResetPassword", SystemReport.SEVERE);
				Logger.LOG("UbiC/ResetPassword", "ResetPasswordTask: " + e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				// A failed dismiss is only logged, so the result dialog still shows.
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/ResetPassword", "ResetPasswordTask: " + e.toString());
			}

			// Failure is recognised by the title alone. An error gives a plain dialog and leaves
			// the screen open for another try; success gives a non-cancellable dialog where either
			// choice closes the screen.
			if (result[0].equals(getString(R.string.error))) {
				DialogUtils.showMessageDialog(ResetPassword.this, result[0], result[1]);
			} else {
				DialogUtils.showNonCancellableMessageDialog(ResetPassword.this, result[0], result[1], new DialogResponseHandlerInterface() {
					@Override
					public void onConfirmationSelection(Object value) {
						finish();
					}

					@Override
					public void onCancellationSelection() {
						finish();
					}
				});
			}
		}
	}
}

package com.mellabex.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;

import com.mellabex.library.R;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.customer.CustomerProfile;
import com.mellabex.library.model.Customer;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Verifies the customer's phone number for the screen that owns it: the server sends a code by
 * SMS, the customer types it in, and the server checks it. From the code dialog the customer can
 * also change the number; outside the profile screen that opens the profile in its validation
 * mode for result 61, which comes back RESULT_OK once the new number is saved.
 */
public class Validation {
	public static final int ACTIVITY_CHANGE_NUMBER = 61;

	private final Activity mActivity;

	/**
	 * Built in field initialisers, before the activity is created, so it only keeps the activity.
	 */
	public Validation(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Takes the code the customer typed. An empty code asks the server to send a new one by SMS,
	 * and the customer is then asked for it; a code is sent to the server to be checked.
	 */
	public class DoSendValidationCodeTask extends AsyncTask<String, Integer, MyHttpResponse> {
		private MyProgressDialog myProgressDialog = null;
		private String mCode = "";

		@Override
		protected void onPreExecute() {
			try {
				myProgressDialog = new MyProgressDialog(mActivity);
				myProgressDialog.showTitle(mActivity.getResources().getString(R.string.waitWhileProcessing));
				myProgressDialog.showMessage(mActivity.getResources().getString(R.string.pdg_validation));
			} catch (Exception e) {
				Logger.LOG("UbiC/Validation", "DoSendValidationCodeTask(): " + e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(String... code) {
			if (code != null && code.length > 0 && code[0] != null) {
				mCode = code[0].trim();
			}
			try {
				String url = "https://api.rides.example/resources/customers/" + Customer.getCustomerId();
				JSONObject jObj = new JSONObject();
				if (mCode.equals("")) {
					url += "/sendValidationCode/";
				} else {
					url += "/validatePhoneNumber/";
					jObj.put("validationCode", mCode);
				}
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("UbiC/Validation", "DoSendValidationCodeTask: " + response.getStatusCode() + " " + response.getContent());
				return response;
			} catch (IOException e) {
				Logger.LOG("UbiC/Validation", "DoSendValidationCodeTask(): " + e.toString());
				// -1 marks a lost connection.
				return new MyHttpResponse(-1, "");
			} catch (Exception e) {
				new SystemReport(mActivity, e, "Validation", SystemReport.SEVERE);
				Logger.LOG("UbiC/Validation", "DoSendValidationCodeTask(): " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			if (myProgressDialog != null) {
				myProgressDialog.dismiss();
			}
			if (mActivity.isFinishing()) {
				return;
			}
			if (response != null && response.getStatusCode() == -1) {
				DialogUtils.showMessageDialog(mActivity, mActivity.getResources().getString(R.string.err_no_connection_title),
						mActivity.getResources().getString(R.string.err_no_connection));
			} else if (response != null && response.getStatusCode() == 200) {
				if (mCode.equals("")) {
					showCodePrompt();
				} else {
					Customer.setPhoneNumberVerified(true);
					onPhoneNumberVerified();
				}
			} else {
				String message = getServerMessage(response);
				if (message.equals("")) {
					message = mActivity.getResources().getString(R.string.val_error);
				}
				DialogUtils.showMessageDialog(mActivity, mActivity.getResources().getString(R.string.error), message);
			}
		}
	}

	/**
	 * Reloads the customer's details, and if the phone number is still not verified asks whether to
	 * verify it now.
	 */
	public class DoCheckUserValidatedTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return Customer.downloadCustomerDetailsFromServer();
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (mActivity.isFinishing() || Customer.isPhoneNumberVerified()) {
				return;
			}
			DialogUtils.showTwoButtonDialog(mActivity, mActivity.getResources().getString(R.string.val_title),
					mActivity.getResources().getString(R.string.val_not_verified_message), new DialogResponseHandlerInterface() {
						@Override
						public void onConfirmationSelection(Object value) {
							AsyncTaskExecutor.execute(new DoSendValidationCodeTask(), "");
						}

						@Override
						public void onCancellationSelection() {
						}
					});
		}
	}

	private void showCodePrompt() {
		final EditText codeEdit = new EditText(mActivity);
		codeEdit.setSingleLine(true);
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		alert.setTitle(mActivity.getResources().getString(R.string.val_title));
		alert.setMessage(mActivity.getResources().getString(R.string.val_code_sent_message));
		alert.setView(codeEdit);
		alert.setPositiveButton(mActivity.getResources().getString(R.string.val_verify), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AsyncTaskExecutor.execute(new DoSendValidationCodeTask(), codeEdit.getText().toString());
			}
		});
		alert.setNeutralButton(mActivity.getResources().getString(R.string.val_change_number), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				changePhoneNumber();
			}
		});
		alert.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private void changePhoneNumber() {
		if (mActivity instanceof CustomerProfile) {
			((CustomerProfile) mActivity).switchToEditMode();
		} else {
			Intent intent = new Intent(mActivity, CustomerProfile.class);
			intent.putExtra("edit_profile_for_validation", true);
			mActivity.startActivityForResult(intent, ACTIVITY_CHANGE_NUMBER);
		}
	}

	/**
	 * The profile shows the new state; a booking waiting for the verification goes on.
	 */
	private void onPhoneNumberVerified() {
		if (mActivity instanceof CustomerProfile) {
			((CustomerProfile) mActivity).refreshVerify();
		}
		if (mActivity instanceof Summary) {
			((Summary) mActivity).submitBooking();
		} else {
			DialogUtils.showMessageDialog(mActivity, mActivity.getResources().getString(R.string.val_title),
					mActivity.getResources().getString(R.string.val_verified_message));
		}
	}

	/**
	 * The "text" field of a refusal, or "".
	 */
	private static String getServerMessage(MyHttpResponse response) {
		try {
			if (response != null && response.getContent() != null && !response.getContent().trim().equals("")) {
				JSONObject json = new JSONObject(response.getContent());
				if (json.has("text")) {
					return json.getString("text").trim();
				}
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/Validation", "getServerMessage(): " + e.toString());
		}
		return "";
	}
}

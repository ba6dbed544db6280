/*
 * Tops up the customer's prepaid account with an amount typed here and a card picked from
 * PaymentCardsList. onCreate fills in the missing amount for a booking and, for a logged-out
 * customer, opens the login screen at once. chooseCard parses and checks the amount before it
 * opens the card list. The returned card starts TopUpWithCardTask, which posts the amount, the
 * card's profile id and its CVV. A 200 answer raises the local balance, and a confirmation dialog
 * leads to done, which finishes the screen.
 */
package com.mellabex.library.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.LoginRegister;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Tops up the prepaid account with a card chosen in PaymentCardsList. Opened for a booking
 * ("booking_topup", the missing amount) it returns RESULT_OK with the top up's "transactionId"
 * as a String (Summary request 5). A logged-out customer registers or logs in first
 * ("register_tab"); "quote_button" offers the way back to the quote.
 */
public class TopUpAccount extends UbiActivity {

	/**
	 * Request codes that onActivityResult uses to tell the login answer from the card choice.
	 */
	private static final int ACTIVITY_LOGIN = 1;
	private static final int ACTIVITY_CARD = 2;

	/**
	 * done puts a result intent only when this is true.
	 */
	private boolean mForBooking = false;
	private UbiTextView mBalanceTV;
	private UbiEditText mAmountET;
	/**
	 * Parsed by chooseCard before the card list opens and read by the task after the card comes
	 * back, so it is kept in the saved state in case the activity is recreated in between.
	 */
	private double mAmount;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute.
	 */
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_topup_account);
		setActionBarTitle(getString(R.string.sc_tu_title));

		mBalanceTV = (UbiTextView) findViewById(R.id.p_tu_balance_tv);
		mAmountET = (UbiEditText) findViewById(R.id.p_tu_amount_et);
		// After recreation, this restores the amount parsed before the card list was opened, or 0
		// if none was.
		if (savedInstanceState != null) {
			mAmount = savedInstanceState.getDouble("topup_amount", 0);
		}

		if (getIntent().hasExtra("booking_topup")) {
			mForBooking = true;
			// The missing amount, e.g. 15.0 shows as "15.00". A dot is used whatever the locale,
			// so the field parses back with Double.parseDouble.
			DecimalFormat twoPlaces = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.UK));
			mAmountET.setText(twoPlaces.format(getIntent().getDoubleExtra("booking_topup", 0)));
		}

		UbiActionButton pay = (UbiActionButton) findViewById(R.id.p_tu_pay_b);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseCard();
			}
		});

		UbiStandardButton quote = (UbiStandardButton) findViewById(R.id.p_tu_quote_b);
		quote.setVisibility(getIntent().getBooleanExtra("quote_button", false) ? View.VISIBLE : View.GONE);
		quote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		});

		// The login screen opens over this one, and its answer comes back under ACTIVITY_LOGIN.
		if (!Customer.isLoggedIn()) {
			Intent login = new Intent(this, LoginRegister.class);
			if (getIntent().getBooleanExtra("register_tab", false)) {
				login.putExtra(LoginRegister.REGISTER_TAB, true);
			}
			startActivityForResult(login, ACTIVITY_LOGIN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume, so the balance is current after coming back from login or the
		// card list.
		showBalance();
		UbiAnalytics.getInstance().trackScreen("Top Up Account");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("topup_amount", mAmount);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any login answer but RESULT_OK, such as going back, closes the top up. A card answer
		// other than RESULT_OK is ignored, and the screen stays.
		if (requestCode == ACTIVITY_LOGIN && resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == ACTIVITY_CARD && resultCode == RESULT_OK) {
			// The card comes as a parcelable under the PaymentData class name; without it nothing
			// is sent.
			PaymentData card = data.getParcelableExtra(PaymentData.class.getName());
			if (card != null) {
				AsyncTaskExecutor.execute(new TopUpWithCardTask(card), new Void[0]);
			}
		}
	}

	private void showBalance() {
		mBalanceTV.setText(getString(R.string.sc_pp_balance) + " " + Customer.getCustomerBalanceFormatted());
	}

	private void chooseCard() {
		try {
			// Text that doesn't parse, such as "" or "abc", becomes 0 and is rejected below
			// together with negatives; "12.5" passes as 12.5.
			mAmount = Double.parseDouble(mAmountET.getText().toString().trim());
		} catch (NumberFormatException e) {
			mAmount = 0;
		}
		if (mAmount <= 0) {
			DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_tu_wrong_amount));
			return;
		}
		// The keyboard is hidden before another activity covers this one.
		CommonUtils.hideKeyboard(this, mAmountET.getWindowToken());
		// The account's currency is known only by its symbol, so every card is offered.
		startActivityForResult(new Intent(this, PaymentCardsList.class), ACTIVITY_CARD);
	}

	/**
	 * The same top up resource as the voucher top up of CustomerSummary, with an amount and a card
	 * instead of a voucher. The answer carries the amount credited and the transaction id.
	 */
	private class TopUpWithCardTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		private final PaymentData mCard;

		TopUpWithCardTask(PaymentData card) {
			mCard = card;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(TopUpAccount.this);
			mProgressDialog.showTitle(getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getString(R.string.sc_tu_progress));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			try {
				String url = "https://api.cabservice.example/resources/customers/" + Customer.getCustomerId()
						+ "/topupCustomerAccount/";
				JSONObject jObj = new JSONObject();
				// This is the amount parsed when the card was chosen, not whatever the field holds
				// now.
				jObj.put("topupAmount", mAmount);
				jObj.put("paymentProfileId", mCard.getProfileId());
				jObj.put("cv2", mCard.getCVV());
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask status: " + response.getStatusCode() + response.getContent());
				return response;
			} catch (IOException e) {
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask" + e.toString());
				// Negative codes mark failures without an HTTP status. onPostExecute shows -2 as
				// no connection. For -3 the empty content fails to parse there and gives the
				// generic error dialog.
				return new MyHttpResponse(-2, "");
			} catch (Exception e) {
				new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask" + e.toString());
				return new MyHttpResponse(-3, "");
			}
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				// A failure while dismissing is only logged, so the answer is still handled.
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask/onPostExecute: " + e.toString());
			}

			if (result.getStatusCode() == -2) {
				DialogUtils.showMessageDialog(TopUpAccount.this, getString(R.string.err_no_connection_title), getString(R.string.err_no_connection));
				return;
			}
			try {
				// Parsing comes before the status check, so an error answer that isn't JSON gives
				// the generic error rather than the server's text.
				JSONObject obj = new JSONObject(result.getContent());
				if (result.getStatusCode() != 200) {
					// The server's "text" is shown when present, otherwise the standard top up
					// error.
					DialogUtils.showMessageDialog(TopUpAccount.this, getString(R.string.error), obj.optString("text", getString(R.string.sc_tu_error)));
					return;
				}
				if (obj.has("topupAmount")) {
					// The local balance grows by what the server reports as credited, e.g. 10.00
					// plus 15.0 gives 25.00. Without "topupAmount" the balance is left unchanged.
					Customer.setCustomerBalance(Customer.getCustomerBalance() + (float) obj.getDouble("topupAmount"));
				}
				showBalance();
				// An answer without "paymentTransactionId" passes an empty id on to the caller.
				final String transactionId = obj.optString("paymentTransactionId", "");
				// The dialog can't be dismissed by going back, and both of its choices lead to
				// done.
				DialogUtils.showNonCancellableMessageDialog(TopUpAccount.this, getString(R.string.sc_tu_done_title),
						getString(R.string.sc_tu_done_message) + " " + Customer.getCustomerBalanceFormatted(), new DialogResponseHandlerInterface() {
					@Override
					public void onConfirmationSelection(Object value) {
						done(transactionId);
					}

					@Override
					public void onCancellationSelection() {
						done(transactionId);
					}
				});
			} catch (Exception e) {
				new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
				DialogUtils.showMessageDialog(TopUpAccount.this, getString(R.string.err_mellabex_title), getString(R.string.err_mellabex));
			}
		}
	}

	private void done(String transactionId) {
		// Only a booking top up sets RESULT_OK with the id; any other caller gets the default
		// cancelled result.
		if (mForBooking) {
			Intent intent = new Intent();
			intent.putExtra("transactionId", transactionId);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}

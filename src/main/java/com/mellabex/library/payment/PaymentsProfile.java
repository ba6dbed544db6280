/*
 * Manages the customer's payment means: shows the account balance, lists the stored cards and adds
 * a card from the form. On create, a logged-out customer is sent to LoginRegister and the screen
 * finishes if that does not return RESULT_OK; each onResume while logged in refreshes the balance
 * and downloads the cards. Adding a card goes in order: isCardFormComplete checks the form,
 * PaymentAddress returns a billing address, AddCardTask posts both, and the answer either stores
 * the card at once or opens CardSecurityCheck, whose RESULT_OK clears the form. AddCardTask reads
 * the form fields themselves, so they must stay filled until the post is built.
 */
package com.mellabex.library.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.LoginRegister;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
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
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The customer's payment details: the prepaid account balance (with top up) and the stored cards,
 * to which a new card is added. A new card takes a billing address (PaymentAddress) and, when the
 * server asks for it, the 3-D Secure check (CardSecurityCheck with the profile id). A logged-out
 * customer logs in first ("login_tab"); "quote_button" offers the way back to the quote.
 */
public class PaymentsProfile extends UbiActivity {

	/**
	 * Request codes telling apart the three screens started for a result in onActivityResult.
	 */
	private static final int ACTIVITY_LOGIN = 1;
	private static final int ACTIVITY_ADDRESS = 2;
	private static final int ACTIVITY_SECURITY_CHECK = 3;

	private UbiTextView mBalanceTV;
	private UbiTextView mCardsMessageTV;
	private ListView mCardsLV;
	private UbiEditText mHolder;
	private UbiEditText mNumber;
	private UbiEditText mExpiry;
	private UbiEditText mCVV;
	/**
	 * Created in AddCardTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_payments_profile);
		setActionBarTitle(getString(R.string.sc_pp_title));
		initUI();

		// initUI has already run, so the screen is built behind the login screen; login_tab is
		// passed on only when the caller set it.
		if (!Customer.isLoggedIn()) {
			Intent login = new Intent(this, LoginRegister.class);
			if (getIntent().getBooleanExtra("login_tab", false)) {
				login.putExtra(LoginRegister.LOGIN_TAB, true);
			}
			startActivityForResult(login, ACTIVITY_LOGIN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a logged-in customer gets the balance and the card download; a customer who has
		// just logged in gets them when this screen resumes after the login screen.
		if (Customer.isLoggedIn()) {
			// The balance may have changed in TopUpAccount.
			mBalanceTV.setText(getString(R.string.sc_pp_balance) + " " + Customer.getCustomerBalanceFormatted());
			AsyncTaskExecutor.execute(new DownloadCardsTask(), new Void[0]);
		}
		UbiAnalytics.getInstance().trackScreen("Payments Profile");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any login result other than RESULT_OK, the back button included, closes this screen, as
		// it has nothing to show without a customer.
		if (requestCode == ACTIVITY_LOGIN && resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == ACTIVITY_ADDRESS && resultCode == RESULT_OK) {
			// The address comes back as a Parcelable extra keyed by its class name; without one
			// nothing is posted.
			PaymentAddressData address = data.getParcelableExtra(PaymentAddressData.class.getName());
			if (address != null) {
				AsyncTaskExecutor.execute(new AddCardTask(address), new Void[0]);
			}
		} else if (requestCode == ACTIVITY_SECURITY_CHECK && resultCode == RESULT_OK) {
			// A passed security check clears the entered card details; a cancelled or failed one
			// leaves them in place for another try.
			clearCardForm();
		}
		// onResume reloads the balance and the cards after every return.
	}

	private void initUI() {
		// Each section is shown only when its payment kind is enabled in the configuration; the
		// top-up button has a flag of its own and stays hidden inside a shown account section when
		// that flag is off.
		boolean accountEnabled = ApplicationConfiguration.getInstance().getFunctionality().isAccountPaymentsEnabled();
		boolean cardsEnabled = ApplicationConfiguration.getInstance().getFunctionality().isCreditCardPaymentsEnabled();

		LinearLayout accountLL = (LinearLayout) findViewById(R.id.p_pp_account_ll);
		accountLL.setVisibility(accountEnabled ? View.VISIBLE : View.GONE);
		LinearLayout cardsLL = (LinearLayout) findViewById(R.id.p_pp_cards_ll);
		cardsLL.setVisibility(cardsEnabled ? View.VISIBLE : View.GONE);

		mBalanceTV = (UbiTextView) findViewById(R.id.p_pp_balance_tv);
		UbiStandardButton topUp = (UbiStandardButton) findViewById(R.id.p_pp_topup_b);
		topUp.setVisibility(ApplicationConfiguration.getInstance().getFunctionality().isAccountTopupEnabled() ? View.VISIBLE : View.GONE);
		topUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PaymentsProfile.this, TopUpAccount.class));
			}
		});

		mCardsMessageTV = (UbiTextView) findViewById(R.id.p_pp_cards_message_tv);
		mCardsLV = (ListView) findViewById(R.id.p_pp_cards_lv);
		mHolder = (UbiEditText) findViewById(R.id.p_pp_holder_et);
		mNumber = (UbiEditText) findViewById(R.id.p_pp_number_et);
		mExpiry = (UbiEditText) findViewById(R.id.p_pp_expiry_et);
		mCVV = (UbiEditText) findViewById(R.id.p_pp_cvv_et);

		UbiActionButton addCard = (UbiActionButton) findViewById(R.id.p_pp_add_card_b);
		addCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address screen opens only for a complete form; the keyboard is hidden first,
				// using the CVV field's window token.
				if (isCardFormComplete()) {
					CommonUtils.hideKeyboard(PaymentsProfile.this, mCVV.getWindowToken());
					startActivityForResult(new Intent(PaymentsProfile.this, PaymentAddress.class), ACTIVITY_ADDRESS);
				} else {
					DialogUtils.showMessageDialog(PaymentsProfile.this, getString(R.string.error), getString(R.string.sc_pp_card_incomplete));
				}
			}
		});

		UbiStandardButton quote = (UbiStandardButton) findViewById(R.id.p_pp_quote_b);
		// The quote button shows only when the caller asks for it, and it just finishes this
		// screen, going back to the one below.
		quote.setVisibility(getIntent().getBooleanExtra("quote_button", false) ? View.VISIBLE : View.GONE);
		quote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Number of 12 to 19 digits, expiry as MM/YY and a CVV of 3 or 4 digits.
	 */
	private boolean isCardFormComplete() {
		// Spaces are removed from the number only, so "4111 1111 1111 1111" counts as 16 digits;
		// expiry and CVV are trimmed, so "07/26" passes while "13/26" or "7/26" fails.
		return !mHolder.getText().toString().trim().equals("")
				&& mNumber.getText().toString().replace(" ", "").matches("[0-9]{12,19}")
				&& mExpiry.getText().toString().trim().matches("(0[1-9]|1[0-2])/[0-9]{2}")
				&& mCVV.getText().toString().trim().matches("[0-9]{3,4}");
	}

	/**
	 * Called once a card is stored, with or without the security check, so the next card starts
	 * from an empty form.
	 */
	private void clearCardForm() {
		mHolder.setText("");
		mNumber.setText("");
		mExpiry.setText("");
		mCVV.setText("");
	}

	private class DownloadCardsTask extends AsyncTask<Void, Void, ArrayList<PaymentData>> {
		/**
		 * Set only on IOException, to choose the no-connection text over the general error when
		 * the download returns null.
		 */
		private boolean mNoConnection = false;

		@Override
		protected ArrayList<PaymentData> doInBackground(Void... params) {
			try {
				return PaymentCardsList.downloadPaymentCards();
			} catch (IOException e) {
				Logger.LOG("UbiC/PaymentsProfile", "DownloadCardsTask: " + e.toString());
				mNoConnection = true;
			} catch (Exception e) {
				new SystemReport(PaymentsProfile.this, e, "PaymentsProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/PaymentsProfile", "DownloadCardsTask: " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PaymentData> cards) {
			// Three cases, each setting both views: null is a failed load, an empty list means no
			// cards, otherwise the shared CardsAdapter shows every card, with no currency filter
			// here.
			if (cards == null) {
				mCardsMessageTV.setText(getString(mNoConnection ? R.string.err_no_connection : R.string.sc_pcl_error));
				mCardsMessageTV.setVisibility(View.VISIBLE);
				mCardsLV.setVisibility(View.GONE);
			} else if (cards.size() == 0) {
				mCardsMessageTV.setText(getString(R.string.sc_pcl_no_cards));
				mCardsMessageTV.setVisibility(View.VISIBLE);
				mCardsLV.setVisibility(View.GONE);
			} else {
				mCardsLV.setAdapter(new PaymentCardsList.CardsAdapter(PaymentsProfile.this, cards));
				mCardsMessageTV.setVisibility(View.GONE);
				mCardsLV.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registers the card with its billing address. The answer has the same shape as a payment
	 * transaction's: securestatus, and md, pareq, termUrl, acsurl and udid when the card must pass
	 * 3-D Secure.
	 */
	private class AddCardTask extends AsyncTask<Void, Void, MyHttpResponse> {
		/**
		 * Billing address returned by PaymentAddress; the card data itself is read from the form
		 * fields when the task runs.
		 */
		private final PaymentAddressData mAddress;

		AddCardTask(PaymentAddressData address) {
			mAddress = address;
		}

		@Override
		protected void onPreExecute() {
			// Kept in the field so that onPostExecute can dismiss it.
			mProgressDialog = new MyProgressDialog(PaymentsProfile.this);
			mProgressDialog.showTitle(getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getString(R.string.sc_pp_adding_card));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			try {
				String expiry = mExpiry.getText().toString().trim();
				JSONObject jObj = new JSONObject();
				jObj.put("cardHolderName", mHolder.getText().toString().trim());
				// The number is sent without spaces, the same form that isCardFormComplete
				// checked.
				jObj.put("cardNumber", mNumber.getText().toString().replace(" ", ""));
				// The expiry passed the MM/YY check, so characters 0 to 2 are the month and 3 to 5
				// the year: "07/26" gives "07" and "26".
				jObj.put("expiryMonth", expiry.substring(0, 2));
				jObj.put("expiryYear", expiry.substring(3, 5));
				jObj.put("cv2", mCVV.getText().toString().trim());
				// The card is registered in the customer's own currency, which the form does not
				// ask for.
				jObj.put("currency", Customer.getCustomerCurrency());
				jObj.put("address1", mAddress.getAddress1());
				jObj.put("address2", mAddress.getAddress2());
				jObj.put("city", mAddress.getCity());
				jObj.put("postcode", mAddress.getPostcode());
				jObj.put("country", mAddress.getCountry());
				return HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.taxiapp.example/resources/paymentProfiles/", jObj.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/PaymentsProfile", "AddCardTask: " + e.toString());
				// -1 marks a request that could not reach the server, for which onPostExecute
				// shows the no-connection message; other failures give null.
				return new MyHttpResponse(-1, "");
			} catch (Exception e) {
				new SystemReport(PaymentsProfile.this, e, "PaymentsProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/PaymentsProfile", "AddCardTask: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			// Dismissing is wrapped so that a failure there is only logged and the answer is still
			// handled.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/PaymentsProfile", "AddCardTask: " + e.toString());
			}

			// The no-connection case stops here, before any content is parsed.
			if (result != null && result.getStatusCode() == -1) {
				DialogUtils.showMessageDialog(PaymentsProfile.this, getString(R.string.err_no_connection_title), getString(R.string.err_no_connection));
				return;
			}
			try {
				// Every other answer, error ones included, is parsed as JSON; a null result or a
				// body that is not a JSON object ends in the catch below, which reports it and
				// shows the general error.
				JSONObject json = new JSONObject(result.getContent());
				if (result.getStatusCode() != 200) {
					// The server's own text is shown when the answer has one, otherwise the
					// card-refused text.
					DialogUtils.showMessageDialog(PaymentsProfile.this, getString(R.string.error), json.optString("text", getString(R.string.sc_pp_card_refused)));
				} else if (!"OK".equals(json.optString("securestatus"))) {
					// A 200 answer whose securestatus is anything but OK, a missing one included,
					// counts as a refused card.
					DialogUtils.showMessageDialog(PaymentsProfile.this, getString(R.string.error), getString(R.string.sc_pp_card_refused));
				} else if (json.optString("acsurl").equals("")) {
					// No 3-D Secure step: the card is stored already.
					clearCardForm();
					// Reloads the list so the new card appears at once, without waiting for the
					// next onResume.
					AsyncTaskExecutor.execute(new DownloadCardsTask(), new Void[0]);
				} else {
					// A non-empty acsurl means the card needs the 3-D Secure step; all six values
					// go to CardSecurityCheck, and optString passes any absent one as empty text.
					Intent intent = new Intent(PaymentsProfile.this, CardSecurityCheck.class);
					intent.putExtra(CardSecurityCheck.MD, json.optString("md"));
					intent.putExtra(CardSecurityCheck.PAREQ, json.optString("pareq"));
					intent.putExtra(CardSecurityCheck.TERM_URL, json.optString("termUrl"));
					intent.putExtra(CardSecurityCheck.ACS_URL, json.optString("acsurl"));
					intent.putExtra(CardSecurityCheck.UDID, json.optString("udid"));
					intent.putExtra(CardSecurityCheck.PROFILE, json.optString("paymentProfileId"));
					startActivityForResult(intent, ACTIVITY_SECURITY_CHECK);
				}
			} catch (Exception e) {
				new SystemReport(PaymentsProfile.this, e, "PaymentsProfile", SystemReport.SEVERE);
				DialogUtils.showMessageDialog(PaymentsProfile.this, getString(R.string.err_mellabex_title), getString(R.string.err_mellabex));
			}
		}
	}
}

/*
 * Lists the customer's cards for paying a booking and returns the chosen one with its security
 * code. onCreate starts DownloadCardsTask, which fetches the cards off the main thread through
 * downloadPaymentCards, filters them by the quote currency into mCards and fills the list; a row
 * click opens the CVV dialog, and a valid code ends the screen with that card. Adding a card goes
 * through PaymentsProfile, and the list is downloaded again when that screen returns.
 * downloadPaymentCards and CardsAdapter are also used by PaymentsProfile.
 */
package com.mellabex.library.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.data.C;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the card a booking is paid with. The customer's cards come from the server; the ones in
 * another currency than the "quoteCurrency" extra are left out. A chosen card asks for its CVV and
 * is returned as RESULT_OK with the PaymentData (Summary request 4).
 */
public class PaymentCardsList extends UbiActivity {

	/**
	 * Request code for PaymentsProfile, matched in onActivityResult.
	 */
	private static final int ACTIVITY_PAYMENTS_PROFILE = 1;

	/**
	 * Null or empty means no currency filter is applied.
	 */
	private String mQuoteCurrency = null;
	/**
	 * Holds only the cards that passed the currency filter, in server order; list row positions
	 * index it.
	 */
	private ArrayList<PaymentData> mCards = new ArrayList<PaymentData>();
	private ListView mListView;
	private UbiTextView mMessageTV;
	private ProgressBar mLoadingPB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_cards_list);
		setActionBarTitle(getString(R.string.sc_pcl_title));

		mQuoteCurrency = getIntent().getStringExtra("quoteCurrency");

		mListView = (ListView) findViewById(R.id.p_cl_lv);
		mMessageTV = (UbiTextView) findViewById(R.id.p_cl_message_tv);
		mLoadingPB = (ProgressBar) findViewById(R.id.p_cl_loading_pb);
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds mCards itself, so the click position picks the card shown in
				// that row.
				askCVV(mCards.get(position));
			}
		});

		UbiActionButton addCard = (UbiActionButton) findViewById(R.id.p_cl_add_card_b);
		addCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(PaymentCardsList.this, PaymentsProfile.class), ACTIVITY_PAYMENTS_PROFILE);
			}
		});

		AsyncTaskExecutor.execute(new DownloadCardsTask(), new Void[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Payment Cards List");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cards may have been added in the payments profile.
		if (requestCode == ACTIVITY_PAYMENTS_PROFILE) {
			// The reload runs whatever the result code, so leaving the profile screen without
			// adding a card also refreshes the list.
			AsyncTaskExecutor.execute(new DownloadCardsTask(), new Void[0]);
		}
	}

	/**
	 * The customer's stored cards (payment profiles). Returns null when the server refuses the
	 * request.
	 */
	static ArrayList<PaymentData> downloadPaymentCards() throws IOException, JSONException {
		MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.taxiapp.example/resources/paymentProfiles/", C.HTTP_HEADER_CONTENT_TYPE_JSON);
		Logger.LOG("UbiC/PaymentCardsList", "paymentProfiles status " + result.getStatusCode());
		// Any status other than 200 gives null, which the callers show as a load error; a 200 with
		// an empty or blank body gives an empty list, shown as no cards.
		if (result.getStatusCode() != 200) {
			return null;
		}
		ArrayList<PaymentData> cards = new ArrayList<PaymentData>();
		if (result.getContent() == null || result.getContent().trim().equals("")) {
			return cards;
		}
		JSONArray array = new JSONArray(result.getContent());
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			PaymentData card = new PaymentData();
			// paymentProfileId is required: getInt throws JSONException when it is missing or not
			// a number, and the whole download fails; the other fields default to an empty string.
			card.setProfileId(json.getInt("paymentProfileId"));
			card.setCardType(json.optString("cardType", ""));
			card.setLastDigits(json.optString("lastDigits", ""));
			card.setExpiryDate(json.optString("expiryDate", ""));
			card.setCurrency(json.optString("currency", ""));
			cards.add(card);
		}
		return cards;
	}

	/**
	 * The text a card row shows, e.g. "VISA **** 1234  12/27".
	 */
	static String getCardDisplay(PaymentData card) {
		return card.getCardType() + " **** " + card.getLastDigits() + "  " + card.getExpiryDate();
	}

	private void askCVV(final PaymentData card) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getCardDisplay(card));
		dialog.setContentView(R.layout.p_card_cvv_dialog);

		UbiDialogTextView description = (UbiDialogTextView) dialog.findViewById(R.id.description);
		description.setText(getString(R.string.sc_pcl_enter_cvv));
		final UbiEditText code = (UbiEditText) dialog.findViewById(R.id.code);

		UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		UbiActionButton ok = (UbiActionButton) dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is trimmed before the check, so "123 " passes, while "12" or "12a" puts
				// an error on the field and keeps the dialog open.
				String cvv = code.getText().toString().trim();
				// A card security code is three or four digits.
				if (cvv.matches("[0-9]{3,4}")) {
					dialog.dismiss();
					// The CVV is set on the same PaymentData object held in mCards, which is then
					// put in the result under the class name.
					card.setCVV(cvv);
					Intent intent = new Intent();
					intent.putExtra(PaymentData.class.getName(), card);
					setResult(RESULT_OK, intent);
					// finish hands RESULT_OK and the card to the caller; the no button only closes
					// the dialog and leaves this screen open with no result set.
					finish();
				} else {
					code.setError(getString(R.string.sc_pcl_wrong_cvv));
				}
			}
		});

		dialog.show();
	}

	/**
	 * Shows one text in place of both the list and the spinner; used for load errors and for an
	 * empty filtered list.
	 */
	private void showMessage(String message) {
		mMessageTV.setText(message);
		mMessageTV.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoadingPB.setVisibility(View.GONE);
	}

	private class DownloadCardsTask extends AsyncTask<Void, Void, ArrayList<PaymentData>> {
		/**
		 * Set on the background thread when the request failed with IOException; onPostExecute
		 * reads it to pick the no-connection text over the general error.
		 */
		private boolean mNoConnection = false;

		@Override
		protected void onPreExecute() {
			// Every run, a reload after PaymentsProfile included, hides the old list and message
			// and shows the spinner until onPostExecute.
			mMessageTV.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mLoadingPB.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<PaymentData> doInBackground(Void... params) {
			try {
				return downloadPaymentCards();
			} catch (IOException e) {
				Logger.LOG("UbiC/PaymentCardsList", "DownloadCardsTask: " + e.toString());
				mNoConnection = true;
			} catch (Exception e) {
				// Any other failure, such as a JSON parse error or a missing profile id, is
				// reported and also ends in null.
				new SystemReport(PaymentCardsList.this, e, "PaymentCardsList", SystemReport.SEVERE);
				Logger.LOG("UbiC/PaymentCardsList", "DownloadCardsTask: " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PaymentData> cards) {
			if (cards == null) {
				showMessage(getString(mNoConnection ? R.string.err_no_connection : R.string.sc_pcl_error));
				return;
			}
			mCards = new ArrayList<PaymentData>();
			for (PaymentData card : cards) {
				// A card is kept when there is no quote currency, when the card has no currency,
				// or when the two match ignoring case: with quote "GBP", cards in "gbp" and ""
				// stay and one in "EUR" is left out.
				if (mQuoteCurrency == null || mQuoteCurrency.equals("") || card.getCurrency().equals("")
						|| card.getCurrency().equalsIgnoreCase(mQuoteCurrency)) {
					mCards.add(card);
				}
			}
			// An empty list after filtering shows the no-cards text, just as when the server had
			// no cards at all.
			if (mCards.size() == 0) {
				showMessage(getString(R.string.sc_pcl_no_cards));
			} else {
				// mCards is a new list on each load, so a new adapter is built on it rather than
				// the old one being updated.
				mListView.setAdapter(new CardsAdapter(PaymentCardsList.this, mCards));
				mListView.setVisibility(View.VISIBLE);
				mLoadingPB.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One text row per card; PaymentsProfile uses it too.
	 */
	static class CardsAdapter extends BaseAdapter {
		private final Context mContext;
		/**
		 * Kept by reference, not copied, so the adapter shows whatever list the caller passed.
		 */
		private final ArrayList<PaymentData> mRows;

		CardsAdapter(Context context, ArrayList<PaymentData> rows) {
			mContext = context;
			mRows = rows;
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Inflates only when there is no recycled view; the card text is set on every call.
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(R.layout.p_cards_row, parent, false);
			}
			((UbiTextView) row.findViewById(R.id.p_cr_card_tv)).setText(getCardDisplay(mRows.get(position)));
			return row;
		}
	}
}

package com.mellabex.library.cabcredit;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.cabcredit.fragments.ReferrerFragment;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * The customer's cab credit: the prepaid balance and, where referrals are enabled, the referral
 * code with its invites, joins and rewards, and the invite panel (ReferrerFragment). Opened from
 * the menu ("menu_on", drawer) or from the profile and booking details ("is_left_nav_on", back
 * arrow, the default).
 */
public class CabCredit extends UbiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.cc_cab_credit);
		setActionBarTitle(getString(R.string.sc_cc_title));

		LinearLayout referralLL = (LinearLayout) findViewById(R.id.cc_referral_ll);
		if (ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled()) {
			referralLL.setVisibility(View.VISIBLE);
			// On a re-creation the fragment manager restores the panel itself.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.cc_referrer_container_ll, new ReferrerFragment()).commit();
			}
		} else {
			referralLL.setVisibility(View.GONE);
		}

		if (getIntent().getBooleanExtra("menu_on", false)) {
			super.enableMenuDrawerButtonOnActionBar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCredit();
		// The stored figures show at once; fresh ones follow from the server.
		if (Customer.isLoggedIn()) {
			AsyncTaskExecutor.execute(new RefreshCustomerTask(), new Void[0]);
		}
		UbiAnalytics.getInstance().trackScreen("Cab Credit");
	}

	private void showCredit() {
		UbiTextView balance = (UbiTextView) findViewById(R.id.cc_balance_tv);
		balance.setText(Html.fromHtml(CurrencyUtils.getFormattedCurrencyWithSymbolForCabCreditRow(Customer.getCustomerBalance())));

		((UbiTextView) findViewById(R.id.cc_code_tv)).setText(Customer.getReferralCode());
		((UbiTextView) findViewById(R.id.cc_invites_tv)).setText("" + Customer.getReferralInvites());
		((UbiTextView) findViewById(R.id.cc_joins_tv)).setText("" + Customer.getReferralJoins());
		((UbiTextView) findViewById(R.id.cc_rewards_tv)).setText("" + Customer.getReferralRewards());
		((UbiTextView) findViewById(R.id.cc_earned_tv)).setText(Html.fromHtml(CurrencyUtils.getFormattedCurrencyWithSymbolForCabCreditRow(Customer.getReferralAmount())));
	}

	private class RefreshCustomerTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return Customer.downloadCustomerDetailsFromServer();
		}

		@Override
		protected void onPostExecute(Integer status) {
			Logger.LOG("UbiC/CabCredit", "customer details status " + status);
			if (!isFinishing()) {
				showCredit();
			}
		}
	}
}

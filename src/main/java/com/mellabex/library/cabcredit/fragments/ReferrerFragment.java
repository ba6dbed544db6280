/*
 * Builds the referral invite panel. The code line and the buttons are set once, when the view is
 * created. The explanatory message is filled in each time the fragment resumes. The message comes
 * first from CommonUtils; only when that is empty, and the customer is logged in, is it fetched
 * from the server in the background. The Facebook button opens FacebookPost. The share button
 * sends the code as plain text to any app the user picks in the chooser.
 */
package com.mellabex.library.cabcredit.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * The referral invite panel: what a friend and the customer each get, the customer's referral
 * code, and the ways to pass the invite on (a Facebook post through FacebookPost, or any app that
 * shares text).
 */
public class ReferrerFragment extends UbiFragment {

	/**
	 * Set in onCreateView and written by onResume and GetReferralMessageTask. Both run only after
	 * the view exists.
	 */
	private UbiTextView mMessageTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cc_referrer, container, false);

		ImageView people = (ImageView) view.findViewById(R.id.cc_ref_people_iv);
		// The illustration comes from DynamicDrawables rather than from the layout.
		people.setImageDrawable(DynamicDrawables.getReferralsPeople(getResources()));

		mMessageTV = (UbiTextView) view.findViewById(R.id.cc_ref_message_tv);
		UbiTextView code = (UbiTextView) view.findViewById(R.id.cc_ref_code_tv);
		// The label and the code are joined with one space. A null code would show as the word
		// "null".
		code.setText(getString(R.string.sc_ref_code) + " " + Customer.getReferralCode());

		UbiActionButton facebook = (UbiActionButton) view.findViewById(R.id.cc_ref_facebook_b);
		// When Facebook Connect is off, the button is only hidden; its listener is still attached
		// below.
		facebook.setVisibility(ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled() ? View.VISIBLE : View.GONE);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With FOR_REFERRALS FacebookPost fetches the invite text itself; MESSAGE carries
				// the text shown here.
				Intent intent = new Intent(getActivity(), FacebookPost.class);
				intent.putExtra(FacebookPost.FOR_REFERRALS, true);
				intent.putExtra(FacebookPost.MESSAGE, CommonUtils.getReferralInformationMessage());
				startActivity(intent);
			}
		});

		UbiActionButton share = (UbiActionButton) view.findViewById(R.id.cc_ref_share_b);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share text puts the referral code into a format string. The chooser lets the
				// user pick an app even if a default is set for plain-text sends.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sc_ref_share_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sc_ref_share_text_format, Customer.getReferralCode()));
				startActivity(Intent.createChooser(intent, getString(R.string.sc_ref_share_chooser)));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored message wins. When it is empty and the customer is logged out, the view keeps
		// the text from the layout.
		String message = CommonUtils.getReferralInformationMessage();
		if (message != null && !message.equals("")) {
			mMessageTV.setText(message);
		} else if (Customer.isLoggedIn()) {
			// The start-up service usually stored it already; otherwise it is asked for now.
			AsyncTaskExecutor.execute(new GetReferralMessageTask(), new Void[0]);
		}
	}

	/**
	 * A fetch is started on every resume while no message is stored, so several may run at once;
	 * each only sets the text.
	 */
	private class GetReferralMessageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return MellabexServerCommunications.getReferralInformationMessage();
		}

		@Override
		protected void onPostExecute(String message) {
			// The fragment may have been detached before the download ends. isAdded skips the
			// update then, and a null message leaves the current text unchanged.
			if (isAdded() && message != null) {
				mMessageTV.setText(message);
			}
		}
	}
}

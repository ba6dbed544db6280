/*
 * Collects a suggested company's name, phone, address and website and hands them to an e-mail app
 * through a chooser, addressed to the publisher's company listing address from
 * ApplicationConfiguration. onCreate binds the four fields and the send button, and sendSuggestion
 * does the rest. It checks the two required fields, builds a four-line body and starts the
 * chooser, and it closes the screen only once the chooser has opened.
 */
package com.mellabex.library.company;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * Suggests a cab company that is missing from the list: the details entered go by e-mail to the
 * publisher's company listing address.
 */
public class AddNewCompany extends UbiActivity {

	private UbiEditText mName;
	private UbiEditText mPhone;
	private UbiEditText mAddress;
	private UbiEditText mWebsite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A style of 0 gives the window no open or close animation.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.c_add_company);
		setActionBarTitle(getString(R.string.addNewCompany));

		mName = (UbiEditText) findViewById(R.id.c_ac_name_et);
		mPhone = (UbiEditText) findViewById(R.id.c_ac_phone_et);
		mAddress = (UbiEditText) findViewById(R.id.c_ac_address_et);
		mWebsite = (UbiEditText) findViewById(R.id.c_ac_website_et);

		UbiActionButton send = (UbiActionButton) findViewById(R.id.c_ac_send_b);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSuggestion();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Add New Company");
	}

	private void sendSuggestion() {
		String name = mName.getText().toString().trim();
		String phone = mPhone.getText().toString().trim();
		// Only name and phone are required. A blank address or website still gets its labelled
		// line, with nothing after the label.
		if (name.equals("") || phone.equals("")) {
			DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_ac_missing_fields));
			return;
		}

		// Each line is a label from the string resources, a space and the trimmed value; a name
		// "Acme Cars" and a phone "0123" make the first two lines "<name label> Acme Cars" and
		// "<phone label> 0123".
		String body = getString(R.string.sc_ac_name) + " " + name + "\n"
				+ getString(R.string.sc_ac_phone) + " " + phone + "\n"
				+ getString(R.string.sc_ac_address) + " " + mAddress.getText().toString().trim() + "\n"
				+ getString(R.string.sc_ac_website) + " " + mWebsite.getText().toString().trim();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { ApplicationConfiguration.getInstance().getPublisher().getCompanyListingEmail() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sc_ac_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// This MIME type restricts the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		// finish runs only when the chooser started. With no app to take the intent,
		// ActivityNotFoundException leaves the screen open with the entries kept and shows an
		// error dialog instead.
		try {
			startActivity(Intent.createChooser(emailIntent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));
			finish();
		} catch (ActivityNotFoundException e) {
			Logger.LOG("UbiC/AddNewCompany", "sendSuggestion(): " + e.toString());
			DialogUtils.showMessageDialog(this, getString(R.string.b_su_emailing_error_title), getString(R.string.b_su_emailing_error_message));
		}
	}
}

package com.renmezo.ltm.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.mellabex.library.analytics.UbiAnalytics;
import com.renmezo.ltm.R;

/**
 * Base of the app's screens. It sets no content and no window feature, so a subclass may call
 * requestWindowFeature before super.onCreate.
 */
public class BaseActivity extends Activity {

	/**
	 * Reports the screen to the analytics of the app.
	 */
	public void sendAnalyticsReport(String screen) {
		UbiAnalytics.getInstance().trackScreen(screen);
	}

	/**
	 * The contact dialog: e-mail us, visit the website, or cancel.
	 */
	public void contactUsDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_layout);
		Button btn_email = (Button) dialog.findViewById(R.id.dialog_info);
		Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_cancel);
		Button btn_website = (Button) dialog.findViewById(R.id.dialog_website);

		btn_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.action_email) });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_subject));
				intent.setType("message/rfc822");
				startActivity(Intent.createChooser(intent, "Send email..."));
			}
		});

		btn_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.action_url))));
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}

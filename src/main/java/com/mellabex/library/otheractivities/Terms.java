/*
 * Shows the publisher's terms in a WebView, choosing the source once in onCreate and recording a
 * screen view each time the screen resumes.
 */
package com.mellabex.library.otheractivities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.model.appconfig.PublisherConfiguration;
import com.mellabex.library.utils.Logger;

/**
 * Shows the publisher's terms and conditions: the configured page when there is a URL, otherwise
 * the configured HTML text.
 */
public class Terms extends UbiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.o_terms);
		setActionBarTitle(getString(R.string.sc_terms_title));

		WebView webView = (WebView) findViewById(R.id.o_terms_wv);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());

		PublisherConfiguration publisher = ApplicationConfiguration.getInstance().getPublisher();
		String url = publisher.getTermsAndConditionsUrl();
		String html = publisher.getTermsAndConditionsHtml();
		// The URL wins when both are set; a URL of only spaces counts as absent, and the trimmed
		// form is the one loaded.
		if (url != null && !url.trim().equals("")) {
			webView.loadUrl(url.trim());
		} else if (html != null && !html.trim().equals("")) {
			// The HTML is loaded as given, untrimmed; the trim is used only to test for blank
			// text.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} else {
			// With neither set, the gap is logged and a text from the resources is shown in its
			// place.
			Logger.LOG("UbiC/Terms", "no terms and conditions in the configuration");
			webView.loadDataWithBaseURL(null, getString(R.string.sc_terms_none), "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Terms and Conditions");
	}
}

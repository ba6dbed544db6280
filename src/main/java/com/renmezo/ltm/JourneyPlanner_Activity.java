/*
 * Shows a fixed journey-planning web page inside a WebView, with zoom and JavaScript on. A
 * progress dialog is shown until the first page finishes. Load errors are reported by toast and by
 * alert. Cookies are accepted and kept in sync through CookieSyncManager. The "value" intent extra
 * records which screen opened this one, and the back paths use it to decide whether to just finish
 * or to reopen StatusActivity. Analytics are sent on start and stop.
 */
package com.renmezo.ltm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.renmezo.ltm.base.BaseActivity;
import com.renmezo.ltm.helper.FontHelper;

public class JourneyPlanner_Activity extends BaseActivity {

	private ProgressDialog progressBar;
	private static final String TAG = "Main";
	public static final int initialScale = 10;
	/**
	 * Caller tag from the "value" extra. Only "ltmactivity" and "statusactivity" are acted on.
	 */
	String strchk;

	public int centerX = 985;
	public int centerY = 910;
	WebView wburl;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journey_planner);
		backButton = (Button) findViewById(R.id.BackButton);
		strchk = getIntent().getStringExtra("value");

		wburl = (WebView) findViewById(R.id.webView_loadurl);

		WebSettings webSettings = wburl.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		wburl.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// setInitialScale takes a percent, so the page opens at 10% zoom.
		wburl.setInitialScale(initialScale);

		wburl.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Cancelable, so the user can dismiss it before the page finishes.
		progressBar = ProgressDialog.show(this,"Please wait while we get details","Loading...");
		progressBar.setCancelable(true);

		wburl.setWebViewClient(new WebViewClient() {

			// Returning true after loadUrl keeps each followed link inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "Processing webview url click...");
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
				// onPageFinished can fire many times, for later pages too, so the dialog is
				// dismissed only while it is still showing.
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
				CookieSyncManager.getInstance().sync();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(TAG, "Error: " + description);
				Toast.makeText(JourneyPlanner_Activity.this,
						"Oh no! " + description, Toast.LENGTH_SHORT).show();

				// The one dialog built in onCreate is reused for every error, with its text
				// overwritten each time. Its OK handler is empty and only closes it.
				alertDialog.setTitle("Error");
				alertDialog.setMessage(description);
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				alertDialog.show();
			}
		});
		FontHelper
		.applyFont(findViewById(R.id.mainParentMoreApp), getApplicationContext());
		// The sync manager must exist before getInstance is called in onPageFinished and onStop,
		// so it is created here, before the load starts.
		CookieSyncManager.createInstance(this); 
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();
		wburl.loadUrl("http://tfl.gov.uk/plan-a-journey/");
	}
	
	@Override
	public void onBackPressed() {
		// After the base handling, "ltmactivity" only finishes, while "statusactivity" reopens
		// StatusActivity first. Any other value adds nothing.
		super.onBackPressed();
		
		if (strchk.equals("ltmactivity")) {
			finish();

		}else if(strchk.equals("statusactivity")) {
			Intent i = new Intent(getApplicationContext(),
					StatusActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try 
		{
			// Analytics failures are printed and swallowed so they cannot break the lifecycle.
			sendAnalyticsReport("JourneyPlanner_Activity");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		// Pending cookies are flushed before syncing stops.
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
		super.onStop();
		try 
		{
			sendAnalyticsReport("JourneyPlanner_Activity");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * onClick Listener
	 * 
	 * @param v
	 */
	public void Listener(View v) {
		// Click dispatch by view id. The back button repeats onBackPressed's caller-based
		// branching, without the base back handling.
		int viewID = v.getId();

		switch (viewID) {
		case R.id.imgContactus:
			contactUsDialog();
			break;
		case R.id.BackButton:
			if (strchk.equals("ltmactivity")) {
				finish();

			} else if(strchk.equals("statusactivity")) {
				Intent i = new Intent(getApplicationContext(),
						StatusActivity.class);
				startActivity(i);
				finish();
			}
			break;

		}
	}

}

/*
 * Runs a card-authentication step: it reads PaReq, MD, TermUrl, the ACS URL, a device id and a
 * profile or transaction id from the launching intent, posts the first three to the ACS URL in a
 * background task, and shows the returned HTML in a WebView with JavaScript enabled. The page
 * reports back through the `android` JavaScript bridge's myCallback(pares, md), which starts a
 * second task that posts JSON to a profile or transaction callback endpoint. Which endpoint is
 * used depends on whether a transaction id was passed. Both tasks share mProgressDialog and write
 * mSuccess, which any closing dialog hands back as the activity result. mKbUsed is set when the
 * soft keyboard seems to appear or a KeyboardView key is pressed, and it is sent as the inverse of
 * autoApproved.
 */
package com.mellabex.library.payment;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("ParserError")
public class CardSecurityCheck extends UbiActivity implements KeyboardView.OnKeyboardActionListener
{
	public static final String UDID = "udid";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String PROFILE = "profile";
	public static final String TERM_URL = "TermUrl";
	public static final String ACS_URL = "acsurl";
	public static final String MD = "MD";
	public static final String PAREQ = "PaReq";
	private WebView mWebView;
	/**
	 * Bridge object exposed to the page under the name "android"; its only method starts
	 * Callback3DTask.
	 */
	MyJavaScriptInterface mJavaInterface = new MyJavaScriptInterface();
	private MyProgressDialog mProgressDialog;
	/**
	 * Suffix appended to the ACS URL before posting if it is not already there.
	 */
	private final String ACS_URL_END = "?action=pareq";
	
	private String mMd;
	private String mPareq;
	private String mUdid;
	private String mProfileId;
	private String mTermUrl;
	private String mAcsUrl;
	private int mTransactionId;
	/**
	 * True only when a TRANSACTION_ID extra is present, even if that extra's value is 0.
	 */
	private boolean mIsTransaction;
	/**
	 * Result code passed to setResult when a closing dialog is dismissed; it starts at 0, which
	 * equals RESULT_CANCELED, so a close before any success returns cancelled.
	 */
	private int mSuccess;
	/**
	 * Only ever set to true, never reset, for the life of this activity.
	 */
	private boolean mKbUsed;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_card_security_check);
		// Every extra is optional; a missing one leaves its field null, and null MD, PaReq or
		// TermUrl values are still posted as form values.
		if (getIntent().hasExtra(MD))
		{
			mMd = getIntent().getStringExtra(MD);
		}
		
		if (getIntent().hasExtra(TRANSACTION_ID))
		{
			mIsTransaction = true;
			mTransactionId = getIntent().getIntExtra(TRANSACTION_ID, 0);
		}
		
		if (getIntent().hasExtra(PAREQ))
		{
			mPareq = getIntent().getStringExtra(PAREQ);
		}
		if (getIntent().hasExtra(TERM_URL))
		{
			mTermUrl = getIntent().getStringExtra(TERM_URL);
		}
		if (getIntent().hasExtra(ACS_URL))
		{
			mAcsUrl = getIntent().getStringExtra(ACS_URL);
		}
		if (getIntent().hasExtra(UDID))
		{
			mUdid = getIntent().getStringExtra(UDID);
		}
		if (getIntent().hasExtra(PROFILE))
		{
			mProfileId = getIntent().getStringExtra(PROFILE);
		}
		
		// Runs before the instructions and layout listener are set up; with no ACS URL it shows an
		// error dialog that finishes the activity when dismissed.
		callWebpage();
		
		UbiTextView instructions = (UbiTextView)findViewById(R.id.instructions);
		
		instructions.setText(PlaceHolderString.getString(getResources(),
				R.string.p_csc_instructions_format));
		
		// Only display help text when this is called from the profile screen
		if (!this.mIsTransaction)
		{
			// close is false, so this dialog only informs and the screen stays open.
			showMessage (
					this.getResources().getString(R.string.p_csc_instructions_title), 
					PlaceHolderString.getString(getResources(), R.string.p_csc_instructions_format),
					false);
		}
		else
		{
			instructions.setVisibility(View.GONE);
		}
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
		    @Override
		    public void onGlobalLayout() 
		    {
		        Rect r = new Rect();
		        activityRootView.getWindowVisibleDisplayFrame(r);
		        // Root height minus the visible frame height; e.g. root 1920, frame top 0 and
		        // bottom 1100 gives 820, which is over 100, so the keyboard counts as shown.
		        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		        int threeHalf = 100;
		        
		        // A large height difference means the soft keyboard is shown
		        if (heightDiff > threeHalf) { 
		        	// The listener runs on every layout pass, so a single pass with the keyboard
		        	// up marks it as used for the rest of the screen.
		        	CardSecurityCheck.this.mKbUsed = true;
		        }
		     }
		});
		this.setActionBarTitle(this.getString(R.string.security_screen_title));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Card Security Check");
	}
	
	/**
	 * Calls the webpage provided by the ACS in a webview
	 */
	private void callWebpage()
	{
		// A null or empty ACS URL skips WebView setup and the request entirely.
		if (mAcsUrl == null || mAcsUrl.equals(""))
		{
			showSageServerError();
			return;
		}
		
		this.mWebView = (WebView)findViewById(R.id.webview1);
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		
		
		// Page script must call this name, e.g. android.myCallback(pares, md).
		this.mWebView.addJavascriptInterface(mJavaInterface, "android");
		this.mWebView.requestFocus(View.FOCUS_DOWN);
		
		final LoadWebPageTask mLoadWebPageTask = new LoadWebPageTask();
		// The POST runs off the main thread; onPreExecute shows the progress dialog first.
		AsyncTaskExecutor.execute(mLoadWebPageTask, new Void [] {});
	}


	
	private void showMessage (
			String title, 
			String message,
			final boolean close)
	{
		DialogUtils.showMessageDialog(this, 
				title,
				message,
				new DialogResponseHandlerInterface() 
				{
			@Override
			public void onConfirmationSelection(Object selection)
			{
				if (close)
				{
					// mSuccess is read at dismissal time, so callers must set it before showing a
					// closing dialog.
					setResult (CardSecurityCheck.this.mSuccess);
					finish();
				}
			}
			
			@Override
			public void onCancellationSelection()
			{	
				if (close)
				{
					setResult (CardSecurityCheck.this.mSuccess);
					finish();
				}
			}
		});
	}
	
	
	private void showMellaBexServerError()
	{
		showMessage(
				this.getResources().getString(R.string.err_mellabex_title), 
				this.getResources().getString(R.string.err_mellabex),
				true);
	}
	
	private void showSageServerError()
	{
		showMessage(
				this.getResources().getString(R.string.err_sage_title), 
				this.getResources().getString(R.string.err_sage),
				true);
	}
	
	private void showInternetError()
	{
		showMessage(
				this.getResources().getString(R.string.err_no_connection_title), 
				this.getResources().getString(R.string.err_no_connection),
				true);
	}
	
	private class LoadWebPageTask extends AsyncTask<Void,Integer,MyHttpResponse>
	{
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new MyProgressDialog(CardSecurityCheck.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_security_load));
			return;
		}
		
		
		@Override
	    protected MyHttpResponse doInBackground (Void... parm)
	    {
			try
			{
				// The contains check keeps the suffix from being added twice; the field itself is
				// changed, so a URL ending in /auth becomes .../auth?action=pareq and that value
				// is later used as the WebView base URL.
				if (!mAcsUrl.contains(ACS_URL_END))
				{
					// Append the pareq action when the ACS URL lacks it
					mAcsUrl = mAcsUrl + ACS_URL_END;
				}
				String url = mAcsUrl;
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("PaReq", mPareq));
				nameValuePairs.add(new BasicNameValuePair("MD", mMd));
				nameValuePairs.add(new BasicNameValuePair("TermUrl", mTermUrl));
				
				// Form fields are posted under the names PaReq, MD and TermUrl.
				MyHttpResponse status = HTTPUtils.doHTTPPostRequestToSageServer(url, nameValuePairs);
				Logger.LOG("UbiC/CardSecurityCheck", "LoadWebPageTask status: " + status.getStatusCode());
				// Check that we obtained a successful response
				if (status.getStatusCode() == 200 && status.getContent() != null)
				{
					return status;
				}
				{
					return null;	
				}
			}
			catch (IOException e1) 
			{
				Logger.LOG("UbiC/CardSecurityCheck", "LoadWebPageTask" + e1.toString());
				StackTraceElement[] stack = e1.getStackTrace();
				String stackStr = "";
				for (int i = 0; i < stack.length; i++)
				{
					stackStr = stackStr + stack[i].toString();
				}
				Logger.LOG("DEBUG","Stack: " + stackStr);
				// Status -1 marks a connection failure and is kept apart from null, the
				// server-error case.
				return new MyHttpResponse(-1, "");
			}
			
			catch (Exception e)
			{
				// Any other exception is reported and mapped to null, the server-error case.
				new SystemReport(CardSecurityCheck.this, e, 
						"P.CardSecurityCheck", 
						SystemReport.SEVERE);
				Logger.LOG("UbiC/CardSecurityCheck", "LoadWebPageTask" + e.toString());
				return null;
			}
	    }
		
		

		@Override
	    protected void onPostExecute(MyHttpResponse result)
	    {
			try
			{
				// Dismissal may throw if the window is gone; the error is ignored so result
				// handling still runs.
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				// Swallow error
			}
			
			if (result == null)
			{
				mSuccess = RESULT_CANCELED;
				showSageServerError();
			}
			else if (result.getStatusCode().intValue() == -1)
			{
				mSuccess = RESULT_CANCELED;
				showInternetError();
			}
			else if (result.getStatusCode().intValue() == 200)
			{
				// Handle the response from the server
				CardSecurityCheck.this.mWebView.loadDataWithBaseURL(mAcsUrl, result.getContent(), "text/html", "ISO-8859-1", mAcsUrl);
			}
			else
			{
				mSuccess = RESULT_CANCELED;
				showSageServerError();
			}
			return;	
	    }
	}
	
	private class Callback3DTask extends AsyncTask<String [],Integer,MyHttpResponse>
	{
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new MyProgressDialog(CardSecurityCheck.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_callback3d));
		}
		
		
		@Override
	    protected MyHttpResponse doInBackground (String []... parm)
	    {
			try
			{
				// Defaults to the profile callback endpoint and switches to the transaction
				// endpoint when mIsTransaction is set.
				String url = "https://api.taxiapp.example/resources/paymentProfiles/callback3d/";
				JSONObject jObj = new JSONObject();
				if (mIsTransaction)
				{
					url = "https://api.taxiapp.example/resources/paymentTransactions/callback3d/";
					jObj.put("paymentTransactionId", mTransactionId);
				}
				else
				{
					jObj.put("paymentProfileId", mProfileId);
				}
				// parm[0] is the {pares, md} row built in myCallback, so index 1 is md and index 0
				// is pares.
				jObj.put("md", parm[0][1]);
		    	jObj.put("pares", parm[0][0]);
		    	
		    	jObj.put("udid", mUdid);
		    	// Sent as true only if no keyboard use was detected at any point on this screen.
		    	jObj.put("autoApproved", !mKbUsed);
				MyHttpResponse status = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(url, jObj.toString());
				return status;	
			}
			catch (IOException e) 
			{
				Logger.LOG("UbiC/CardSecurityCheck", "Callback3DTask" + e.toString());
				// Status -1 again marks a connection failure for onPostExecute.
				return new MyHttpResponse(-1, "");
			}
			
			catch (Exception e)
			{
				new SystemReport(CardSecurityCheck.this, e, 
						"P.CardSecurityCheck", 
						SystemReport.SEVERE);
				Logger.LOG("UbiC/CardSecurityCheck", "Callback3DTask" + e.toString());
				return null;
			}
	    }
		
		

		@Override
	    protected void onPostExecute(MyHttpResponse result)
	    {
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				// Swallow error
			}
			
			if (result == null)
			{
				mSuccess = RESULT_CANCELED;
				showMellaBexServerError();
			}
			else if (result.getStatusCode().intValue() == -1)
			{
				mSuccess = RESULT_CANCELED;
				showInternetError();
			}
			else if (result.getStatusCode().intValue() == 200)
			{
				// Success
				mSuccess = RESULT_OK;
				// mSuccess is already RESULT_OK, so dismissing this dialog returns OK to the
				// caller.
				showMessage (
						getResources().getString(R.string.p_csc_message_title),
						getResources().getString(R.string.p_csc_message_success),
						true);
			}
			else if (result.getStatusCode().intValue() == 403)
			{
				mSuccess = RESULT_CANCELED;
				try 
				{
					// There was a problem with the card retrieved!
					JSONObject jobj = new JSONObject (result.getContent());
					// A 403 body is parsed as JSON, and its "text" value is shown directly; a
					// missing key or a parse failure falls back to the generic server error.
					if (jobj.has("text"))
					{
						String message  = jobj.getString("text");
						showMessage (getResources().getString(R.string.p_csc_message_title), message, true);
					}
					else
					{
						showMellaBexServerError();
					}
				}
				catch (Exception e)
				{
					new SystemReport (CardSecurityCheck.this, e, "P.CardSecurityCheck", SystemReport.SEVERE);
					Logger.LOG("UbiC/CardSecurityCheck", "Callback3DTask" + e.toString());
					showMellaBexServerError();
				}
			}
			else
			{
				// For any other status, mSuccess keeps its earlier value.
				showMellaBexServerError();
			}
			return;	
	    }
	}
	
	public class MyJavaScriptInterface 
	{
		@JavascriptInterface
		public void myCallback (String pares, String md)
		{	
			// Packs pares and md into a one-row two-dimensional array; each call starts a new
			// task, so repeated calls post repeatedly.
			AsyncTaskExecutor.execute(new Callback3DTask(), new String [][] {{pares,md}});
		}
	}

	/**
	 * The remaining OnKeyboardActionListener callbacks do nothing; only onKey changes state.
	 */
	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeDown() {
		
	}

	@Override
	public void swipeUp() {
		
	}


	@Override
	public void onRelease(int primaryCode) {
		
	}


	@Override
	public void onPress(int primaryCode) {
		
	}


	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Any key from a KeyboardView counts as keyboard use and clears autoApproved in the
		// callback.
		this.mKbUsed = true;
	}


	@Override
	public void onText(CharSequence text) {
		
	}
}

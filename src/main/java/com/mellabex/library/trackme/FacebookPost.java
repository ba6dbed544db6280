/*
 * Lets the user edit a message and post it to Facebook in one of two ways, chosen in onCreate from
 * the launching intent. In the normal way the message and a friend list arrive as extras, and
 * sending runs postToFacebookTask, which POSTs to the Graph API feed with the selected Facebook
 * friends as tags. In the referral way, getFacebookReferralMsgTask first fetches the invite text
 * from the app server. Sending then opens a Facebook SDK session, asks for publish_actions if it
 * is missing, and shows a feed WebDialog. mPendingAuthorization carries the login and permission
 * round trip across onResume, and a successful post on either path sets RESULT_OK and finishes.
 */
package com.mellabex.library.trackme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Needs either the FOR_REFERRALS extra, or both MESSAGE and a FriendData parcelable list; without
 * them the activity finishes before any UI is built.
 */
public class FacebookPost extends UbiActivity{
    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		//Disable open and close animation
		getWindow().setWindowAnimations(0);
		// Set view		
		setContentView(R.layout.tm_facebook_post);	

		//Check required arguments
		if(this.getIntent().hasExtra(FOR_REFERRALS)){
			// Referral mode leaves mFriends null and starts with an empty message; the fetch task
			// fills mMessage and calls initMessageUI again once the server answers.
			mForReferrals = true;
			AsyncTaskExecutor.execute(new getFacebookReferralMsgTask());
			mMessage = "";
		}else{
			if(this.getIntent().hasExtra(MESSAGE)){
				mMessage = this.getIntent().getStringExtra(MESSAGE);
			}else{
				// finish() does not return, so the friend-list check below still runs; the
				// isFinishing() guard afterwards is what stops the UI setup.
				this.finish();
			}	

			if(this.getIntent().hasExtra("com.mellabex.library.model.FriendData")){
				mFriends = getIntent().getParcelableArrayListExtra("com.mellabex.library.model.FriendData");	
			}else{
				this.finish();
			}
		}		

		//Missing arguments: the activity is closing, so skip the UI
		if(isFinishing()){
			return;
		}

		//Initialize the UI 
		initMessageUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// mPendingAuthorization is set just before a login or permission request leaves the
		// activity, so on return with an open session the feed dialog is tried again.
		if (mPendingAuthorization && session != null && session.isOpened()) {
			publishFeedDialog();
		}

		UbiAnalytics.getInstance().trackScreen("Facebook Post");
	}


	//FACEBOOK SDK INTEGRATION

	// Used for Facebook authentication
	private boolean mPendingAuthorization = false;
	// Used for Facebook authentication
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Reached only from postToFacebook in referral mode. If openActiveSession does not leave the
	 * session open, it starts a publish login and relies on the callback or onResume to show the
	 * dialog; otherwise it shows the dialog at once.
	 */
	private void initFacebookSDK(){	
		// Enable logging
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		// Open a session
	    Session.openActiveSession(this, true, callback);
	    Session session = Session.getActiveSession();	    

		if (!session.isOpened()) {// If the session is closed							
			// Make sure to flag that you are now pending authorization
			mPendingAuthorization = true;
			// Open Facebook OAuth popup							
			Session.OpenRequest request = new Session.OpenRequest(this);									
			// SUPPRESS_SSO makes the SDK log in through its web dialog instead of handing off to
			// an installed Facebook app.
			request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);									
			request.setPermissions(PERMISSIONS);
			session.openForPublish(request);
			// Set the session status callback
			session.addCallback(callback);

		} else {
			
			publishFeedDialog();
		}
	}

	// State callback
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every session state change is routed here while the callback is registered;
			// publishFeedDialog unregisters it.
			onSessionStateChange(session, state, exception);
		}
	};
	// Shows the feed dialog once the session is open
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// States that are not open, such as opening or closed, are ignored, so a failed login
		// shows nothing.
		if (state.isOpened()) {
			publishFeedDialog();
		}
	}	

	@Override
	public void onStart() {
	    super.onStart();
	}
	@Override
	public void onStop() {
	    super.onStop();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the SDK finish the login or new-permission request; without
		// it the session would never report itself opened.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}	

	/// UI

	private void initMessageUI(){	
		UbiEditText messageTXT = (UbiEditText)findViewById(R.id.message);
		messageTXT.setText(mMessage);

		UbiTextView friendsTXT = (UbiTextView)findViewById(R.id.friends);

		// The friend loop only runs outside referral mode, because mFriends is null there. It
		// lists, one per line, each friend who is both a Facebook user and selected; for example,
		// two such friends give "Ann\nBob\n".
		if(!mForReferrals){
			String friendsLabel = "";
			for(int i=0;i<mFriends.size();i++){
				if(mFriends.get(i).isFacebookUser() 
						&& mFriends.get(i).isSelected()){
					friendsLabel += mFriends.get(i).getName() + "\n";
				}
			}	
			friendsTXT.setText(friendsLabel);
		}else{
			friendsTXT.setVisibility(View.GONE);
			UbiTextView taggedLabel = (UbiTextView)findViewById(R.id.tagged);
			taggedLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * The trimmed text of the edit box replaces mMessage, so the user's edits reach both the
	 * direct post and the feed dialog.
	 */
	private void postToFacebook(){
		UbiEditText messageTXT = (UbiEditText)findViewById(R.id.message);
		mMessage = messageTXT.getText().toString().trim();	
		if(mForReferrals){
			initFacebookSDK();
		}else{
			AsyncTaskExecutor.execute(new postToFacebookTask());
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	/// Error messages	
	/////////////////////////////////////////////////////////////////////////////
	private void showMellaBexErrorDialog(){
		showMessage(getResources().getString(R.string.lr_oauthserver_error_title),
				getResources().getString(R.string.lr_oauthserver_error_message));		
	}

	private void showInternetErrorDialog(){
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.err_no_connection));	
	}

	private void showFacebookErrorDialog(){
		showMessage(getResources().getString(R.string.tm_fp_posting_error_title),
				getResources().getString(R.string.tm_fp_posting_error));		
	}

	/**
	 * All three error dialogs above go through this helper with a title and a message taken from
	 * string resources.
	 */
	private void showMessage(String title, String message){	
		DialogUtils.showMessageDialog(this, title, message);
	}

	/////////////////////////////////////////////////////////////////////////////
	/// Facebook Communications AsyncTasks
	/////////////////////////////////////////////////////////////////////////////	

	// This class is used for the referrals sharing
	private class getFacebookReferralMsgTask extends AsyncTask<Void, Integer, MyHttpResponse> {			
		getFacebookReferralMsgTask(){
		}
		@Override
		protected void onPreExecute() {	
			// The progress dialog is kept in the shared mProgressDialog field, and onPostExecute
			// dismisses whatever that field holds.
			try{
				// Create progress dialog
				mProgressDialog = new MyProgressDialog(FacebookPost.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.pdg_facebook_message));
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","getFacebookReferralMsgTask: " + err.toString());
			}
		}			
		@Override
		protected MyHttpResponse doInBackground(Void... arg0) {
			MyHttpResponse response = null;
			try{
				String url = "https://api.taxiapp.example/resources/" 
						+ "referralService" + "/"+ "inviteMessage?" 
						+ "source=f&type=1";
				response = HTTPUtils.doHTTPGetRequest(url,null); 		
				Logger.LOG("DEBUG","getFacebookReferralMsgTask: response code: " + response.getStatusCode() + ", content: " + response.getContent());
			}catch(IOException err){
				Logger.LOG("UbiC/FacebookPost","getFacebookReferralMsgTask: " + err.toString());
				// An IOException becomes the status code 100, which onPostExecute reads as no
				// connection. Any other exception leaves the response null, and that shows the
				// posting-error dialog.
				response = new MyHttpResponse(100,"");
			}catch(Exception err){
				new SystemReport(FacebookPost.this,err,"FacebookPost",SystemReport.WARNING);
				Logger.LOG("UbiC/FacebookPost","getFacebookReferralMsgTask: " + err.toString());
			}	
			return response;
		}		
		@Override
		protected void onPostExecute(MyHttpResponse result) {	
			try{
				mProgressDialog.dismiss();						
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","getFacebookReferralMsgTask: " + err.toString());
			}
			// A 200 status with a messageText field replaces the message and refreshes the UI. A
			// 200 status without that field, or with content that is not valid JSON, shows the
			// server error dialog. A 100 status shows the no-connection dialog. Any other status,
			// or a null result, shows the Facebook error dialog.
			if(result!=null && result.getStatusCode() == 200){			
				try{
					JSONObject obj = new JSONObject(result.getContent()); 		
					if(obj.has("messageText")){
						mMessage = obj.getString("messageText");
						//Init message UI with the new message
						initMessageUI();						
					}else{
						showMellaBexErrorDialog();
					}  
				} catch (Exception e) {
					showMellaBexErrorDialog();
					Logger.LOG("UbiC/FacebookPost","getFacebookReferralMsgTask: " + e.toString());
					new SystemReport(FacebookPost.this, e,"FacebookPost",SystemReport.SEVERE);
				}
			}else if(result!=null && result.getStatusCode() == 100){
				showInternetErrorDialog();
			} else {
				showFacebookErrorDialog();
			}	
		}
	}

	// This class is used for the referrals sharing
	private class postToFacebookReferralsTask extends AsyncTask<Void, Integer, MyHttpResponse> {			
		postToFacebookReferralsTask(){
		}
		@Override
		protected void onPreExecute() {	
			try{
				// Create progress dialog
				mProgressDialog = new MyProgressDialog(FacebookPost.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.pdg_facebook_post));
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookReferralsTask: " + err.toString());
			}
		}			
		@Override
		protected MyHttpResponse doInBackground(Void... arg0) {
			MyHttpResponse response = null;
			try{
				//Set the message
				String url = "https://graph.facebook.com/" + OAuthUtils.getFacebookUserId() + "/feed?access_token=" + OAuthUtils.getFacebookAccessToken();
				url += "&message=" + Uri.encode(mMessage);	

				response = HTTPUtils.doHTTPPostRequestToOutsideServer(url,""); 		
				Logger.LOG("DEBUG","response code: " + response.getStatusCode() + ", content: " + response.getContent());
			}catch(IOException err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookReferralsTask: " + err.toString());
				response = new MyHttpResponse(100,"");
			}catch(Exception err){
				new SystemReport(FacebookPost.this,err,"FacebookPost",SystemReport.WARNING);
				Logger.LOG("UbiC/FacebookPost","postToFacebookReferralsTask: " + err.toString());
			}	
			return response;
		}		
		@Override
		protected void onPostExecute(MyHttpResponse result) {	
			try{
				mProgressDialog.dismiss();						
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookReferralsTask: " + err.toString());
			}
			if(result!=null && result.getStatusCode() == 200){				
				// Shows popup "sharing with Facebook was successful"
				Toast.makeText(FacebookPost.this, getResources().getString(R.string.tm_fp_posting_confirm), Toast.LENGTH_LONG).show();
				 // Set status to successful
		        setResult(Activity.RESULT_OK);
		        finish();
			}else if(result!=null && result.getStatusCode() == 100){
				showInternetErrorDialog();
			} else {
				showFacebookErrorDialog();
			}	
		}
	}

	// Posts the message to the user's feed, tagging the selected friends
	private class postToFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse> {			
		postToFacebookTask(){
		}
		@Override
		protected void onPreExecute() {	
			try{
				// Create progress dialog
				mProgressDialog = new MyProgressDialog(FacebookPost.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.pdg_facebook_post));
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookTask: " + err.toString());
			}
		}			
		@Override
		protected MyHttpResponse doInBackground(Void... arg0) {
			MyHttpResponse response = null;
			try{
				//Get Facebook friendsIDs
			    List<String> facebookIDs = new ArrayList<String>();
				// Uses the same filter as initMessageUI, so the tagged IDs match the names shown
				// to the user.
				for(int i=0;i<mFriends.size();i++){
					if(mFriends.get(i).isFacebookUser() 
							&& mFriends.get(i).isSelected()){
					    facebookIDs.add(mFriends.get(i).getFacebookId());
					}
				}	
				//Set the message
				// No user id is stored when the log-in gave no activity result; "me" is then the token's own feed.
				String url = "https://graph.facebook.com/" + (OAuthUtils.getFacebookUserId().equals("") ? "me" : OAuthUtils.getFacebookUserId()) + "/feed?access_token=" + OAuthUtils.getFacebookAccessToken();
				url += "&message=" + Uri.encode(mMessage);
				url += "&place=334165149977141"; //Facebook Place ID
				url += "&tags=";								
				String tags = "";
				// Joins the IDs with commas; for example, IDs 11 and 22 give "11,22", and no
				// selected friends give an empty tags value.
				for(int j=0;j<facebookIDs.size();j++){
					tags += (j>0 ? "," : "") + facebookIDs.get(j);
				}
				url += tags;
				url += "&privacy=";
				// The privacy value is JSON that is percent-encoded as a whole, with allow set to
				// the same tag list. With tags "11,22" it reads
				// {"value":"CUSTOM","allow":"11,22","friends":"SOME_FRIENDS"} before encoding.
				url += Uri.encode("{\"value\":\"CUSTOM\",\"allow\":\"" + tags + "\","
						+ "\"friends\":\"SOME_FRIENDS\"}");
				
				// The regex masks the token value up to the next '&' so the logged URL does not
				// contain it.
				Logger.LOG("DEBUG","url: " + url.replaceAll("access_token=[^&]*", "access_token=***"));

				// The body is empty; every parameter travels in the query string built above.
				response = HTTPUtils.doHTTPPostRequestToOutsideServer(url,""); 		
				Logger.LOG("DEBUG","response code: " + response.getStatusCode() + ", content: " + response.getContent());
			}catch(IOException err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookTask: " + err.toString());
				response = new MyHttpResponse(100,"");
			}catch(Exception err){
				new SystemReport(FacebookPost.this,err,"FacebookPost",SystemReport.WARNING);
				Logger.LOG("UbiC/FacebookPost","postToFacebookTask: " + err.toString());
			}	
			return response;
		}		
		@Override
		protected void onPostExecute(MyHttpResponse result) {	
			try{
				mProgressDialog.dismiss();						
			}catch(Exception err){
				Logger.LOG("UbiC/FacebookPost","postToFacebookTask: " + err.toString());
			}
			// A 200 status shows a confirmation toast, returns RESULT_OK and closes the activity.
			// The 100 and other-status cases map to error dialogs the same way as in the fetch
			// task, and the activity stays open so the user can retry.
			if(result!=null && result.getStatusCode() == 200){				
				// Shows popup "sharing with Facebook was successful"
				Toast.makeText(FacebookPost.this, getResources().getString(R.string.tm_fp_posting_confirm), Toast.LENGTH_LONG).show();
				 // Set status to successful
		        setResult(Activity.RESULT_OK);
		        finish();
			}else if(result!=null && result.getStatusCode() == 100){
				showInternetErrorDialog();
			} else {
				showFacebookErrorDialog();
			}	
		}
	}


	//Shows the Facebook feed dialog, asking for publish permissions first if needed
	private void publishFeedDialog() {

		//Get URL
		String url = "";
		if(mMessage != null){
			if(mMessage.contains("http")){
				url = mMessage.substring(mMessage.indexOf("http"));
			}else{
				url = getString(R.string.shareAppUrl);
			}
		}

		// Clear the pending flag; it is set again below if permissions are requested
		mPendingAuthorization = false;
		Session session = Session.getActiveSession();
		// Removing the callback stops later session changes, such as a permission update, from
		// opening a second dialog; after a permission request the retry comes from onResume
		// instead.
		session.removeCallback(callback);

		/// FACEBOOK SDK
		 
		List<String> currentPermissions = session.getPermissions(); 	        
		// When publish_actions is missing, the method requests it, sets the pending flag and
		// returns without showing anything. The dialog appears only on a later call with the
		// permission granted.
		if (!isSubsetOf(PERMISSIONS, currentPermissions)) {
			mPendingAuthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					this, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
			return;
		}

		//Create bundle for the dialog
		Bundle params = new Bundle();
		params.putString("name", getString(R.string.facebook_post_title));
		// Concatenating with "" turns a null value into the text "null" instead of passing null to
		// the bundle.
		params.putString("caption", "" + mMessage);
		params.putString("description", "");
		params.putString("link", "" + url);
		params.putString("picture", "http://www.taxiapp.example/wp-content/uploads/2013/07/facebookIcon.png");


		//Create dialog listener
		WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {			
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// Only a result with a post_id counts as posted and closes the activity. An empty
				// result, an explicit cancel or any other error shows a toast and leaves the user
				// on the screen to try again.
				if (error == null) {
					// When the story is posted, a post_id will be returned
					final String postId = values.getString("post_id");
					if (postId != null) {
						Toast.makeText(FacebookPost.this,
								getString(R.string.facebook_post_success),
								Toast.LENGTH_SHORT).show();
						FacebookPost.this.setResult(Activity.RESULT_OK);
						FacebookPost.this.finish();
					} else {
						// User clicked the Cancel button
						Toast.makeText(FacebookPost.this, 
							getString(R.string.facebook_post_cancelled), 
							Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					Toast.makeText(FacebookPost.this,
							getString(R.string.facebook_post_cancelled),
							Toast.LENGTH_SHORT).show();
				} else {
					// Generic, ex: network error
					Toast.makeText(FacebookPost.this,
							getString(R.string.facebook_post_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		//Build dialog
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
				Session.getActiveSession(), params)).setOnCompleteListener(
				onCompleteListener).build();
		//Shows dialog
		feedDialog.show();
	}


	/////////////////////////////////////////////////////////////////////////////
	/// Private functions
	/////////////////////////////////////////////////////////////////////////////
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		// Returns true when every element of subset is in superset, so an empty subset always
		// passes; it stops at the first missing element.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////
	//  Action Bar
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The single action item gets the send icon through setUpActionButton, which is inherited
		// from UbiActivity.
		MenuItem action = menu.findItem(R.id.action_action);
		setUpActionButton(action, R.string.icon_font_send);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == R.id.action_action) {
			// The send button is the only place that starts posting in either mode.
			postToFacebook();
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}			
	}

	/**
	 * Shared by the async tasks; each one replaces it in onPreExecute before dismissing it in
	 * onPostExecute.
	 */
	private MyProgressDialog mProgressDialog;

	/**
	 * Set only outside referral mode; it stays null for referrals.
	 */
	private List<FriendData> mFriends;
	private String mMessage;
	/**
	 * Decided once in onCreate by the mere presence of the FOR_REFERRALS extra; it selects both
	 * the UI layout and the posting path.
	 */
	private boolean mForReferrals;

	/**
	 * Intent extra keys. For FOR_REFERRALS only its presence is checked, and the value is never
	 * read.
	 */
	public final static String MESSAGE = "message";	
	public final static String FOR_REFERRALS = "for_referrals";
}

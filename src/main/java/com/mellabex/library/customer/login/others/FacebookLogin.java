package com.mellabex.library.customer.login.others;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.mellabex.library.R;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * The Facebook session steps that the login screens share.
 */
public class FacebookLogin {

	public static void showFacebookErrorDialog(Activity activity) {
		DialogUtils.showMessageDialog(activity,
				activity.getResources().getString(R.string.lr_facebook_error_title),
				activity.getResources().getString(R.string.lr_facebook_error_message));
	}

	/**
	 * Keeps the open session's access token and the Facebook user's id and e-mail. The screen's own
	 * session callback does the login, so nothing is sent to the server here.
	 */
	public static void saveFacebookUserDetails(Activity activity) {
		try {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				OAuthUtils.setFacebookAccessToken(session.getAccessToken());
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							OAuthUtils.setFacebookUserId((String) user.getProperty("id"));
							OAuthUtils.setFacebookEmail((String) user.getProperty("email"));
						} else {
							Logger.LOG("UbiC/FacebookLogin", "saveFacebookUserDetails: no user");
						}
					}
				}).executeAsync();
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/FacebookLogin", "saveFacebookUserDetails exception: " + e.toString());
		}
	}

	/**
	 * Closes the Facebook session, forgets its token and clears the stored Facebook state.
	 */
	public static void logoutCompletely() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		OAuthUtils.setFacebookLoggedIn(false);
		OAuthUtils.setFacebookAccessToken("");
		OAuthUtils.setFacebookUserId("");
		OAuthUtils.setFacebookEmail("");
		OAuthUtils.setFacebookLinked(false);
	}
}

// Stand-in for the Facebook SDK 3.x: a Graph API request. The "me" request answers, on the main
// looper, the one stand-in user of an open session (its e-mail only with the email permission),
// and a null user when the session is not open.
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	/** The stand-in user every open session is logged in as. */
	private static final String USER_ID = "100000000000001";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		newMeRequest(session, callback).executeAsync();
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = session != null && session.isOpened() ? new StandInUser(session.getPermissions().contains("email")) : null;
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}

	private static final class StandInUser implements GraphUser {

		private final Map<String, Object> properties = new HashMap<String, Object>();

		/** The e-mail is among the user's fields only when the session has the email permission. */
		StandInUser(boolean email) {
			properties.put("id", USER_ID);
			properties.put("name", "Standin User");
			properties.put("first_name", "Standin");
			properties.put("last_name", "User");
			if (email) {
				properties.put("email", "standin.user@facebook.example");
			}
		}

		@Override
		public String getFirstName() {
			return (String) properties.get("first_name");
		}

		@Override
		public String getLastName() {
			return (String) properties.get("last_name");
		}

		@Override
		public Object getProperty(String propertyName) {
			return properties.get(propertyName);
		}
	}
}

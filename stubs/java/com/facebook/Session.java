// Stand-in for the Facebook SDK 3.x: a Facebook login session. Facebook is a sign-in service, so
// nothing is asked of a server: opening logs in the one stand-in user (see Request), with a new
// access token and the permissions asked for (kept with the cached token, as the SDK's token cache
// does), and the state changes reach the callbacks on the main looper. A new session opened for
// publish with no token cached goes through the login screen (LoginActivity, for result) as the
// SDK does. The token stays "cached" until closeAndClearTokenInformation.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	/** Told of every state change of a session it is added to. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** The request code of the login screen. */
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;
	private static String cachedToken;
	/** The permissions granted with the cached token; a session opened with it has them too. */
	private static final List<String> cachedPermissions = new ArrayList<String>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new active session and opens it, when a token is cached or the login may show;
	 * returns null otherwise.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, null, callback);
	}

	/** The same, asking for these read permissions. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		if (cachedToken == null && !allowLoginUI) {
			return null;
		}
		Session session = new Session();
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		session.open(permissions);
		return session;
	}

	/**
	 * With no token cached, a new session logs in through the login screen (LoginActivity, started
	 * for result as the SDK does) and opens when that result reaches onActivityResult.
	 */
	public void openForPublish(OpenRequest request) {
		if (cachedToken == null && state == SessionState.CREATED && request.activity != null) {
			addPermissions(request.permissions);
			state = SessionState.OPENING;
			request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
			return;
		}
		open(request.permissions);
	}

	private void open(List<String> requested) {
		if (requested != null) {
			addPermissions(requested);
		}
		if (state != SessionState.CREATED) {
			return;
		}
		state = SessionState.OPENING;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				if (cachedToken == null) {
					cachedToken = "standin-" + UUID.randomUUID();
				}
				accessToken = cachedToken;
				addPermissions(cachedPermissions);
				cachedPermissions.clear();
				cachedPermissions.addAll(permissions);
				changeState(SessionState.OPENED);
			}
		});
	}

	/** Grants the asked-for publish permissions; an open session then reports its token updated. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		addPermissions(request.permissions);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state.isOpened()) {
					changeState(SessionState.OPENED_TOKEN_UPDATED);
				}
			}
		});
	}

	private void addPermissions(List<String> requested) {
		for (String permission : requested) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
	}

	private void changeState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	public void closeAndClearTokenInformation() {
		cachedToken = null;
		cachedPermissions.clear();
		accessToken = null;
		permissions.clear();
		if (state != SessionState.CLOSED) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					changeState(SessionState.CLOSED);
				}
			});
			state = SessionState.CLOSED;
		}
	}

	/** The login screen's result: the session opens for the stand-in user, or closes when cancelled. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK) {
			changeState(SessionState.CLOSED);
			return true;
		}
		cachedToken = "standin-" + UUID.randomUUID();
		accessToken = cachedToken;
		cachedPermissions.clear();
		cachedPermissions.addAll(permissions);
		changeState(SessionState.OPENED);
		return true;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	/** What to open a session with: login behaviour and permissions. */
	public static final class OpenRequest {

		private final Activity activity;
		private List<String> permissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	/** Further permissions for an open session. */
	public static final class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}

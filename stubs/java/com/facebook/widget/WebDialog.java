// Stand-in for the Facebook SDK 3.x: the web dialog that posts to the feed. Showing it posts at
// once for the stand-in user of an open session and completes (on the main looper) with the new
// post's id; without an open session it completes with an error.
package com.facebook.widget;

import java.util.Random;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static final String USER_ID = "100000000000001";
	private static final Random random = new Random();

	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Session session, Bundle params, OnCompleteListener listener) {
		this.session = session;
		this.params = params;
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = null;
				FacebookException error = null;
				if (session != null && session.isOpened()) {
					values = new Bundle();
					values.putString("post_id", USER_ID + "_" + (1000000000L + random.nextInt(Integer.MAX_VALUE)));
					Log.i("WebDialog", "feed post " + values.getString("post_id") + ": " + params);
				} else {
					error = new FacebookException("Session is not open");
				}
				if (listener != null) {
					listener.onComplete(values, error);
				}
			}
		});
	}

	public static class FeedDialogBuilder {

		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, params, listener);
		}
	}
}

// Stand-in for the Facebook SDK 3.x: the web dialog that posts to the feed. It shows the story
// (name, caption, link) with Share and Cancel. Share posts it for the stand-in user of an open
// session and completes with the new post's id (without an open session it completes with an
// error); Cancel completes with no post id; closing the dialog (back) completes with
// FacebookOperationCanceledException. Completion reaches the listener on the main looper.
package com.facebook.widget;

import java.util.Random;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static final String USER_ID = "100000000000001";
	private static final Random random = new Random();

	private final Context context;
	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
		this.context = context;
		this.session = session;
		this.params = params;
		this.listener = listener;
	}

	public void show() {
		new AlertDialog.Builder(context)
				.setTitle(params.getString("name"))
				.setMessage(params.getString("caption") + "\n" + params.getString("link"))
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (session != null && session.isOpened()) {
							Bundle values = new Bundle();
							values.putString("post_id", USER_ID + "_" + (1000000000L + random.nextInt(Integer.MAX_VALUE)));
							Log.i("WebDialog", "feed post " + values.getString("post_id") + ": " + params);
							complete(values, null);
						} else {
							complete(null, new FacebookException("Session is not open"));
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete(new Bundle(), null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
					}
				})
				.show();
	}

	private void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}
}

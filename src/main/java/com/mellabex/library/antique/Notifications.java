package com.mellabex.library.antique;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Shows a push message received by C2DMReceiver. The "message" extra is the raw "$" payload; with
 * "play_sound" its sound (S) is played R times. The message is acknowledged to the server when it
 * asks for it (A1), and the screen closes by itself after the display time (D) when one is set.
 */
public class Notifications extends UbiActivity {

	private MediaPlayer mPlayer;
	private int mPlaysLeft;
	private final Handler mHandler = new Handler();
	private final Runnable mClose = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.n_notification);

		String payload = getIntent().getStringExtra("message");
		PushNotificationData notif = C2DMReceiver.extractNotificationFromPayload(payload == null ? "" : payload);

		String company = ApplicationConfiguration.getInstance().getPublisher().getCompanyName();
		setActionBarTitle(company == null ? getString(R.string.sc_notif_title) : company);
		((UbiTextView) findViewById(R.id.n_message_tv)).setText(notif.getMessage());

		UbiActionButton ok = (UbiActionButton) findViewById(R.id.n_ok_b);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (notif.isRequiresAcknowledgement() && notif.getNotifRef() != null) {
			AsyncTaskExecutor.execute(new C2DMReceiver.SendAcknowledgementToServerTask(this), notif.getNotifRef());
		}

		if (getIntent().getBooleanExtra("play_sound", false)) {
			playSound(notif.getSoundName(), notif.getSoundRepeat());
		}

		if (notif.getDisplayTime() > 0) {
			mHandler.postDelayed(mClose, notif.getDisplayTime() * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mClose);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays res/raw/soundName, repeat times in all (at least once). An unknown name plays nothing.
	 */
	private void playSound(String soundName, int repeat) {
		if (soundName == null || soundName.equals("")) {
			return;
		}
		int soundId = getResources().getIdentifier(soundName, "raw", getPackageName());
		if (soundId == 0) {
			Logger.LOG("UbiC/Notifications", "no sound named " + soundName);
			return;
		}
		mPlayer = MediaPlayer.create(this, soundId);
		if (mPlayer == null) {
			return;
		}
		mPlaysLeft = Math.max(repeat, 1) - 1;
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (mPlaysLeft > 0) {
					mPlaysLeft--;
					player.start();
				}
			}
		});
		mPlayer.start();
	}
}

// Stand-in for the Presage ads SDK: it serves no ads, so every ad asked for is "not found" (told on
// the main looper).
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.utils.IADHandler;

public final class Presage {

	private static Presage instance;

	private Presage() {
	}

	public static synchronized Presage getInstance() {
		if (instance == null) {
			instance = new Presage();
		}
		return instance;
	}

	public void setContext(Context context) {
	}

	public void start() {
	}

	public void adToServe(String type, final IADHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.onAdNotFound();
			}
		});
	}
}

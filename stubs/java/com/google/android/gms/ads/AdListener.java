// Stand-in for Google Play services ads (AdMob): callbacks of an ad's life.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}

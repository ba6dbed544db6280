// Stand-in for Google Play services ads (AdMob): the size of a banner.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();
}

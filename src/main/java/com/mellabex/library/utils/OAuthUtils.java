/*
 * Static getters and setters over the library's shared preferences, with one fixed key per value.
 * The two login flags and the link flag are booleans that read false until they are set. The
 * Facebook token, email and user id are strings that read "" until they are set. Each setter opens
 * its own editor and calls commit(), which writes synchronously, so the value is stored before the
 * setter returns.
 */
package com.mellabex.library.utils;

import android.content.SharedPreferences.Editor;

import com.mellabex.library.MellabexLib;

/**
 * The Facebook and Google login state, kept in the library's shared prefs beside the customer's
 * own account details.
 */
public class OAuthUtils {

	public static boolean isFacebookLoggedIn() {
		// The "facebookLoggedIn" key is shared with setFacebookLoggedIn; renaming it in only one
		// of the two methods would make this always read false.
		return MellabexLib.getSharedPrefs().getBoolean("facebookLoggedIn", false);
	}

	public static void setFacebookLoggedIn(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("facebookLoggedIn", is);
		editor.commit();
	}

	public static boolean isGoogleLoggedIn() {
		return MellabexLib.getSharedPrefs().getBoolean("googleLoggedIn", false);
	}

	public static void setGoogleLoggedIn(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("googleLoggedIn", is);
		editor.commit();
	}

	public static String getFacebookAccessToken() {
		// An empty result means no token is stored; it cannot be told apart from a stored empty
		// token.
		return MellabexLib.getSharedPrefs().getString("facebookAccessToken", "");
	}

	public static void setFacebookAccessToken(String token) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("facebookAccessToken", token);
		editor.commit();
	}

	public static String getGoogleAccessToken() {
		return MellabexLib.getSharedPrefs().getString("googleAccessToken", "");
	}

	public static String getFacebookEmail() {
		return MellabexLib.getSharedPrefs().getString("facebookEmail", "");
	}

	public static void setFacebookEmail(String email) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("facebookEmail", email);
		editor.commit();
	}

	public static String getFacebookUserId() {
		return MellabexLib.getSharedPrefs().getString("facebookUserId", "");
	}

	public static void setFacebookUserId(String userId) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("facebookUserId", userId);
		editor.commit();
	}

	/**
	 * True when the customer's account is linked to a Facebook account on the server.
	 */
	public static boolean isFacebookLinked() {
		// Only the stored flag is read; no server call is made, so this is the link state as last
		// saved by setFacebookLinked.
		return MellabexLib.getSharedPrefs().getBoolean("facebookLinked", false);
	}

	public static void setFacebookLinked(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("facebookLinked", is);
		editor.commit();
	}
}

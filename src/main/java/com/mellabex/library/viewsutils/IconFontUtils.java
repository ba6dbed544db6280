/*
 * Supplies the icon typeface and the glyph strings that render as icons in it. The typeface is
 * loaded once and cached in the public static FONT field, which all callers share. Each getter is
 * an independent resource lookup that caches nothing, so no call order is needed among them. A
 * returned glyph only shows as the intended icon in a view whose typeface is the one from
 * getIconFontTypeface.
 */
package com.mellabex.library.viewsutils;

import android.graphics.Typeface;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;

/**
 * Icon glyphs are stored as string resources and drawn with the icon typeface. Every method reads
 * through MellabexLib.app, which must be set before any call.
 */
public class IconFontUtils {
	/**
	 * The Typeface
	 */
	public static Typeface FONT = null;


	/**
	 * Gets the Font to use to display this Icon
	 * 
	 * @return Typeface, the font to use
	 */
	public static Typeface getIconFontTypeface() {
		// The first call loads the font and later calls reuse it. Because FONT is public, setting
		// it back to null forces a reload on the next call, and assigning another Typeface makes
		// this method return that one instead.
		if (FONT == null) {
			// createFromAsset throws if the named asset cannot be loaded, so FONT stays null and
			// the next call tries again.
			FONT = Typeface.createFromAsset(MellabexLib.app.getAssets(), MellabexLib.ICON_FONT_FILE_NAME);
		}
		return FONT;
	}

	public static String getUserProfileIcon() {
		// The string is read from resources on every call, so it follows the app's current
		// resource configuration at the time of the call.
		return MellabexLib.app.getString(R.string.icon_font_user_profile);
	}

	public static String getRefreshIcon() {
		return MellabexLib.app.getString(R.string.icon_font_refresh);
	}

	public static String getMyLocationIcon() {
		return MellabexLib.app.getString(R.string.icon_font_my_location);
	}

	public static String getPassLuggIcon() {
		return MellabexLib.app.getString(R.string.icon_font_pass_lugg);
	}

	public static String getLuggageIcon() {
		return MellabexLib.app.getString(R.string.icon_font_luggage);
	}

	public static String getZoomInIcon() {
		return MellabexLib.app.getString(R.string.icon_font_zoomin);
	}

	public static String getZoomOutIcon() {
		return MellabexLib.app.getString(R.string.icon_font_zoomout);
	}

	public static String getCancelIcon() {
		return MellabexLib.app.getString(R.string.icon_font_cancel);
	}

	public static String getRightArrowIcon() {
		return MellabexLib.app.getString(R.string.icon_font_right_arrow);
	}

	public static String getPhoneIcon() {
		return MellabexLib.app.getString(R.string.icon_font_phone);
	}

	public static String getEmailIcon() {
		return MellabexLib.app.getString(R.string.icon_font_email);
	}

	public static String getPasswordIcon() {
		return MellabexLib.app.getString(R.string.icon_font_password);
	}

	public static String getSearchAirport() {
		return MellabexLib.app.getString(R.string.icon_font_search_airport);
	}

	public static String getSearchBusStation() {
		return MellabexLib.app.getString(R.string.icon_font_search_bus_station);
	}

	public static String getSearchBusinessPark() {
		return MellabexLib.app.getString(R.string.icon_font_search_business_park);
	}

	public static String getSearchHospital() {
		return MellabexLib.app.getString(R.string.icon_font_search_hospital);
	}

	public static String getSearchShoppingCenter() {
		return MellabexLib.app.getString(R.string.icon_font_search_shopping_center);
	}

	public static String getSearchStadium() {
		return MellabexLib.app.getString(R.string.icon_font_search_stadium);
	}

	public static String getSearchTrainStation() {
		return MellabexLib.app.getString(R.string.icon_font_search_train_station);
	}

	public static String getSearchDefaultIcon() {
		return MellabexLib.app.getString(R.string.icon_font_search_default_icon);
	}

	public static String getSearchMuseum() {
		return MellabexLib.app.getString(R.string.icon_font_search_museum);
	}

	public static String getSearchUniversity() {
		return MellabexLib.app.getString(R.string.icon_font_search_university);
	}

	public static String getSearchRecents() {
		return MellabexLib.app.getString(R.string.icon_font_search_recents);
	}

	public static String getSearchHomeAddress() {
		return MellabexLib.app.getString(R.string.icon_font_search_home_address);
	}

	/**
	 * This reads the red variant of the favourites glyph, not a plain one.
	 */
	public static String getSearchFavorites() {
		return MellabexLib.app.getString(R.string.icon_font_search_favourites_red);
	}

	/**
	 * This reads the search-list location glyph, a different resource from the one
	 * getMyLocationIcon returns.
	 */
	public static String getMyLocation() {
		return MellabexLib.app.getString(R.string.icon_font_search_my_location);
	}

	public static String getMyPlaces() {
		return MellabexLib.app.getString(R.string.icon_font_search_my_places);
	}

	public static String getPlaces() {
		return MellabexLib.app.getString(R.string.icon_font_search_places);
	}

	public static String getPlane() {
		return MellabexLib.app.getString(R.string.icon_font_search_plane);
	}

	public static String getMagnifierGlass() {
		return MellabexLib.app.getString(R.string.icon_font_magnifier_glass);
	}

}

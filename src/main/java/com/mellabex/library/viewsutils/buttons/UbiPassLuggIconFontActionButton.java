package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * {@link UbiPassLuggIconFontActionButton} is a form of an
 * {@link UbiIconFontActionButton} that displays the passenger and luggage
 * numbers along with the icon fonts displayed on it.
 * 
 */
public class UbiPassLuggIconFontActionButton extends UbiIconFontActionButton {

	public UbiPassLuggIconFontActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The button starts with the icon glyph as its text. updateButtonFor later replaces it
		// with the counts.
		setText(IconFontUtils.getPassLuggIcon());
	}

	/**
	 * Update the title of the button to "passengers/luggage" based on
	 * {@link BookingData#getJourneyPassengers()} and
	 * {@link BookingData#getLargeLuggage()} of the given booking. Without a
	 * booking, 1 passenger and no luggage are shown.
	 */
	public void updateButtonFor(BookingData booking) {

		// Default values when no booking is given
		int numPassengers = 1;
		int numLuggage = 0;

		if (booking != null) {
			numPassengers = booking.getJourneyPassengers();
			numLuggage = booking.getLargeLuggage();
		}

		// E.g. 3 passengers and 2 large bags give "3/2". A null booking gives "1/0".
		String buttonTitle = numPassengers + "/" + numLuggage;
		setText(buttonTitle);
	}

}

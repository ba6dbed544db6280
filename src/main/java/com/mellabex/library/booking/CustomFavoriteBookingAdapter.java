/*
 * Lists bookings as rows showing the pickup address, the destination, a short date and a coloured
 * status label. The constructor copies the given list, so the rows are a snapshot and the owning
 * activity must build a new adapter to show changed data. getView recycles row views and fills
 * them from getItem. It catches any exception, so one bad booking leaves only its own row partly
 * filled.
 */
package com.mellabex.library.booking;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mellabex.library.R;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

class CustomFavoriteBookingAdapter extends BaseAdapter {
	private ArrayList<BookingData> mDatarow = null;
	private Activity mActivity = null;

	public CustomFavoriteBookingAdapter(Activity activity,
			List<BookingData> datarow) {
		mActivity = activity;
		// Because of the copy, later changes to the caller's list, including clearing it, do not
		// reach this adapter; a null list throws here.
		mDatarow = new ArrayList<BookingData>(datarow);
	}

	@Override
	public int getCount() {		
		return mDatarow.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatarow.get(position);
	}

	@Override
	public long getItemId(int location) {
		// The position doubles as the id, so an id only refers to a row within the current
		// snapshot.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			// A recycled row keeps the texts, visibility and colours of the booking it showed
			// before, so every branch below must set whatever it relies on.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so layout attributes on the row's root element are
				// not applied.
				vi = inflater.inflate(R.layout.row_mybookings_list, null);
			}
			
			BookingData booking = (BookingData) getItem(position);
			
			UbiColouredTextView txtFrom = (UbiColouredTextView) vi.findViewById(R.id.fromAddress);
			UbiColouredTextView txtTo = (UbiColouredTextView) vi.findViewById(R.id.toAddress);
			UbiTextView txtToLabel = (UbiTextView) vi.findViewById(R.id.to);
			UbiColouredTextView txtDate = (UbiColouredTextView) vi.findViewById(R.id.txtDate);
			UbiColouredTextView txtStatus = (UbiColouredTextView) vi.findViewById(R.id.txtStatus);

			// With a null booking, the recycled row keeps showing its previous content.
			if(booking != null){
			// getTo is read even when the destination will be hidden; a null from or to address
			// throws and is caught below.
			String addressfrom = booking.getFrom().getFullAddressLine1();
			String addressto = booking.getTo().getFullAddressLine1();
			
			txtFrom.setText(addressfrom);

			// A metered fare with no destination hides the "to" label and address. INVISIBLE keeps
			// their space, so the rows stay aligned.
			if(booking.getFareType().equalsIgnoreCase("metered") && !booking.hasDestination(mActivity)){
			    txtToLabel.setVisibility(View.INVISIBLE);
			    txtTo.setVisibility(View.INVISIBLE);
			}
			else{
			    // Both must be made visible again because a recycled row may have hidden them.
			    txtToLabel.setVisibility(View.VISIBLE);
			    txtTo.setVisibility(View.VISIBLE);
			    txtTo.setText(addressto);
			}
					
			String date = DateDisplay.getFormattedDateShort(booking.getDate(), mActivity);
			txtDate.setText(date);
			
			// Status ids map as follows: 0 is allocating, 1 and 2 are confirmed, 3, 6, 73 and 74
			// are completed, 4, 31, 44, 45 and 46 are cancelled, 5 is expired, and 71 and 72 are
			// refunded. Any other id clears the status text.
			if(booking.getStatusId() == 0){
				// Allocating has its own colour; confirmed, completed and refunded use LightGreen;
				// cancelled and expired use DarkRed.
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_allocating));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.allocating));
			}
			else if(booking.getStatusId() == 1){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_confirmed));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
			}
			else if(booking.getStatusId() == 2){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_confirmed));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
			}
			else if(booking.getStatusId() == 3 || booking.getStatusId() == 6 || booking.getStatusId() == 73 || booking.getStatusId() == 74){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_completed));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
			}
			else if(booking.getStatusId() == 4){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}
			else if(booking.getStatusId() == 46){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}			
			else if(booking.getStatusId() == 31){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}
			else if(booking.getStatusId() == 45){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}
			else if(booking.getStatusId() == 44){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}
			else if(booking.getStatusId() == 5){
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_expired));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
			}
			else if (booking.getStatusId() == 71 || booking.getStatusId() == 72) {
				txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_refunded));
				txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
			}
			else {
				// The text is cleared but the colour stays whatever the recycled row last had.
				txtStatus.setText("");
			}
		}
			
		} catch (Exception e) {
			// Logged under the BookingsList tag, and the row is still returned.
			Logger.LOG("UbiC/BookingsList", "CustomFavoriteBookingAdapter.GetView(): " + e.toString());
	   	 }
		

		return vi;
	}
}

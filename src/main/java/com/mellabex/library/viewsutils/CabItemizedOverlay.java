/*
 * Map overlay that holds at most one pin, so size() is 0 until addOverlay and 1 after it.
 * addOverlay records the activity and the company's index in FindCompany.cabCompanyList, then
 * builds the pin from that company's coordinates. A tap reads the company again by index and fills
 * a popup stored in the activity's shared popup field. A tap on that popup opens CompanyDetails
 * for the same index.
 */
package com.mellabex.library.viewsutils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.mellabex.library.R;
import com.mellabex.library.antique.FindCompany;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * The pin of one cab company on the FindCompany map. A tap on the pin shows the company's name and
 * distance in FindCompany.popup; a tap on that popup opens CompanyDetails for the company.
 */
public class CabItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private OverlayItem mItem = null;
	private FindCompany mActivity = null;
	/**
	 * Index of the company in FindCompany.cabCompanyList.
	 */
	private int mIndex = -1;

	public CabItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		// populate() while size() is 0 lets the map draw the overlay before addOverlay gives it an
		// item.
		populate();
	}

	public void addOverlay(FindCompany activity, int index) {
		mActivity = activity;
		// A second call replaces the single pin rather than adding one, because createItem and
		// size only know mItem.
		mIndex = index;
		CompanyData company = FindCompany.cabCompanyList.get(index);
		// GeoPoint takes microdegrees, so latitude 51.5074 becomes 51507400. The int cast
		// truncates anything past the sixth decimal.
		GeoPoint point = new GeoPoint((int) (company.getCompanyLatitude() * 1000000), (int) (company.getCompanyLongitude() * 1000000));
		mItem = new OverlayItem(point, company.getCompanyName(), "");
		// populate() must follow the change so the overlay calls size() and createItem() again.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// The same item is returned for any i, since size() keeps i at 0.
		return mItem;
	}

	@Override
	public int size() {
		return mItem == null ? 0 : 1;
	}

	@Override
	protected boolean onTap(int index) {
		// All pins share FindCompany.popup, so a popup open for another company is closed before
		// the field is replaced below.
		popUpDismiss();

		// onTap only fires once addOverlay has set an item, so mActivity and mIndex are set by
		// now.
		CompanyData company = FindCompany.cabCompanyList.get(mIndex);
		View content = View.inflate(mActivity, R.layout.c_company_map_popup, null);
		content.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(mActivity.getResources()));
		((UbiTextView) content.findViewById(R.id.c_cmp_company_tv)).setText(company.getCompanyName());
		((UbiTextView) content.findViewById(R.id.c_cmp_distance_tv)).setText(mActivity.getString(R.string.cacc_distance) + " " + company.getDistance() + " km");
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpDismiss();
				Intent companyDetails = new Intent(mActivity, CompanyDetails.class);
				// CompanyDetails gets the index into cabCompanyList, not the company itself.
				companyDetails.putExtra("listDataIndex", mIndex);
				mActivity.startActivity(companyDetails);
			}
		});

		mActivity.popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The map is moved so the company is in the middle, under the popup shown there.
		mActivity.myMapView.getController().animateTo(mItem.getPoint());
		mActivity.popup.showAtLocation(mActivity.myMapView, Gravity.CENTER, 0, 0);
		// Returning true marks the tap as handled.
		return true;
	}

	public boolean isPopUpShowing() {
		// This is false before addOverlay, while mActivity is still null.
		return mActivity != null && mActivity.popup != null && mActivity.popup.isShowing();
	}

	public void popUpDismiss() {
		if (isPopUpShowing()) {
			mActivity.popup.dismiss();
		}
	}

}

/*
 * A hidden-by-default LinearLayout showing three service-level tabs above a list of vehicle types,
 * listing only the vehicles whose service level equals the active tab. showAvailableVehicles
 * stores the full list and filters it. It hides tabs whose level has no vehicles and moves the
 * active tab on when its level is empty, then binds a row adapter and shows itself. setActiveTab
 * re-runs that filtering on the stored list, so the two methods call each other. Tapping a row
 * marks that vehicle as the only selected one and asks the hosting Map or Summary screen to hide
 * the picker.
 */
package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.Map;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

public class VehiclePicker extends LinearLayout{
	private ListView mList;
	/**
	 * Holds 1, 2 or 3 once setActiveTab has run. Before that it is 0, so showAvailableVehicles
	 * keeps only level-0 vehicles and none of its tab fallbacks fire.
	 */
	private int mActiveTab;
	/**
	 * The last non-empty list passed to showAvailableVehicles. The row click listener and
	 * setActiveTab read this field, so they always act on the latest list.
	 */
	private List<VehicleTypeData> mVehicles;
	/**
	 * Subset of mVehicles for the active level, rebuilt as a new list on every
	 * showAvailableVehicles call; the adapter shows this list.
	 */
	private List<VehicleTypeData> mShownVehicles;
	private RelativeLayout mTab1;
	private RelativeLayout mTab2;
	private RelativeLayout mTab3;
	private boolean mVisible ;

	private Context mContext;
	public VehiclePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater!=null){
			inflate(context, R.layout.b_vehiclepicker, this);

		}
		
		// Starts hidden; hide only changes visibility and mVisible, so calling it before the views
		// are looked up is harmless.
		hide();
		// Kept for the adapter's inflater and for reaching the host screen when a row is tapped.
		mContext = context;
		mList = (ListView)findViewById(R.id.vehicleTypesList);
		mTab1 = (RelativeLayout)findViewById(R.id.service1);
		mTab2 = (RelativeLayout)findViewById(R.id.service2);
		mTab3 = (RelativeLayout)findViewById(R.id.service3);
		mTab1.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));
		mTab2.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));
		mTab3.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));
		// Each tab click refilters through setActiveTab(int). Before any list has been shown
		// mVehicles is null, so showAvailableVehicles returns at once and only the tab selection
		// changes.
		mTab1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setActiveTab(1);
				
			}
		});
		
		mTab2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setActiveTab(2);
				
			}
		});
		
		mTab3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setActiveTab(3);
				
			}
		});
	}
	
	/**
	 * 
	 * @return the active Service Level Tab 
	 * 
	 */
	public int getActiveTab(){
		return mActiveTab;
	}
	/**
	 * Sets the current active Service Level
	 * @param tab
	 * 
	 */
	public void setActiveTab(int tab){
		setActiveTab(tab, true);
	}
	/**
	 * With showVehicles false only the selection state changes. A value other than 1 to 3 is
	 * stored, but all three tabs keep their old selected state.
	 */
	public void setActiveTab(int tab, boolean showVehicles){
		mActiveTab=tab;
		switch(mActiveTab){
		case 1:
			mTab1.setSelected(true);
			mTab2.setSelected(false);
			mTab3.setSelected(false);
			break;
		case 2:
			mTab1.setSelected(false);
			mTab2.setSelected(true);
			mTab3.setSelected(false);
			break;
		case 3:
			mTab1.setSelected(false);
			mTab2.setSelected(false);
			mTab3.setSelected(true);
			break;
		}
		// This re-enters showAvailableVehicles, which may call setActiveTab again when the new
		// level is empty. The calls nest until a level with vehicles is reached.
		if(showVehicles){
			showAvailableVehicles(mVehicles);
		}
		
	}
	/**
	 * Shows the current Service Levels Tab titles
	 * @param services
	 */
	public void showTabsLabels(List<String[]> services){
		// Labels change only when exactly three entries arrive; each label is the first string of
		// its array, upper-cased in the app locale.
		if(services.size()==3){
			UbiTextView service1 = (UbiTextView) findViewById(R.id.service1Text);
			UbiTextView service2 = (UbiTextView) findViewById(R.id.service2Text);
			UbiTextView service3 = (UbiTextView) findViewById(R.id.service3Text);
			service1.setText(services.get(0)[0].toUpperCase(LocaleUtils.getAppLocale()));
			service2.setText(services.get(1)[0].toUpperCase(LocaleUtils.getAppLocale()));
			service3.setText(services.get(2)[0].toUpperCase(LocaleUtils.getAppLocale()));
		}
	}
	
	/**
	 * Shows all the VehicleTypes currently active
	 * @param vehicles List of VehicleTypeData
	 */
	public void showAvailableVehicles(List<VehicleTypeData> vehicles){
		// A null or empty list leaves the stored list, adapter and visibility as they were.
		if (vehicles == null || vehicles.size() == 0)return;
		mVehicles = vehicles;
		final VehicleTypePickerAdapter adapter;
		mShownVehicles = new ArrayList<VehicleTypeData>();
		boolean Tab1Found=false;
		boolean Tab2Found=false;
		boolean Tab3Found=false;

		// One pass both collects the active level's vehicles and records which of levels 1 to 3
		// have any vehicle.
		for (int i = 0; i < vehicles.size(); i++) {
			if(vehicles.get(i).getServiceLevelId()==mActiveTab)mShownVehicles.add(vehicles.get(i));
			if(vehicles.get(i).getServiceLevelId()==1)Tab1Found=true;
			if(vehicles.get(i).getServiceLevelId()==2)Tab2Found=true;
			if(vehicles.get(i).getServiceLevelId()==3)Tab3Found=true;
		}
		
		if(!Tab1Found){
			mTab1.setVisibility(View.GONE);
			// The nested setActiveTab call refilters and may move the tab further. Refilling
			// afterwards uses the final mActiveTab. Example: only level 3 has vehicles and tab 1
			// is active. The nested calls end on 3, so this refill also keeps the level-3
			// vehicles.
			if(mActiveTab==1){
				setActiveTab(2);
				mShownVehicles.clear();
				for (int i = 0; i < vehicles.size(); i++) {
					if(vehicles.get(i).getServiceLevelId()==mActiveTab)mShownVehicles.add(vehicles.get(i));
				}
			}
		}else{
			mTab1.setVisibility(View.VISIBLE);
		}
		
		if(!Tab2Found){
			mTab2.setVisibility(View.GONE);
			// Same fallback for level 2, moving on to level 3.
			if(mActiveTab==2){
				setActiveTab(3);
				mShownVehicles.clear();
				for (int i = 0; i < vehicles.size(); i++) {
					if(vehicles.get(i).getServiceLevelId()==mActiveTab)mShownVehicles.add(vehicles.get(i));
				}
			}
		}else{
			mTab2.setVisibility(View.VISIBLE);
		}
		
		if(!Tab3Found){
			mTab3.setVisibility(View.GONE);
			// Back to 1 only when level 1 or 2 has vehicles; else 1 -> 2 -> 3 -> 1 would never end.
			if(mActiveTab==3 && (Tab1Found || Tab2Found)){
				setActiveTab(1);
				mShownVehicles.clear();
				for (int i = 0; i < vehicles.size(); i++) {
					if(vehicles.get(i).getServiceLevelId()==mActiveTab)mShownVehicles.add(vehicles.get(i));
				}
			}
		}else{
			mTab3.setVisibility(View.VISIBLE);
		}
	
		// The adapter holds the mShownVehicles list itself, so the selection changes below show up
		// after notifyDataSetChanged.
		adapter = new VehicleTypePickerAdapter(mContext, mShownVehicles);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Clearing the full list first drops a selection made under another tab. Then only
				// the shown item at the tapped position is marked; position 1 marks the second
				// vehicle of the active level.
				for (int i = 0; i < mVehicles.size(); i++) {
					mVehicles.get(i).setSelected(false);
				}
				for (int i = 0; i < mShownVehicles.size(); i++) {
					if(i==position)mShownVehicles.get(i).setSelected(true);
				}
				adapter.notifyDataSetChanged();
				// Only these two host types are told to close the picker; under any other context
				// it stays visible.
				if(mContext instanceof Map){
					((Map)mContext).hideVehiclePicker();
				}else if(mContext instanceof Summary){
					((Summary)mContext).hideVehiclePicker();
				}
			}
			
		});
		
		show();
		
	
	}
	
	/**
	 * Builds one row per vehicle in the given list; item ids are just positions.
	 */
	private class VehicleTypePickerAdapter extends BaseAdapter {
		private Context context;
		private List<VehicleTypeData> mItems;
		
		public VehicleTypePickerAdapter(Context context, List<VehicleTypeData> items){
			this.mItems = items;
			this.context = context;
		}
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int location) {
			return location;
		}

		@Override
		public View getView(int position, View view, ViewGroup vg) {
			try{			
				// Reuses the recycled row when given one and inflates a new one without a parent
				// otherwise.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 view = inflater.inflate(R.layout.b_vehicletype_row, null);
				}
	
				VehicleTypeData vT = (VehicleTypeData) this.getItem(position);
	
				UbiTextView small = (UbiTextView) view.findViewById(R.id.smallLug);
				UbiTextView large = (UbiTextView) view.findViewById(R.id.largeLug);
				UbiTextView pass = (UbiTextView) view.findViewById(R.id.pass);
				UbiTextView name = (UbiTextView) view
						.findViewById(R.id.vehicleName);
				UbiTextView estimate = (UbiTextView) view
						.findViewById(R.id.vehicleTime);
	
				ImageView vehicle = (ImageView) view
						.findViewById(R.id.vehicleIcon);
				ImageView tick = (ImageView) view
						.findViewById(R.id.tickIcon);
				ImageView smallI = (ImageView) view.findViewById(R.id.smallLugIcon);
				ImageView largeI = (ImageView) view.findViewById(R.id.largeLugIcon);
				ImageView passI = (ImageView) view.findViewById(R.id.passIcon);
				
				// Both colours start equal. When MellabexLib.is118() is true both become black,
				// and the selected row also gets a pressed-colour background instead of a
				// transparent one.
				int color1 =DynamicColors.getDarkerTextColor(getResources());
				int colorSelected =DynamicColors.getDarkerTextColor(getResources());
				if(MellabexLib.is118()){
					color1 = getResources().getColor(R.color.black);
					colorSelected = getResources().getColor(R.color.black);
					if(vT.isSelected()){
						view.setBackgroundColor(getResources().getColor(R.color.button_pressed));	
					}else{
						view.setBackgroundColor(getResources().getColor(R.color.transparent));
					}
				}
				if (vT != null) {
	
					// Both branches set the same icons; they differ only in text colour and tick
					// visibility. INVISIBLE keeps the tick's space, so rows stay aligned.
					if (vT.isSelected()){
						smallI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						largeI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						passI.setImageDrawable(getResources().getDrawable(R.drawable.man_black));
						tick.setImageDrawable(getResources().getDrawable(R.drawable.tick_black));
						small.setTextColor(colorSelected);
						large.setTextColor(colorSelected);
						pass.setTextColor(colorSelected);
						name.setTextColor(colorSelected);
						estimate.setTextColor(colorSelected);
						tick.setVisibility(View.VISIBLE);
	
					}
					else{
						smallI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						largeI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						passI.setImageDrawable(getResources().getDrawable(R.drawable.man_black));
						tick.setImageDrawable(getResources().getDrawable(R.drawable.tick_black));
						small.setTextColor(color1);
						large.setTextColor(color1);
						pass.setTextColor(color1);
						name.setTextColor(color1);
						estimate.setTextColor(color1);
						tick.setVisibility(View.INVISIBLE);
					}
	
					
					name.setText(vT.getName());
					pass.setText(Integer.toString(vT.getPassengersCapacity()));
					small.setText(Integer.toString(vT.getSmallLuggageCapacity()));
					large.setText(Integer.toString(vT.getLargeLuggageCapacity()));
					estimate.setText(vT.getNoticeFormatted(context));
					// The picture depends on capacity. More than 4 passengers gives the mpv icon,
					// otherwise more than 2 large bags gives estate, else saloon. Example: 4
					// passengers and 3 large bags gives estate.
					if (vT.getPassengersCapacity() > 4) {
						if (vT.isSelected())vehicle.setImageDrawable(getResources().getDrawable(R.drawable.mpv_black));
						else vehicle.setImageDrawable(getResources().getDrawable(R.drawable.mpv_black));
					} else {
						if (vT.getLargeLuggageCapacity() > 2) {
							if (vT.isSelected())vehicle.setImageDrawable(
									getResources().getDrawable(
											R.drawable.estate_black));
							else vehicle.setImageDrawable(
									getResources().getDrawable(
											R.drawable.estate_black));
						} else {
							if (vT.isSelected())vehicle.setImageDrawable(
									getResources().getDrawable(
											R.drawable.saloon_black));
							else vehicle
							.setImageDrawable(getResources().getDrawable(
									R.drawable.saloon_black));
						}
						
					}
				}
			}catch (Exception e) {
				// Any failure while filling the row is logged with its full stack trace, and the
				// row is still returned as far as it was filled.
				StackTraceElement[] stack = e.getStackTrace();
				String stackString = "";
				for (int i = 0; i < stack.length; i++)stackString += stack[i].toString()+"\n";
				Logger.LOG("UbiC/VehiclePicker", "getView: "+stackString);
			}
			return view;
		}
	
	}
	
	public ListView getListView(){
		return mList;
	}
	
	/**
	 * Each show also hides the tab row layout through hideServiceLevelsIfDisabled.
	 */
	public void show(){
		setVisibility(View.VISIBLE);
		mVisible = true;
		hideServiceLevelsIfDisabled();
	}
	public void hide(){
		setVisibility(View.GONE);
		mVisible = false;
	}
	
	/**
	 * Reflects only the last show or hide call, not visibility set by other means.
	 */
	public boolean isVisible(){
		return mVisible;
	}
	
	/**
	 * Hides the tab row layout every time, without checking any condition.
	 */
	private void hideServiceLevelsIfDisabled(){
			LinearLayout tabLl = (LinearLayout) findViewById(R.id.b_vehiclepicker_tab_ll);
			tabLl.setVisibility(View.GONE);
	}
}

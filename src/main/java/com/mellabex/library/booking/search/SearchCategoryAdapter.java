/*
 * Adapts a list of PlaceData into search result rows, choosing the icon and texts from the
 * category type given at construction. Each row sends three clicks to one
 * SearchCategorySelectionInterface. The favourite icon toggles and reports add or remove, the
 * delete icon reports remove, and the whole row reports selection. The adapter keeps the caller's
 * list reference as given, and getPlaces returns that same list.
 */
package com.mellabex.library.booking.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.iconviews.UbiDeleteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiFavouriteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiSearchIconView;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiLighterTextView;

import java.util.ArrayList;

public class SearchCategoryAdapter  extends BaseAdapter
{
	private ArrayList<PlaceData>			mCategories 	 			= null;
	private Context							mContext 		 			= null;
	private SearchCategorySelectionInterface			mOnSelectionResponseHandler = null;
/**
 * Selects the branch in getView; values outside 0 to 5 use the default branch, with a generic icon
 * and two address lines.
 */
private int                             mCategoryType               = 0;

	public SearchCategoryAdapter(Context ctx, int categoryType, ArrayList<PlaceData> categories, SearchCategorySelectionInterface responseListener)
	{
		this.mContext = ctx;
		this.mCategoryType = categoryType;
		this.mCategories = categories;
		this.mOnSelectionResponseHandler = responseListener;
	}

	@Override
	public int getCount() 
	{
		return mCategories.size();
	}

	@Override
	public PlaceData getItem(int position) 
	{
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The row position doubles as the id, so an id changes when items before it are added or
		// removed.
		return position;
	}
	
	public ArrayList<PlaceData> getPlaces()
	{
		return mCategories;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// convertView is returned only if inflation fails, because a fresh row is otherwise
		// inflated on every call.
		View	 		  v = convertView;
                    
        try
        {
	        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflating with a null parent means layout params from the row XML's root are not
	        // applied.
	        v =                                 vi.inflate(R.layout.b_searchresult_row, null);

	        v.setBackgroundDrawable(DynamicDrawables.getListSelectorShape(mContext.getResources()));
	
	        UbiDarkerTextView               title = (UbiDarkerTextView)v.findViewById(R.id.title);
	        UbiLighterTextView         description = (UbiLighterTextView)v.findViewById(R.id.description);
	        UbiSearchIconView                  icon = (UbiSearchIconView)v.findViewById(R.id.icon);
	        final UbiFavouriteIconView       favs = (UbiFavouriteIconView)v.findViewById(R.id.favIconV);
            final UbiDeleteIconView deleteFavs = (UbiDeleteIconView)v.findViewById(R.id.favDeleteIconV);
	        final PlaceData                       place = getItem(position);

            icon.setTextSize(30);

            // Category types: 0 my location, 1 favourites, 2 airports, 3 train stations, 4 places, 5 all places
            switch(mCategoryType)
            {
                // My-location row: fixed title, address as description, and both favourite
                // controls hidden; the visibility block below never shows favs again for this
                // type.
                case 0:
                    icon.setText(IconFontUtils.getMyLocation());
                    favs.setVisibility(View.INVISIBLE);
                    deleteFavs.setVisibility(View.INVISIBLE);
                    title.setText(mContext.getString(R.string.my_location));
                    if(place.getFullAddress()!=null)
                        description.setText(place.getFullAddress());

                    break;
                // Cases 1 to 4 differ only in the icon; a null address line leaves the inflated
                // view's text unchanged.
                case 1:
                    icon.setText(IconFontUtils.getMyPlaces());
                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());

                    break;
                case 2:
                    icon.setText(IconFontUtils.getPlane());

                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());

                    break;
                case 3:
                    icon.setText(IconFontUtils.getSearchTrainStation());
                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());

                    break;
                case 4:
                    icon.setText(IconFontUtils.getPlaces());
                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());

                    break;
                // In this mixed list the icon is picked per place id rather than per category
                // type.
                case 5:
                    // Ids of the landings and train station categories
                    if (place.getId()==672986283)
                        icon.setText(IconFontUtils.getPlane());
                    else if (place.getId()==-258814244)
                        icon.setText(IconFontUtils.getSearchTrainStation());
                    else
                        icon.setText(IconFontUtils.getPlaces());

                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());
                    break;
                default:
                    icon.setText(IconFontUtils.getPlaces());
                    if(place.getFullAddressLine1()!=null)
                        title.setText(place.getFullAddressLine1());
                    if(place.getFullAddressLine2()!=null)
                        description.setText(place.getFullAddressLine2());
                    break;
            }


            // -2 is the favourites item id
            if (place.getId()==-2 || place.isFavourite())
                favs.setON();
            else
                favs.setOFF();

                // Example: a logged-in user sees favs for type 2, while a logged-out user has it
                // hidden for every type.
                if (!Customer.isLoggedIn())
                    favs.setVisibility(View.INVISIBLE);
                else if (mCategoryType != 0)
                    favs.setVisibility(View.VISIBLE);

            // -3 is the home address item id
            if (place.getId()==-3)
            {
                icon.setText(IconFontUtils.getSearchHomeAddress());
                favs.setVisibility(View.INVISIBLE);
            }

            // Selection codes: 0 added, 1 deleted, 2 selected
            favs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // The icon is flipped before the handler is told, so the row shows the new
                    // state even if the handler does nothing; code 1 means removing, 0 means
                    // adding.
                    if (favs.isON())
                    {
                        favs.setOFF();
                        mOnSelectionResponseHandler.onSelection(1, place);
                    }
                    else
                    {
                        favs.setON();
                        mOnSelectionResponseHandler.onSelection(0, place);
                    }
                }
            });

            deleteFavs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Always reports removal, whatever state the favourite icon shows.
                    mOnSelectionResponseHandler.onSelection(1, place);
                }
            });

	        // The tag lets code holding only the row view get back its place.
	        v.setTag(place);
	
	        v.setOnClickListener(new View.OnClickListener() 
	        {
	        	@Override
	        	public void onClick(View v)
				{
					// Code 2 reports that the row itself was chosen.
					mOnSelectionResponseHandler.onSelection(2, place);
				}
	        });
        }
        catch(Exception e)
        {
        	// A failure partway through setup returns the partly bound row, or convertView if
        	// inflation itself failed.
        	Logger.LOG_E("SearchCategoryAdapter", e);
        }
                
        return v;
	}
}

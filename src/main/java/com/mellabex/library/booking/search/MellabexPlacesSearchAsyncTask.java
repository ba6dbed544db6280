/*
 * Searches the app's own places service for a free-text query near a reference location on a
 * background thread, then reports a status code and place list to a GoogleSearchResponseInterface.
 * doInBackground builds the GET URL and parses the JSON reply into place categories. It keeps only
 * the places of the first category. onPostExecute then passes the code and mSearchResults to
 * onComplete on the UI thread.
 */
package com.mellabex.library.booking.search;

import android.net.Uri;
import android.os.AsyncTask;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class requests address information based on the passed in search query
 *
 */
public class MellabexPlacesSearchAsyncTask extends AsyncTask<java.lang.Void, java.lang.Void, java.lang.Integer> 
{    
    private HttpGet                         mConnection = null;
    private PlaceData      mReferenceLocation  = null;
    private GoogleSearchResponseInterface   mResponseHandler = null;
    private String  	                    mSearchQuery = "";
    private boolean                         mIsPickup = true;
    /**
     * Stays null unless a search succeeds, so onComplete receives null for codes -1 and -2.
     */
    private ArrayList<PlaceData>  mSearchResults = null;

    public MellabexPlacesSearchAsyncTask(String searchQuery, PlaceData referenceLocation, boolean isPickup, GoogleSearchResponseInterface responseHandler)
    {
        this.mResponseHandler = responseHandler;
        this.mSearchQuery = searchQuery;
        this.mReferenceLocation = referenceLocation;
        this.mIsPickup = isPickup;
    }
    
    /**
     * Returns 0 when categories were parsed, -2 when the reply parsed but gave no categories, and
     * -1 for a non-200 status, an empty body or any exception.
     */
    @Override
    protected Integer doInBackground(java.lang.Void... point) 
    {
        try 
        {
            // Latitude and longitude are appended as plain double strings; a null
            // mReferenceLocation throws here and ends as -1 through the generic catch.
            String url = "https://api.taxi-app.example/resources/places/search/?q=" + Uri.encode(mSearchQuery)
                    +"&lat="+mReferenceLocation.getLatitude()
                    +"&long="+mReferenceLocation.getLongitude();

            MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);

            // Parse the result
            if(response.getStatusCode().intValue() == 200 && response.getContent() != null 
                    && !response.getContent().equals(""))
            {
            	Logger.LOG("RESPONSE", response.getContent());
            	
                JSONObject resultJSONObj = new JSONObject(response.getContent());
                
                List<PlaceCategoryData> categories = new ArrayList<PlaceCategoryData>();

                // The list that the method returns, not the one passed in, is what gets checked
                // and used below.
                categories = PlaceCategoryData.processMellaBexLocationsResult(categories,MellabexLib.app, resultJSONObj,false);

                // Only categories.get(0) is read, so places in further categories are dropped; if
                // that first category holds no places the result is still 0 with an empty list.
                if(categories!=null && categories.size()>0)
                {
                    // Correct filling in of address
                    mSearchResults = new ArrayList<PlaceData>(categories.get(0).getPlaces());
                    return 0;
                }
                else
                {
                    return -2;
                }
            }
            // Incorrect filling in of address
            else
            {
                Logger.LOG("UbiC/Search", "GetAddressForCoordinatesTask/code: " + response.getStatusCode());
                return -1;
            }
        }
        catch (JSONException e)
        {
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        }
        catch (IOException e)
        {
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        }
        catch(Exception e)
        {
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        }
        return -1;
    }
    
    @Override
    protected void onCancelled() 
    {
        if (this.mConnection != null)
        {
        	// Stop the connection
            this.mConnection.abort();
        }
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        // Runs on the UI thread; the list may be null when result is not 0.
        mResponseHandler.onComplete(result, mSearchResults);
    }
}

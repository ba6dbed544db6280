/*
 * Runs a geocoding address search off the UI thread and hands the outcome to a
 * GoogleSearchResponseInterface on the UI thread. doInBackground calls
 * doGoogleRequestForSearchingAddress. That method first sends a keyless request and, while
 * isSearchResponseSuccessful rejects the reply, retries with keyed requests up to
 * GoogleGetAddressNetworkCommand.getNumOfKeys() times. The parsed places go into mSearchResults
 * and are passed with a status code to onComplete in onPostExecute. mConnection is set to each
 * request just before it is executed, so onCancelled aborts the most recent one.
 */
package com.mellabex.library.booking.search;

import android.net.Uri;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.GoogleGetAddressNetworkCommand;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAddressSearchAsyncTask extends AsyncTask<Boolean, Integer, Integer>
{
	/**
	 * Latest request built. It is set on the worker thread and read by onCancelled to abort it.
	 */
	private HttpGet       mConnection = null;
	private String        mQueryForSearch = "";
	/**
	 * Starts empty and is replaced only on success, so the handler receives an empty list, not
	 * null, for codes -1 and -2.
	 */
	private ArrayList<PlaceData>             mSearchResults = new ArrayList<PlaceData>();
    private GoogleSearchResponseInterface    mSearchResponseHandler = null;
    /**
     * Centre of the bounds box that both URL builders put around the search; both builders
     * dereference it.
     */
    private PlaceData mReferenceLocation = null;
	
	public GoogleAddressSearchAsyncTask(String queryToSearch, PlaceData referenceLocation, GoogleSearchResponseInterface responseHandler)
	{
            mQueryForSearch = queryToSearch;
            mSearchResponseHandler = responseHandler;
            mReferenceLocation = referenceLocation;
	}
	
	/**
	 * Returns 0 when at least one place was parsed, -2 when the reply parsed but held no places,
	 * and -1 for a non-200 status, an empty body or any exception; the Boolean arguments are not
	 * read.
	 */
	@Override
	protected Integer doInBackground(Boolean... search) 
	{
            // Parse the result
            try
            {
                GoogleSearchResult response = doGoogleRequestForSearchingAddress(mQueryForSearch);

                int    status = response.getStatusCode();
                String content = response.getContent();

                Logger.LOG("DEBUG", "search: "+mQueryForSearch+" , status = " + status + ", response: " + content);

                // Example: status 200 with a non-empty body goes on to parsing, while status 403,
                // or 200 with an empty body, falls through to return -1.
                if (status == 200 && content != null && !content.equals(""))
                {
                    List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(new JSONObject(content),false);

                    // The parsed list is copied into mSearchResults only when it is non-empty,
                    // leaving the empty default otherwise.
                    if(listPlaces.size()>0)
                    {
                        // Correct Address
                        mSearchResults = new ArrayList<PlaceData>(listPlaces);
                        return 0;
                    }
                    else
                    {
                        return -2;
                    }
                }
                else
                    Logger.LOG("UbiC/Search", "DoGoogleSearchTask/code: " + status);
            }
            catch(IOException e)
            {
                Logger.LOG("UbiC/Search", "DoGoogleSearchTask" + e.toString());
            }
            catch(Exception e)
            {
                // Any other failure, such as a JSONException from parsing, is logged and also ends
                // as -1.
                Logger.LOG("UbiC/Search", "DoGoogleSearchTask" + e.toString());
            }

            // Incorrect Address
            return -1;
	}
	
	@Override
    protected void onCancelled() 
	{
		// Null until the first request is built, so cancelling before then has nothing to abort.
		if (this.mConnection != null)		
			this.mConnection.abort();		
	}
	
    @Override
    protected void onPostExecute(Integer result)
    {
        // Runs on the UI thread after doInBackground; AsyncTask does not call it when the task was
        // cancelled.
        mSearchResponseHandler.onComplete(result, mSearchResults);
    }

    /** Checks Google geocode response for validity.
     * Only an empty result list together with an error message counts as a failure.
     */
    private boolean isSearchResponseSuccessful(GoogleSearchResult result)
    {
        boolean                     success = false;
        int status = result.getStatusCode();

        // A non-200 status returns false, which makes the caller retry with a key.
        if (status == 200)
        {
            String content = result.getContent();

            if (status == 200 && content != null && !content.equalsIgnoreCase(""))
            {
                try
                {
                    JSONObject resultObj = new JSONObject(content);
                    JSONArray results = resultObj.getJSONArray("results");
                    // getString throws when the reply has no error_message key; the catch then
                    // lets execution reach success = true, so a reply without that key is accepted
                    // even with no results.
                    String errorMessage = resultObj.getString("error_message");

                    // Example: {"results":[],"error_message":"x"} returns false, while a non-empty
                    // results array is accepted whatever error_message holds.
                    if (results!= null && results.length() == 0 && errorMessage!=null && errorMessage.length()>0)
                        return success;
                }

                catch (JSONException e)
                {
                    Logger.LOG_E("Search/isSearchResponseSuccessful", e);
                }
            }
            success = true;
        }
        return success;
    }

    /** Runs Google geocode web service, retrying with API keys while the response is not successful
     * @param queryForSearch address to search for
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    private GoogleSearchResult doGoogleRequestForSearchingAddress(String queryForSearch) throws ClientProtocolException, IOException, JSONException
    {
            HttpClient	 	client = new DefaultHttpClient();
            HttpGet 		connect = null;
            HttpResponse	response = null;
            GoogleSearchResult result = null;

        // The keyless request always goes first; keyed requests are made only if its reply is
        // rejected.
        connect = doFreeGoogleRequestForSearchingAddress(queryForSearch);
        mConnection = connect;
        response = client.execute(connect);
        result = new GoogleSearchResult(response);

        int numOfTry = 0;
        // With getNumOfKeys() = 3, at most four requests are sent, one keyless and three keyed,
        // and the last reply is returned whether or not it passed the check.
        while (numOfTry<GoogleGetAddressNetworkCommand.getNumOfKeys() && !isSearchResponseSuccessful(result))
        {
            numOfTry++;

            // Each retry builds a new URL carrying a key from getRandomServerKey and the country
            // filter.
            connect = doGoogleRequestForSearchingAddressUsingApiKey(queryForSearch);
            mConnection = connect;
            response = client.execute(connect);
            result = new GoogleSearchResult(response);
        }

        return result;
    }

    /**
     * Gets the google request for searching address using an API KEY, restricted to the configured country
     */
    private HttpGet doGoogleRequestForSearchingAddressUsingApiKey(String queryForSearch)
    {
        // Bounds box of +/-0.1 degrees around the reference location
        double northLimit = mReferenceLocation.getLatitude()-0.1;
        double eastLimit = mReferenceLocation.getLongitude()-0.1;
        double southLimit = mReferenceLocation.getLatitude()+0.1;
        double westLimit = mReferenceLocation.getLongitude()+0.1;

        // The query is Uri.encode'd, and bounds go out as two lat,lng pairs joined by an encoded
        // pipe; a reference of 10.0, 20.0 gives bounds=9.9,19.9%7C10.1,20.1.
        String url =  "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(queryForSearch)
                + "&bounds=" + (northLimit)
                + ","        + (eastLimit)
                + Uri.encode("|")
                + (southLimit)
                + ","        + (westLimit)
                + "&sensor=true"
                + "&oe=utf8"
                + "&language="+MellabexLib.app.getString(R.string.language_code)
                + "&key="+ GoogleGetAddressNetworkCommand.getRandomServerKey();

        // Unlike the keyless request, this one limits results to the country in
        // R.string.country_code.
        String countryComponent = MellabexLib.app.getString(R.string.country_code);
        url += "&components=country:"+countryComponent;
        HttpGet connect = new HttpGet(url);


        return connect;
    }

    /**
     * Gets the google request for searching address without using an API KEY (free API)
     */
    private HttpGet doFreeGoogleRequestForSearchingAddress(String queryForSearch)
    {

        // Bounds box of +/-0.1 degrees around the reference location
        double northLimit = mReferenceLocation.getLatitude()-0.1;
        double eastLimit = mReferenceLocation.getLongitude()-0.1;
        double southLimit = mReferenceLocation.getLatitude()+0.1;
        double westLimit = mReferenceLocation.getLongitude()+0.1;

        // Same URL as the keyed builder minus the key and the country component, so results are
        // not limited to one country.
        String url =  "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(queryForSearch)
                + "&bounds=" + (northLimit)
                + ","        + (eastLimit)
                + Uri.encode("|")
                + (southLimit)
                + ","        + (westLimit)
                + "&sensor=true"
                + "&oe=utf8"
                + "&language="+MellabexLib.app.getString(R.string.language_code);

        HttpGet connect = new HttpGet(url);


        return connect;
    }
}

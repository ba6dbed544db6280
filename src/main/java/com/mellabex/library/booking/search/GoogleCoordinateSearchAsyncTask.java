/*
 * Reverse-geocodes the coordinates of one PlaceData on a background thread. doInBackground builds
 * the request, keeps it in mConnection, and turns the response into a list plus a status code.
 * onPostExecute then passes both to the handler on the UI thread. If the task is cancelled,
 * onCancelled aborts the same request, and AsyncTask skips onPostExecute, so the handler is not
 * called.
 */
package com.mellabex.library.booking.search;

import android.os.AsyncTask;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Looks up the addresses at a place's coordinates (Google reverse geocoding) and reports them as
 * GoogleAddressSearchAsyncTask does: 0 with the places, -2 when there are none, -1 on failure.
 */
public class GoogleCoordinateSearchAsyncTask extends AsyncTask<Void, Integer, Integer>
{
	/**
	 * The request is kept here so that onCancelled, running on the UI thread, can abort it while
	 * it is in flight.
	 */
	private HttpGet mConnection = null;
	private PlaceData mPlace = null;
	private ArrayList<PlaceData> mSearchResults = new ArrayList<PlaceData>();
	private GoogleSearchResponseInterface mSearchResponseHandler = null;

	public GoogleCoordinateSearchAsyncTask(PlaceData place, GoogleSearchResponseInterface responseHandler)
	{
		mPlace = place;
		mSearchResponseHandler = responseHandler;
	}

	@Override
	protected Integer doInBackground(Void... search)
	{
		HttpClient client = null;
		try
		{
			// The latitude and longitude are appended exactly as PlaceData returns them, and the
			// language comes from the app's language_code string.
			String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + mPlace.getLatitude() + "," + mPlace.getLongitude()
					+ "&sensor=true"
					+ "&oe=utf8"
					+ "&language=" + MellabexLib.app.getString(R.string.language_code);
			mConnection = new HttpGet(url);
			client = new DefaultHttpClient();
			GoogleSearchResult response = new GoogleSearchResult(client.execute(mConnection));

			int status = response.getStatusCode();
			String content = response.getContent();
			Logger.LOG("UbiC/Search", "DoGoogleCoordinateSearchTask: status = " + status + ", response: " + content);

			// Any status other than 200, or an empty body, skips this block and the method returns
			// -1, the same as an exception.
			if (status == 200 && content != null && !content.equals(""))
			{
				List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(new JSONObject(content), false);
				if (listPlaces.size() > 0)
				{
					// mSearchResults keeps its initial empty list unless places were found, so the
					// handler never receives null.
					mSearchResults = new ArrayList<PlaceData>(listPlaces);
					return 0;
				}
				return -2;
			}
		}
		catch (Exception e)
		{
			Logger.LOG("UbiC/Search", "DoGoogleCoordinateSearchTask" + e.toString());
		}
		finally
		{
			// The connection manager is shut down whether the call succeeded, returned early or
			// threw.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return -1;
	}

	@Override
	protected void onCancelled()
	{
		if (mConnection != null)
			mConnection.abort();
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Status -1 or -2 arrives with the empty list.
		mSearchResponseHandler.onComplete(result, mSearchResults);
	}
}

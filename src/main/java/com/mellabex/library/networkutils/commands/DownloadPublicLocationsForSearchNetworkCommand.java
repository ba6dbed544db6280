package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.MellabexServerCommunications;

/**
 * Downloads the public places (airports, stations, ...) near a point into the cache, then sends
 * the broadcast "com.mellabex.library.broadcast.publicplacesupdated" that the search screen
 * listens for. The point is the optional LatLng argument, or else the current location. The
 * handler may be null; when given it gets STATUS_SUCCESSFUL once the broadcast is sent.
 */
public class DownloadPublicLocationsForSearchNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_SUCCESSFUL = 1;
	public static final String BROADCAST_PUBLIC_PLACES_UPDATED = "com.mellabex.library.broadcast.publicplacesupdated";

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	private LatLng mLocation = null;

	public DownloadPublicLocationsForSearchNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		// The application context outlives a screen that closes right after the call.
		this.mContext = inContext.getApplicationContext();
		this.mResponseHandler = withReturnResponseHandler;
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0) && (andArgsIfAny[0] != null)) {
			this.mLocation = (LatLng) andArgsIfAny[0];
		} else {
			this.mLocation = new LatLng(MyLocation.getLocationLat(), MyLocation.getLocationLong());
		}
		AsyncTaskExecutor.execute(new DownloadPublicLocationsTask());
	}

	private class DownloadPublicLocationsTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			MellabexServerCommunications.downloadPublicPlacesAndSaveIt(mContext, mLocation);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mContext.sendBroadcast(new Intent(BROADCAST_PUBLIC_PLACES_UPDATED));
			if (mResponseHandler != null) {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL);
			}
		}
	}
}

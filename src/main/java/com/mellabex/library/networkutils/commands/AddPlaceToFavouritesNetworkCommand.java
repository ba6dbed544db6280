package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.MellabexServerCommunications;

/**
 * Adds a place to the customer's favourites on the server, or removes it. Arguments: the place and
 * a Boolean, true to add. A handler, when given, gets STATUS_SUCCESSFUL or STATUS_FAILED.
 */
public class AddPlaceToFavouritesNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;

	private NetworkCommandResponseInterface mResponseHandler = null;
	private PlaceData mPlace = null;
	private boolean mAdd = true;

	public AddPlaceToFavouritesNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mResponseHandler = withReturnResponseHandler;
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 1)) {
			this.mPlace = (PlaceData) andArgsIfAny[0];
			this.mAdd = (Boolean) andArgsIfAny[1];
			AsyncTaskExecutor.execute(new SaveFavouritePlaceTask());
		}
	}

	private class SaveFavouritePlaceTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Logged-out customers and failures give false.
			return MellabexServerCommunications.saveFavouitePlace(mPlace, mAdd);
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			if (mResponseHandler != null) {
				mResponseHandler.onNetworkCommandCompletedExecution(saved ? STATUS_SUCCESSFUL : STATUS_FAILED);
			}
		}
	}
}

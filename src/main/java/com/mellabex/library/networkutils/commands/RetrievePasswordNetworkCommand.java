/*
 * Asks the server to send a password reminder for an email address or phone number. execute stores
 * the context, handler and user name, and starts DoRequestPasswordTask only when the name is
 * non-empty. On a background thread, requestPasswordASync performs a GET and turns the outcome
 * into a two-element array holding a dialog title and a message. onPostExecute treats the array as
 * a failure when its title equals the error string. Failures go straight to the handler with
 * STATUS_FAILED and the message; success first shows a non-cancellable dialog and reports to the
 * handler once the user answers it.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class RetrievePasswordNetworkCommand implements NetworkCommandInterface
{
	// STATUS
	public static final int STATUS_SUCCESSFUL                   = 1;
	public static final int STATUS_FAILED                       = 0;
	
	private Context mContext = null;
	/**
	 * Set by execute and read later by the task on the UI thread in onPostExecute.
	 */
	private	NetworkCommandResponseInterface mResponseHandler = null;
		
	// email address or phone number
	private	String	 mUserName  = "";


	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object ... andArgsIfAny)
	{
		mContext            = inContext;
		mResponseHandler    = withReturnResponseHandler;

		// Only the first argument is read. A null, missing or empty name starts nothing, and the
		// handler is then never called.
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0))
		{
			mUserName = (String)andArgsIfAny[0];
			if (mUserName != null && !mUserName.equalsIgnoreCase(""))
			{
				// execute request password asynchronous task now
				AsyncTaskExecutor.execute(new DoRequestPasswordTask(), new Void[0]);
			}
		}
	}
	
	
	/**
	 * Exceptions raised inside the request are caught here and turned into a {title, message}
	 * pair. The title equals R.string.error exactly when the request failed, which is the test
	 * onPostExecute relies on.
	 */
	private String[] requestPasswordASync(String username)
	{
		// Default pair; every branch below replaces both elements.
		String[]response = {mContext.getString(R.string.error), "Unknown Error"};
        try
        {
        	// The user name is URL-encoded as UTF-8, so for example a+b@c is sent as a%2Bb%40c;
        	// resetCode is always true.
        	String urlExt = "https://api.rideservice.example/resources/auth/sendPasswordReminder/" + "?" + "username" + "=" + URLEncoder.encode(username, "UTF-8") + "&" + "resetCode" +"=" + "true";
        	MyHttpResponse res = HTTPUtils.doHTTPGetRequest(urlExt);
        	Logger.LOG("status code for request password", "is " +res.getStatusCode());
            if (res.getStatusCode() == 200)
			{
				// An @ marks the name as an email address, so the message says the reminder went
				// by email; otherwise it is treated as a phone number and the message says SMS.
				// Both cases share the same title and trailing text.
				if (mUserName.contains("@"))
				{
					response[0] = mContext.getString(R.string.retreivePasswordScreenMessageTitle);
					response[1] = mContext.getString(R.string.retreivePasswordScreenMessage1) + " " + mContext.getString(R.string.email) + " " +PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenMessage2_format);
				}
				else
				{
					response[0] = mContext.getString(R.string.retreivePasswordScreenMessageTitle);
					response[1] = mContext.getString(R.string.retreivePasswordScreenMessage1) + " " + mContext.getString(R.string.sms) + " " + PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenMessage2_format);
				}
			}
            else if (res.getStatusCode() == 404)
            {
            	// Get the string part
            	String content = res.getContent();
            	String contentShow = "";
            	if( content!= null && !content.equals(""))
                {
                	// Make JSON object from it
                	JSONObject json = new JSONObject(content);
                	if (json.has("text"))
                	{
                		contentShow = json.getString("text");
                	}
                }
            	response[0] = mContext.getString(R.string.error);
    			response[1] = contentShow;
            }
            else
			{
				response[0] = mContext.getString(R.string.error);
				response[1] = mContext.getString(R.string.retreivePasswordError);
			}
        }
        catch(UnknownHostException | SocketException e)
    	{
    		response[0] = mContext.getString(R.string.error);
			response[1] = mContext.getString(R.string.err_no_connection);
    	}
        catch(Exception e)
		{
        	// Any other failure is reported through SystemReport and shown as the generic
        	// retrieval error.
        	new SystemReport(mContext, e, "LoginRegister",SystemReport.SEVERE);
			response[0] = mContext.getString(R.string.error);
			response[1] = mContext.getString(R.string.retreivePasswordError);
		}
		return  response;
	}
	
	
	private class DoRequestPasswordTask extends AsyncTask<Void, Integer, String[]>
	{
		MyProgressDialog myProgressDialog = null;
		
		
		@Override
        protected void onPreExecute()
		{
			myProgressDialog = new MyProgressDialog(mContext);
			myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
			myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_request_password));
		}
		
		@Override
        protected String[] doInBackground(Void ... username)
        {
			String[]response = {mContext.getString(R.string.error), "Unknown Error"};
			try
			{
				// requestPasswordASync catches the exceptions from its own request, so this catch
				// is an outer guard that still yields an error pair.
				response = requestPasswordASync(mUserName);
			}
			catch (Exception e)
			{
				new SystemReport(mContext, e, "LoginRegister",SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				response[0] = mContext.getString(R.string.error);
				response[1] = mContext.getString(R.string.retreivePasswordError);
			}
        	return response;
        }
        
	    @Override
        protected void onPostExecute(String[] result)
		{
            // Dismissal has its own try, so a failure there does not stop the result from reaching
            // the handler.
            try
	    	{
                myProgressDialog.dismiss();
	    	}
	    	catch (Exception e)
			{
				Logger.LOG("ERROR", e.toString());
			}
	    	
	    	// Failure is detected by comparing the title, so a success title must never equal the
	    	// error string.
	    	if (result[0].equals(mContext.getString(R.string.error)))
	    	{
	    		// The failure message is passed along with STATUS_FAILED so the caller can show
	    		// it; after a 404 it may be empty.
	    		mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, result[1]);
	    	}
	    	else
	    	{
	    		// On success the handler is told only after the user responds. Confirming gives
	    		// STATUS_SUCCESSFUL and cancelling gives STATUS_FAILED, in both cases without a
	    		// message.
	    		DialogUtils.showNonCancellableMessageDialog(mContext, result[0], result[1], new DialogResponseHandlerInterface()
																					 		{
																								@Override
																								public void onConfirmationSelection(Object arg)
																								{
																								    mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL);
																									
																								}
																								
																								@Override
																								public void onCancellationSelection()
																								{
																									mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED);
																								}
																					 		}
	                                                    );
	    	}
        }
	}
}

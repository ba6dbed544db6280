/*
 * Registers a new customer account. execute stores the caller's context, response handler and five
 * string arguments in fields, then starts DoRegisterTask. The task shows a progress dialog on the
 * UI thread, calls registerASync on a background thread to POST the details as JSON, and gets back
 * the HTTP status code, which onPostExecute maps to an outcome. Only a 201 status reaches the
 * response handler, with STATUS_SUCCESSFUL; every other outcome is shown to the user as an error
 * dialog instead.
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
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONObject;

public class RegisterUserNetworkCommand implements NetworkCommandInterface
{
	// STATUS
	public static final int STATUS_SUCCESSFUL                     = 1;  
	public static final int STATUS_FAILED                       = 0;
	
	/**
	 * Kept in fields because the inner task reads them after execute has returned, in onPreExecute
	 * and onPostExecute.
	 */
	private Context                           mContext                     = null;
	private NetworkCommandResponseInterface   mResponseInterface           = null;

	/**
	 * Request values filled by execute and read by registerASync on the background thread; they
	 * stay empty strings until execute receives arguments.
	 */
	private String mMobileNumber = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mEmail = "";
	private String mPassword = "";
	

	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object ... andArgsIfAny) 
	{
		mContext             = inContext;
		mResponseInterface   = withReturnResponseHandler;
		
		// Arguments are read as five Strings in the order mobile number, first name, last name,
		// email, password. With null or empty arguments nothing is started and the handler is
		// never called.
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0)) 
		{
			mMobileNumber = (String)andArgsIfAny[0];
			mFirstName = (String)andArgsIfAny[1];
			mLastName = (String)andArgsIfAny[2];
			mEmail = (String)andArgsIfAny[3];
			mPassword = (String)andArgsIfAny[4];
			
			// Execute Registration ASync Task
			AsyncTaskExecutor.execute(new DoRegisterTask(), new Void[0]);
		}
	}
	
	/**
	 * Returns the raw HTTP status code and lets exceptions propagate, so doInBackground can map
	 * them onto the codes that onPostExecute handles.
	 */
	private int registerASync() throws Exception
	{
		JSONObject jObj = new JSONObject();
		jObj.put("email", mEmail);
		jObj.put("firstName", mFirstName);
		jObj.put("lastName", mLastName);
		jObj.put("phoneNumber", mMobileNumber);
		jObj.put("password", mPassword);
		
		// the password is left out of the logged copy
		JSONObject logObj = new JSONObject(jObj.toString());
		logObj.remove("password");
		Logger.LOG("registration param", logObj.toString());
		Logger.LOG("URL", "https://api.rideservice.example/resources/customers/");
		Logger.LOG("REQ BODY", logObj.toString());
		MyHttpResponse result = HTTPUtils.doHTTPPostRequestLongTimeout("https://api.rideservice.example/resources/customers/", jObj.toString());
		return result.getStatusCode();
	}


    
	private class DoRegisterTask extends AsyncTask<Void, Integer, Integer>
	{
		private MyProgressDialog myProgressDialog = null;
		
		@Override
        protected void onPreExecute() 
		{
			myProgressDialog = new MyProgressDialog(mContext);
			myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
			myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_register));
		}
		
		
		@Override
        protected Integer doInBackground(Void ... afterRegistration) 
        {
			// Starts at 0, which onPostExecute treats like any unrecognised code and shows as the
			// general registration failure.
			Integer response = 0;
			
		try
		{
			response = registerASync();
	    }
		catch(IOException e)
		{
			response = 500; // I/O failures are reported as 500, shown as "no connection"
			Logger.LOG("ERROR", e.toString());
		}
	    catch (Exception e)
		{
	    	new SystemReport(mContext, e, "LoginRegister",SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
			// Non-I/O failures, such as JSON errors, are reported through SystemReport and mapped
			// to 404, which has no branch of its own and so ends in the general failure dialog.
			response = 404;
		}
	    return response;
        }
	
	    @Override
        protected void onPostExecute(Integer result) 
		{
	    	try
	    	{
	    		// Dismissed before any branch runs, so the progress dialog does not stay up behind
	    		// the result dialog.
	    		if(myProgressDialog != null)
	    		{
	    			myProgressDialog.dismiss();
	    		}
				// Only 201 counts as success and notifies the handler. 403 is shown as a duplicate
				// registration and 500 as no connection; any other code, e.g. 400 or 404, gets the
				// general failure message. None of the failure branches call the handler.
				if (result == 201)
				{
					// Send result to activity
			    	mResponseInterface.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL);
				}
				else if(result == 403)
				{
					String errMsg = PlaceHolderString.getString(mContext.getResources(), R.string.errRagistrationDuplicate_format);
					DialogUtils.showMessageDialog(mContext, mContext.getString(R.string.error), errMsg);
				}
				else if(result == 500)
				{
					DialogUtils.showMessageDialog(mContext, 
							                      mContext.getString(R.string.err_no_connection_title), 
							                      mContext.getString(R.string.err_no_connection));
				}
				else
				{
					DialogUtils.showMessageDialog(mContext, 
                                                  mContext.getString(R.string.error), 
                                                  mContext.getString(R.string.errRagistrationFail));
				}
	    	}
	    	catch (Exception e)
			{
				// Any exception while dismissing or showing dialogs is logged and otherwise
				// ignored.
				Logger.LOG("ERROR", e.toString());
			}
        }
	}
}

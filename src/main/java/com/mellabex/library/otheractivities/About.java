/*
 * Screen showing the publisher's about information. onCreate sets the layout and titles the action
 * bar with the about label plus the configured company name. initUI then wires the views: a terms
 * button opening Terms, a contact button that composes an email to the company on a new thread,
 * the company description and the version text. mActive tracks whether the screen is between
 * onResume and onPause, so a mail error posted back to the main thread shows a dialog only while
 * the screen is in front.
 */
package com.mellabex.library.otheractivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class About extends UbiActivity 
{
    /**
     * Written in onResume and onPause and read in the Runnable that showMessage posts to the main
     * looper.
     */
    private boolean mActive = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
	    getWindow().setWindowAnimations(0);
        setContentView(R.layout.ubi_about);
        setActionBarTitle(getAboutText());
	    initUI();
    }
	
	@Override
    protected void onResume()
    {
      super.onResume();
      mActive = true;
      UbiAnalytics.getInstance().trackScreen("About");
    }
    
	@Override
    protected void onPause()
    {
      super.onPause();
      mActive = false;
    }
	
	@Override
    public void onBackPressed()
    {
		super.onBackPressed();
	    setResult(RESULT_CANCELED);
	    finish();
    }
	
	private String getAboutText()
	{
		String companyName = ApplicationConfiguration.getInstance().getPublisher().getCompanyName();
		// A null or empty company name gives the about label alone; otherwise the name is appended
		// after a space.
		if (companyName != null && !companyName.equalsIgnoreCase(""))
	    {
			return getString(R.string.mv_about) + " " + companyName;
	    }
		else
		{
		    return getString(R.string.mv_about);
		}
	}

	private void initUI()
	{
		// Button 1
		UbiActionButton terms = (UbiActionButton)findViewById(R.id.btnTerms);
		terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Intent intent = new Intent(getBaseContext(), Terms.class);
				About.this.startActivity(intent);
            }
		});
		
		// Button 2
		UbiActionButton contact = (UbiActionButton)findViewById(R.id.btnContact);
		contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	// composeMail runs off the main thread; any error it hits is brought back to the
            	// main thread through showMessage.
            	new Thread(new Runnable() 
        		{
    			    public void run() 
    			    {
    				    composeMail();
    			   }
                }).start();
            }
		});

		// Text View
		UbiTextView aboutTV = (UbiTextView)findViewById(R.id.textview_about_description);
		String about = ApplicationConfiguration.getInstance().getPublisher().getCompanyAboutDescription();
		if (about != null && !about.equalsIgnoreCase(""))
		{
			// Replaces each two-character sequence of backslash and n in the configured
			// description with a real newline, so text stored with escaped line breaks shows on
			// separate lines.
			about = about.replaceAll("\\\\n", "\n");
			aboutTV.setText(about);
		}
		else
		{
		    aboutTV.setText("");
		}
		
		// Version TV
		UbiTextView versionTV = (UbiTextView)findViewById(R.id.ab_versionTV);
		versionTV.setText(PlaceHolderString.getString(getResources(), R.string.ab_version_format));

		
		// Callers pass menu_on=true to get the drawer button on the action bar; a missing extra
		// counts as false.
		if (getIntent().getBooleanExtra("menu_on", false))
		{
			super.enableMenuDrawerButtonOnActionBar();
		}
	}
	
	private void composeMail() 
	{
		try
		{
			// The recipient array holds only the configured company email.
			String [] recipients = {ApplicationConfiguration.getInstance().getPublisher().getCompanyEmail()};
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  PlaceHolderString.getString(getResources(),R.string.ab_email_subject_format));
	        // Html.fromHtml turns the two leading br tags into line breaks before the body text.
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<br><br>"+getResources().getString(R.string.ab_email_body)));
	        // The message/rfc822 type restricts the chooser to apps that handle email messages.
	        emailIntent.setType("message/rfc822");
	        startActivity(Intent.createChooser(emailIntent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));
		}
		catch (Exception e)
        {
			// Any failure is reported as a warning, logged, and shown to the user through
			// showMessage.
			new SystemReport(this, e, "About",SystemReport.WARNING);
            Logger.LOG("UbiC/About", "composeMail(): " + e.toString());
            showMessage(getResources().getString(R.string.b_su_emailing_error_title), getResources().getString(R.string.b_su_emailing_error_message));
        }
	}
	
	private void showMessage(final String title, final String message)
    {
	    // called from a worker thread, so post to the main thread
	    Handler h = new Handler(Looper.getMainLooper());
	 
	    h.post (new Runnable()
	    {
	        public void run()
	        {
	            // When the screen has paused, the dialog is skipped, so the error is only logged
	            // and reported.
	            if (mActive)
	            {
	                DialogUtils.showMessageDialog(About.this, title, message);
	            }
	        }
	    });
    }
}

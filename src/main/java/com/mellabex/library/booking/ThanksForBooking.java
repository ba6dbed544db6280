/*
 * Confirmation screen after a booking. The continue button, and any return from the activity
 * started with request code 0, finish this screen; unless the intent carried the registering
 * extra, they open the bookings list first. The referral container is shown only when the app
 * configuration enables referrals.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

public class ThanksForBooking extends UbiActivity
{
	/**
	 * Set when the intent has the registering extra; leaving then only finishes this screen
	 * instead of also opening the bookings list.
	 */
	private boolean mRegistering;
	private final int INVITE_FRIENDS = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_thanks_for_booking);

		if (getIntent().hasExtra(getString(R.string.b_tfbr_registering)))
		{
			mRegistering = true;
		}

		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Thanks for Booking");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == INVITE_FRIENDS)
		{
			if(!mRegistering)
			{
				Intent intent = new Intent(this,BookingsList.class);
				startActivity(intent);
				this.finish();
			}
			else
			{
				this.finish();
			}
		}
	}

	private void initUI()
	{
		UbiActionButton continu = (UbiActionButton) findViewById(R.id.continueB);
		continu.setOnClickListener(new View.OnClickListener()
		{
				@Override
			public void onClick(View v)
			{
				if(!mRegistering)
				{
					Intent intent = new Intent(ThanksForBooking.this, BookingsList.class);
					startActivity(intent);
					finish();
				}
				else
				{
					finish();
				}
			}
		});

		LinearLayout referrerFragmentContainer = (LinearLayout) findViewById(R.id.b_tfb_fragment_container);

		// Hardware acceleration is turned off for the container only when it is shown.
		if(!ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled())
		{
			referrerFragmentContainer.setVisibility(View.GONE);
		}
		else
		{
			referrerFragmentContainer.setVisibility(View.VISIBLE);
			UIUtils.disableHardwareAccelerationFor(referrerFragmentContainer);
		}
	}
}

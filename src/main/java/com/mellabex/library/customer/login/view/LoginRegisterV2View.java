package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

/**
 * The view helper for the Login/Sign in screen
 */

public class LoginRegisterV2View {

	/* The Activity context of the LoginRegisterV2View instance */
	private Activity mContext	= null;

	public LoginRegisterV2View(Context context) {
		
		// The context must be an Activity that also implements View.OnClickListener. Both casts
		// fail with ClassCastException otherwise.
		mContext = (Activity)context;
		
		initUI();
	}

	/**
	 * Initialize the User Interface.
	 */
	private void initUI() {
		// A single line drawable, 2 thick, in the colored text color, is shared as the background
		// of both separator lines.
		Drawable normalLine			= DynamicDrawables.createLine(DynamicColors.getColoredTextColor(mContext.getResources()), 2);
		DynamicDrawables.createLine(mContext.getResources().getColor(R.color.lightgray), 1);

		ImageView creatAccountLine	= (ImageView) mContext.findViewById(R.id.lr_create_account_colour_line_iv);
		creatAccountLine.setBackgroundDrawable(normalLine);

		ImageView alreadyMemberLine	= (ImageView) mContext.findViewById(R.id.lr_already_member_colour_line_iv);
		alreadyMemberLine.setBackgroundDrawable(normalLine);
		
		UbiActionButton loginButton = (UbiActionButton) mContext.findViewById(R.id.lr_login_b);
		loginButton.setOnClickListener((View.OnClickListener) mContext);
		
		UbiActionButton newCustomerButton = (UbiActionButton) mContext.findViewById(R.id.lr_new_customer_b);
		newCustomerButton.setOnClickListener((View.OnClickListener) mContext);
		
		LinearLayout facebookLogin = (LinearLayout) mContext.findViewById(R.id.lr_facebook_register_ll);
        // The Facebook panel is shown or hidden by the application configuration on every
        // construction.
        if(!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled()){
			facebookLogin.setVisibility(View.GONE); 
		} else {
			facebookLogin.setVisibility(View.VISIBLE);
		}

		// The listener is attached even when the panel is hidden. A GONE view receives no clicks.
		facebookLogin.setOnClickListener((View.OnClickListener) mContext);
	}

	/**
	 * It displays the progress bar to the user to indicate that the application
	 * is performing an action and the user need to wait
	 */
	public void showFacebookProgress() {
		((ProgressBar) mContext.findViewById(R.id.lr_facebook_pb)).setVisibility(View.VISIBLE);
	}

	/**
	 * It removes the displayed progress bar and enable again the interaction for
	 * the user.
	 */
	public void hideFacebookProgress() {
		((ProgressBar) mContext.findViewById(R.id.lr_facebook_pb)).setVisibility(View.GONE);
	}

}

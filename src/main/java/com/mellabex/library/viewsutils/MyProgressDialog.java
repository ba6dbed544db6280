/*
 * Shows a progress dialog with a custom layout coloured from app configuration. The constructor
 * creates and immediately shows a second, inner ProgressDialog, and this outer instance is never
 * shown itself. Title, message, isShowing, dismiss and cancellability are all applied to that
 * inner dialog.
 */
package com.mellabex.library.viewsutils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class MyProgressDialog extends ProgressDialog {
	private ProgressDialog mDialog;

	public MyProgressDialog(Context context) {
		super(context);
		// The arguments make the inner dialog indeterminate and cancelable, and it appears on
		// screen as soon as the object is constructed.
		mDialog = ProgressDialog.show(context, "", "", true, true);
		// The views found below come from this layout; if an id is missing, the lookup returns
		// null and the following call throws.
		mDialog.setContentView(R.layout.progress_dialog);
		RelativeLayout progressMainRL = (RelativeLayout) mDialog.findViewById(R.id.progressMainRL);
		progressMainRL.setBackgroundDrawable(DynamicDrawables.getProgressDialogTipBackground(context.getResources()));
		RelativeLayout headerRL = (RelativeLayout) mDialog.findViewById(R.id.headerRL);
		headerRL.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor(context.getResources()));
		UbiTextView titleTV = (UbiTextView) mDialog.findViewById(R.id.title);
		titleTV.setTextColor(DynamicColors.getNavigationBarIconColor(context.getResources()));
		UbiTextView messageTV = (UbiTextView) mDialog.findViewById(R.id.message);
		messageTV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor(context.getResources()));
	}

	/**
	 * This sets the layout's own title view rather than calling setTitle, so any title set through
	 * the ProgressDialog API is never seen.
	 */
	public void showTitle(String title) {
		UbiTextView titleTV = (UbiTextView) mDialog.findViewById(R.id.title);
		titleTV.setText(title);
	}

	public void showMessage(String message) {
		UbiTextView messageTV = (UbiTextView) mDialog.findViewById(R.id.message);
		messageTV.setText(message);
	}

	/**
	 * Only mDialog is ever shown, so it answers for this dialog.
	 */
	@Override
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	@Override
	public void dismiss() {
		// Any exception from dismissing is logged and swallowed, so callers need no guard; the
		// outer instance is left alone because it was never shown.
		try {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/MyProgressDialog", "dismiss: " + e.toString());
		}
	}

	/**
	 * Makes the dialog not cancellable
	 */
	public void setNotCancellable() {
		// Both instances are updated so that either one reports the same state, though only the
		// inner dialog's settings change what the user can do.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
	}

}

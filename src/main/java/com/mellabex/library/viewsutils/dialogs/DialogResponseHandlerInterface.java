package com.mellabex.library.viewsutils.dialogs;

/**
 * The answer to a dialog: confirmed, with the value the dialog collected (or null), or cancelled.
 */
public interface DialogResponseHandlerInterface {

	void onConfirmationSelection(Object value);

	void onCancellationSelection();
}

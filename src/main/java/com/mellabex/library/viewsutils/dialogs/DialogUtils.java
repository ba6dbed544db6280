/*
 * Builds and shows the app's modal dialogs through static helpers that share no state: each call
 * builds a new dialog, fills it, wires its buttons and shows it. Most helpers create a plain
 * Dialog from a layout resource, look up its views by id, paint the message area with the
 * configured dialog background colour, and stretch the window to full width. Button and cancel
 * handlers dismiss the dialog, then report through DialogResponseHandlerInterface. Confirmation
 * carries a payload (null, typed text or a Calendar), and cancellation carries none. The password
 * prompt uses an AlertDialog.Builder instead. Every helper except the date-time picker and the
 * password prompt wraps show() in a try, so a failure to display is ignored or logged and the
 * caller is not told.
 */
package com.mellabex.library.viewsutils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.views.ServiceLevelInfo;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.UbiDatePicker;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.UbiTimePicker;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The class has only static methods and no fields, so dialogs never share state; each call needs a
 * Context that can host a window, such as an Activity.
 */
public class DialogUtils {

    /**
     * A single-button notice with no callback. It keeps Dialog's default cancel behaviour, so a
     * back press also closes it, and the caller learns of neither.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.error_one_button);
        // The width fills the screen and the height follows the content. Called after
        // setContentView, so it applies to the inflated layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The casts assume error_one_button holds views of these exact types under these ids; a
        // different layout would throw ClassCastException or NullPointerException here, before the
        // dialog is shown.
        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(message);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        // The colour comes from the app's dynamic theme rather than the layout, so every helper
        // repeats this lookup against the scroll or layout view that wraps the message.
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(context.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // An exception from show(), for example when the Context can no longer host a window, is
        // swallowed; the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }

    }

    /**
     * The same one-button layout, but the user cannot leave without pressing the button, and the
     * handler is called without a null check, so callers must pass one.
     */
    public static void showNonCancellableMessageDialog(Context context, String title, String message,
                                                       final DialogResponseHandlerInterface withResponseHandler) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.error_one_button);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With cancelling off, the back key does not close the dialog, so the button is the only
        // user action that closes it and reaches the handler.
        dialog.setCancelable(false);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(message);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(context.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirmation carries no data here, so the payload is null; dismiss runs first,
                // so the handler runs after the dialog has been asked to close.
                withResponseHandler.onConfirmationSelection(null);
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }

    }

    /**
     * The one-button notice with an optional handler: both callbacks are null-checked, so passing
     * null behaves like the plain overload above.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         final DialogResponseHandlerInterface withResponseHandler) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.error_one_button);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(message);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(context.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (withResponseHandler != null) {
                    withResponseHandler.onConfirmationSelection(null);
                }

            }
        });

        // The back key routes to onCancellationSelection, so a caller can tell a pressed button
        // (confirmation) from a dismissal by back (cancellation).
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.dismiss();
                if (withResponseHandler != null) {
                    withResponseHandler.onCancellationSelection();
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }

    }

    /**
     * A yes/no dialog with the layout's default button titles. The handler must be non-null. The
     * "no" button and a back press both call onCancellationSelection, so the caller cannot tell
     * them apart.
     */
    public static void showTwoButtonDialog(Context usingContext, String withTitle, String withMessage,
                                           final DialogResponseHandlerInterface withResponseHandler) {

        final Dialog dialog = new Dialog(usingContext);
        dialog.setTitle(withTitle);
        dialog.setContentView(R.layout.error_two_buttons);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(withMessage);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(usingContext.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onConfirmationSelection(null);
            }
        });

        // This is the path for a back press; it reports the same cancellation as the "no" button.
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // Unlike the one-button helpers, a show() failure is written to the log, so it leaves
            // a trace for debugging but still does not reach the caller.
            Logger.LOG("UbiC/DialogUtils", "showTwoButtonDialog(): " + e.toString());
        }
    }

    /**
     * The yes/no dialog with caller-supplied button labels and a flag that controls whether the
     * back key can close it.
     */
    public static void showTwoButtonDialogWithCustomButtonTitles(Context usingContext,
                                                                 String withTitle,
                                                                 String withMessage,
                                                                 String leftButtonTitle,
                                                                 String rightButtonTitle,
                                                                 boolean isCancellable,
                                                                 final DialogResponseHandlerInterface withResponseHandler) {

        final Dialog dialog = new Dialog(usingContext);
        dialog.setTitle(withTitle);
        dialog.setContentView(R.layout.error_two_buttons);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(withMessage);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(usingContext.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
        // The left button keeps the cancellation role whatever label it gets, and the right button
        // keeps confirmation, so labels must match those roles.
        no.setText(leftButtonTitle);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setText(rightButtonTitle);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onConfirmationSelection(null);
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        // With isCancellable false, the back key is ignored and the cancel listener above never
        // fires, leaving the two buttons as the only way out.
        dialog.setCancelable(isCancellable);

        try {
            dialog.show();
        } catch (Exception e) {
            Logger.LOG("UbiC/DialogUtils", "showTwoButtonDialog(): " + e.toString());
        }
    }

    // when we want to customise the button titles
    public static void showTwoButtonDialogWithCustomButtonTitles(Context usingContext, String withTitle, String withMessage,
                                                                 String leftButtonTitle, String rightButtonTitle,
                                                                 final DialogResponseHandlerInterface withResponseHandler) {

        // Defaults isCancellable to true, so a back press closes the dialog and reports
        // onCancellationSelection.
        showTwoButtonDialogWithCustomButtonTitles(usingContext, withTitle, withMessage, leftButtonTitle, rightButtonTitle,
                true, withResponseHandler);
    }

    /**
     * A variant on the tall two-button layout. It sets no window size, so the dialog keeps its
     * default width. It registers no cancel listener, so a back press closes it without calling
     * the handler.
     */
    public static void showTwoTallButtonDialog(Context usingContext, String withTitle, String withMessage,
                                               String leftButtonTitle, String rightButtonTitle,
                                               final DialogResponseHandlerInterface withResponseHandler) {

        final Dialog dialog = new Dialog(usingContext);
        dialog.setTitle(withTitle);
        dialog.setContentView(R.layout.error_two_buttons_tall);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(withMessage);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(usingContext.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
        no.setText(leftButtonTitle);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setText(rightButtonTitle);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onConfirmationSelection(null);
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }

    }

    /**
     * A prompt for a voucher code with confirm and cancel buttons. The handler must be non-null.
     * There is no cancel listener, so a back press closes the dialog without any callback.
     */
    public static void showVoucherCodeDialog(Context context, String voucherCode,
                                             final DialogResponseHandlerInterface withResponseHandler) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getResources().getString(R.string.b_su_voucher));
        // Reuses the card-security-code layout: its first input is hidden and its second input,
        // code2, is shown for the voucher.
        dialog.setContentView(R.layout.p_card_cvv_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout contentBack = (LinearLayout) dialog.findViewById(R.id.mainLL);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(context.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiDialogTextView description = (UbiDialogTextView) dialog.findViewById(R.id.description);
        description.setText(context.getResources().getString(R.string.b_su_voucher_enter));

        UbiEditText code = (UbiEditText) dialog.findViewById(R.id.code);
        code.setVisibility(View.GONE);

        final UbiEditText code2 = (UbiEditText) dialog.findViewById(R.id.code2);
        code2.setVisibility(View.VISIBLE);

        // A null voucherCode leaves the field as the layout defines it; otherwise the field is
        // prefilled for editing.
        if (voucherCode != null) {
            code2.setText(voucherCode);
        }

        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                withResponseHandler.onCancellationSelection();
            }
        });

        // In this layout the confirm button's id is ok rather than yes, and its label is replaced
        // with the confirm string.
        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.ok);
        yes.setText(context.getResources().getString(R.string.confirm));
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The typed text is trimmed before it is handed over, so an entry of "  SPRING10 "
                // is passed as "SPRING10". An empty field gives an empty string, never null.
                withResponseHandler.onConfirmationSelection(code2.getText().toString().trim());
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }

    }

    /**
     * Shows a view that lists service levels, built in code rather than inflated. The list passed
     * in goes straight into that view. Any exception while building, filling or showing the dialog
     * is swallowed, and nothing appears.
     */
    public static void showServiceLevelInfoDialog(Context context, List<String[]> serviceLevelInfo) {
        try {
            final Dialog dialog = new Dialog(context);
            ServiceLevelInfo view = new ServiceLevelInfo(context);
            dialog.setContentView(view);
            dialog.setTitle(R.string.b_sli_title);
            view.setServiceLevelsInfo(serviceLevelInfo);
            view.getDoneButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // failures to build or show the dialog are ignored
        }

    }

    /**
     * Lets the user pick a pickup date and time, starting at forDate. Confirm is enabled only when
     * the chosen moment is no earlier than now plus defaultETAMinutes. The other button is either
     * a plain cancel or an ASAP choice, depending on a configured threshold.
     */
    public static void showDateTimerPicker(Date forDate, final int defaultETAMinutes, final Context inContext,
                                           final DialogResponseHandlerInterface withResponseHandler) {
        final Dialog dialog = new Dialog(inContext);
        dialog.setContentView(R.layout.b_timerpicker_v2);
        dialog.setTitle(inContext.getString(R.string.b_nb_timer_title));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout contentBack = (RelativeLayout) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(inContext.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        final UbiDatePicker datePicker = (UbiDatePicker) dialog.findViewById(R.id.b_timerpicker_datepicker);
        final UbiTimePicker timePicker = (UbiTimePicker) dialog.findViewById(R.id.b_timerpicker_timerpicker);

        // Both pickers start from the same Date, so the dialog opens showing forDate's day and
        // time.
        datePicker.setDate(forDate);
        timePicker.setTime(forDate);

        final UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // On confirm, the day comes from the date picker and the hour and minute from the
                // time picker, combined in a Calendar that uses the app's locale.
                Date selectedDate = datePicker.getDate();

                Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
                selectedCal.setTime(selectedDate);
                selectedCal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                selectedCal.set(Calendar.MINUTE, timePicker.getMinute());

                // The Calendar itself is the payload. Confirm rechecks nothing here: whether the
                // time is allowed is enforced only by the button's enabled state.
                withResponseHandler.onConfirmationSelection(selectedCal);
            }
        });
        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);

        // The threshold stays 0 if the configured text does not parse as a number.
        float minThresholdForAsap = 0;
        try {
            minThresholdForAsap = Float.parseFloat(ApplicationConfiguration.getInstance().getPublisher().getAsapThresholdMins());
        } catch (NumberFormatException e) {
        }
        // With a threshold of "15", an ETA of 20 gives a plain Cancel button. ETAs of 15 and 10
        // both give ASAP, because the test is strictly greater. With the fallback threshold of 0,
        // only an ETA of 0 or less gives ASAP.
        if (defaultETAMinutes > minThresholdForAsap) {  // ASAP is offered only if the ETA doesn't exceed the configured threshold
            // In this branch the button only closes the dialog; the handler hears nothing.
            no.setText(inContext.getString(R.string.cancel));
            no.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
        } else {
            // ASAP is reported through onCancellationSelection, so callers of this picker must
            // read cancellation as "book as soon as possible", not as an abort.
            no.setText(inContext.getString(R.string.b_nb_timer_asap));
            no.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    withResponseHandler.onCancellationSelection();
                }
            });
        }

        Calendar currentCal = Calendar.getInstance(LocaleUtils.getAppLocale());
        // Calendar is lenient by default, so overflowing minutes roll into the hour: at 10:50 with
        // an ETA of 20, minute 70 becomes 11:10.
        currentCal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE) + defaultETAMinutes);   // earliest allowed pickup is now plus the ETA
        Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
        selectedCal.setTime(datePicker.getDate());
        selectedCal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        selectedCal.set(Calendar.MINUTE, timePicker.getMinute());

        // Like the time-change listener below, this initial check adds defaultETAMinutes to the
        // current time.
        if (selectedCal.before(currentCal) == false)   // if selectedCal (Configured time of pickup) is after or equal to the earliest allowed time, enable the confirm button
        {
            // before() is false for equal times, so a pickup exactly at the earliest allowed
            // minute is accepted. Enabling clears the flat colour and restores the action-button
            // drawable.
            yes.setBackgroundColor(0);
            yes.setBackgroundDrawable(DynamicDrawables.getButtonAction(inContext.getResources()));
            yes.setEnabled(true);
        } else   // else, disable the confirm button
        {
            // When disabled, the button is painted in the configured disabled colour so the user
            // sees that the chosen time is too early.
            yes.setBackgroundColor(DynamicColors.getDisabledButtonColor(inContext.getResources()));
            yes.setEnabled(false);
        }

        // Changing the day resets the time picker from the date picker's Date, so both pickers
        // stay in step.
        datePicker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timePicker.setTime(datePicker.getDate());
            }
        });

        // The earliest time is recomputed on every change, not cached, because "now" moves on
        // while the dialog stays open.
        timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar currentCal = Calendar.getInstance(LocaleUtils.getAppLocale());
                currentCal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE) + defaultETAMinutes);   // earliest allowed pickup is now plus the ETA

                Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
                selectedCal.setTime(datePicker.getDate());
                // The hour comes straight from the callback argument, not from the picker getter.
                selectedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // The minute is read through getMinute(), like the initial check and the confirm
                // handler, so a picker in 5-minute steps gives position 3 as minute 15.
                selectedCal.set(Calendar.MINUTE, timePicker.getMinute());

                // The same rule as the initial check: a time equal to or after the earliest
                // allowed time enables confirm; an earlier one disables it.
                if (selectedCal.before(currentCal) == false)   // if selectedCal (Configured time of pickup) is after or equal to the earliest allowed time, enable the confirm button
                {
                    yes.setBackgroundColor(0);
                    yes.setBackgroundDrawable(DynamicDrawables.getButtonAction(inContext.getResources()));
                    yes.setEnabled(true);
                } else   // else, disable the confirm button
                {
                    yes.setBackgroundColor(DynamicColors.getDisabledButtonColor(inContext.getResources()));
                    yes.setEnabled(false);
                }
            }
        });

        // Unlike most helpers here, show() is not wrapped in a try, so an exception while showing
        // reaches the caller.
        dialog.show();
    }

    /**
     * Tells the user that the journey cannot be booked online, and offers a button that phones the
     * given number or a button that closes the dialog.
     */
    public static void showNoCoverageDialogForCompanies(final Context context, final String phoneNumber) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.journey_not_available_online));
        dialog.setContentView(R.layout.dialog_nocoverage);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        String message = context.getString(R.string.no_coverage_message);
        messageTV.setText(message);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        int messageBackgroundColor = DynamicColors.getDialogMessageBackgroundColor(context.getResources());
        contentBack.setBackgroundColor(messageBackgroundColor);

        UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.cancel);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.callB);
        // The button label is built as HTML: the call-to-book text in bold, a line break, then the
        // phone number, so both show on one button.
        Spanned callButtonText = Html.fromHtml("<CENTER><B>" +
                context.getString(R.string.call_to_book) +
                "</B><BR />" + phoneNumber + "</CENTER>");
        yes.setText(callButtonText);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly rather than opening the dialler. Android
                // requires the CALL_PHONE permission for it, and startActivity throws a
                // SecurityException without it, before the dismiss below runs.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }
    }

    /**
     * Asks for a password in a single-line field with fixed English texts rather than string
     * resources. The handler must be non-null.
     */
    public static void showPasswordPrompt(Context context, final DialogResponseHandlerInterface withResponseHandler) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final EditText edittext = new EditText(context);
        edittext.setSingleLine(true);

        alert.setMessage("Enter Your password");
        alert.setTitle("Password");

        alert.setView(edittext);

        // Not cancellable, so the back key is ignored and only Check or Cancel closes the prompt.
        alert.setCancelable(false);

        alert.setPositiveButton("Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is passed exactly as typed, without trimming, unlike the voucher
                // dialog. The handler runs before the dialog is dismissed.
                withResponseHandler.onConfirmationSelection(edittext.getText().toString());
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel reports onCancellationSelection with no payload, then closes the prompt.
                withResponseHandler.onCancellationSelection();
                dialog.dismiss();
            }
        });

        // The builder creates and shows the dialog in one step, and no exception is caught here.
        alert.show();


    }

}

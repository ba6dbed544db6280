/*
 * Shows the signed-in customer's profile summary and lets them edit their home address, open the
 * profile, payment and referral screens, redeem a top-up voucher, or log out. onCreate builds
 * every row once through initUI, switching rows on or off from the app configuration, and onResume
 * refreshes the name and stored home address through showData. A home address saved on the address
 * screen returns through onActivityResult and is sent by SaveHomeAddressTask. A voucher is posted
 * by TopUpWithVoucherTask. Both tasks share mProgressDialog, and the voucher text must be stored
 * in mVoucher before its task starts.
 */
package com.mellabex.library.customer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen shows a summary of the customer's profile (name, home address, referral,
 * cards/account and voucher top up) and allows them to logout from their account.
 */
public class CustomerSummary extends UbiActivity {
    /**
     * Created in onPreExecute of whichever background task starts and dismissed in its
     * onPostExecute, so it always refers to the task started last.
     */
    private MyProgressDialog mProgressDialog;
    /**
     * Trimmed voucher text, copied by topupVoucher before the task is executed, because
     * doInBackground reads this field on the worker thread rather than the edit text.
     */
    private String mVoucher = "";
    /**
     * Amount credited by the last successful voucher redemption, taken from the server's
     * topupAmount field.
     */
    private float mAmount;
    /**
     * Replaced in onCreate by the "exit_on_complete" extra, which reads false when the extra is
     * absent. onOptionsItemSelected uses it to decide whether the home button closes this screen.
     */
    private boolean mIsExitOnComplete = true;
    /**
     * Bound to this activity; its inner task is used in initUI to send a phone verification code.
     */
    private final Validation mValidation = new Validation(this);
    /**
     * Stays null until showData first runs in onResume. Because onResume runs before any row can
     * be tapped, the home row passes the latest parsed address to the address screen.
     */
    private PlaceData mHomeAddress = null;

    /*
     * ==============================================
     * IMPLEMENTED BY ACTIVITY - INITIALISATION
     * ==============================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // avoids the animation
        getWindow().setWindowAnimations(0);

        // The layout must be set before initUI, since every row setup looks its views up with
        // findViewById.
        setContentView(R.layout.cu_customer_summary);

        setActionBarTitle(getResources().getString(R.string.cu_cs_subtitle));

        // called to initialize the rows and buttons of the screen
        initUI();

        // whether the home button should close this screen
        mIsExitOnComplete = getIntent().getBooleanExtra("exit_on_complete", false);

        // The same "menu_on" extra is read again in initUI to show the drawer button, so one flag
        // drives both the menu selection and the action bar.
        if (getIntent().getBooleanExtra("menu_on", false)) {
            MenuListView.selectProfileRow(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume, not only once in onCreate, so edits made on the profile
        // screen show when the customer returns.
        showData();

        UbiAnalytics.getInstance().trackScreen("My Profile");
    }

    /*
     * ==============================================
     * UI METHODS
     * ==============================================
     */

    private void initUI() {

        // Logout button manager
        final UbiActionButton logout = (UbiActionButton) findViewById(R.id.butLogout);

        // Logout is never immediate; the click only opens a confirmation dialog, and the logout
        // itself happens in that dialog's confirm handler.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutMessage();
            }
        });

        // Each initialize method owns one row: visibility from configuration, a click listener
        // that opens the row's screen, and a touch listener for the pressed highlight.
        initializeUserRow();

        initializeHomeRow();

        initializeReferralRow();

        initializeCardsRow();

        initializeTopUpRow();

        if(getIntent().getBooleanExtra("menu_on",false)){
            super.enableMenuDrawerButtonOnActionBar();
        }

        // Each time the screen is created for a customer whose phone is not verified, a validation
        // code is sent in the background; the empty string is the task's only parameter.
        if (!Customer.isPhoneNumberVerified()) {
            AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), "");
        }
    }

    private void initializeUserRow() {

        final RelativeLayout userRL = ((RelativeLayout) this.findViewById(R.id.userRL));

        userRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSummary.this, CustomerProfile.class);
                startActivity(intent);
            }
        });

        // Paints the row with the configured selector colour while pressed and white again on
        // release or cancel, which covers a finger sliding off. It returns false so the event is
        // not consumed and the click listener still fires.
        userRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    userRL.setBackgroundColor(DynamicColors.getListSelectorColor(getResources()));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    userRL.setBackgroundColor(getResources().getColor(R.color.white));
                }

                return false;
            }
        });
    }

    private void initializeHomeRow() {
        final RelativeLayout homeRL = ((RelativeLayout) findViewById(R.id.cu_customer_summary_address_RL));

        // Unlike the other rows, the home row does not depend on configuration and is always shown
        // here.
        homeRL.setVisibility(View.VISIBLE);

        homeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address screen's result returns through onActivityResult, where it is
                // matched against HOME_ADDRESS_REQUEST.
                ActivitySwitcher.switchToHomeAddressScreen(CustomerSummary.this,mHomeAddress);
            }
        });

        homeRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    homeRL.setBackgroundColor(DynamicColors.getListSelectorColor(getResources()));
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    homeRL.setBackgroundColor(getResources().getColor(R.color.white));
                }

                return false;
            }
        });
    }

    private void hideHomeRow() {
        final RelativeLayout homeRL = ((RelativeLayout) findViewById(R.id.cu_customer_summary_address_RL));
        homeRL.setVisibility(View.GONE);
    }

    private void initializeReferralRow() {
        RelativeLayout inviteRL = (RelativeLayout) findViewById(R.id.inviteRL);
        final UbiTextView inviteLine = (UbiTextView) findViewById(R.id.inviteLine);

        // The row's wording depends on whether a referral reward is on: invitea with a reward,
        // inviteb without. With referral switched off in configuration, the row and its divider
        // line are hidden.
        if (ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled()) {
            inviteRL.setVisibility(View.VISIBLE);
            final UbiTextView TV = (UbiTextView) findViewById(R.id.inviteText);

            if (Customer.isReferralRewardEnabled()) {
                TV.setText(getResources().getString(R.string.cu_cs_invitea));
            } else {
                TV.setText(getResources().getString(R.string.cu_cs_inviteb));
            }
        } else {
            inviteRL.setVisibility(View.GONE);
            inviteLine.setVisibility(View.GONE);
        }

        // Final copy so the anonymous touch listener can reach the row. Listeners are attached
        // even when the row is hidden, but a view marked GONE receives no touches.
        final RelativeLayout fInviteRL = inviteRL;
        inviteRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(CustomerSummary.this, CabCredit.class);

                // Tells the credit screen it was opened with the left navigation on.
                intent.putExtra("is_left_nav_on", true);

                startActivity(intent);
            }
        });

        fInviteRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    fInviteRL.setBackgroundColor(DynamicColors.getListSelectorColor(getResources()));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    fInviteRL.setBackgroundColor(getResources().getColor(R.color.white));
                }

                return false;
            }
        });
    }

    private void initializeTopUpRow() {
        final RelativeLayout topupRL = (RelativeLayout) findViewById(R.id.cu_customer_summary_topupRL);
        final UbiTextView topupLine = (UbiTextView) findViewById(R.id.cu_customer_summary_topup_line_tv);

        // Hides this row if account top up is not enabled in the configuration
        if (!ApplicationConfiguration.getInstance().getFunctionality().isAccountTopupEnabled()) {
            // The row and its divider are switched together so no stray separator is left behind.
            topupRL.setVisibility(View.GONE);
            topupLine.setVisibility(View.GONE);
        } else {
            topupRL.setVisibility(View.VISIBLE);
            topupLine.setVisibility(View.VISIBLE);
        }

        UbiStandardButton topupVoucher = (UbiStandardButton) findViewById(R.id.topupVoucher);

        // The button listener is set regardless of visibility; it only does something when the row
        // is shown.
        topupVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topupVoucher();
            }
        });
    }

    private void initializeCardsRow() {
        final RelativeLayout cardRL = (RelativeLayout) findViewById(R.id.cardRL);
        final UbiTextView cardsLabelTV = (UbiTextView) findViewById(R.id.cu_customer_summary_card_label_tv);
        final UbiTextView cardsLineTV = (UbiTextView) findViewById(R.id.cu_customer_summary_cardsLineTV);

        // show this row initially
        cardRL.setVisibility(View.VISIBLE);
        cardsLineTV.setVisibility(View.VISIBLE);

        // Label from the two payment flags: both give card_and_account, cards only gives cards,
        // account only gives account. With neither, the row and divider are hidden and the label
        // stays empty.
        String cardsLabelString = "";
        boolean shouldCreditDetailsBeDisplayed = ApplicationConfiguration.getInstance().getFunctionality().isCreditCardPaymentsEnabled();
        boolean shouldAccountDetailsBeDisplayed = ApplicationConfiguration.getInstance().getFunctionality().isAccountPaymentsEnabled();

        if(shouldCreditDetailsBeDisplayed && shouldAccountDetailsBeDisplayed){
            cardsLabelString = getString(R.string.cu_cs_card_and_account);
        } else if(shouldCreditDetailsBeDisplayed && !shouldAccountDetailsBeDisplayed){
            cardsLabelString = getString(R.string.cu_cs_cards);
        } else if(!shouldCreditDetailsBeDisplayed && shouldAccountDetailsBeDisplayed){
            cardsLabelString = getString(R.string.cu_cs_account);
        } else {
            cardRL.setVisibility(View.GONE);
            cardsLineTV.setVisibility(View.GONE);
        }

        cardsLabelTV.setText(cardsLabelString);

        cardRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSummary.this, PaymentsProfile.class);
                startActivity(intent);
            }
        });

        cardRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cardRL.setBackgroundColor(DynamicColors.getListSelectorColor(getResources()));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    cardRL.setBackgroundColor(getResources().getColor(R.color.white));
                }

                return false;
            }
        });
    }

    private void topupVoucher() {
        final UbiEditText voucherTxt = (UbiEditText) findViewById(R.id.voucherTxt);

        // Only whitespace counts as empty, so "  " shows the no-voucher dialog and no request is
        // sent.
        if (voucherTxt.getText().toString().trim().equals("")) {
            showMessage(getResources().getString(R.string.p_tu_novoucher_title), getResources().getString(R.string.p_tu_novoucher_message));
        } else {
            // Stored trimmed, so " AB12 " is sent as "AB12"; the keyboard is hidden before the
            // progress dialog appears.
            mVoucher = voucherTxt.getText().toString().trim();
            hideKeyboard();

            AsyncTaskExecutor.execute(new TopUpWithVoucherTask(), new Void[0]);
        }
    }

    private void hideKeyboard() {
        final UbiEditText voucherTxt = (UbiEditText) findViewById(R.id.voucherTxt);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is closed using the voucher field's window token; flag 0 means no
        // extra hide conditions.
        imm.hideSoftInputFromWindow(voucherTxt.getWindowToken(), 0);
    }

    private void showMessage(String title, String message) {
        DialogUtils.showMessageDialog(CustomerSummary.this, title, message);
    }


    /*
     * ==============================================
     * UI METHODS - USER DATA
     * ==============================================
     */

    private void showData() {

        final UbiTextView user = (UbiTextView) findViewById(R.id.userTxt);

        // Read from Customer each time, so it reflects the latest downloaded details.
        user.setText(Customer.getDisplayName());

        // the home address the server knows, for the home address screen
        mHomeAddress = Customer.parseHomeAddress();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A home address saved on the address screen is sent to the server.
        if (requestCode == ActivitySwitcher.HOME_ADDRESS_REQUEST && resultCode == RESULT_OK) {
            // Copies the address screen's fields into a PlaceData: address1 becomes street,
            // address2 becomes building details, and city, postcode and country carry over as they
            // are.
            PaymentAddressData address = data.getParcelableExtra("com.mellabex.library.model.PaymentAddressData");
            PlaceData home = new PlaceData();
            home.setStreet(address.getAddress1());
            home.setBuildingDetails(address.getAddress2());
            home.setCity(address.getCity());
            home.setPostcode(address.getPostcode());
            home.setCountry(address.getCountry());
            // Sent off the main thread, since saving involves a server call.
            AsyncTaskExecutor.execute(new SaveHomeAddressTask(), home);
        }
    }

    /**
     * Saves a home address on the server and, only on success, downloads the customer details
     * again so showData can show the stored value.
     */
    private class SaveHomeAddressTask extends AsyncTask<PlaceData, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new MyProgressDialog(CustomerSummary.this);
            mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
        }

        @Override
        protected Boolean doInBackground(PlaceData... home) {
            // The saved address comes back as the home location of the customer's details.
            boolean saved = MellabexServerCommunications.saveHomeAddress(home[0]);
            // The details are refreshed only after a successful save, so a failure leaves the
            // customer's existing home address in place.
            if (saved) {
                Customer.downloadCustomerDetailsFromServer();
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            mProgressDialog.dismiss();
            // The outcome decides the screen's state: on success the name and address are reread,
            // otherwise a generic server error dialog is shown.
            if (saved) {
                showData();
            } else {
                showMellaBexServerError();
            }
        }
    }


    /*
     * LOGOUT AND VOUCHER TOP UP
     * ======================================================================================
     */
    private void showLogoutMessage() {
        // Button titles are passed as "no" then "yes". Confirming logs out; cancelling leaves the
        // screen untouched.
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this, getResources().getString(R.string.pr_logout_title),
                getResources().getString(R.string.pr_logout),
                getResources().getString(R.string.error_no),
                getResources().getString(R.string.error_yes),
                new DialogResponseHandlerInterface() {
                    public void onConfirmationSelection(Object arg) {
                        // The customer is logged out first, so the login screen opened next starts
                        // signed out.
                        Customer.logout();

                        // This checks only whether the extra exists, not its value. Any screen
                        // that passed "exit_on_complete", true or false, is returned to without a
                        // login screen being opened.
                        if (!getIntent().hasExtra("exit_on_complete")) {
                            Intent intent = new Intent(CustomerSummary.this, LoginRegisterV2Activity.class);

                            intent.putExtra("sign_in", true);
                            intent.putExtra("menu_on", true);

                            startActivity(intent);
                        }

                        // Public locations are downloaded again after logout, with a null second
                        // argument.
                        new DownloadPublicLocationsForSearchNetworkCommand().execute(CustomerSummary.this, null);

                        // The summary closes in both branches, since its data belonged to the
                        // logged-out customer.
                        finish();
                    }

                    public void onCancellationSelection() {
                        // Do nothing!
                    }
                });
    }

    /**
     * Posts mVoucher to the customer's top-up endpoint and maps the response to a dialog. Local
     * failures become pseudo status codes: -2 for I/O errors and -3 for any other exception.
     */
    private class TopUpWithVoucherTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new MyProgressDialog(CustomerSummary.this);
            mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
            mProgressDialog.showMessage(getResources().getString(R.string.pdg_top_voucher));
        }

        @Override
        protected MyHttpResponse doInBackground(Void... search) {

            MyHttpResponse response = null;

            try {
                // The path is built from the current customer id, so a customer must be known when
                // the task runs.
                String url = "https://api.cabservice.example/resources/customers/" + Customer.getCustomerId()
                        + "/topupCustomerAccount/";

                JSONObject jObj = new JSONObject();

                // Request body is {"topupVoucher": "<trimmed voucher>"}, sent with the user's
                // token.
                jObj.put("topupVoucher", mVoucher);

                // Sends the voucher to the server
                response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());

                Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask status: " + response.getStatusCode() + response.getContent());

            } catch (IOException e) {
                Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
                // I/O failures become status -2, which onPostExecute maps to the no-connection
                // dialog. Anything else becomes -3 and falls through to the generic server error.
                response = new MyHttpResponse(-2, "");
            } catch (Exception e) {
                new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
                response = new MyHttpResponse(-3, "");
            }

            return response;
        }

        @Override
        protected void onPostExecute(MyHttpResponse result) {
            try {
                // Any exception from dismissing is logged, not thrown, so the result is still
                // handled.
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
            }

            // On 200 a topupAmount is added to the cached balance; a balance of 10.0 plus a
            // topupAmount of 5.5 gives 15.5. With a non-empty "text", the field is cleared and the
            // message shown. Without it, the screen simply closes.
            if (result.getStatusCode() == 200) {
                String content = result.getContent();
                String msg;

                try {
                    msg = "";
                    JSONObject obj = new JSONObject(content);

                    if (obj.has("text")) {
                        msg = obj.getString("text");
                    }

                    if (obj.has("topupAmount")) {
                        mAmount = (float) obj.getDouble("topupAmount");
                        Customer.setCustomerBalance(Customer.getCustomerBalance() + mAmount);
                    }

                    if (!msg.equals("")) {
                        ((UbiEditText) findViewById(R.id.voucherTxt)).setText("");
                        showMessage(getResources().getString(R.string.p_tu_voucher_title), msg);
                    } else {
                        finish();
                    }
                } catch (JSONException e) {
                    // An unreadable 200 body is reported and the screen closes, so no balance
                    // change from that response is applied.
                    new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                    finish();
                    Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
                }

            } else if (result.getStatusCode() == 403) {
                // A 403 shows the server's "text" as a voucher error. If text is missing or the
                // body cannot be parsed, the generic server error is shown instead.
                String content = result.getContent();
                String msg;

                try {
                    msg = "";
                    JSONObject obj = new JSONObject(content);

                    if (obj.has("text")) {
                        msg = obj.getString("text");
                    }

                    if(!msg.equals("")) {
                        showMessage(getResources().getString(R.string.p_tu_voucher_error_title), msg);
                    } else{
                        showMellaBexServerError();
                    }

                } catch (Exception e) {
                    new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                    showMellaBexServerError();
                    Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
                }

            } else if (result.getStatusCode() == -2) {
                // -2 comes only from the I/O catch in doInBackground.
                showInternetError();
            } else {
                // Covers -3 and every other HTTP status, such as 500 or 404.
                showMellaBexServerError();
            }
        }
    }

    /*
     * ==============================================
     * ERROR DIALOG METHODS
     * ==============================================
     */

    private void showMellaBexServerError() {
        showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex));
    }

    private void showInternetError() {
        showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When mIsExitOnComplete is false, the home case has no break and falls through to
                // default, so the superclass handles the button instead, for example for the menu
                // drawer.
                if (mIsExitOnComplete) {
                    finish();
                    return true;
                }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}

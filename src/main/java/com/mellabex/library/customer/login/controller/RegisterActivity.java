package com.mellabex.library.customer.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.view.RegisterView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.networkutils.commands.RegisterUserNetworkCommand;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * It provides a registration form to the user to fill.
 * <p/>
 * Extra inputs in Bundle should be label value
 * false or nothing	-> simple login
 * true				-> sign in
 */
public class RegisterActivity extends UbiActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Key of the boolean extra read in onCreate. When it is true, a successful login opens the
     * customer summary before this screen finishes.
     */
    public static final String SIGN_IN = "sign_in";
    private RegisterView mView = null;
    /**
     * Stays false when the activity is started without extras or without the SIGN_IN key, which
     * gives the simple login path.
     */
    private boolean mSigningIn = false;
    private boolean mIsMenuDisabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window animations are turned off for this activity's window.
        getWindow().setWindowAnimations(0);

        setContentView(R.layout.cu_register);
        setActionBarTitle(getString(R.string.sign_up));

        // The view helper gets this activity as its context and is created only after the layout
        // has been set.
        mView = new RegisterView(this);

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the starting intent carried no extras, so this check is
        // needed before reading the key.
        if (extras != null) {
            if (extras.containsKey(SIGN_IN)) {
                mSigningIn = extras.getBoolean(SIGN_IN);
            }
        }
    }

    /**
     * When the application resumes to this activity we track the open screen
     * against analytics services.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UbiAnalytics.getInstance().trackScreen("Register");
    }

    /**
     * Handling the click event of the elements in this activity.
     */

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Clicks from any other view id are ignored.
        if (viewId == R.id.lr_register_submit_b) {
            registerButtonClickAction();
        } else if (viewId == R.id.lr_register_terms_tv) {
            displayTermsScreen();
        }
    }

    /**
     * Handle the click event of the register button.
     */
    private void registerButtonClickAction() {
        // Any exception raised while validating or sending the request is reported as SEVERE and
        // shown to the user as a generic sending error.
        try {
            //First at all close the keyboard
            CommonUtils.hideKeyboard(RegisterActivity.this, mView.getRegisterSubmitButton().getWindowToken());

            // Result codes: 0 valid, 1 bad email, 2 bad phone, 3 passwords differ, 4 empty field,
            // 5 password too short. Any other value shows nothing and sends nothing.
            int validationResult = mView.checkValidation();
            if (validationResult == 4) {
                //Empty field
                DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error),
                        getString(R.string.errAllFieldsReq));

            } else if (validationResult == 1) {

                //Email incorrect
                DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error),
                        getString(R.string.errInvalidEmail));

            } else if (validationResult == 2) {

                //Phone not well formed
                DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error),
                        getString(R.string.errInvalidPhone));

            } else if (validationResult == 3) {

                //Passwords do not match
                DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error),
                        getString(R.string.errPassNotMatch));

            } else if (validationResult == 5) {

                //Password is too short
                DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error),
                        PlaceHolderString.getString(getResources(), R.string.err_password_too_short_format));
            } else if (validationResult == 0) {

                //Everything is ok - lets call web service
                //noinspection unchecked
                new RegisterUserNetworkCommand().execute(RegisterActivity.this, mRegisterCommandResponseHandler,
                        mView.getEnteredMobileNumber(), mView.getEnteredFirstName(), mView.getEnteredLastName(),
                        mView.getEnteredEmail(), mView.getEnteredPassword());

            }
        } catch (Exception e) {
            new SystemReport(RegisterActivity.this, e, "LoginRegister", SystemReport.SEVERE);

            DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.information),
                    getString(R.string.login_error_sending_data_to_server));
        }
    }

    /**
     * Listener to capture the user completed the edition of the password and
     * action the register button click action.
     * Now the user can tap on the done button from the keyboard instead of the
     * register button and the process will start with the same effect.
     *
     * @param v        The edit field that receives the done options.
     * @param actionId The identifier of the action that should be done when the
     *                 done button is pressed.
     * @param event    The event that triggered this invocation.
     * @return False so the event is not consumed here
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the Done action starts registration, with the same effect as tapping the register
        // button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //The user hit the button register from the keyboard
            //fire up the action
            registerButtonClickAction();
        }

        // Returning false leaves the event unconsumed, so the framework's default handling for the
        // action still runs.
        return false;
    }

    /**
     * Display Terms and Conditions screen
     */
    private void displayTermsScreen() {
        // Terms opens on top of this screen, so the entered form data stays here when the user
        // comes back.
        Intent terms = new Intent(RegisterActivity.this, Terms.class);
        startActivity(terms);
    }

    /**
     * The local Commands Response Listener, where all the remote commands responds to local actions.
     * In this case when we do a user registration request with the entered user data.
     */
    private NetworkCommandResponseInterface mRegisterCommandResponseHandler = new NetworkCommandResponseInterface() {

        @Override
        public void onNetworkCommandCompletedExecution(int responseStatus, Object... responseValues) {
            // Only status 1 (registered) is handled here. The entered email and password are
            // stored in Customer, which LoginView later reads to prefill the login form. The email
            // then serves as the user name for the automatic login.
            if (responseStatus == 1) {
                Customer.setUserName(mView.getEnteredEmail());
                Customer.setPassword(mView.getEnteredPassword());

                //Analytics booked
                UbiAnalytics.getInstance().trackUserRegistration();

                //noinspection unchecked
                new LoginNetworkCommand().execute(RegisterActivity.this, mLoginCommandResponseHandler,
                        mView.getEnteredEmail(), mView.getEnteredPassword());
            }
        }
    };

    /**
     * The local Commands Response Listener, where all the remote commands responds to local actions.
     * In this case when we do a user login request of the user entered user name and password.
     */
    private NetworkCommandResponseInterface mLoginCommandResponseHandler = new NetworkCommandResponseInterface() {

        @Override
        public void onNetworkCommandCompletedExecution(int responseStatus, Object... responseValues) {
            // On status 0, responseValues[0] must be a String error message; any other type makes
            // the cast throw.
            if (responseStatus == 0) {
                String errMessage = (String) responseValues[0];

                // The connection title is used only when the message exactly equals the localized
                // no-connection text. Every other message gets the generic error title.
                if (errMessage.equals(getResources().getString(R.string.err_no_connection))) {
                    DialogUtils.showMessageDialog(RegisterActivity.this,
                            getResources().getString(R.string.err_no_connection_title),
                            errMessage);
                } else {
                    DialogUtils.showMessageDialog(RegisterActivity.this,
                            getResources().getString(R.string.error),
                            errMessage);
                }
            } else if (responseStatus == 1) {
                //Analytics booked by the login
                UbiAnalytics.getInstance().trackUserLogin();

                //When signing in, the user is redirected to the customer summary screen
                if (mSigningIn) {
                    // "menu_on" is passed as true to the summary screen.
                    Intent mapIntent = new Intent(RegisterActivity.this, CustomerSummary.class);
                    mapIntent.putExtra("menu_on", true);

                    startActivity(mapIntent);

                    // RESULT_OK is set on both paths, so the caller always learns that
                    // registration and login succeeded.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    //This will finish this activity with the result OK
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

}

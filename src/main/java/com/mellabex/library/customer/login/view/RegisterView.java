/*
 * Wires the registration screen of an activity: it looks up the submit button, the terms text and
 * six input fields, gives each field a left-hand icon that switches between a normal and a
 * highlighted drawing as focus and content change, and reads the entered values back. The activity
 * passed in must already show the registration layout and implement both View.OnClickListener and
 * TextView.OnEditorActionListener, since clicks and the confirm field's editor action go to it.
 * checkValidation reads the current text of all fields and returns the code of the first rule that
 * fails.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;

/**
 * This class presents the UI to Register a User in UbiCabz.
 */
public class RegisterView {

    /** FINAL VARIABLES **/
    public final int VALIDATION_REG_OK = 0;
    /**
     * Result codes of checkValidation; they are instance fields, so callers compare against them
     * through a RegisterView object. The checks run in the order empty field, phone, email,
     * confirmation, length, and the first failure decides the code.
     */
    public final int VALIDATION_REG_ERR_MAIL = 1;
    public final int VALIDATION_REG_ERR_PHONE = 2;
    public final int VALIDATION_REG_ERR_PW = 3;
    public final int VALIDATION_REG_ERR_EMPTY_FIELD = 4;
    public final int VALIDATION_REG_ERR_PW_SMALL = 5;

    /** UI ELEMENTS **/
    private UbiEditText mMobileNumberET = null;
    private UbiEditText mFirstNameET = null;
    private UbiEditText mLastNameET = null;
    private UbiEditText mEmailET = null;
    private UbiEditText mPasswordET = null;
    private UbiEditText mConfirmPasswordET = null;

    /** PRIVATE VARIABLES **/
    private Activity mContext = null;

    /**
     * Constructor
     */
    public RegisterView(Context context) {
        // The cast throws ClassCastException if the context is not an Activity; the activity is
        // needed for findViewById and as the listener target.
        mContext = (Activity) context;
        // Field initializers, including the focus listener, have already run at this point, so
        // initUI can attach that listener to every field.
        initUI();
    }

    /** SYSTEM **/

    /**
     * This is automatically called whenever a field is touched or lost
     * the focus.
     * If the field loses the focus and the input text length is greater than 0, keep the color
     */
    private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean arg1) {
            // Only UbiEditText views are handled; the listener is attached only to the six
            // registration fields.
            if (arg0 instanceof UbiEditText) {
                // arg1 is the new focus state: true means the field just gained focus, which
                // always highlights its icon.
                if (arg1) {
                    highLightIconIn((UbiEditText) arg0);
                } else {
                    UbiEditText edText = (UbiEditText) arg0;
                    String text = edText.getText().toString();
                    // Example: leaving the email field holding "a" keeps the highlighted icon,
                    // leaving it empty restores the normal one; a single space also counts as
                    // content.
                    if (text.length() > 0) {
                        highLightIconIn(edText);
                    } else {
                        normalizeIconIn(edText);
                    }
                }
            }
        }
    };

    /** METHODS **/

    /**
     * This method inits the buttons.
     */
    private void initUI() {

        /** LOGIN BUTTONS **/
        // init button register
        ((UbiActionButton) mContext.findViewById(R.id.lr_register_submit_b))
                .setOnClickListener((View.OnClickListener) mContext);

        // terms and conditions
        ((UbiDarkerTextView) mContext.findViewById(R.id.lr_register_terms_tv))
                .setOnClickListener((View.OnClickListener) mContext);

        // The mobile field must be set up first: getNormalIconFor sizes every icon from
        // mMobileNumberET's text size, so that field has to be assigned before any other field
        // asks for its icon.
        initializeMobileNumberField();
        initializeFirstNameField();
        initializeLastNameField();
        initializeEmailField();
        initializePasswordField();
        initializeConfirmPasswordField();
    }

    private void initializeMobileNumberField() {
        mMobileNumberET = (UbiEditText) mContext.findViewById(R.id.lr_register_phonenumber_et);
        // Starts with the normal icon on the left; the other three drawable slots are cleared.
        mMobileNumberET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mMobileNumberET),
                null, null, null);
        mMobileNumberET.setOnFocusChangeListener(mEditTextFocusChangeListener);
    }

    private void initializeFirstNameField() {
        mFirstNameET = (UbiEditText) mContext.findViewById(R.id.lr_register_firstname_et);
        mFirstNameET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mFirstNameET), null,
                null,
                null);
        mFirstNameET.setOnFocusChangeListener(mEditTextFocusChangeListener);
    }

    private void initializeLastNameField() {
        mLastNameET = (UbiEditText) mContext.findViewById(R.id.lr_register_lastname_et);
        mLastNameET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mLastNameET), null,
                null,
                null);
        mLastNameET.setOnFocusChangeListener(mEditTextFocusChangeListener);
    }

    private void initializeEmailField() {
        mEmailET = (UbiEditText) mContext.findViewById(R.id.lr_register_email_et);
        mEmailET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mEmailET), null, null,
                null);
        mEmailET.setOnFocusChangeListener(mEditTextFocusChangeListener);
    }

    private void initializePasswordField() {
        mPasswordET = (UbiEditText) mContext.findViewById(R.id.lr_register_password_et);
        mPasswordET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mPasswordET),
                null,
                null, null);
        mPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
        mPasswordET.setTypeface(Typeface.DEFAULT);
        // The transformation shows dots instead of the typed characters, while getText still
        // returns the real value for getEnteredPassword.
        mPasswordET.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void initializeConfirmPasswordField() {
        mConfirmPasswordET = (UbiEditText) mContext
                .findViewById(R.id.lr_register_confirm_password_et);
        mConfirmPasswordET.setCompoundDrawablesWithIntrinsicBounds(
                getNormalIconFor(mConfirmPasswordET), null, null, null);
        mConfirmPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
        // Only the confirm field forwards keyboard editor actions to the activity, so a submit
        // from the keyboard can come from the last field only.
        mConfirmPasswordET
                .setOnEditorActionListener((TextView.OnEditorActionListener) mContext);
        mConfirmPasswordET.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordET.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void highLightIconIn(UbiEditText thisEditText) {
        BitmapDrawable highLightedIcon = getHighLightedIconFor(thisEditText);
        // A null icon means the field is not one of the six tracked ones; its current icon is then
        // left as is.
        if (highLightedIcon != null) {
            thisEditText.setCompoundDrawablesWithIntrinsicBounds(highLightedIcon, null, null, null);
        }
    }

    private void normalizeIconIn(UbiEditText thisEditText) {
        // Same flow as highLightIconIn, but with the normal drawing.
        BitmapDrawable highLightedIcon = getNormalIconFor(thisEditText);
        if (highLightedIcon != null) {
            thisEditText.setCompoundDrawablesWithIntrinsicBounds(highLightedIcon, null, null, null);
        }
    }

    /**
     * Re-runs every initializer, which looks the views up again, resets each to its normal icon,
     * reattaches the focus listener and reapplies the password settings; the mobile field again
     * comes first for icon sizing.
     */
    private void setAllIconsWithDefaultColor() {
        initializeMobileNumberField();
        initializeFirstNameField();
        initializeLastNameField();
        initializeEmailField();
        initializePasswordField();
        initializeConfirmPasswordField();
    }

    private BitmapDrawable getNormalIconFor(UbiEditText thisEditText) {
        final Resources res = this.mContext.getResources();
        // Every icon takes its size from the mobile field's text size converted by
        // UIUtils.dipToPixels, so all six icons share one size.
        final int fontSize = UIUtils.dipToPixels(res, mMobileNumberET.getTextSize());

        BitmapDrawable thisIcon = null;
        // Fields are matched by reference: both name fields share the profile icon and both
        // password fields share the password icon, and any other view yields null.
        if (thisEditText == mMobileNumberET) {
            thisIcon = DynamicDrawables.getDrawableWith(IconFontUtils.getPhoneIcon(), fontSize);
        } else if (thisEditText == mFirstNameET) {
            thisIcon = DynamicDrawables.getDrawableWith(
                    IconFontUtils.getUserProfileIcon(), fontSize);
        } else if (thisEditText == mLastNameET) {
            thisIcon = DynamicDrawables.getDrawableWith(
                    IconFontUtils.getUserProfileIcon(), fontSize);
        } else if (thisEditText == mEmailET) {
            thisIcon = DynamicDrawables.getDrawableWith(IconFontUtils.getEmailIcon(), fontSize);
        } else if (thisEditText == mPasswordET) {
            thisIcon = DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), fontSize);
        } else if (thisEditText == mConfirmPasswordET) {
            thisIcon = DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), fontSize);
        }
        return thisIcon;
    }

    /**
     * Uses the same size and field-to-icon mapping as getNormalIconFor, but asks DynamicDrawables
     * for the highlighted variant.
     */
    private BitmapDrawable getHighLightedIconFor(UbiEditText thisEditText) {
        final Resources res = this.mContext.getResources();
        final int fontSize = UIUtils.dipToPixels(res, mMobileNumberET.getTextSize());

        BitmapDrawable thisIcon = null;
        if (thisEditText == mMobileNumberET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPhoneIcon(),
                    fontSize);
        } else if (thisEditText == mFirstNameET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(
                    IconFontUtils.getUserProfileIcon(), fontSize);
        } else if (thisEditText == mLastNameET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(
                    IconFontUtils.getUserProfileIcon(), fontSize);
        } else if (thisEditText == mEmailET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getEmailIcon(),
                    fontSize);
        } else if (thisEditText == mPasswordET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(),
                    fontSize);
        } else if (thisEditText == mConfirmPasswordET) {
            thisIcon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(),
                    fontSize);
        }
        return thisIcon;
    }

    /**
     * Retrieves the register 'submit' button.
     * 
     * @return UbiActionButton
     */
    public UbiActionButton getRegisterSubmitButton() {
        // The button is looked up again on each call instead of being kept in a field.
        return (UbiActionButton) mContext.findViewById(R.id.lr_register_submit_b);
    }

    /**
     * Retrieves the phone number that is entered currently.
     */
    public String getEnteredMobileNumber() {

        // Returns the raw text, untrimmed, so leading and trailing spaces are kept.
        return mMobileNumberET.getText().toString();
    }

    /**
     * Retrieves the first name that is entered currently.
     */
    public String getEnteredFirstName() {

        return mFirstNameET.getText().toString();
    }

    /**
     * Retrieves the last name that is entered currently.
     */
    public String getEnteredLastName() {

        return mLastNameET.getText().toString();
    }

    /**
     * Retrieves the email that is entered currently.
     */
    public String getEnteredEmail() {

        return mEmailET.getText().toString();
    }

    /**
     * Retrieves the password that is entered currently.
     */
    public String getEnteredPassword() {

        return mPasswordET.getText().toString();
    }

    /**
     * Retrieves the confirm password that is entered currently.
     */
    public String getEnteredConfirmPassword() {

        return mConfirmPasswordET.getText().toString();
    }

    /**
     * Checks whether the user fill all information to register.
     * 
     * @return one of the VALIDATION_REG_* codes
     */
    public int checkValidation() {
        // validate input
        String email = getEnteredEmail();
        // All six values are read up front but only five are tested for emptiness; an empty
        // confirmation with a non-empty password fails the equality check below and returns
        // VALIDATION_REG_ERR_PW.
        String firstName = getEnteredFirstName();
        String lastName = getEnteredLastName();
        String mobileNumber = getEnteredMobileNumber();
        String password = getEnteredPassword();
        String confirmPassword = getEnteredConfirmPassword();

        // checks empty fields.
        if ((email == null) || email.equals("") ||
                (firstName == null) || firstName.equals("") ||
                (lastName == null) || lastName.equals("") ||
                (mobileNumber == null) || mobileNumber.equals("") ||
                (password == null) || password.equals("")) {
            // Only the empty string counts as missing: a field of spaces passes here, and the two
            // name fields get no further check.
            return VALIDATION_REG_ERR_EMPTY_FIELD;
        }
        // checks phone number regex.
        if (!Customer.checkPhoneNumber(mobileNumber.trim())) {
            // Phone and email are trimmed only for their pattern checks; a phone entered as "
            // 07123 " is tested as "07123", while getEnteredMobileNumber still returns the spaces.
            return VALIDATION_REG_ERR_PHONE;
        }
        // checks email regex.
        if (!Customer.checkEmail(email.trim())) {
            // Reached only when the phone passed, so a form with both a bad phone and a bad email
            // reports the phone error.
            return VALIDATION_REG_ERR_MAIL;
        }
        // checks if password was correctly confirmed.
        if (!confirmPassword.equals(password)) {
            // Compared exactly, untrimmed and case-sensitive: "abc" and "abc " differ.
            return VALIDATION_REG_ERR_PW;
        }
        // checks if password length is correct
        if (!CommonUtils.isPasswordLengthAlrightFor(confirmPassword)) {
            // The length rule is checked on the confirmation, which equals the password once this
            // point is reached.
            return VALIDATION_REG_ERR_PW_SMALL;
        }
        return VALIDATION_REG_OK;
    }
}

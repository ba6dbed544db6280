/*
 * Holds the app's on/off feature switches, each backed by a named key in the stored app
 * configuration. commitAllData writes a list of AppConfig entries to storage through
 * AppConfigUtils.saveConfigsToPref. reloadAllData then reads each switch back by its key through
 * AppConfigUtils.getBooleanConfig into a boolean field. The getters therefore reflect storage as
 * of the last reload, not the list itself. The list constructor commits and then reloads, the
 * Context constructor only reloads, and the no-argument constructor does neither and leaves every
 * flag false. Setters change only the in-memory field and are never written back to storage.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;

import com.mellabex.library.utils.Logger;

import java.util.ArrayList;

/**
 * Application configuration to enable or disable certain features.
 */
public class FunctionalityConfiguration implements AppConfigInterface {
    /**
     * These are the storage keys read by reloadAllData. Lookup goes by the exact string, so each
     * key must match the name under which the configuration was saved. Several keys differ in
     * spelling from their field names: the favourite companies flag uses "favourite_companies",
     * the advanced booking flag uses "advance_bookings_enabled" and the flight number flag uses an
     * airport-pickup key.
     */
    private static final String FUNC_CONFIG_CC_PAYMENTS = "credit_card_payments";
    private static final String FUNC_CONFIG_ACCOUNT_TOPUP = "account_topup_enabled";
    private static final String FUNC_CONFIG_SHARE_APP = "share_app";
    private static final String FUNC_CONFIG_REFERRALS = "referrals";
    private static final String FUNC_CONFIG_ACCOUNT_PAYMENTS = "account_payments";
    private static final String FUNC_CONFIG_HELP_MODULE = "help_module";
    private static final String FUNC_CONFIG_VOUCHERS = "voucher_codes";
    private static final String FUNC_CONFIG_DRIVER_TRACKING = "driver_tracking";
    private static final String FUNC_CONFIG_SHARE_MY_LOCATION = "share_my_location";
    private static final String FUNC_CONFIG_FAVORITES = "favourite_companies";
    private static final String FUNC_CONFIG_CALL_A_COMPANY = "call_a_company";
    private static final String FUNC_CONFIG_METERED_BOOKING = "metered_booking";
    private static final String FUNC_CONFIG_FLIGHT_NO_REQUIRED = "flight_number_required_for_airport_pickup";
    private static final String FUNC_CONFIG_FACEBOOK_CONNECT = "facebook_connect_enabled";
    private static final String FUNC_CONFIG_FIND_A_COMPANY_SHOW_PREMIUM = "find_a_company_show_premium_enabled";
    private static final String FUNC_CONFIG_LATEST_VERSION_CHECK = "latest_version_check_enabled";
    private static final String FUNC_CONFIG_NEW_RELIC = "new_relic_enabled";
    private static final String FUNC_CONFIG_FORCE_POSTCODE_FOR_ADDRESS = "force_postcode_for_address";
    private static final String FUNC_CONFIG_NEW_BOOKING_DETAILS = "new_booking_details_enabled";
    private static final String FUNC_CONFIG_ADVANCED_BOOKING_ENABLED = "advance_bookings_enabled";
    private static final String FUNC_CONFIG_METERED_SHOW_DROP_OFF = "metered_show_dropoff";
    private static final String FUNC_CONFIG_METERED_MANDATORY_DROP_OFF = "metered_mandatory_dropoff";
    private static final String FUNC_SHOW_VEHICLE_INFO = "show_vehicle_info_button";
    private static final String FUNC_CONFIG_CARD_PAYMENT_FORCE_ADDRESS = "credit_card_payments_force_address";
    private static final String FUNC_CONFIG_BOOK_FOR_FRIEND = "book_for_friend";


    /**
     * Holds the entries to persist and is read only by commitAllData. The list constructor and
     * setApplicationConfigParameter replace it wholesale. The Context-only constructor leaves it
     * as the empty list created here.
     */
    private ArrayList<AppConfig> applicationConfigParameter = new ArrayList<AppConfig>();

    /**
     * Each flag below mirrors one key and is overwritten on every reloadAllData call. Until a
     * reload runs, it keeps Java's default of false.
     */
    private boolean creditCardPaymentsEnabled;
    private boolean accountPaymentsEnabled;
    private boolean referralEnabled;
    private boolean shareAppEnabled;
    private boolean helpModuleEnabled;
    private boolean voucherCodesEnabled;
    private boolean shareMyLocationEnabled;
    private boolean driverTrackingEnabled;
    private boolean favouriteCompaniesEnabled;
    private boolean callACompanyEnabled;
    private boolean meteredBookingEnabled;
    private boolean accountTopupEnabled;
    private boolean forceFlightNumberCheckEnabled;
    private boolean facebookConnectEnabled;
    private boolean findACompanyShowPremium;
    private boolean latestVersionCheckEnabled;
    private boolean newRelicEnabled;
    private boolean forcePostCodeForAddressEnabled;
    private boolean newBookingDetailsEnabled;
    private boolean advancedBookingEnabled;
    private boolean meteredShowDropOff;
    private boolean mandateMeteredDropOff;
    private boolean vehicleInfoButton;
    /**
     * Has no key and is touched by neither reloadAllData nor commitAllData. It is null until
     * setFareExtraInfo is called, and it keeps its value unchanged across reloads.
     */
    private String fareExtraInfo;
    private boolean creditCardPaymentForceAddress;
    private boolean bookForFriend;

    /**
     * Builds an instance with every flag false, fareExtraInfo null and an empty list, without
     * reading storage. Call reloadAllData before relying on the getters.
     */
    public FunctionalityConfiguration() {
    }

    /**
     * Loads the flags from whatever is already stored, without saving anything first.
     */
    public FunctionalityConfiguration(Context ct) {
        reloadAllData(ct);
    }

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list are picked
     * up by the next commitAllData.
     */
    public FunctionalityConfiguration(Context ct,
                                      ArrayList<AppConfig> applicationConfigParameter) {
        super();
        this.applicationConfigParameter = applicationConfigParameter;

        // commiting data and reloading data to class members.
        commitAllData(ct);
        // The reload must follow the commit so the flags are read from the entries just saved. In
        // the reverse order, they would hold the previously stored values.
        reloadAllData(ct);

    }

    /**
     * Returns the live list, not a copy, so edits made through it are saved by the next
     * commitAllData.
     */
    public ArrayList<AppConfig> getApplicationConfigParameter() {
        return applicationConfigParameter;
    }

    /**
     * Only swaps the list. Neither storage nor the flags change until commitAllData and then
     * reloadAllData are called, in that order.
     */
    public void setApplicationConfigParameter(
            ArrayList<AppConfig> applicationConfigParameter) {
        this.applicationConfigParameter = applicationConfigParameter;
    }

    public boolean isCreditCardPaymentsEnabled() {
        return creditCardPaymentsEnabled;
    }

    /**
     * Like every setter here, this changes only the in-memory flag, and the next reloadAllData
     * overwrites it with the stored value.
     */
    public void setCreditCardPaymentsEnabled(boolean creditCardPaymentsEnabled) {
        this.creditCardPaymentsEnabled = creditCardPaymentsEnabled;
    }

    public boolean isAccountPaymentsEnabled() {
        return accountPaymentsEnabled;
    }

    public void setAccountPaymentsEnabled(boolean accountPaymentsEnabled) {
        this.accountPaymentsEnabled = accountPaymentsEnabled;
    }

    public boolean isReferralEnabled() {
        return referralEnabled;
    }

    public void setReferralEnabled(boolean referralEnabled) {
        this.referralEnabled = referralEnabled;
    }

    public boolean isShareAppEnabled() {
        return shareAppEnabled;
    }

    public void setShareAppEnabled(boolean shareAppEnabled) {
        this.shareAppEnabled = shareAppEnabled;
    }

    public boolean isHelpModuleEnabled() {
        return helpModuleEnabled;
    }

    public void setHelpModuleEnabled(boolean helpModuleEnabled) {
        this.helpModuleEnabled = helpModuleEnabled;
    }

    public boolean isVoucherCodesEnabled() {
        return voucherCodesEnabled;
    }

    public void setVoucherCodesEnabled(boolean voucherCodesEnabled) {
        this.voucherCodesEnabled = voucherCodesEnabled;
    }

    public boolean isDriverTrackingEnabled() {
        return driverTrackingEnabled;
    }

    public void setDriverTrackingEnabled(boolean driverTrackingEnabled) {
        this.driverTrackingEnabled = driverTrackingEnabled;
    }

    public boolean isShareMyLocationEnabled() {
        return shareMyLocationEnabled;
    }

    public void setShareMyLocationEnabled(boolean shareMyLocationEnabled) {
        this.shareMyLocationEnabled = shareMyLocationEnabled;
    }

    public boolean isFavouriteCompaniesEnabled() {
        return favouriteCompaniesEnabled;
    }

    public void setFavouriteCompaniesEnabled(boolean favouriteCompaniesEnabled) {
        this.favouriteCompaniesEnabled = favouriteCompaniesEnabled;
    }

    public boolean isCallACompanyEnabled() {
        return callACompanyEnabled;
    }

    public void setCallACompanyEnabled(boolean callACompanyEnabled) {
        this.callACompanyEnabled = callACompanyEnabled;
    }

    /**
     * Logs the current value under the tag "METERED" on every read, so each check by a caller adds
     * one log line.
     */
    public boolean isMeteredBookingEnabled() {
        Logger.LOG_H("METERED", "" + meteredBookingEnabled);
        return meteredBookingEnabled;
    }

    /**
     * Also logs. Because reloadAllData sets this flag through the setter, every reload emits one
     * "SET METERED" line.
     */
    public void setMeteredBookingEnabled(boolean meteredBookingEnabled) {
        Logger.LOG_H("SET METERED", "" + meteredBookingEnabled);
        this.meteredBookingEnabled = meteredBookingEnabled;
    }

    public boolean isAccountTopupEnabled() {
        return accountTopupEnabled;
    }

    public void setAccountTopupEnabled(boolean accountTopupEnabled) {
        this.accountTopupEnabled = accountTopupEnabled;
    }

    public boolean isForceFlightNumberCheckEnabled() {
        return forceFlightNumberCheckEnabled;
    }

    public void setForceFlightNumberCheckEnabled(boolean forceFlightNumberCheckEnabled) {
        this.forceFlightNumberCheckEnabled = forceFlightNumberCheckEnabled;
    }

    public boolean isFacebookConnectEnabled() {
        return facebookConnectEnabled;
    }

    public void setFacebookConnectEnabled(boolean facebookConnectEnabled) {
        this.facebookConnectEnabled = facebookConnectEnabled;
    }

    public boolean isFindACompanyShowPremium() {
        return findACompanyShowPremium;
    }

    public void setFindACompanyShowPremium(boolean findACompanyShowPremium) {
        this.findACompanyShowPremium = findACompanyShowPremium;
    }

    public boolean isLatestVersionCheckEnabled() {
        return latestVersionCheckEnabled;
    }

    public void setLatestVersionCheckEnabled(boolean latestVersionCheckEnabled) {
        this.latestVersionCheckEnabled = latestVersionCheckEnabled;
    }

    public boolean isNewRelicEnabled() {
        return newRelicEnabled;
    }

    public void setNewRelicEnabled(boolean newRelicEnabled) {
        this.newRelicEnabled = newRelicEnabled;
    }

    public boolean isForcePostCodeForAddressEnabled() {
        return forcePostCodeForAddressEnabled;
    }

    public void setForcePostCodeForAddressEnabled(boolean forcePostCodeForAddressEnabled) {
        this.forcePostCodeForAddressEnabled = forcePostCodeForAddressEnabled;
    }

    public boolean isNewBookingDetailsEnabled() {
        return newBookingDetailsEnabled;
    }

    public void setNewBookingDetailsEnabled(boolean newBookingDetailsEnabled) {
        this.newBookingDetailsEnabled = newBookingDetailsEnabled;
    }

    public boolean isAdvancedBookingEnabled() {
        return advancedBookingEnabled;
    }

    public void setAdvancedBookingEnabled(boolean advancedBookingEnabled) {
        this.advancedBookingEnabled = advancedBookingEnabled;
    }

    public boolean isMeteredShowDropOff() {
        return meteredShowDropOff;
    }

    public void setMeteredShowDropOff(boolean meteredShowDropOff) {
        this.meteredShowDropOff = meteredShowDropOff;
    }

    public boolean isMandateMeteredDropOff() {
        return mandateMeteredDropOff;
    }

    public void setMandateMeteredDropOff(boolean mandateMeteredDropOff) {
        this.mandateMeteredDropOff = mandateMeteredDropOff;
    }

    public boolean isVehicleInfoButton() {
        return vehicleInfoButton;
    }

    public void setVehicleInfoButton(boolean vehicleInfoButton) {
        this.vehicleInfoButton = vehicleInfoButton;
    }

    public String getFareExtraInfo() {
        return fareExtraInfo;
    }

    public void setFareExtraInfo(String fareExtraInfo) {
        this.fareExtraInfo = fareExtraInfo;
    }

    public boolean isCreditCardPaymentForceAddress() {
        return creditCardPaymentForceAddress;
    }

    public void setCreditCardPaymentForceAddress(boolean creditCardPaymentForceAddress) {
        this.creditCardPaymentForceAddress = creditCardPaymentForceAddress;
    }

    public boolean isBookForFriend() {
        return bookForFriend;
    }

    public void setBookForFriend(boolean bookForFriend) {
        this.bookForFriend = bookForFriend;
    }

    /* APPCONFIG() INTERFACE IMPLEMENTING METHODS */
    @Override
    public void reloadAllData(Context ct) {

        // retrieve data from the stored configuration directly.
        setAccountPaymentsEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_ACCOUNT_PAYMENTS));
        // Every boolean flag is reassigned from storage in this method, including any changed
        // through setters since the last reload. fareExtraInfo and the entry list are left as they
        // are. Each key is read independently, so the order of these calls has no effect on the
        // result.
        setAccountTopupEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_ACCOUNT_TOPUP));
        setCallACompanyEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_CALL_A_COMPANY));
        // Card payments and the card force-address flag further down are separate keys. Storing
        // force address as true does not turn on card payments here.
        setCreditCardPaymentsEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_CC_PAYMENTS));
        setDriverTrackingEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_DRIVER_TRACKING));
        setFacebookConnectEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_FACEBOOK_CONNECT));
        setFavouriteCompaniesEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_FAVORITES));
        setForceFlightNumberCheckEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_FLIGHT_NO_REQUIRED));
        setHelpModuleEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_HELP_MODULE));
        setMeteredBookingEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_METERED_BOOKING));
        setReferralEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_REFERRALS));
        setShareAppEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_SHARE_APP));
        setShareMyLocationEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_SHARE_MY_LOCATION));
        setVoucherCodesEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_VOUCHERS));
        setFindACompanyShowPremium(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_FIND_A_COMPANY_SHOW_PREMIUM));
        setLatestVersionCheckEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_LATEST_VERSION_CHECK));
        setNewRelicEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_NEW_RELIC));
        setForcePostCodeForAddressEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_FORCE_POSTCODE_FOR_ADDRESS));
        setNewBookingDetailsEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_NEW_BOOKING_DETAILS));
        setAdvancedBookingEnabled(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_ADVANCED_BOOKING_ENABLED));
        setMeteredShowDropOff(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_METERED_SHOW_DROP_OFF));
        // The mandatory drop-off flag is read separately from the show drop-off flag above.
        // Storage can hold mandatory true with show false, and nothing here reconciles the two.
        setMandateMeteredDropOff(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_METERED_MANDATORY_DROP_OFF));
        setVehicleInfoButton(AppConfigUtils.getBooleanConfig(ct,
                FUNC_SHOW_VEHICLE_INFO));
        setCreditCardPaymentForceAddress(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_CARD_PAYMENT_FORCE_ADDRESS));
        setBookForFriend(AppConfigUtils.getBooleanConfig(ct,
                FUNC_CONFIG_BOOK_FOR_FRIEND));

    }

    /**
     * Passes the current list to AppConfigUtils.saveConfigsToPref without updating any flag. Call
     * reloadAllData afterwards to see the saved values through the getters.
     */
    @Override
    public void commitAllData(Context ct) {
        AppConfigUtils.saveConfigsToPref(ct, this.applicationConfigParameter);
    }

}

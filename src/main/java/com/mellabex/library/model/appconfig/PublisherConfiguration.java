/*
 * Holds publisher text settings, read as strings from the stored app configuration: name, about
 * text, terms link and markup, support e-mail and an ASAP notice threshold. As with the feature
 * switches, commitAllData saves the AppConfig list through AppConfigUtils.saveConfigsToPref, and
 * reloadAllData refills each field by key through AppConfigUtils.getStringConfig. The list
 * constructor therefore commits and then reloads. getAppMarketUrl is built from the running app
 * rather than from storage, and two other getters return existing fields under different names.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;

import com.mellabex.library.MellabexLib;

import java.util.ArrayList;

/**
 * Publisher details such as company name, about text, support e-mail and
 * terms and conditions.
 */
public class PublisherConfiguration implements AppConfigInterface {

    private static final String PUBLISHER_CONFIG_COMPANY_NAME = "publisher_name";
    private static final String PUBLISHER_CONFIG_COMPANY_ABOUT = "publisher_about_text";
    private static final String PUBLISHER_CONFIG_COMPANY_TC_URL = "terms_and_conditions_url";
    private static final String PUBLISHER_CONFIG_COMPANY_TC_HTML = "terms_and_conditions_html";
    private static final String PUBLISHER_CONFIG_COMPANY_EMAIL = "support_email_address";
    private static final String PUBLISHER_ASAP_THRESHOLD_MINS = "notice_threshold_for_asap_booking_in_minutes";


    /**
     * Kept by reference and read only by commitAllData. The Context-only and no-argument
     * constructors leave it empty.
     */
    private ArrayList<AppConfig> publisherParameters = new ArrayList<AppConfig>();

    private String companyName;
    private String companyAboutDescription;
    private String termsAndConditionsUrl;
    private String termsAndConditionsHtml;
    private String companyEmail;
    /**
     * Kept as the raw stored string, so callers that need minutes as a number must parse it
     * themselves and handle non-numeric text.
     */
    private String asapThresholdMins;

    public PublisherConfiguration() {
    }

    /**
     * Creating a configuration which loads itself from the stored
     * configuration.
     *
     * @param ct
     */
    public PublisherConfiguration(Context ct) {
        reloadAllData(ct);
    }

    /**
     * Creating a configuration which saves a list of parameters and loads
     * itself after saving.
     *
     * @param publisherParameters parameters to save
     */
    public PublisherConfiguration(Context ct,
                                  ArrayList<AppConfig> publisherParameters) {
        super();
        this.publisherParameters = publisherParameters;
        commitAllData(ct);
        // Reloads after the commit so the fields hold the values just saved rather than the
        // earlier stored ones.
        reloadAllData(ct);
    }

    public ArrayList<AppConfig> getPublisherParameters() {
        return publisherParameters;
    }

    /**
     * Replacing the list changes neither storage nor the fields until commitAllData and then
     * reloadAllData run.
     */
    public void setPublisherParameters(
            ArrayList<AppConfig> publisherParameters) {
        this.publisherParameters = publisherParameters;
    }


    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAboutDescription() {
        return companyAboutDescription;
    }

    public void setCompanyAboutDescription(String companyAboutDescription) {
        this.companyAboutDescription = companyAboutDescription;
    }

    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
    }

    public String getTermsAndConditionsHtml() {
        return termsAndConditionsHtml;
    }

    public void setTermsAndConditionsHtml(String termsAndConditionsHtml) {
        this.termsAndConditionsHtml = termsAndConditionsHtml;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    /**
     * Built from the running package name, not from stored configuration, and needs MellabexLib.app
     * set before this call. For a package "com.example.taxi", the result is the store details
     * address ending in "?id=com.example.taxi".
     */
    public String getAppMarketUrl() {
        return "https://play.google.com/store/apps/details?id="
                + MellabexLib.app.getPackageName();
    }

    /**
     * Returns the same support e-mail field as getCompanyEmail, since there is no separate key for
     * a listing address.
     */
    public String getCompanyListingEmail() {
        return companyEmail;
    }

    /**
     * Returns the about-text field, so this message always matches getCompanyAboutDescription.
     */
    public String getThanksForBookingSearchingMessage() {
        return companyAboutDescription;
    }

    public String getAsapThresholdMins() {
        return asapThresholdMins;
    }

    public void setAsapThresholdMins(String asapThresholdMins) {
        this.asapThresholdMins = asapThresholdMins;
    }

    /* APPCONFIG() INTERFACE IMPLEMENTING METHODS */
    @Override
    public void reloadAllData(Context ct) {
        // retrieve data from the stored configuration directly.

        setCompanyName(AppConfigUtils.getStringConfig(ct,
                PUBLISHER_CONFIG_COMPANY_NAME));
        // Every text field is reassigned from storage on each call, overwriting any value set
        // through a setter since the last reload.
        setCompanyAboutDescription(AppConfigUtils.getStringConfig(ct,
                PUBLISHER_CONFIG_COMPANY_ABOUT));
        setTermsAndConditionsUrl(AppConfigUtils.getStringConfig(ct,
                PUBLISHER_CONFIG_COMPANY_TC_URL));
        setTermsAndConditionsHtml(AppConfigUtils.getStringConfig(ct,
                PUBLISHER_CONFIG_COMPANY_TC_HTML));
        setCompanyEmail(AppConfigUtils.getStringConfig(ct,
                PUBLISHER_CONFIG_COMPANY_EMAIL));
        setAsapThresholdMins(AppConfigUtils.getStringConfig(ct, PUBLISHER_ASAP_THRESHOLD_MINS));
    }

    /**
     * Saves only the list. The fields stay unchanged until reloadAllData runs.
     */
    @Override
    public void commitAllData(Context ct) {
        AppConfigUtils.saveConfigsToPref(ct, this.publisherParameters);
    }

}

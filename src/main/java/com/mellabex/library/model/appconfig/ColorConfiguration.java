/*
 * Holds an app color theme as nineteen color values kept as decimal strings, and turns each into a
 * color integer on request. Loading goes through reloadAllData, which fills every field from
 * AppConfigUtils.getColorConfig under a fixed key and then calls DynamicColors.resetShadedColors.
 * Saving goes through commitAllData, which hands the applicationInstanceParameters list to
 * AppConfigUtils.saveConfigsToPref. The list-taking constructor runs save then load, so the fields
 * are read only after the new list has been stored. Each public Int getter parses its string and
 * falls back to 0 on a bad value, and toString shows every field as an eight-digit hex string.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;

/**
 * Model for colors
 */
public class ColorConfiguration implements AppConfigInterface {

    /**
     * Each color field holds the decimal text of a signed 32-bit color integer, for example
     * "-16777216", and starts as the empty string, which the Int getters turn into 0 and toString
     * turns into #00000000 until reloadAllData fills it.
     */
    private String navigationBarTitleColor = "";
    private String navigationBarBackgroundColor = "";
    private String navigationBarButtonIconColor = "";
    private String screenBackgroundColor = "";
    private String colouredItem = "";
    private String componentBackgroundColor = "";
    private String colouredTextColor = "";
    private String darkerTextColor = "";
    private String lighterTextColor = "";
    private String topSeparatorColor = "";
    private String bottomSeparatorColor = "";
    private String actionButtonTextIconColor = "";
    private String actionButtonBackgroundColor = "";
    private String standardButtonTextIconColor = "";
    private String standardButtonBackgroundColor = "";
    private String homeMenuContentUnselected = "";
    private String homeMenuContentSelected = "";
    private String homeMenuBackgroundSelected = "";
    private String homeMenuBackgroundUnselected = "";

    /**
     * Starts as an empty list; only commitAllData reads it, so a list given to the constructor or
     * setter has no effect on the color fields until it is committed and the fields are reloaded.
     */
    private ArrayList<AppConfig> applicationInstanceParameters = new ArrayList<>();

    /**
     * Leaves every color as the empty string and the list empty, and reads nothing from storage,
     * so every Int getter returns 0 until reloadAllData is called.
     */
    public ColorConfiguration() {
    }

    /**
     * Loads all nineteen colors from storage at once; the parameter list stays empty, so a later
     * commitAllData on this instance passes an empty list to saveConfigsToPref.
     */
    public ColorConfiguration(Context context){
        reloadAllData(context);
    }

    /**
     * The list is assigned before commitAllData because commitAllData saves the field, not the
     * argument; reversing the two calls would read the colors before the new list was stored.
     */
    public ColorConfiguration(Context context, ArrayList<AppConfig> applicationInstanceParameters) {
        this.applicationInstanceParameters = applicationInstanceParameters;
        commitAllData(context);
        reloadAllData(context);
    }

    @Override
    public String toString() {
        // Builds one line per field in the same order as the field declarations, using intToColor
        // so a bad value prints as #00000000 without the logging the Int getters do.
        String retString = "";
        retString += "navigationBarTitleColor = " + intToColor(navigationBarTitleColor) + "\n";
        retString += "navigationBarBackgroundColor = " + intToColor(navigationBarBackgroundColor) + "\n";
        retString += "navigationBarButtonIconColor = " + intToColor(navigationBarButtonIconColor) + "\n";
        retString += "screenBackgroundColor = " + intToColor(screenBackgroundColor) + "\n";
        retString += "colouredItem = " + intToColor(colouredItem) + "\n";
        retString += "componentBackgroundColor = " + intToColor(componentBackgroundColor) + "\n";
        retString += "colouredTextColor = " + intToColor(colouredTextColor) + "\n";
        retString += "darkerTextColor = " + intToColor(darkerTextColor) + "\n";
        retString += "lighterTextColor = " + intToColor(lighterTextColor) + "\n";
        retString += "topSeparatorColor = " + intToColor(topSeparatorColor) + "\n";
        retString += "bottomSeparatorColor = " + intToColor(bottomSeparatorColor) + "\n";
        retString += "actionButtonTextIconColor = " + intToColor(actionButtonTextIconColor) + "\n";
        retString += "actionButtonBackgroundColor = " + intToColor(actionButtonBackgroundColor) + "\n";
        retString += "standardButtonTextIconColor = " + intToColor(standardButtonTextIconColor) + "\n";
        retString += "standardButtonBackgroundColor = " + intToColor(standardButtonBackgroundColor) + "\n";
        retString += "homeMenuContentUnselected = " + intToColor(homeMenuContentUnselected) + "\n";
        retString += "homeMenuContentSelected = " + intToColor(homeMenuContentSelected) + "\n";
        retString += "homeMenuBackgroundSelected = " + intToColor(homeMenuBackgroundSelected) + "\n";
        retString += "homeMenuBackgroundUnselected = " + intToColor(homeMenuBackgroundUnselected) + "\n";
        return retString;
    }

    /**
     * Converts a stored decimal string into display form, for example "-16777216" parses to
     * -16777216 and prints as #FF000000, "255" prints as #000000FF, and "-1" prints as #FFFFFFFF.
     */
    private String intToColor(String intColor){
        int color;
        try{
            // Only plain decimal text with an optional sign parses here; a hex form such as
            // "#FF0000", an empty string or null throws NumberFormatException.
            color = Integer.parseInt(intColor);
        }catch(NumberFormatException e){
            // A value that cannot be parsed prints as zero rather than failing, so toString always
            // completes.
            color = 0;
        }
        // The mask with 0xFFFFFFFF leaves the int unchanged, and %08X prints a negative int as its
        // two's-complement bits, zero-padded to eight upper-case hex digits.
        return String.format("#%08X", (0xFFFFFFFF & color));
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are what the next
     * commitAllData saves.
     */
    public ArrayList<AppConfig> getApplicationInstanceParameters() {
        return applicationInstanceParameters;
    }

    /**
     * Only replaces the in-memory list; nothing is written to storage until commitAllData is
     * called.
     */
    public void setApplicationInstanceParameters(ArrayList<AppConfig> applicationInstanceParameters) {
        this.applicationInstanceParameters = applicationInstanceParameters;
    }

    /**
     * The string getters are private and serve only the Int getters below; outside code sees
     * colors only as integers.
     */
    private String getNavigationBarTitleColor() {
        return navigationBarTitleColor;
    }

    /**
     * Each public Int getter follows the same pattern: parse the stored decimal string and return
     * 0 if parsing fails, so callers always get an int and never an exception from a bad or
     * missing value.
     */
    public int getNavigationBarTitleColorInt(){
        int colorInt = 0;
        try {
            // A negative result is normal here, because a color whose highest byte is set, such as
            // an opaque one with top byte FF, only fits as a negative signed int.
            colorInt = Integer.parseInt(getNavigationBarTitleColor());
        }catch(NumberFormatException e) {
            // The failure is only logged; the method still returns the initial 0, which callers
            // cannot tell apart from a stored value of "0".
            Logger.LOG("ColorConfiguration/getNavigationBarTitleColorInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    /**
     * Private setters like this one are only called from reloadAllData, which is the sole way
     * these fields change.
     */
    private void setNavigationBarTitleColor(String navigationBarTitleColor) {
        this.navigationBarTitleColor = navigationBarTitleColor;
    }

    private String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public int getNavigationBarBackgroundColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getNavigationBarBackgroundColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getNavigationBarBackgroundColorInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setNavigationBarBackgroundColor(String navigationBarBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
    }

    private String getNavigationBarButtonIconColor() {
        return navigationBarButtonIconColor;
    }

    public int getNavigationBarButtonIconColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getNavigationBarButtonIconColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getNavigationBarButtonIconColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setNavigationBarButtonIconColor(String navigationBarButtonIconColor) {
        this.navigationBarButtonIconColor = navigationBarButtonIconColor;
    }

    private String getScreenBackgroundColor() {
        return screenBackgroundColor;
    }

    /**
     * An empty screen background, as after the no-argument constructor, logs an error here and
     * yields 0.
     */
    public int getScreenBackgroundColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getScreenBackgroundColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getScreenBackgroundColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setScreenBackgroundColor(String screenBackgroundColor) {
        this.screenBackgroundColor = screenBackgroundColor;
    }

    private String getColouredItem() {
        return colouredItem;
    }

    public int getColouredItemInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getColouredItem());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getColouredItem", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setColouredItem(String colouredItem) {
        this.colouredItem = colouredItem;
    }

    private String getComponentBackgroundColor() {
        return componentBackgroundColor;
    }

    public int getComponentBackgroundColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getComponentBackgroundColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getComponentBackgroundColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setComponentBackgroundColor(String componentBackgroundColor) {
        this.componentBackgroundColor = componentBackgroundColor;
    }

    private String getColouredTextColor() {
        return colouredTextColor;
    }

    /**
     * Shares the parse-or-zero fallback, so a missing coloured text value gives 0 like every other
     * color.
     */
    public int getColouredTextColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getColouredTextColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getColouredTextColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setColouredTextColor(String colouredTextColor) {
        this.colouredTextColor = colouredTextColor;
    }

    private String getDarkerTextColor() {
        return darkerTextColor;
    }

    public int getDarkerTextColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getDarkerTextColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getDarkerTextColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setDarkerTextColor(String darkerTextColor) {
        this.darkerTextColor = darkerTextColor;
    }

    private String getLighterTextColor() {
        return lighterTextColor;
    }

    public int getLighterTextColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getLighterTextColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getLighterTextColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setLighterTextColor(String lighterTextColor) {
        this.lighterTextColor = lighterTextColor;
    }

    private String getTopSeparatorColor() {
        return topSeparatorColor;
    }

    public int getTopSeparatorColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getTopSeparatorColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getTopSeparatorColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setTopSeparatorColor(String topSeparatorColor) {
        this.topSeparatorColor = topSeparatorColor;
    }

    private String getBottomSeparatorColor() {
        return bottomSeparatorColor;
    }

    public int getBottomSeparatorColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getBottomSeparatorColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getBottomSeparatorColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setBottomSeparatorColor(String bottomSeparatorColor) {
        this.bottomSeparatorColor = bottomSeparatorColor;
    }

    private String getActionButtonTextIconColor() {
        return actionButtonTextIconColor;
    }

    /**
     * The action button colors are loaded from the text_and_icon and background keys in
     * reloadAllData.
     */
    public int getActionButtonTextIconColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getActionButtonTextIconColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getActionButtonTextIconColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setActionButtonTextIconColor(String actionButtonTextIconColor) {
        this.actionButtonTextIconColor = actionButtonTextIconColor;
    }

    private String getActionButtonBackgroundColor() {
        return actionButtonBackgroundColor;
    }

    public int getActionButtonBackgroundColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getActionButtonBackgroundColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getActionButtonBackgroundColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setActionButtonBackgroundColor(String actionButtonBackgroundColor) {
        this.actionButtonBackgroundColor = actionButtonBackgroundColor;
    }

    private String getStandardButtonTextIconColor() {
        return standardButtonTextIconColor;
    }

    public int getStandardButtonTextIconColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getStandardButtonTextIconColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getStandardButtonTextIconColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    private void setStandardButtonTextIconColor(String standardButtonTextIconColor) {
        this.standardButtonTextIconColor = standardButtonTextIconColor;
    }

    private String getStandardButtonBackgroundColor() {
        return standardButtonBackgroundColor;
    }

    public int getStandardButtonBackgroundColorInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getStandardButtonBackgroundColor());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getStandardButtonBackgroundColor", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    /**
     * This setter and the four home menu setters below are public, but they change only the
     * in-memory field; the next reloadAllData overwrites the value with what is in storage, and
     * commitAllData does not save it.
     */
    public void setStandardButtonBackgroundColor(String standardButtonBackgroundColor) {
        this.standardButtonBackgroundColor = standardButtonBackgroundColor;
    }

    private String getHomeMenuContentUnselected() {
        return homeMenuContentUnselected;
    }

    /**
     * The home menu content colors are loaded from the keys ending in _title in reloadAllData, not
     * from keys containing the word content.
     */
    public int getHomeMenuContentUnselectedInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getHomeMenuContentUnselected());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getHomeMenuContentUnselectedInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    /**
     * Public like the other home menu setters, so it changes only this object and does not reach
     * storage.
     */
    public void setHomeMenuContentUnselected(String homeMenuContentUnselected) {
        this.homeMenuContentUnselected = homeMenuContentUnselected;
    }

    private String getHomeMenuContentSelected() {
        return homeMenuContentSelected;
    }

    public int getHomeMenuContentSelectedInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getHomeMenuContentSelected());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getHomeMenuContentSelectedInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    public void setHomeMenuContentSelected(String homeMenuContentSelected) {
        this.homeMenuContentSelected = homeMenuContentSelected;
    }

    private String getHomeMenuBackgroundSelected() {
        return homeMenuBackgroundSelected;
    }

    public int getHomeMenuBackgroundSelectedInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getHomeMenuBackgroundSelected());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getHomeMenuBackgroundSelectedInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    public void setHomeMenuBackgroundSelected(String homeMenuBackgroundSelected) {
        this.homeMenuBackgroundSelected = homeMenuBackgroundSelected;
    }

    private String getHomeMenuBackgroundUnselected() {
        return homeMenuBackgroundUnselected;
    }

    /**
     * The last of the nineteen Int getters; a new color needs its field, a parse-or-zero getter, a
     * setter call with its key in reloadAllData, and a line in toString.
     */
    public int getHomeMenuBackgroundUnselectedInt(){
        int colorInt = 0;
        try {
            colorInt = Integer.parseInt(getHomeMenuBackgroundUnselected());
        }catch(NumberFormatException e) {
            Logger.LOG("ColorConfiguration/getHomeMenuBackgroundUnselectedInt", "ERR " + e.getMessage());
        }
        return colorInt;
    }

    public void setHomeMenuBackgroundUnselected(String homeMenuBackgroundUnselected) {
        this.homeMenuBackgroundUnselected = homeMenuBackgroundUnselected;
    }

    /**
     * Overwrites every field from storage in turn, so any earlier in-memory setter call is lost;
     * whatever getColorConfig returns is stored as-is and only checked when an Int getter or
     * toString parses it.
     */
    @Override
    public void reloadAllData(Context context) {
        setNavigationBarTitleColor(AppConfigUtils.getColorConfig(context, "navigation_bar_title_color"));
        setNavigationBarBackgroundColor(AppConfigUtils.getColorConfig(context, "navigation_bar_background_color"));
        setNavigationBarButtonIconColor(AppConfigUtils.getColorConfig(context, "navigation_bar_button_icon_color"));
        setScreenBackgroundColor(AppConfigUtils.getColorConfig(context, "screen_background_color"));
        // The storage keys use the spelling "colored" while the fields use "coloured", so a key
        // and its field do not always share a name.
        setColouredItem(AppConfigUtils.getColorConfig(context, "colored_item"));
        setComponentBackgroundColor(AppConfigUtils.getColorConfig(context, "component_background_color"));
        setColouredTextColor(AppConfigUtils.getColorConfig(context, "colored_text_color"));
        setDarkerTextColor(AppConfigUtils.getColorConfig(context, "darker_text_color"));
        setLighterTextColor(AppConfigUtils.getColorConfig(context, "lighter_text_color"));
        setTopSeparatorColor(AppConfigUtils.getColorConfig(context, "top_separator_color"));
        setBottomSeparatorColor(AppConfigUtils.getColorConfig(context, "bottom_separator_color"));
        setActionButtonTextIconColor(AppConfigUtils.getColorConfig(context, "action_button_text_and_icon_color"));
        setActionButtonBackgroundColor(AppConfigUtils.getColorConfig(context, "action_button_background_color"));
        setStandardButtonTextIconColor(AppConfigUtils.getColorConfig(context, "standard_button_text_and_icon_color"));
        setStandardButtonBackgroundColor(AppConfigUtils.getColorConfig(context, "standard_button_background_color"));
        // The home menu setters are called in a different order from their field declarations;
        // each still gets its own key, so the order does not affect the result.
        setHomeMenuBackgroundSelected(AppConfigUtils.getColorConfig(context, "home_menu_selected_background"));
        setHomeMenuBackgroundUnselected(AppConfigUtils.getColorConfig(context, "home_menu_unselected_background"));
        setHomeMenuContentSelected(AppConfigUtils.getColorConfig(context, "home_menu_selected_title"));
        // DynamicColors.resetShadedColors runs after this call, once all nineteen fields hold the
        // values just read.
        setHomeMenuContentUnselected(AppConfigUtils.getColorConfig(context, "home_menu_unselected_title"));

        //reset dynamic colors :
        DynamicColors.resetShadedColors();
    }

    /**
     * Saves only the parameter list, not the current color fields, so values set in memory are not
     * written back; run reloadAllData afterwards to bring the fields in line with what was saved.
     */
    @Override
    public void commitAllData(Context context) {
        AppConfigUtils.saveConfigsToPref(context, this.applicationInstanceParameters);
    }
}

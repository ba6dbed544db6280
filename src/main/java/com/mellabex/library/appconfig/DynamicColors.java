/*
 * Resolves the colour integers the UI uses for screens, the navigation bar, buttons, text,
 * separators and menus. Each base getter reads a value from the colour section of the shared
 * ApplicationConfiguration. When that value is 0, it falls back to a colour resource looked up by
 * name through getDefaultColorFromName. Many getters simply forward to a base getter, so several
 * UI roles share one configured colour. Pressed or selected variants are a darker shade of a base
 * colour and are cached in static fields, which keep their values until resetShadedColors clears
 * them after the configuration changes.
 */
package com.mellabex.library.appconfig;

import android.content.res.Resources;
import android.graphics.Color;

import com.mellabex.library.R;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;

/**
 * All members are static, and the only mutable state is the three cached shades below.
 */
public class DynamicColors {
    /**
     * Names accepted by getDefaultColorFromName; each maps to the colour resource with the same
     * name, and matching ignores case.
     */
    public static final String COLOR_SCREEN_BACK = "screen_background_color";
    public static final String COLOR_NAV_BAR_BUTTON_ICON = "navigation_bar_button_icon_color";
    public static final String COLOR_NAV_BAR_TITLE = "navigation_bar_title_color";
    public static final String COLOR_NAV_BAR_BACK = "navigation_bar_background_color";
    public static final String COLOR_COMPONENT_BACK = "component_background_color";
    public static final String COLOR_COLOURED_ITEM = "colored_item";
    public static final String COLOR_LIGHTER_TEXT = "lighter_text_color";
    public static final String COLOR_DARKER_TEXT = "darker_text_color";
    public static final String COLOR_COLOURED_TEXT = "colored_text_color";
    public static final String COLOR_TOP_SEPARATOR = "top_separator_color";
    public static final String COLOR_BOTTOM_SEPARATOR = "bottom_separator_color";
    public static final String COLOR_ACTION_BUTTON_TEXT = "action_button_text_and_icon_color";
    public static final String COLOR_ACTION_BUTTON_BACK = "action_button_background_color";
    public static final String COLOR_STANDARD_BUTTON_TEXT = "standard_button_text_and_icon_color";
    public static final String COLOR_STANDARD_BUTTON_BACK = "standard_button_background_color";
    public static final String COLOR_HOME_BACK_SELECTED = "home_menu_selected_background";
    public static final String COLOR_HOME_BACK_UNSELECTED = "home_menu_unselected_background";
    public static final String COLOR_HOME_CONTENT_SELECTED = "home_menu_selected_title";
    public static final String COLOR_HOME_CONTENT_UNSELECTED = "home_menu_unselected_title";
    public static final String COLOR_DISABLED_BUTTON_BACK = "disabled_button_background_color";
    public static final String COLOR_DISABLED_BUTTON_TITLE = "disabled_button_text_and_icon_color";

    /**
     * Cached pressed shades, where 0 means not yet computed. A computed shade always has full
     * alpha from Color.rgb, so it is never 0 and, once set, is returned until resetShadedColors
     * runs.
     */
    private static int mActionButtonPressedColor = 0;
    private static int mStandardButtonPressedColor = 0;
    private static int mColouredItemSelectedColor = 0;

    /**
     * Thin wrapper over the theme-less Resources.getColor(int) overload; every resource lookup in
     * this class goes through it.
     */
    public static int getColor(Resources resource, int colorId) {
        return resource.getColor(colorId);
    }

    /**
     * Base pattern shared by most getters: the configured value wins unless it is 0, in which case
     * the resource default is used. A configured colour of exactly 0, which is fully transparent
     * black, therefore cannot be told apart from an unset one and is replaced by the default.
     */
    public static int getScreenBackgroundColor(Resources resource){
        int backgroundColor =
                ApplicationConfiguration.getInstance().getColor().getScreenBackgroundColorInt();
        if(backgroundColor == 0){
           backgroundColor = getDefaultColorFromName(resource, COLOR_SCREEN_BACK);
        }
        return backgroundColor;
    }

    public static int getNavigationBarBackgroundColor(Resources resource){
        int backgroundColor =
                ApplicationConfiguration.getInstance().getColor().getNavigationBarBackgroundColorInt();
        if(backgroundColor == 0){
            backgroundColor = getDefaultColorFromName(resource, COLOR_NAV_BAR_BACK);
        }
        return backgroundColor;
    }

    public static int getNavigationBarIconColor(Resources resource){
        int titleColor =
                ApplicationConfiguration.getInstance().getColor().getNavigationBarButtonIconColorInt();
        if(titleColor == 0){
            titleColor = getDefaultColorFromName(resource, COLOR_NAV_BAR_BUTTON_ICON);
        }
        return titleColor;
    }

    public static int getNavigationBarTitleColor(Resources resource){
        int titleColor =
                ApplicationConfiguration.getInstance().getColor().getNavigationBarTitleColorInt();
        if(titleColor == 0){
            titleColor = getDefaultColorFromName(resource, COLOR_NAV_BAR_TITLE);
        }
        return titleColor;
    }

    public static int getComponentBackgroundColor(Resources resource){
        int backgroundColor =
                ApplicationConfiguration.getInstance().getColor().getComponentBackgroundColorInt();
        if(backgroundColor == 0){
            backgroundColor = getDefaultColorFromName(resource, COLOR_COMPONENT_BACK);
        }
        return backgroundColor;
    }

    /**
     * Returns the same value as getColoredItemUnSelected, since both read the coloured item
     * setting with the same fallback.
     */
    public static int getColouredItem(Resources resource){
        int colouredItem =
                ApplicationConfiguration.getInstance().getColor().getColouredItemInt();
        if(colouredItem == 0){
            colouredItem = getDefaultColorFromName(resource, COLOR_COLOURED_ITEM);
        }
        return colouredItem;
    }

    /**
     * Uses the unpressed action button background, so changing that setting also changes the
     * selected home menu background.
     */
    public static int getHomeMenuBackgroundSelected(Resources resource){
        return getActionButtonBackgroundUnSelectedColor(resource);
    }

    public static int getLighterTextColor(Resources resource){
        int colorLighterText =
                ApplicationConfiguration.getInstance().getColor().getLighterTextColorInt();
        if(colorLighterText == 0){
            colorLighterText = getDefaultColorFromName(resource, COLOR_LIGHTER_TEXT);
        }
        return colorLighterText;
    }

    /**
     * Home menu content colour follows the action button text and icon setting.
     */
    public static int getHomeMenuContentSelected(Resources resource){
        return getActionButtonTextAndIconColor(resource);
    }

    /**
     * Like getHomeMenuContentSelected, this resolves to the action button text and icon colour, so
     * both home menu roles follow that one setting.
     */
    public static int getHomeMenuBackgroundUnselected(Resources resource){
        return getActionButtonTextAndIconColor(resource);
    }

    public static int getDarkerTextColor(Resources resource){
        int colorDarkerText =
                ApplicationConfiguration.getInstance().getColor().getDarkerTextColorInt();
        if(colorDarkerText == 0){
            colorDarkerText = getDefaultColorFromName(resource, COLOR_DARKER_TEXT);
        }
        return colorDarkerText;
    }

    /**
     * Resolves to the unpressed action button background, the same value as
     * getHomeMenuBackgroundSelected.
     */
    public static int getHomeMenuContentUnSelected(Resources resource){
        return getActionButtonBackgroundUnSelectedColor(resource);
    }

    /**
     * No configured override is read here; both disabled colours always come from resources, so
     * server configuration cannot change them.
     */
    public static int getDisabledButtonColor(Resources resource){
        return getDefaultColorFromName(resource, COLOR_DISABLED_BUTTON_BACK);
    }

    public static int getDisabledButtonTitleColor(Resources resource){
        return getDefaultColorFromName(resource, COLOR_DISABLED_BUTTON_TITLE);
    }

    /**
     * Computed lazily on the first call and then served from the cache, so later changes to the
     * configured action button background are not seen until resetShadedColors runs.
     */
    public static int getActionButtonBackgroundSelectedColor(Resources resource){
        if(mActionButtonPressedColor != 0){
            return mActionButtonPressedColor;
        }
        else{
            int actionButtonBackColor =
                    ApplicationConfiguration.getInstance().getColor().getActionButtonBackgroundColorInt();
            if(actionButtonBackColor != 0){
                // Darkening happens once here, and the cached result is what every later call
                // returns.
                mActionButtonPressedColor = getDarkerShade(actionButtonBackColor);
            }
            else{
                // With nothing configured, the shade is taken from the resource default, so a
                // pressed colour is still produced.
                mActionButtonPressedColor = getDarkerShade(getDefaultColorFromName(resource, COLOR_ACTION_BUTTON_BACK));
            }
            return mActionButtonPressedColor;
        }
    }

    /**
     * The unpressed background is the raw configured or default colour;
     * getActionButtonBackgroundSelectedColor darkens this same source.
     */
    public static int getActionButtonBackgroundUnSelectedColor(Resources resource){
        int actionButtonBackColor =
                ApplicationConfiguration.getInstance().getColor().getActionButtonBackgroundColorInt();
        if(actionButtonBackColor == 0){
            actionButtonBackColor = getDefaultColorFromName(resource, COLOR_ACTION_BUTTON_BACK);
        }
        return actionButtonBackColor;
    }

    /**
     * The stroke shares the action button text and icon colour.
     */
    public static int getActionButtonStrokeColor(Resources resource){
        return getActionButtonTextAndIconColor(resource);
    }

    public static int getActionButtonTextAndIconColor(Resources resource){
        int actionButtonTextColor =
                ApplicationConfiguration.getInstance().getColor().getActionButtonTextIconColorInt();
        if(actionButtonTextColor == 0){
            actionButtonTextColor =
                    getDefaultColorFromName(resource, COLOR_ACTION_BUTTON_TEXT);
        }
        return actionButtonTextColor;
    }

    /**
     * Same lazy caching as the action button shade, using the standard button background as the
     * source.
     */
    public static int getStandardButtonBackgroundSelectedColor(Resources resource){
        if(mStandardButtonPressedColor != 0){
            return mStandardButtonPressedColor;
        }
        else{
            int standardButtonBackColor =
                    ApplicationConfiguration.getInstance().getColor().getStandardButtonBackgroundColorInt();
            if(standardButtonBackColor != 0){
                mStandardButtonPressedColor = getDarkerShade(standardButtonBackColor);
            }
            else{
                mStandardButtonPressedColor = getDarkerShade(getDefaultColorFromName(resource, COLOR_STANDARD_BUTTON_BACK));
            }
            return mStandardButtonPressedColor;
        }
    }

    public static int getStandardButtonBackgroundUnSelectedColor(Resources resource){
        int standardButtonBackColor =
                ApplicationConfiguration.getInstance().getColor().getStandardButtonBackgroundColorInt();
        if(standardButtonBackColor == 0){
            standardButtonBackColor = getDefaultColorFromName(resource, COLOR_STANDARD_BUTTON_BACK);
        }
        return standardButtonBackColor;
    }

    /**
     * Reads the same setting and fallback as getStandardButtonTextAndIconColor, so stroke and text
     * always match.
     */
    public static int getStandardButtonStrokeColor(Resources resource){
        int standardButtonIconColor =
                ApplicationConfiguration.getInstance().getColor().getStandardButtonTextIconColorInt();
        if(standardButtonIconColor == 0){
            standardButtonIconColor =
                    getDefaultColorFromName(resource, COLOR_STANDARD_BUTTON_TEXT);
        }
        return standardButtonIconColor;
    }

    public static int getStandardButtonTextAndIconColor(Resources resource){
        int standardButtonTextColor =
                ApplicationConfiguration.getInstance().getColor().getStandardButtonTextIconColorInt();
        if(standardButtonTextColor == 0){
            standardButtonTextColor =
                    getDefaultColorFromName(resource, COLOR_STANDARD_BUTTON_TEXT);
        }
        return standardButtonTextColor;
    }

    /**
     * Cached darker shade of the coloured item; the unpressed value comes from
     * getColoredItemUnSelected, which reads the same source without darkening.
     */
    public static int getColoredItemSelected(Resources resource){
        if(mColouredItemSelectedColor != 0){
            return mColouredItemSelectedColor;
        }
        else{
            int coloredItemColor =
                    ApplicationConfiguration.getInstance().getColor().getColouredItemInt();
            if(coloredItemColor != 0){
                mColouredItemSelectedColor = getDarkerShade(coloredItemColor);
            }
            else{
                mColouredItemSelectedColor = getDarkerShade(getDefaultColorFromName(resource, COLOR_COLOURED_ITEM));
            }
            return mColouredItemSelectedColor;
        }
    }

    public static int getColoredItemUnSelected(Resources resource){
        int coloredItemInt =
                ApplicationConfiguration.getInstance().getColor().getColouredItemInt();
        if(coloredItemInt == 0){
            coloredItemInt = getDefaultColorFromName(resource, COLOR_COLOURED_ITEM);
        }
        return coloredItemInt;
    }

    public static int getColoredTextColor(Resources resource){
        int colouredTextColor =
                ApplicationConfiguration.getInstance().getColor().getColouredTextColorInt();
        if(colouredTextColor == 0){
            colouredTextColor = getDefaultColorFromName(resource, COLOR_COLOURED_TEXT);
        }
        return colouredTextColor;
    }

    /**
     * For segmented controls, the selected segment uses the action button background and the
     * unselected one uses the darker standard button shade. Their content uses the darker and
     * lighter text colours.
     */
    public static int getSelectedSegmentBackgroundColor(Resources resource){
        return getActionButtonBackgroundUnSelectedColor(resource);
    }

    public static int getSelectedContentBackgroundColor(Resources resource){
        return getDarkerTextColor(resource);
    }

    /**
     * Returns the pressed standard button shade, so this value is cached and only refreshed by
     * resetShadedColors.
     */
    public static int getUnSelectedSegmentBackgroundColor(Resources resource){
        return getStandardButtonBackgroundSelectedColor(resource);
    }

    public static int getUnSelectedContentBackgroundColor(Resources resource){
        return getLighterTextColor(resource);
    }

    /**
     * The selected address bar border uses the coloured item colour, while the unselected one is
     * always white regardless of configuration.
     */
    public static int getAddressBarBorderSelected(Resources resource){
        return getColoredItemUnSelected(resource);
    }

    /**
     * Fixed white resource; no configuration value is consulted.
     */
    public static int getAddressBarBorderUnSelected(Resources resource){
        return DynamicColors.getColor(resource, R.color.white);
    }

    public static int getAddressBarBorderContent(Resources resource){
        return getDarkerTextColor(resource);
    }

    /**
     * The payment button states map to the disabled background and the coloured item colour.
     */
    public static int getPaymentButtonUnSelected(Resources resource){
        return getDisabledButtonColor(resource);
    }

    public static int getPaymentButtonSelected(Resources resource){
        return getColoredItemUnSelected(resource);
    }

    /**
     * The top separator has its own setting; getListSelectorColor resolves to the same value.
     */
    public static int getTopSeparatorColor(Resources resource){
        int topSeparatorColor =
                ApplicationConfiguration.getInstance().getColor().getTopSeparatorColorInt();
        if(topSeparatorColor == 0){
            topSeparatorColor = getDefaultColorFromName(resource, COLOR_TOP_SEPARATOR);
        }
        return topSeparatorColor;
    }

    public static int getListSelectorColor(Resources resource){
        return getTopSeparatorColor(resource);
    }

    /**
     * Dialog messages reuse the unpressed standard button background and its text colour.
     */
    public static int getDialogMessageBackgroundColor(Resources resource){
        return getStandardButtonBackgroundUnSelectedColor(resource);
    }

    public static int getDialogMessageTextColor(Resources resource){
        return getStandardButtonTextAndIconColor(resource);
    }

    /**
     * Edit text content uses the lighter text colour.
     */
    public static int getEditTextTextColor(Resources resource) {
        return getLighterTextColor(resource);
    }

    /**
     * Screen titles use the coloured item colour, not the coloured text colour.
     */
    public static int getScreenTitleTextColor(Resources resource) {
        return getColouredItem(resource);
    }

    /**
     * Maps a name from the constants above to its default colour resource, comparing
     * case-insensitively; the first match wins. Any unknown name yields the transparent resource
     * instead of failing, and a null name throws NullPointerException from equalsIgnoreCase.
     * Example: "TOP_SEPARATOR_COLOR" matches COLOR_TOP_SEPARATOR and returns
     * R.color.top_separator_color.
     */
    public static int getDefaultColorFromName(Resources resource, String colorName){
        int defaultColor = 0;
        if(colorName.equalsIgnoreCase(COLOR_NAV_BAR_TITLE)){
            defaultColor = DynamicColors.getColor(resource, R.color.navigation_bar_title_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_NAV_BAR_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.navigation_bar_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_NAV_BAR_BUTTON_ICON)){
            defaultColor = DynamicColors.getColor(resource, R.color.navigation_bar_button_icon_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_SCREEN_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.screen_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_COLOURED_ITEM)){
            defaultColor = DynamicColors.getColor(resource, R.color.colored_item);
        }
        else if(colorName.equalsIgnoreCase(COLOR_COMPONENT_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.component_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_COLOURED_TEXT)){
            defaultColor = DynamicColors.getColor(resource, R.color.colored_text_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_DARKER_TEXT)){
            defaultColor = DynamicColors.getColor(resource, R.color.darker_text_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_LIGHTER_TEXT)){
            defaultColor = DynamicColors.getColor(resource, R.color.lighter_text_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_TOP_SEPARATOR)){
            defaultColor = DynamicColors.getColor(resource, R.color.top_separator_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_BOTTOM_SEPARATOR)){
            defaultColor = DynamicColors.getColor(resource, R.color.bottom_separator_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_ACTION_BUTTON_TEXT)){
            defaultColor = DynamicColors.getColor(resource, R.color.action_button_text_and_icon_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_ACTION_BUTTON_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.action_button_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_STANDARD_BUTTON_TEXT)){
            defaultColor = DynamicColors.getColor(resource, R.color.standard_button_text_and_icon_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_STANDARD_BUTTON_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.standard_button_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_HOME_BACK_SELECTED)){
            defaultColor = DynamicColors.getColor(resource, R.color.home_menu_selected_background);
        }
        else if(colorName.equalsIgnoreCase(COLOR_HOME_BACK_UNSELECTED)){
            defaultColor = DynamicColors.getColor(resource, R.color.home_menu_unselected_background);
        }
        else if(colorName.equalsIgnoreCase(COLOR_HOME_CONTENT_SELECTED)){
            defaultColor = DynamicColors.getColor(resource, R.color.home_menu_selected_title);
        }
        else if(colorName.equalsIgnoreCase(COLOR_HOME_CONTENT_UNSELECTED)){
            defaultColor = DynamicColors.getColor(resource, R.color.home_menu_unselected_title);
        }
        else if(colorName.equalsIgnoreCase(COLOR_DISABLED_BUTTON_BACK)){
            defaultColor = DynamicColors.getColor(resource, R.color.disabled_button_background_color);
        }
        else if(colorName.equalsIgnoreCase(COLOR_DISABLED_BUTTON_TITLE)){
            defaultColor = DynamicColors.getColor(resource, R.color.disabled_button_text_and_icon_color);
        }
        else{
            // Fallback for names not listed above, so a misspelt name silently gives a transparent
            // colour.
            defaultColor = DynamicColors.getColor(resource, R.color.transparent);
        }
        return defaultColor;
    }

    /**
     * Scales each RGB channel by 0.75 and drops the input alpha; Color.rgb always returns an
     * opaque colour.
     */
    private static int getDarkerShade(int color) {
        // Get the current color values
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        // Set up how much darker we want the new color to be.
        double shadeFactor = 0.75; // Range 0 to 1 where 1 is the same colour and 0 is black.

        // Apply the shade factor
        red = (int)(red * shadeFactor);
        // The cast truncates toward zero, so a channel of 255 becomes 191 and 1 becomes 0, and
        // results stay within 0 to 191.
        blue = (int)(blue * shadeFactor);
        green = (int)(green * shadeFactor);

        // Arguments are passed in red, green, blue order, even though blue was computed before
        // green above. Example: 0xFF3366CC gives channels 38, 76 and 153, returned as 0xFF264C99.
        return Color.rgb(red, green, blue);
    }

    /**
     * Clears all three cached shades, so the next pressed-colour call recomputes from the current
     * configuration. This is needed after the shared colour configuration changes, since
     * ApplicationConfigurationUpdateCommand only swaps the sections and leaves these caches alone.
     */
    public static void resetShadedColors(){
        mActionButtonPressedColor = 0;
        mStandardButtonPressedColor = 0;
        mColouredItemSelectedColor = 0;
    }
}

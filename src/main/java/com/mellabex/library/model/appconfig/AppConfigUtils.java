/*
 * Stores configuration values in one private SharedPreferences file and reads them back with
 * resource-based defaults. saveConfigsToPref sorts each AppConfig by its value type, compared
 * without regard to case, into a boolean write or a string write, and numbers are stored as their
 * text. Readers use a default from an app resource of the same name, falling back to C when no
 * such resource exists. Colors take their default from DynamicColors and come back as a decimal
 * integer string.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.data.C;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;

import java.util.ArrayList;

public class AppConfigUtils {

	
	/**
	 * Every read and write in this class goes through this one preferences file.
	 */
	private final static String APP_CONFIG_SHARED_PREFERENCE = "mellabex_app_config_shared_pref";
	
	public static void saveConfigsToPref(Context context, ArrayList<AppConfig> applicationConfigParameter) {
		// An empty list writes nothing, and entries whose type matches none of the three constants
		// are skipped.
		if (applicationConfigParameter.size() > 0) {
			for (AppConfig appConfig : applicationConfigParameter) {
				if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_BOOLEAN)) {
					saveBooleanConfig(context,appConfig.getName(), appConfig.isValueBoolean());
				} else if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_STRING)) {
					saveStringConfig(context, appConfig.getName(), appConfig.getValueText());
				} else if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_NUMERIC)){
					// Numbers are saved as text, so they must be read back with getStringConfig
					// and parsed by the caller.
					saveStringConfig(context, appConfig.getName(), appConfig.getValueNumeric()+"");
				}
			}
		}
	}
	
	public final static String CONFIG_VALUE_TYPE_BOOLEAN = "boolean";
	public final static String CONFIG_VALUE_TYPE_STRING = "text";
	public final static String CONFIG_VALUE_TYPE_NUMERIC = "numeric";
	public static boolean getBooleanConfig(final Context context,final String config){
		SharedPreferences sp = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		boolean defaultBool = getDefaultBooleanValue(context,config);
		// The default is only worked out once, but the preference is read twice: once for the log
		// line and once for the result.
		Logger.LOG("GET BOOL", config+"="+sp.getBoolean(config, defaultBool));
		return sp.getBoolean(config, defaultBool);
	}
	
	public static String getStringConfig(final Context context,final String config){
		SharedPreferences sp = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		String defaultString = getDefaultStringValue(context,config);
		Logger.LOG("GET STRING", config+"="+sp.getString(config, defaultString));
		return sp.getString(config, defaultString);
	}
	
	/**
	 * Returns the color as a decimal int string rather than hex, and returns the default when
	 * nothing is stored or the stored text cannot be parsed.
	 */
	public static String getColorConfig(final Context context,final String config){
		
		int defaultColorValue = getDefaultColorValue(context,config);
		
		SharedPreferences sp = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// An empty stored value means no color was saved and leaves the default in place.
		String colorHash = sp.getString(config, "");
		String colorNum = defaultColorValue + "";
		if (colorHash != null && !colorHash.equalsIgnoreCase("")){
			try{
				// parseColor accepts text such as "#RRGGBB" or "#AARRGGBB" and throws
				// IllegalArgumentException for anything it cannot read.
				int colorNumLocal = Color.parseColor(colorHash);
				int alpha = Color.alpha(colorNumLocal);
				int red = Color.red(colorNumLocal);
				int green = Color.green(colorNumLocal);
				
				int blue = Color.blue(colorNumLocal);
				
				// Channels are rotated: blue becomes alpha, alpha becomes red, and so on
				colorNum = Color.argb(blue, alpha, red, green) + "";
				
			}catch (IllegalArgumentException ex){
				// A bad stored color is reported and logged, and then the default is returned
				// instead of failing the caller.
				new SystemReport(context , ex , "getColorConfig" , SystemReport.SEVERE);
				Logger.LOG("getColorConfig", ex.getLocalizedMessage());
				colorNum = defaultColorValue+"";
			}
		}
		
		
		
		return colorNum;
	}
	
	private static void saveBooleanConfig(final Context context,final String config,final boolean value){
		SharedPreferences sp = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(config, value);
		// commit writes to disk synchronously, so saving a list makes one blocking write per
		// entry.
		editor.commit();
	}
	
	private static void saveStringConfig(final Context context,final String config,final String value){
		SharedPreferences sp = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(config, value);
		editor.commit();
	}
	
	private static boolean getDefaultBooleanValue(final Context context,final String s){
		// getIdentifier returns 0 when the package has no bool resource with this name, which
		// selects the fallback from C.
		int id = context.getResources().getIdentifier(s, "bool", context.getPackageName());
		if (id != 0){
			return context.getResources().getBoolean(id);
		}else{
			return C.getDefaultConfigBoolean(s);
		}
	}
	
	private static String getDefaultStringValue(final Context context,final String s){
		int id = context.getResources().getIdentifier(s, "string", context.getPackageName());
		if (id != 0){
			return context.getResources().getString(id);
		}else{
			return C.getDefaultConfigString(s);
		}
	}

	
	private static int getDefaultColorValue(final Context context,final String s){
		
		Resources r = context.getResources();
		return DynamicColors.getDefaultColorFromName(r, s);
	}

	
	
}

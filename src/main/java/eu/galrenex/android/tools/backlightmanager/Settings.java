/*
 * Gives typed access to the app's default shared preferences through one instance shared across
 * the process. The list options are stored as strings and parsed to int; a missing or unparseable
 * value falls back to an off or default constant. The brightness level runs from 0 to 255 and,
 * until one is saved, defaults to the current system brightness. getSettingsBundle packs a
 * command, and for a start command the full configuration, into a Bundle.
 */
package eu.galrenex.android.tools.backlightmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.Logger;
import eu.galrenex.android.tools.backlightservice.utils.SystemUtils;

public class Settings
{
    public static final String MODE_KEY = "pref_backlightlist_key";
    public static final String APP_ENABLED_KEY = "pref_app_enabled_key";
    public static final String BOOT_KEY = "pref_startOnBoot_key";
    public static final String HIDE_NOTIFICATION_KEY = "pref_hide_notifications_key";
    public static final String TIMEOUT_KEY = "pref_timeout_list_key";
    public static final String LOW_BATT_KEY = "pref_lowBatterylist_key";
    public static final String DC_KEY = "pref_dcPower_key";
    public static final String ABOUT_KEY = "pref_info_key";
    public static final String RATE_KEY = "pref_rate_key";
    public static final String BRIGHTNESS_KEY = "pref_brightness_key";
    public static final String CUSTOM_BRIGHTNESS_IS_ON_PREF = "CUSTOM_BRIGHTNESS_IS_ON_PREF";
    public static final String CUSTOM_BRIGHTNESS_LEVEL_PREF = "CUSTOM_BRIGHTNESS_LEVEL_PREF";
    
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static Settings sUniqueInstance  = null;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    
    private Settings(Context context) 
    {
        mContext = context.getApplicationContext();
        // This is the same file the preference screen writes to, so reads here match what the UI
        // stores.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static Settings getInstance(Context context)
    {
        if (null == sUniqueInstance) {
            sUniqueInstance = new Settings(context);
        }
        return sUniqueInstance;
    }
    
 
    public boolean getAppEnabled()
    {
        return mSharedPreferences.getBoolean(APP_ENABLED_KEY, false);
    }

    
    public int getMode()
    {
        // used when the stored mode can't be parsed
        int mode = ServiceConstants.MODELIST_KEEP_SCREEN;
        try {
            // A missing key yields "", which parseInt rejects, so the default mode is kept.
            mode = Integer.parseInt(mSharedPreferences.getString(MODE_KEY, ""));
        } catch (NumberFormatException nfe) {
            Logger.e("Failed reading app mode");
        }
        return mode;
    }
    
    public boolean getDcEnabled()
    {
        return mSharedPreferences.getBoolean(DC_KEY, false);
    }
    
    public boolean getStartOnBoot()
    {
        return mSharedPreferences.getBoolean(BOOT_KEY, false);
    }
    public boolean getHideNotifications()
    {
        return mSharedPreferences.getBoolean(HIDE_NOTIFICATION_KEY, false);
    }
    public int getLowBatt()
    {
        // A missing or unparseable value leaves LOWBATTLIST_OFF, which the activity and the widget
        // treat as off.
        int ret = ServiceConstants.LOWBATTLIST_OFF;
        try {
            ret = Integer.parseInt(mSharedPreferences.getString(LOW_BATT_KEY, ""));
        } catch (NumberFormatException ofe) {
            Logger.e( "NumberFormatException");
        }
        return ret;
    }
    public int getTimeout()
    {
        int ret = ServiceConstants.TIMEOUTLIST_OFF;
        try {
            ret = Integer.parseInt(mSharedPreferences.getString(TIMEOUT_KEY,""));
        } catch (NumberFormatException ofe) {
            Logger.e( "Number FormatException");
        }
        return ret;
    }
    
    public int getCustomBrightnessLevelPref() //returns value from 0-255
    {
        // Until a level is saved, the default is the current system brightness, so the dialog
        // starts at the screen's present level.
        return mSharedPreferences.getInt(CUSTOM_BRIGHTNESS_LEVEL_PREF, SystemUtils.GetSystemBrightness(mContext));
    }
    
    public boolean getCustomBrightnessIsOnPref()
    {
        return mSharedPreferences.getBoolean(CUSTOM_BRIGHTNESS_IS_ON_PREF, false);
    }
    
    public void setCustomBrightnessLevelPref(int level)
    {
        // A value outside 0 to 255 is dropped silently; for example, 300 leaves the stored level
        // unchanged.
        if (level >=0 && level <= 255) {
            mSharedPreferences.edit().putInt(CUSTOM_BRIGHTNESS_LEVEL_PREF, level).apply();
        }
    }
    
    public void setCustomBrightnessIsONPref(boolean mode)
    {
        mSharedPreferences.edit().putBoolean(CUSTOM_BRIGHTNESS_IS_ON_PREF,mode).apply();
    }
    
    public Bundle getSettingsBundle(int command)
    {
        Bundle settingsBundle = new Bundle();
        // Any command other than start carries only this command value.
        settingsBundle.putInt(ServiceConstants.ARG_COMMAND, command);
        
        // the full configuration is only sent with the start command
        if (command == ServiceConstants.COMMAND_START) {
            settingsBundle.putBoolean(ServiceConstants.ARG_DC_CHECK, getDcEnabled());
            // Stored as "hide" but sent as "show", so the flag is inverted here.
            settingsBundle.putBoolean(ServiceConstants.ARG_SHOW_NOTIFICATIONS, !getHideNotifications());
            settingsBundle.putBoolean(ServiceConstants.ARG_USE_CUSTOM_BRIGHTNESS, getCustomBrightnessIsOnPref());
            settingsBundle.putBoolean(ServiceConstants.ARG_ON_BOOT, getStartOnBoot());
            settingsBundle.putInt(ServiceConstants.ARG_BACKLIGHT_MODE, getMode());
            settingsBundle.putInt(ServiceConstants.ARG_BATTERY_MIN_LEVEL, getLowBatt());
            settingsBundle.putInt(ServiceConstants.ARG_TIMEOUT_SECONDS, getTimeout());
            settingsBundle.putInt(ServiceConstants.ARG_CUSTOM_BRIGHTNESS_LEVEL, getCustomBrightnessLevelPref());
            settingsBundle.putString(ServiceConstants.ARG_CLASS_NAME, ActivitySettings.class.getCanonicalName());
        }
        return settingsBundle;
    }
}

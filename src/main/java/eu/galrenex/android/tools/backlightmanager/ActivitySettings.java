/*
 * Shows the preference screen and keeps the backlight service in step with it. A preference edit
 * reaches onSharedPreferenceChanged, which refreshes the matching summary and then sends a start
 * or stop command chosen from the enabled flag. onStart sends that command once and registers a
 * receiver for service status broadcasts, so a service stop unticks the enabled checkbox. The
 * brightness entry opens a dialog whose checkbox and seek bar write straight into Settings, which
 * uses the same preferences file, so those writes come back through the listener. The preference
 * listener is active only from onResume to onPause; the status receiver is active from onStart to
 * onStop.
 */
package eu.galrenex.android.tools.backlightmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class ActivitySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared singleton over the same default preferences that mSharedPref points to, so values
     * written through it fire this activity's listener.
     */
    private Settings mSettings;
    private SharedPreferences mSharedPref;
    
    /**
     * Handles only the off status; other statuses are ignored. The checkbox is unticked only while
     * still ticked, so a repeated off broadcast changes nothing. setChecked also persists false,
     * which reaches onSharedPreferenceChanged when the activity is resumed.
     */
    private BroadcastReceiver mAppEnabledCheckboxChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            int status = intent.getIntExtra(ServiceConstants.BROADCAST_APP_STATUS, ServiceConstants.UNKNOWN);
            Logger.d("Activity got msg from BacklightService: " + status);
            // status 1: the service has been stopped
            if (status == ServiceConstants.APP_STATUS_OFF && ((CheckBoxPreference)findPreference(Settings.APP_ENABLED_KEY)).isChecked()) {
                ((CheckBoxPreference)findPreference(Settings.APP_ENABLED_KEY)).setChecked(false);
                // Called directly because the receiver also runs while the activity is started but
                // paused, when the preference listener is not registered.
                updateAppEnabledSummary();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Restore application settings from XML
        addPreferencesFromResource(R.xml.preferences);
        // With false, the XML defaults are applied only if defaults were never set before, so
        // values the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // getInstance builds the instance on first use; later calls return that same object
        // whatever context is passed.
        mSettings = Settings.getInstance(getApplicationContext());
        
        // Each click listener returns true to mark the click as handled.
        final Preference brightnessPref = findPreference(Settings.BRIGHTNESS_KEY);
        brightnessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openBrightnessSettings();
                return true;
            }
        });
        
        Preference ratePref = findPreference(Settings.RATE_KEY);
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.openAppFeedbackPage(ActivitySettings.this);
                return true;
            }
        });
        
        Preference aboutPref = findPreference(Settings.ABOUT_KEY);
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.backlight-apps.example/apps/"));  
                startActivity(browserIntent);
                return true;
            }
        });
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Registered before the command is sent, so a status broadcast that the command causes can
        // reach the activity. The command is sent on every start, so the service gets the current
        // settings each time the screen comes to the front.
        registerReceiver(mAppEnabledCheckboxChangeReceiver, new IntentFilter(ServiceConstants.BROADCAST_BACKLIGHT_SERVICE));
        updateServiceConfig();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Summaries are rebuilt here because changes made while paused, for example
        // ServiceEventReceiver rewriting the enabled key, never reach the listener.
        mSharedPref.registerOnSharedPreferenceChangeListener(this);
        updateAppTimeoutSummary();
        updateAppEnabledSummary();
        updateBacklightModeSummary();
        updateAppLowBatterySummary();
        updateCustomBacklightSummary();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart.
        unregisterReceiver(mAppEnabledCheckboxChangeReceiver);
    }
    
    @SuppressWarnings("unused")
    @SuppressLint("InflateParams")
    private void openBrightnessSettings()
    {
        int curBrightnessValueInt;
        // The dialog has no save step: the checkbox and the seek bar each store their value as
        // soon as it changes, and the OK button only closes the dialog.
        View v = getLayoutInflater().inflate(R.layout.brightness_layout, null);
        CheckBox mKeepBrightnessCheckBox = (CheckBox)v.findViewById(R.id.useCustom);
        // Get the custom brightness seekBar
        final SeekBar seekBar = (SeekBar)v.findViewById(R.id.seekBar);
        final TextView percents = (TextView)v.findViewById(R.id.textPercents);
        
        boolean isCustomBrightnessEnabled = mSettings.getCustomBrightnessIsOnPref();
        if (isCustomBrightnessEnabled){
            mKeepBrightnessCheckBox.setChecked(true);
            seekBar.setEnabled(true);
            percents.setEnabled(true);
        } else {
            mKeepBrightnessCheckBox.setChecked(false);
            seekBar.setEnabled(false);
            percents.setEnabled(false);
        }
        
        curBrightnessValueInt = mSettings.getCustomBrightnessLevelPref();
        // A range of 0 to 255 matches what setCustomBrightnessLevelPref accepts, so every position
        // of the bar passes its range check.
        seekBar.setMax(255);
        seekBar.setKeyProgressIncrement(1);
        seekBar.setProgress(curBrightnessValueInt);
        // For example, a stored level of 128 is shown as BrightnessIntToPercents(128) followed by
        // "%".
        percents.setText(String.valueOf(BrightnessUtils.BrightnessIntToPercents(curBrightnessValueInt)) + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last reported value, starting at the shown one, so that only the final
            // position is stored when the drag ends, not every intermediate step.
            int progress = seekBar.getProgress();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Updated on every change, whether it came from the user or from code, because
                // fromUser is not checked.
                progress = progresValue;
                Logger.d( "New brightness value:" + progresValue);
                percents.setText(String.valueOf(BrightnessUtils.BrightnessIntToPercents(progresValue)) + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Storing the value only on release writes once per drag instead of once per step.
                mSettings.setCustomBrightnessLevelPref(progress);
            }
        });
        
        mKeepBrightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isChecked()) {
                    seekBar.setEnabled(true);
                    percents.setEnabled(true);
                    // The write fires onSharedPreferenceChanged, which updates the brightness
                    // summary and sends the service command again.
                    mSettings.setCustomBrightnessIsONPref(true);
                } else {
                    seekBar.setEnabled(false);
                    percents.setEnabled(false);
                    mSettings.setCustomBrightnessIsONPref(false);
                }
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out; its handler is empty because every change has
        // already been stored.
        builder.setTitle(getString(R.string.brightness_settings))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        builder.setView(v);
        builder.show();
    }

    /**
     * Unknown keys and the widget key return early and send nothing. Every handled key, including
     * DC_KEY, falls through to updateServiceConfig at the end.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Logger.d( "SettingsActivity: onSharedPreferenceChanged():" + key);
        if (key == null || sharedPreferences == null) {
            return;
        }
        if (key.equals(BacklightWidgetProvider.WIDGET_ON_OFF_ACTION)) {
            return;
        } else if (Settings.APP_ENABLED_KEY.equals(key)) {
            updateAppEnabledSummary();
        } else if (Settings.MODE_KEY.equals(key)) {
            updateBacklightModeSummary();
        } else if (Settings.TIMEOUT_KEY.equals(key)) {
            updateAppTimeoutSummary();
        } else if (Settings.LOW_BATT_KEY.equals(key)) {
            updateAppLowBatterySummary();
        } else if (Settings.BOOT_KEY.equals(key)) {
            if (mSettings.getStartOnBoot()) {
                // The warning appears only when the option is switched on, not when it is switched
                // off.
                Utils.showWarningOk(this, getString(R.string.alert_boot));
            }
        } else if (Settings.HIDE_NOTIFICATION_KEY.equals(key)) {
            if (mSettings.getHideNotifications()) {
                Utils.showWarningOk(this, getString(R.string.alert_icon));
            }
        } else if (Settings.DC_KEY.equals(key)) {
            // A DC change needs no summary but still falls through to updateServiceConfig below.
            ; //DO NOTHING
        } else if (Settings.CUSTOM_BRIGHTNESS_IS_ON_PREF.equals(key)) {
            updateCustomBacklightSummary();
        } else if (Settings.CUSTOM_BRIGHTNESS_LEVEL_PREF.equals(key)) {
            updateCustomBacklightSummary();
        } else {
            return;
        }
        updateServiceConfig();
    }
    
    /**
     * The command depends only on the enabled flag. It is sent from onStart and after each handled
     * preference change, so while enabled, every such change sends another start command.
     */
    private void updateServiceConfig()
    {
        Logger.d( "updateServiceConfig()");
        // 3: start the service with the current settings, 1: stop it
        int command = (mSettings.getAppEnabled() ? ServiceConstants.COMMAND_START : ServiceConstants.COMMAND_STOP);
        Utils.sendMsgToBacklightService(this, command);
    }
    
    private void updateAppEnabledSummary()
    {
        // The summary follows the checkbox's own state, which reads the same key as
        // Settings.getAppEnabled.
        CheckBoxPreference pref_app_enabled = (CheckBoxPreference)getPreferenceScreen().findPreference(Settings.APP_ENABLED_KEY);
        if (pref_app_enabled.isChecked()) {
            pref_app_enabled.setSummary(getText(R.string.pref_app_enabled_summaryIsOn));
        } else {
            pref_app_enabled.setSummary(getText(R.string.pref_app_enabled_summaryIsOff));
        }
    }
    
    private void updateAppTimeoutSummary()
    {
        ListPreference pref_timeout = (ListPreference)getPreferenceScreen().findPreference(Settings.TIMEOUT_KEY);
        int timeout = mSettings.getTimeout();
        if (timeout != ServiceConstants.TIMEOUTLIST_OFF) {
            // Any value other than the TIMEOUTLIST_OFF sentinel is inserted into the resource
            // text; for example, a timeout of 30 gives the summary with 30 in place.
            pref_timeout.setSummary(getString(R.string.pref_timeout_summaryIsOn, timeout));
        } else {
            pref_timeout.setSummary(getText(R.string.pref_timeout_summaryIsOff));
        }
    }
    
    private void updateCustomBacklightSummary()
    {
        Preference pref_customBacklight = getPreferenceScreen().findPreference(Settings.BRIGHTNESS_KEY);
        if (mSettings.getCustomBrightnessIsOnPref()) {
            // The percentage is computed from the stored level, which runs from 0 to 255.
            pref_customBacklight.setSummary(getString(R.string.customBrightnessOn,
                    BrightnessUtils.BrightnessIntToPercents(mSettings.getCustomBrightnessLevelPref())));
        } else {
            pref_customBacklight.setSummary(getText(R.string.customBrightnessOff));
        }
    }
    
    private void updateBacklightModeSummary()
    {
        ListPreference pref_mode = (ListPreference)getPreferenceScreen().findPreference(Settings.MODE_KEY);
        // getEntry returns null when the stored value matches no entry; the summary is then left
        // unchanged.
        CharSequence selected = pref_mode.getEntry();
        if (selected != null) {
            int mode = mSettings.getMode();
            // Both keep modes show the entry in lower case between text_keep and text_on. Any
            // other mode shows the entry text as it is.
            if (mode == ServiceConstants.MODELIST_KEEP_SCREEN || mode == ServiceConstants.MODELIST_KEEP_SCREEN_AND_KEYBOARD) {
                pref_mode.setSummary(getText(R.string.text_keep) + selected.toString().toLowerCase(Locale.getDefault()) + getText(R.string.text_on));
            } else {
                pref_mode.setSummary(selected.toString());
            }
        }
    }
    
    private void updateAppLowBatterySummary()
    {
        ListPreference pref_low_batt = (ListPreference)getPreferenceScreen().findPreference(Settings.LOW_BATT_KEY);
        float battery_level = mSettings.getLowBatt();
        if (battery_level != ServiceConstants.LOWBATTLIST_OFF) {
            String text = getString(R.string.pref_lowBatterylist_summaryIsOn);
            // The resource text becomes part of the format pattern, so a % in it would be read as
            // a specifier. "%,.0f" prints the level with grouping and no decimals; for example, 15
            // gives "15".
            String summary = String.format(text + " %,.0f", battery_level);
            // ListPreference.getSummary passes the summary through String.format, so "%%" is shown
            // as a single %.
            pref_low_batt.setSummary(summary + "%%");
        } else {
            pref_low_batt.setSummary(getText(R.string.pref_lowBatterylist_summaryIsOff));
        }
    }
}

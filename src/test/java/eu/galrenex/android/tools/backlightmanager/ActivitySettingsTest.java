/*
 * Drives the settings screen through Robolectric much as a user would. Each test stores
 * preferences, launches the manifest's launcher activity, then changes or clicks preferences. It
 * then checks the summaries, the dialogs, and the services and activities the screen asked Android
 * to start. Started services are read in order from the shadow application's queue, so a test sees
 * each intent the screen sent. runStartedService from AppHarness delivers them to the real service
 * only where a test needs its answer. idle() runs pending main-looper work after a change and
 * before the check that depends on it.
 */
package eu.galrenex.android.tools.backlightmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.galrenex.android.tools.AppHarness;
import eu.galrenex.android.tools.backlightservice.receivers.TimeOutReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The android.preference classes used throughout are deprecated platform APIs, and this keeps
 * their warnings quiet for the whole class.
 */
@SuppressWarnings("deprecation")
public class ActivitySettingsTest extends AppHarness {

    /** Starts the manifest's launcher activity as the home screen would. */
    private ActivitySettings launch() {
        // Resolving the launch intent through the package manager tests the manifest itself, so
        // the assertion fails if another activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivitySettings.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through creation to resumed and visible, so every preference
        // and its listeners exist before a test reads them.
        return Robolectric.buildActivity(ActivitySettings.class, launch).setup().get();
    }

    private static String summary(ActivitySettings screen, String key) {
        // Throws NullPointerException when the key has no preference or the preference has no
        // summary, which fails the test instead of comparing.
        return screen.findPreference(key).getSummary().toString();
    }

    private static void click(ActivitySettings screen, String key) {
        Preference preference = screen.findPreference(key);
        // Calls the preference's own click listener, as a tap on its row would; a preference
        // without a listener throws here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void launcherShowsSummariesOfTheStoredValues() {
        // Mode "3" is the screen-and-keyboard mode. Level 128 on the 0 to 255 scale is 128 * 100 /
        // 255 = 50.2, shown as 50%.
        prefs.edit().putBoolean(Settings.APP_ENABLED_KEY, true).putString(Settings.MODE_KEY, "3")
                .putString(Settings.TIMEOUT_KEY, "5").putString(Settings.LOW_BATT_KEY, "20")
                .putBoolean(Settings.CUSTOM_BRIGHTNESS_IS_ON_PREF, true)
                .putInt(Settings.CUSTOM_BRIGHTNESS_LEVEL_PREF, 128).commit();
        ActivitySettings screen = launch();
        assertEquals("Keeping awake now", summary(screen, Settings.APP_ENABLED_KEY));
        assertEquals("Keep the screen and keyboard on", summary(screen, Settings.MODE_KEY));
        assertEquals("Stops after 5 minutes", summary(screen, Settings.TIMEOUT_KEY));
        assertEquals("Pauses below 20%", summary(screen, Settings.LOW_BATT_KEY));
        assertEquals("Custom brightness: 50%", summary(screen, Settings.BRIGHTNESS_KEY));
    }

    @Test
    public void summariesFollowEachChangeToOffValues() {
        prefs.edit().putString(Settings.MODE_KEY, "3").putString(Settings.TIMEOUT_KEY, "5")
                .putString(Settings.LOW_BATT_KEY, "20").commit();
        // The three list values are changed after launch, so the summaries must follow the changes
        // rather than only the values read at start.
        ActivitySettings screen = launch();
        ((ListPreference) screen.findPreference(Settings.MODE_KEY)).setValue("4");
        ((ListPreference) screen.findPreference(Settings.TIMEOUT_KEY)).setValue("0");
        ((ListPreference) screen.findPreference(Settings.LOW_BATT_KEY)).setValue("0");
        idle();
        // Enabled was never stored as true, so it reads Off; mode "4" is CPU-only, and "0" means
        // no limit for both the timeout and the battery.
        assertEquals("Off", summary(screen, Settings.APP_ENABLED_KEY));
        assertEquals("Only the CPU running", summary(screen, Settings.MODE_KEY));
        assertEquals("No time limit", summary(screen, Settings.TIMEOUT_KEY));
        assertEquals("No battery limit", summary(screen, Settings.LOW_BATT_KEY));
        assertEquals("System brightness", summary(screen, Settings.BRIGHTNESS_KEY));
    }

    @Test
    public void changedSettingReachesTheServiceAndBootOrHiddenIconWarn() {
        ActivitySettings screen = launch();
        // With nothing stored, launching the screen queues a stop command (1) before the user
        // changes anything.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("ARG_COMMAND", -1));

        ((CheckBoxPreference) screen.findPreference(Settings.APP_ENABLED_KEY)).setChecked(true);
        idle();
        // Checking enabled queues a start (3) that carries the settings; mode 2 is what an
        // unstored mode yields.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(3, start.getIntExtra("ARG_COMMAND", -1));
        assertEquals(2, start.getIntExtra("ARG_BACKLIGHT_MODE", -1));

        ((CheckBoxPreference) screen.findPreference(Settings.BOOT_KEY)).setChecked(true);
        idle();
        // Turning on start at boot shows a warning dialog, and so does hiding the notification
        // below.
        assertEquals("The app will start each time the device boots.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((CheckBoxPreference) screen.findPreference(Settings.HIDE_NOTIFICATION_KEY)).setChecked(true);
        idle();
        assertEquals("Without the notification the system may stop the app at any time.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Drops the start intents queued above, so the next intent read is the one sent by
        // unchecking enabled.
        shadowOf(app).clearStartedServices();
        ((CheckBoxPreference) screen.findPreference(Settings.APP_ENABLED_KEY)).setChecked(false);
        idle();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("ARG_COMMAND", -1));
    }

    @Test
    public void brightnessDialogSwitchesTheBarAndStoresTheLevelOnRelease() {
        ActivitySettings screen = launch();
        click(screen, Settings.BRIGHTNESS_KEY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox useCustom = dialog.findViewById(R.id.useCustom);
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        TextView percents = dialog.findViewById(R.id.textPercents);
        // Custom brightness is off by default, so the bar opens disabled.
        assertFalse(bar.isEnabled());

        useCustom.performClick();
        assertTrue(bar.isEnabled());
        bar.setProgress(128);
        assertEquals("50%", percents.getText().toString());
        // Moving the bar only updates the percent text; the stored level stays unchanged until the
        // thumb is released.
        assertEquals("not stored before release", 0, Settings.getInstance(app).getCustomBrightnessLevelPref());
        // setProgress does not signal a release, so the release is called on the bar's listener
        // directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(128, Settings.getInstance(app).getCustomBrightnessLevelPref());
        assertEquals("Custom brightness: 50%", summary(screen, Settings.BRIGHTNESS_KEY));

        click(screen, Settings.BRIGHTNESS_KEY);
        SeekBar reopened = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
        // Releasing the reopened dialog's bar without moving it must leave 128 stored, so the new
        // bar has to open at the stored level.
        shadowOf(reopened).getOnSeekBarChangeListener().onStopTrackingTouch(reopened);
        assertEquals("released unmoved", 128, Settings.getInstance(app).getCustomBrightnessLevelPref());

        // useCustom belongs to the first dialog; unchecking it disables that bar and sends the
        // summary back to the system brightness.
        useCustom.performClick();
        idle();
        assertFalse(bar.isEnabled());
        assertEquals("System brightness", summary(screen, Settings.BRIGHTNESS_KEY));
    }

    @Test
    public void rateOpensTheStorePageAndAboutTheWebPage() {
        ActivitySettings screen = launch();
        click(screen, Settings.RATE_KEY);
        // The store page is built from the app's package name.
        assertEquals("market://details?id=eu.galrenex.android.tools.backlightmanager",
                shadowOf(app).getNextStartedActivity().getDataString());
        click(screen, Settings.ABOUT_KEY);
        assertEquals("http://www.backlight-apps.example/apps/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void visibleScreenUnchecksEnabledWhenTheServiceStopsItself() throws Exception {
        // Charging at 80% keeps the service from pausing, and the 5-minute timeout gives it a
        // TimeOutReceiver alarm to fire.
        battery(80, true);
        prefs.edit().putString(Settings.TIMEOUT_KEY, "5").commit();
        ActivitySettings screen = launch();
        // Delivers the stop that the launch queued, so the following check of enabled starts the
        // service from nothing.
        runStartedService();
        CheckBoxPreference enabled = (CheckBoxPreference) screen.findPreference(Settings.APP_ENABLED_KEY);
        enabled.setChecked(true);
        runStartedService();

        // Sending the alarm's PendingIntent fires the timeout at once without moving the clock;
        // the service stops itself and the visible screen must uncheck enabled.
        alarmFor(TimeOutReceiver.class).operation.send();
        runStartedService();
        assertFalse(enabled.isChecked());
        assertEquals("Off", summary(screen, Settings.APP_ENABLED_KEY));
    }
}

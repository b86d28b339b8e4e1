/*
 * Runs BacklightService end to end under Robolectric. Each test stores settings as the screen
 * would and sends commands through Utils or events through receivers and alarms. AppHarness then
 * delivers the queued starts. The checks cover the wake lock, keyguard, alarms, charger receiver,
 * system brightness, foreground notification and the status saved for the widget, where 3 is
 * running, 2 paused and 1 stopped. Between starts the harness keeps the same service instance, so
 * a second start shows what the service keeps from the first. killProcess followed by a boot
 * broadcast replays a reboot in which the stored preferences survive.
 */
package eu.galrenex.android.tools.backlightservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings.System;

import eu.galrenex.android.tools.AppHarness;
import eu.galrenex.android.tools.backlightmanager.Settings;
import eu.galrenex.android.tools.backlightmanager.Utils;
import eu.galrenex.android.tools.backlightservice.R;
import eu.galrenex.android.tools.backlightservice.dummy.BrightnessHiddenActivity;
import eu.galrenex.android.tools.backlightservice.receivers.LowBatteryReceiver;
import eu.galrenex.android.tools.backlightservice.receivers.TimeOutReceiver;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class BacklightServiceTest extends AppHarness {

    /** Stores the settings as the settings screen would and sends the start command. */
    private BacklightService start(String mode, String timeout, String lowBattery, boolean dcOnly, int customLevel) {
        prefs.edit().putBoolean(Settings.APP_ENABLED_KEY, true).putString(Settings.MODE_KEY, mode)
                .putString(Settings.TIMEOUT_KEY, timeout).putString(Settings.LOW_BATT_KEY, lowBattery)
                .putBoolean(Settings.DC_KEY, dcOnly).putBoolean(Settings.CUSTOM_BRIGHTNESS_IS_ON_PREF, customLevel >= 0)
                .putInt(Settings.CUSTOM_BRIGHTNESS_LEVEL_PREF, Math.max(customLevel, 0)).commit();
        Utils.sendMsgToBacklightService(app, 3);
        return runStartedService();
    }

    /**
     * Sets the system level and brightness mode the user had before the service touched them.
     */
    private void userBrightness(int level, int mode) {
        System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS, level);
        System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    private int brightness() {
        return System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS, -1);
    }

    private static String text(BacklightService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private static PowerManager.WakeLock wakeLock() {
        return ShadowPowerManager.getLatestWakeLock();
    }

    /**
     * Reads the keyguard state through a new lock; the tests expect it disabled while the service
     * runs and enabled again when it pauses or stops.
     */
    private boolean keyguardEnabled() {
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    /**
     * True while a power-connected receiver is registered; a start with DC-only on registers it,
     * and a stop removes it.
     */
    private boolean chargerReceiverRegistered() {
        return shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void startKeepsTheModeAwakeWithEverythingItAsks() {
        battery(80, true);
        userBrightness(100, System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // Charging at 80% with a 20% limit and DC-only on means no pause, so the whole running
        // state can be checked.
        BacklightService service = start("3", "5", "20", true, 200);

        assertTrue(wakeLock().isHeld());
        // Mode 3 gives FULL_WAKE_LOCK, combined with the helper's ACQUIRE_CAUSES_WAKEUP flag.
        assertEquals(PowerManager.FULL_WAKE_LOCK | BacklightServiceHelper.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock(), "mFlags"));
        assertEquals("Screen and keyboard are kept on", text(service));
        assertEquals(R.drawable.ic_stat_device_access_brightness_high,
                shadowOf(service).getLastForegroundNotification().icon);
        // The timeout fires 5 minutes from now, 5 * 60 * 1000 = 300000 ms on the elapsed-realtime
        // clock, and the battery check repeats every 10 minutes.
        assertEquals(5 * 60 * 1000, alarmFor(TimeOutReceiver.class).triggerAtTime - SystemClock.elapsedRealtime());
        assertEquals(10 * 60 * 1000, alarmFor(LowBatteryReceiver.class).interval);
        assertTrue(chargerReceiverRegistered());
        // Custom level 200 replaces the user's 100 and switches automatic mode to manual; the
        // hidden activity is then started to apply the level to a window.
        assertEquals(200, brightness());
        assertEquals(System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(BrightnessHiddenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, widgetStatus());
        // The status is saved in the service's own preferences as well as being stored for the
        // widget.
        assertEquals(3, app.getSharedPreferences(BacklightService.SERVICE_PREFERENCES, 0).getInt("SERVICE_STATUS", -1));
    }

    @Test
    public void hiddenActivityAppliesTheSystemBrightnessToItsWindowAndCloses() {
        battery(80, true);
        start("2", "0", "0", false, 51);
        Intent shown = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(BrightnessHiddenActivity.class, shown).setup().get();
        // Level 51 of 255 becomes the window fraction 51 / 255 = 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausesWithoutChargerOrUnderTheBatteryLimitLowBatteryFirst() {
        battery(50, false);
        // No charger with DC-only on pauses the service: status 2, no wake lock, no timeout alarm,
        // and the paused ticker and low icon.
        BacklightService service = start("2", "5", "20", true, -1);
        assertEquals(2, widgetStatus());
        assertNull(wakeLock());
        assertNull(alarmFor(TimeOutReceiver.class));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Waiting for the charger", text(service));
        assertEquals("Paused", notification.tickerText);
        assertEquals(R.drawable.ic_stat_device_access_brightness_low, notification.icon);

        // At 10%, under the 20% limit and still unplugged, both reasons hold, and the text names
        // the battery, so the low-battery reason is chosen first.
        battery(10, false);
        service = start("2", "5", "20", true, -1);
        assertEquals("Battery at 10%, below the minimum of 20%", text(service));
    }

    @Test
    public void stopUndoesEverythingAndRestoresBrightness() {
        battery(80, true);
        userBrightness(100, System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        BacklightService service = start("2", "5", "20", true, 200);
        // Kept to check that the stop releases this very lock.
        PowerManager.WakeLock lock = wakeLock();
        assertFalse(keyguardEnabled());

        Utils.sendMsgToBacklightService(app, 1);
        // A stop makes the service stop itself, so the harness destroys it and returns null.
        assertNull(runStartedService());
        assertFalse(lock.isHeld());
        assertTrue(keyguardEnabled());
        assertTrue(alarms().isEmpty());
        assertFalse(chargerReceiverRegistered());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The stop puts back the level and automatic mode saved before the custom level was
        // applied.
        assertEquals(100, brightness());
        assertEquals(System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(1, widgetStatus());

        // The user's level after a proper stop is 60; a boot with start at boot off must not bring
        // back the earlier 100.
        userBrightness(60, System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        killProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(runStartedService());
        assertEquals("a boot keeps the user's later level", 60, brightness());
    }

    @Test
    public void chargerPlugAndUnplugSwitchBetweenOnAndPause() {
        battery(80, false);
        // Unplugged with DC-only on, the start ends paused.
        start("2", "0", "0", true, -1);
        assertEquals(2, widgetStatus());

        // The sticky battery state is changed before the charger broadcast, so the service sees
        // charging when the event arrives.
        battery(80, true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNotNull(runStartedService());
        assertEquals(3, widgetStatus());
        assertTrue(wakeLock().isHeld());
        assertFalse(keyguardEnabled());

        battery(80, false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        runStartedService();
        assertEquals(2, widgetStatus());
        assertFalse(wakeLock().isHeld());
        assertTrue(keyguardEnabled());
    }

    @Test
    public void batteryCheckAlarmSwitchesOnlyWhenTheStateChanged() throws Exception {
        battery(10, true);
        start("2", "0", "20", false, -1);
        assertEquals(2, widgetStatus());

        battery(50, true);
        // The repeating battery alarm is sent by hand; at 50%, above the 20% limit, the paused
        // service resumes.
        alarmFor(LowBatteryReceiver.class).operation.send();
        runStartedService();
        assertEquals(3, widgetStatus());
        PowerManager.WakeLock lock = wakeLock();

        // A check above the limit while already running keeps the same wake lock, so nothing is
        // acquired again.
        alarmFor(LowBatteryReceiver.class).operation.send();
        runStartedService();
        assertSame("running above the limit: nothing to redo", lock, wakeLock());

        // 19 is under the 20% limit, so the service pauses and releases the lock.
        battery(19, true);
        alarmFor(LowBatteryReceiver.class).operation.send();
        runStartedService();
        assertEquals(2, widgetStatus());
        assertFalse(lock.isHeld());
    }

    @Test
    public void timeoutAlarmStopsTheServiceAndUnchecksEnabled() throws Exception {
        battery(80, true);
        start("2", "5", "0", false, -1);

        // The timeout stops the service and turns the enabled setting off.
        alarmFor(TimeOutReceiver.class).operation.send();
        assertNull(runStartedService());
        assertEquals(1, widgetStatus());
        assertFalse(Settings.getInstance(app).getAppEnabled());
    }

    @Test
    public void eventsThatChangeNothingAreDropped() {
        battery(80, false);
        start("2", "0", "0", false, -1);
        PowerManager.WakeLock lock = wakeLock();

        // DC-only is off and the timeout is 0, so neither event changes the running service or its
        // lock.
        BrightnessUtils.sendMsgToServiceFromReceiver(app, "ARG_DC_EVENT_FIRED");
        BrightnessUtils.sendMsgToServiceFromReceiver(app, "ARG_TIMEOUT_FIRED");
        assertNotNull("a timeout of 0 minutes never stops it", runStartedService());
        assertSame("DC check is off", lock, wakeLock());

        Utils.sendMsgToBacklightService(app, 1);
        runStartedService();
        // Once stopped, a DC event does not start the service again and no new wake lock appears.
        BrightnessUtils.sendMsgToServiceFromReceiver(app, "ARG_DC_EVENT_FIRED");
        assertNull("a stopped service stays stopped", runStartedService());
        assertSame(lock, wakeLock());
    }

    @Test
    public void bootStartsAgainFromSavedSettingsOnlyWhenAsked() {
        battery(80, true);
        userBrightness(100, System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        prefs.edit().putBoolean(Settings.BOOT_KEY, true).commit();
        // Start at boot was stored before this start, so the saved service settings ask for a
        // restart at boot.
        start("4", "5", "0", false, 200);
        killProcess();

        // After the reboot the service starts again in mode 4 from its saved settings and
        // schedules the 5-minute timeout anew.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BacklightService service = runStartedService();
        assertEquals("CPU is kept running", text(service));
        assertTrue(wakeLock().isHeld());
        assertEquals(3, widgetStatus());
        assertNotNull("the timeout is scheduled again", alarmFor(TimeOutReceiver.class));

        prefs.edit().putBoolean(Settings.BOOT_KEY, false).commit();
        start("4", "0", "0", false, 200);
        killProcess();
        // The process died with level 200 applied. Start at boot is off, so the service does not
        // restart, but the boot still restores the saved 100 and reports stopped (1).
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(runStartedService());
        assertEquals(100, brightness());
        assertEquals(1, widgetStatus());
    }

    @Test
    public void secondStartKeepsTheTimeoutDeadlineUntilAStop() {
        battery(80, true);
        start("2", "5", "0", false, -1);
        long deadline = alarmFor(TimeOutReceiver.class).triggerAtTime;

        // A second start 2 minutes later keeps the first deadline and leaves a single alarm.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        start("2", "5", "0", false, -1);
        assertEquals(deadline, alarmFor(TimeOutReceiver.class).triggerAtTime);
        assertEquals(1, alarms().size());

        Utils.sendMsgToBacklightService(app, 1);
        runStartedService();
        // After a stop the timeout counts from the new start: deadline + 2 * 60 * 1000.
        start("2", "5", "0", false, -1);
        assertEquals(deadline + 2 * 60 * 1000, alarmFor(TimeOutReceiver.class).triggerAtTime);
    }

    @Test
    public void customBrightnessKeepsTheUsersLevelWhileItChanges() {
        battery(80, true);
        userBrightness(100, System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        start("2", "0", "0", false, 200);
        // The second custom level, 150, replaces 200 without overwriting the saved user level.
        start("2", "0", "0", false, 150);
        assertEquals(150, brightness());

        // Turning custom off restores the user's 100 and automatic mode, not 200.
        start("2", "0", "0", false, -1);
        assertEquals(100, brightness());
        assertEquals(System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void modeGivesWakeLockLevelNotificationTextAndIcon() {
        // The helper is built directly with the service's preference name. Mode 9 matches no known
        // mode: it gets the screen-bright lock, empty text and no icon (-1), except that a true
        // last argument gives the low icon.
        BacklightServiceHelper helper = new BacklightServiceHelper(app, BacklightService.SERVICE_PREFERENCES);
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, helper.getWakeLockLevel(2));
        assertEquals(PowerManager.FULL_WAKE_LOCK, helper.getWakeLockLevel(3));
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, helper.getWakeLockLevel(4));
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, helper.getWakeLockLevel(9));

        assertEquals("Screen is kept on", helper.getNotificationStatus(2, false, 0, 50, false));
        assertEquals("", helper.getNotificationStatus(9, false, 0, 50, false));
        assertEquals(R.drawable.ic_stat_device_access_brightness_medium,
                helper.getNotificationIconResource(4, false, false));
        assertEquals(-1, helper.getNotificationIconResource(9, false, false));
        assertEquals(R.drawable.ic_stat_device_access_brightness_low,
                helper.getNotificationIconResource(9, false, true));
        assertEquals("Keeping awake", helper.getNotificationTicker(false, false));
    }
}

package eu.galrenex.android.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.galrenex.android.tools.backlightmanager.BacklightWidgetProvider;
import eu.galrenex.android.tools.backlightmanager.Settings;
import eu.galrenex.android.tools.backlightservice.service.BacklightService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Plays Android's part for the tests: hands each service start that the app asks for to the
 * service, destroys a service that stopped itself, and sets the battery's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected SharedPreferences prefs;
    /**
     * At most one instance, as on a device; null while no service is running.
     */
    private ServiceController<BacklightService> service;

    @Before
    public void freshApp() {
        // Settings keeps one instance per process, and each test runs in a new application.
        ReflectionHelpers.setStaticField(Settings.class, "sUniqueInstance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs every start asked for so far; returns the running service, or null. */
    protected BacklightService runStartedService() {
        // Lets posted broadcasts run first, so the starts they ask for are queued.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first start creates the service; later starts reuse it, as Android does.
            if (service == null) {
                service = Robolectric.buildService(BacklightService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
            // A service that called stopSelf is destroyed here, so the next start goes through
            // onCreate again.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Work posted by this start may queue further starts, which the loop then picks up.
            idle();
        }
        return service == null ? null : service.get();
    }

    /** A reboot: the process dies without the service's onDestroy, and every alarm is dropped. */
    protected void killProcess() {
        // Dropped without destroy(), so the service's onDestroy cleanup never runs.
        service = null;
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // A reboot loses every AlarmManager alarm, so none may survive into the boot.
        alarms().forEach(alarm -> alarmManager.cancel(alarm.operation));
        // A new process would build Settings again from the stored preferences.
        ReflectionHelpers.setStaticField(Settings.class, "sUniqueInstance", null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void battery(int percent, boolean charging) {
        // Sticky, so code that reads the current battery state later still finds it; scale 100
        // makes the level equal the percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    protected List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The alarm whose PendingIntent targets the receiver; null when none is scheduled. */
    protected ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms()) {
            // Matches on the target receiver's class name; alarms aimed at other receivers are
            // skipped.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The status that ServiceEventReceiver stored for the widget. */
    protected int widgetStatus() {
        // -1 when ServiceEventReceiver has stored nothing yet.
        return app.getSharedPreferences(BacklightWidgetProvider.WIDGET_PREFERENCES_NAME, 0)
                .getInt(BacklightWidgetProvider.WIDGET_ON_OFF_ACTION, -1);
    }
}

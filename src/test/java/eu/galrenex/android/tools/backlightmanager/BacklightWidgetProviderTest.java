/*
 * Places the widget through Robolectric's AppWidgetManager shadow. Tests check that its status
 * text, icon visibility and icon backgrounds follow three inputs: the status stored in the widget
 * preferences, the app settings, and the sticky battery broadcast. Taps are checked through the
 * service start or activity they queue. In these tests the stored status 1, 2 and 3 reads Off,
 * Pause and On, and no stored status shows empty text.
 */
package eu.galrenex.android.tools.backlightmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import eu.galrenex.android.tools.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class BacklightWidgetProviderTest extends AppHarness {

    /**
     * The returned view is built from the provider's RemoteViews and follows later updates, which
     * the tests below rely on after each redraw.
     */
    private View placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        return widgets.getViewFor(widgets.createWidget(BacklightWidgetProvider.class, R.layout.widget_layout));
    }

    private static String status(View widget) {
        return ((TextView) widget.findViewById(R.id.Status_text)).getText().toString();
    }

    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    private static int background(View widget, int id) {
        // Icons are compared by the drawable resource their background was loaded from.
        return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Writes the status directly where ServiceEventReceiver keeps it, without running the service.
     */
    private void storeStatus(int status) {
        app.getSharedPreferences(BacklightWidgetProvider.WIDGET_PREFERENCES_NAME, 0).edit()
                .putInt(BacklightWidgetProvider.WIDGET_ON_OFF_ACTION, status).commit();
    }

    @Test
    public void showsStatusAndIconsAndItsTapsReachServiceAndSettings() {
        prefs.edit().putBoolean(Settings.APP_ENABLED_KEY, true).putString(Settings.TIMEOUT_KEY, "5")
                .putBoolean(Settings.DC_KEY, true).putString(Settings.LOW_BATT_KEY, "20")
                .putBoolean(Settings.BOOT_KEY, true).commit();
        // Status 2 reads Pause. With DC-only on and no charger the DC icon is dcisoff, and 10%
        // under a 20% limit shows the warning icon.
        storeStatus(2);
        battery(10, false);
        View widget = placeWidget();
        assertEquals("Pause", status(widget));
        assertEquals(View.VISIBLE, visibility(widget, R.id.imageTimeout));
        assertEquals(View.VISIBLE, visibility(widget, R.id.imageAutoBoot));
        assertEquals(R.drawable.dcisoff, background(widget, R.id.imageOnlyDc));
        assertEquals(R.drawable.warning, background(widget, R.id.imageBattery));

        // Tapping the status while enabled queues a stop (1).
        widget.findViewById(R.id.Status_text).performClick();
        idle();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("ARG_COMMAND", -1));
        widget.findViewById(R.id.imageOptions).performClick();
        assertEquals(ActivitySettings.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceStatusReachesTheEnabledSettingAndTheWidget() {
        battery(80, true);
        View widget = placeWidget();
        // With no status stored the text is empty, and with nothing enabled the timeout icon is
        // GONE.
        assertEquals("", status(widget));
        assertEquals(View.GONE, visibility(widget, R.id.imageTimeout));

        // Tapping while disabled starts the service; its status report turns the enabled setting
        // on and redraws the widget as On.
        widget.findViewById(R.id.Status_text).performClick();
        runStartedService();
        assertTrue(Settings.getInstance(app).getAppEnabled());
        assertEquals("On", status(widget));
        // With no timeout set the running widget hides the timeout icon as INVISIBLE, while the
        // stopped widget below uses GONE.
        assertEquals(View.INVISIBLE, visibility(widget, R.id.imageTimeout));

        Utils.sendMsgToBacklightService(app, 1);
        runStartedService();
        assertFalse(Settings.getInstance(app).getAppEnabled());
        assertEquals("Off", status(widget));
        assertEquals(View.GONE, visibility(widget, R.id.imageTimeout));
    }

    @Test
    public void iconsFollowTheChargerAndBatteryLevel() {
        prefs.edit().putBoolean(Settings.APP_ENABLED_KEY, true).putBoolean(Settings.DC_KEY, true)
                .putString(Settings.LOW_BATT_KEY, "20").commit();
        battery(20, true);
        View widget = placeWidget();
        assertEquals(R.drawable.dc_is_on, background(widget, R.id.imageOnlyDc));
        // A level equal to the limit, 20 of 20, is not low, so the plain battery icon shows.
        assertEquals("at the limit", R.drawable.battery, background(widget, R.id.imageBattery));

        prefs.edit().putBoolean(Settings.DC_KEY, false).putString(Settings.LOW_BATT_KEY, "0").commit();
        // The changed settings show only after a redraw request; with DC-only off, the limit at 0
        // and boot unset, all three icons turn INVISIBLE.
        Utils.sendWidgetBroadcastMsg(app);
        idle();
        assertEquals(View.INVISIBLE, visibility(widget, R.id.imageOnlyDc));
        assertEquals(View.INVISIBLE, visibility(widget, R.id.imageBattery));
        assertEquals(View.INVISIBLE, visibility(widget, R.id.imageAutoBoot));
    }
}

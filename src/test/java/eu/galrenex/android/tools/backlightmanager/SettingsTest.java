/*
 * Checks how Settings reads stored preference strings and builds the bundle that a service start
 * carries. List values that do not parse fall back to defaults, and custom levels above 255 are
 * refused. Only the start command (3) copies the settings into the bundle.
 */
package eu.galrenex.android.tools.backlightmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.provider.Settings.System;

import eu.galrenex.android.tools.AppHarness;

import org.junit.Test;

public class SettingsTest extends AppHarness {

    @Test
    public void unreadableListValuesFallBackAndBrightnessStaysInRange() {
        // "x" is not a number, so the mode falls back to 2; the empty and "10%" strings both fall
        // back to 0, meaning no limit.
        prefs.edit().putString(Settings.MODE_KEY, "x").putString(Settings.TIMEOUT_KEY, "")
                .putString(Settings.LOW_BATT_KEY, "10%").commit();
        System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS, 77);
        Settings settings = Settings.getInstance(app);
        assertEquals(2, settings.getMode());
        assertEquals(0, settings.getTimeout());
        assertEquals(0, settings.getLowBatt());
        // With no custom level stored, the getter returns the current system brightness.
        assertEquals("unset: the system level", 77, settings.getCustomBrightnessLevelPref());
        // 256 is out of range and refused, so the system level 77 still reads back; 255 is
        // accepted as the highest level.
        settings.setCustomBrightnessLevelPref(256);
        assertEquals(77, settings.getCustomBrightnessLevelPref());
        settings.setCustomBrightnessLevelPref(255);
        assertEquals(255, settings.getCustomBrightnessLevelPref());
    }

    @Test
    public void onlyTheStartCommandCarriesTheSettings() {
        prefs.edit().putString(Settings.MODE_KEY, "4").putString(Settings.TIMEOUT_KEY, "15")
                .putBoolean(Settings.HIDE_NOTIFICATION_KEY, true).putBoolean(Settings.BOOT_KEY, true).commit();
        Settings settings = Settings.getInstance(app);
        Bundle stop = settings.getSettingsBundle(1);
        // A stop bundle holds just the command and nothing else.
        assertEquals(1, stop.size());
        assertEquals(1, stop.getInt("ARG_COMMAND"));

        Bundle start = settings.getSettingsBundle(3);
        assertEquals(3, start.getInt("ARG_COMMAND"));
        assertEquals(4, start.getInt("ARG_BACKLIGHT_MODE"));
        assertEquals(15, start.getInt("ARG_TIMEOUT_SECONDS"));
        // Hiding the notification arrives inverted, as false under ARG_SHOW_NOTIFICATIONS; the
        // timeout string "15" arrives as the int 15 unchanged.
        assertFalse(start.getBoolean("ARG_SHOW_NOTIFICATIONS"));
        assertEquals(true, start.getBoolean("ARG_ON_BOOT"));
        assertEquals(ActivitySettings.class.getName(), start.getString("ARG_CLASS_NAME"));
    }
}

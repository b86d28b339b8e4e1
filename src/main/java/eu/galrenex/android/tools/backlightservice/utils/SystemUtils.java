/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast, and reads or writes the
 * system screen brightness and brightness mode in Settings.System.
 */
package eu.galrenex.android.tools.backlightservice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

public class SystemUtils {

	public static boolean IsCharging(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver registers nothing and just returns the last
		// sticky battery broadcast.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		boolean isCharging = false;
		if (batteryStatus != null) {
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery also counts as charging, so a plugged-in device at 100% reports true.
			isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL;
		}
		
		return isCharging;
	}	

	public static int GetBatteryPercentage(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int level = -1, scale = -1;
		if (batteryStatus != null) {
			level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}

		// For example, level 150 with scale 200 gives 75.
		return (int)(((float)level / (float)scale) * 100.0f);
	}

	/**
	 * Returns 0 when the setting is absent.
	 */
	public static int GetSystemBrightness(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	public static int GetSystemBrightnessMode(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
	}

	/**
	 * Writing Settings.System needs the app to hold permission to modify system settings. The
	 * level uses the same 0–255 range that BrightnessUtils converts.
	 */
	public static void SetSystemBrightness(Context ctx, int level) {
		Settings.System.putInt(ctx.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, level);
	}

	public static void SetSystemBrightnessMode(Context ctx, int brightnessMode) {
		Settings.System.putInt(ctx.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
	}
}

/*
 * Converts 0–255 system brightness into a window float or a percentage, copies the system
 * brightness onto one window, and forwards receiver events to BacklightService as COMMAND_EVENT
 * start intents.
 */
package eu.galrenex.android.tools.backlightservice.utils;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import eu.galrenex.android.tools.backlightservice.service.BacklightService;
import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;

public class BrightnessUtils {

	public static void RefreshWindow(Context ctx, Window w) {
		WindowManager.LayoutParams layoutpars = w.getAttributes();
		layoutpars.screenBrightness = BrightnessUtils.BrightnessIntToFloat(SystemUtils
				.GetSystemBrightness(ctx));
		w.setAttributes(layoutpars);
	}

	/**
	 * For example, 128 gives 0.502, and BrightnessIntToPercents truncates that to 50.
	 */
	public static float BrightnessIntToFloat(int value) {
		return (float) value / (float) 255;
	}

	public static int BrightnessIntToPercents(int value) {
		return (int) (BrightnessIntToFloat(value) * 100.0);
	}

	public static void sendMsgToServiceFromReceiver(Context context, String extra) {
		Intent i = new Intent(context, BacklightService.class);
		/*
		 * the event flag is delivered to the service with COMMAND_EVENT
		 */
		i.putExtra(extra, true);
		i.putExtra(ServiceConstants.ARG_COMMAND, ServiceConstants.COMMAND_EVENT);
		context.startService(i);
	}
	
	
}

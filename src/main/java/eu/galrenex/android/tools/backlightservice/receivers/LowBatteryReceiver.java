/*
 * Forwards a low-battery broadcast to the backlight service by passing ARG_LOW_BATTERY_FIRED to
 * BrightnessUtils.sendMsgToServiceFromReceiver. The service reads that key as its low-battery flag
 * and compares a fresh battery percentage with the configured minimum to decide whether to pause
 * or resume.
 */
package eu.galrenex.android.tools.backlightservice.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

/**
 * Receiver of the Android Low Battery intent
 *
 */
public class LowBatteryReceiver extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive (Context context, Intent intent)
    {
        Logger.d("LowBatteryReceiver: onReceive()");

        BrightnessUtils.sendMsgToServiceFromReceiver(context.getApplicationContext(),
                ServiceConstants.ARG_LOW_BATTERY_FIRED);
    }

}

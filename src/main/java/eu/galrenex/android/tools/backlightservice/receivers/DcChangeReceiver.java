/*
 * Forwards a DC plug-in broadcast to the backlight service by passing ARG_DC_EVENT_FIRED to
 * BrightnessUtils.sendMsgToServiceFromReceiver. The service's event parsing reads that key as its
 * DC flag, and the flag makes the service re-run its start logic when DC checking is enabled.
 */
package eu.galrenex.android.tools.backlightservice.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

/**
 * Receiver of the Android DC plug-in intent
 * 
 */
public class DcChangeReceiver extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive (Context context, Intent intent)
    {
        Logger.d("DcChangeReceiver: onReceive()");

        // The application context is passed instead of the receiver's context, because the
        // receiver's context is only valid while onReceive runs.
        BrightnessUtils.sendMsgToServiceFromReceiver(context.getApplicationContext(),
                ServiceConstants.ARG_DC_EVENT_FIRED);
    }

}

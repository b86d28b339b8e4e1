/*
 * Forwards a timer broadcast to the backlight service by passing ARG_TIMEOUT_FIRED to
 * BrightnessUtils.sendMsgToServiceFromReceiver. When a timeout is configured, the service stops
 * itself on this event.
 */
package eu.galrenex.android.tools.backlightservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

/**
 * Receiver of the Android Timer intent
 * 
 */
public class TimeOutReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive (Context context, Intent intent)
    {
        Logger.d("TimeOutReceiver: onReceive()");

        BrightnessUtils.sendMsgToServiceFromReceiver(context.getApplicationContext(),
                ServiceConstants.ARG_TIMEOUT_FIRED);
    }

}

package eu.galrenex.android.tools.backlightservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

/**
 * Receiver of the Android boot completed intent
 * 
 */
public class OnBootReceiver extends BroadcastReceiver
{

    /**
     * Uses the application context, which outlives this onReceive call, for the service start.
     */
    @Override
    public void onReceive (Context context, Intent intent)
    {
        Logger.d("OnBootReceiver: onReceive()");

        // The service reloads its saved settings and starts again only when they say so.
        BrightnessUtils.sendMsgToServiceFromReceiver(context.getApplicationContext(),
                ServiceConstants.ARG_ON_BOOT_FIRED);
    }

}

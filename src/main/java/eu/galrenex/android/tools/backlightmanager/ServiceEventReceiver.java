/*
 * Receives the service's status broadcasts and keeps the enabled preference and the widget in step
 * with them. The enabled key is rewritten only when it disagrees with the reported status: off
 * clears it, and on or pause sets it. The raw status is then cached in the widget's preferences
 * file, and Utils.sendWidgetBroadcastMsg is called.
 */
package eu.galrenex.android.tools.backlightmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

public class ServiceEventReceiver extends BroadcastReceiver{    
    @Override
    public void onReceive(Context context, Intent intent){
        int status = intent.getIntExtra(ServiceConstants.BROADCAST_APP_STATUS, ServiceConstants.UNKNOWN);
        Logger.d( "ServiceEventReceiver event:" + status);
        Context ctx = context.getApplicationContext();
        SharedPreferences activityPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // 1: stopped, 2: paused, 3: started
        if (status == ServiceConstants.APP_STATUS_OFF && Settings.getInstance(ctx).getAppEnabled()) {
            activityPref.edit().putBoolean(Settings.APP_ENABLED_KEY, false).apply();
        } else if ((status == ServiceConstants.APP_STATUS_ON || status == ServiceConstants.APP_STATUS_PAUSE)
                && !Settings.getInstance(ctx).getAppEnabled()) {
            activityPref.edit().putBoolean(Settings.APP_ENABLED_KEY, true).apply();
        }
        SharedPreferences pref = ctx.getSharedPreferences(BacklightWidgetProvider.WIDGET_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Every status is cached, including an unknown one, which changes nothing above and leaves
        // the widget with empty status text.
        pref.edit().putInt(BacklightWidgetProvider.WIDGET_ON_OFF_ACTION, status).apply();

        Utils.sendWidgetBroadcastMsg(ctx);
    }
}

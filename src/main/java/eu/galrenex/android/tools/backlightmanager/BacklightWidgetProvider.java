/*
 * Draws the home-screen widget from Settings and from a cached service status, and turns a tap on
 * the status text into a service toggle. onUpdate rebuilds each placed instance: the timeout, DC,
 * battery and boot icons collapse when the app is disabled, and otherwise show or stay invisible
 * according to each option. The status text comes from the private preferences file where
 * ServiceEventReceiver stores the last status the service reported. Tapping the options icon opens
 * ActivitySettings; tapping the status text broadcasts WIDGET_ON_OFF_ACTION back to this provider,
 * whose onReceive sends a stop or start command.
 */
package eu.galrenex.android.tools.backlightmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import eu.galrenex.android.tools.backlightservice.service.ServiceConstants;
import eu.galrenex.android.tools.backlightservice.utils.Logger;
import eu.galrenex.android.tools.backlightservice.utils.SystemUtils;

public class BacklightWidgetProvider extends AppWidgetProvider {
    /**
     * Serves both as the action of the tap broadcast and as the key of the cached status int in
     * WIDGET_PREFERENCES_NAME.
     */
    public static final String WIDGET_ON_OFF_ACTION = "WIDGET_ON_OFF_ACTION";
    public static final String WIDGET_PREFERENCES_NAME = "WIDGET_PREFERENCES_NAME";
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.d("Widget onUpdate()");
        Context ctx = context.getApplicationContext();
        
        ComponentName thisWidget = new ComponentName(ctx, BacklightWidgetProvider.class);
        
        // The IDs are fetched again instead of using appWidgetIds, so every placed instance is
        // redrawn on each update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);
            
            Settings settings = Settings.getInstance(ctx);
            
            if (!settings.getAppEnabled()) {
                // GONE collapses the icons when the app is off. The branch below uses INVISIBLE,
                // which keeps their space when only one option is off.
                remoteViews.setViewVisibility(R.id.imageAutoBoot, View.GONE);
                remoteViews.setViewVisibility(R.id.imageBattery, View.GONE);
                remoteViews.setViewVisibility(R.id.imageOnlyDc, View.GONE);
                remoteViews.setViewVisibility(R.id.imageTimeout, View.GONE);
            } else {
                if (settings.getTimeout() == ServiceConstants.TIMEOUTLIST_OFF) {
                    remoteViews.setViewVisibility(R.id.imageTimeout, View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.imageTimeout, View.VISIBLE);
                }
                
                // With DC enabled, the icon is dc_is_on while charging and dcisoff otherwise. With
                // DC disabled, the icon is invisible.
                if (settings.getDcEnabled() && SystemUtils.IsCharging(ctx)) {
                    remoteViews.setViewVisibility(R.id.imageOnlyDc, View.VISIBLE);
                    remoteViews.setInt(R.id.imageOnlyDc, "setBackgroundResource", R.drawable.dc_is_on);
                } else if (settings.getDcEnabled() && (!SystemUtils.IsCharging(ctx))) {
                    remoteViews.setViewVisibility(R.id.imageOnlyDc, View.VISIBLE);
                    remoteViews.setInt(R.id.imageOnlyDc, "setBackgroundResource", R.drawable.dcisoff);
                } else {
                    remoteViews.setViewVisibility(R.id.imageOnlyDc, View.INVISIBLE);
                }
                
            
                if (settings.getLowBatt() != ServiceConstants.LOWBATTLIST_OFF) {
                    // The comparison is strict: with a threshold of 20, a battery at 15 shows the
                    // warning icon, while 20 or more shows the battery icon.
                    if (SystemUtils.GetBatteryPercentage(ctx) < settings.getLowBatt()) {
                        remoteViews.setInt(R.id.imageBattery, "setBackgroundResource", R.drawable.warning);
                        remoteViews.setViewVisibility(R.id.imageBattery, View.VISIBLE);
                    } else {
                        remoteViews.setInt(R.id.imageBattery, "setBackgroundResource", R.drawable.battery);
                        remoteViews.setViewVisibility(R.id.imageBattery, View.VISIBLE);
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.imageBattery, View.INVISIBLE);
                }
                
                if (settings.getStartOnBoot()) {
                    remoteViews.setViewVisibility(R.id.imageAutoBoot, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.imageAutoBoot, View.INVISIBLE);
                }
            }
            // Gives an empty string when no status is cached yet or the status is unknown.
            String app_status_text = getWidgetStatusAsString(ctx);          
            remoteViews.setTextViewText(R.id.Status_text, app_status_text);
            //"ACTIVITY" ON CLICK
            Intent intentStartActivity = new Intent(ctx, ActivitySettings.class);
                    
            // Every instance uses request code 0 and the same intent, so all instances share one
            // PendingIntent.
            PendingIntent pendingIntentStartActivity = PendingIntent.getActivity(ctx, 0, intentStartActivity, 0);
            
            remoteViews.setOnClickPendingIntent(R.id.imageOptions, pendingIntentStartActivity);
            //"BUTTON" ON CLICK
            Intent active = new Intent(ctx, BacklightWidgetProvider.class);
            active.setAction(WIDGET_ON_OFF_ACTION);
           
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(ctx, 0, active, 0);
            remoteViews.setOnClickPendingIntent(R.id.Status_text, actionPendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews); 
        }
    
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // super still dispatches the standard widget broadcasts, such as updates to onUpdate; only
        // the custom action is handled below.
        super.onReceive(context, intent);
        if (WIDGET_ON_OFF_ACTION.equals(intent.getAction())) {
            Logger.d( "BacklightWidgetProvider: onReceive()");
            Context ctx = context.getApplicationContext();
            Settings settings = Settings.getInstance(ctx);
            // toggle: stop (1) when enabled, start (3) otherwise
            int command = (settings.getAppEnabled() ? ServiceConstants.COMMAND_STOP
                    : ServiceConstants.COMMAND_START);
            // Nothing is redrawn here; the text changes only after a new status has been cached.
            Utils.sendMsgToBacklightService(ctx, command);
        }
    }
    
    /**
     * Maps the three known status codes to strings; any other value gives "".
     */
    private static String getWidgetStatusAsString(Context context) {
        String text = "";
        SharedPreferences pref = context.getSharedPreferences(WIDGET_PREFERENCES_NAME, Context.MODE_PRIVATE);
        int status = pref.getInt(WIDGET_ON_OFF_ACTION, ServiceConstants.UNKNOWN);

        switch(status) {
            case ServiceConstants.APP_STATUS_OFF: text = context.getString(R.string.WidgetOff); break;
            case ServiceConstants.APP_STATUS_PAUSE: text = context.getString(R.string.WidgetPause); break;
            case ServiceConstants.APP_STATUS_ON: text = context.getString(R.string.WidgetOn); break;
            default: break;
        }
        return text;
    }
    
}

package eu.galrenex.android.tools.backlightmanager;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.galrenex.android.tools.backlightservice.service.BacklightService;

/**
 * Messages from the settings screen, the widget and the status receiver to the service, the
 * widget and the user.
 */
public class Utils {

    /**
     * Starts the service with the command (3 start, 1 stop) and, for a start, the whole settings
     * bundle.
     */
    public static void sendMsgToBacklightService(Context context, int command) {
        // Starts go through startService each time, so a running service receives the command in
        // onStartCommand rather than being created again.
        Intent intent = new Intent(context, BacklightService.class);
        // For a stop (1) the bundle holds only ARG_COMMAND; a start (3) also carries mode,
        // timeout, notification, boot and class-name values.
        intent.putExtras(Settings.getInstance(context).getSettingsBundle(command));
        context.startService(intent);
    }

    /**
     * Asks every placed widget to redraw through BacklightWidgetProvider.onUpdate.
     */
    public static void sendWidgetBroadcastMsg(Context context) {
        ComponentName widget = new ComponentName(context, BacklightWidgetProvider.class);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The explicit component limits the broadcast to this app's provider.
        intent.setComponent(widget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(widget));
        context.sendBroadcast(intent);
    }

    public static void showWarningOk(Context context, String text) {
        // A null listener makes the OK button only dismiss the dialog.
        new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.ok, null).show();
    }

    public static void openAppFeedbackPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }
}

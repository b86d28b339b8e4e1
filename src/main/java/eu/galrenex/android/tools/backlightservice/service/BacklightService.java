/*
 * Keeps the screen or CPU awake with a wake lock while running, disables the keyguard, and can
 * apply a custom brightness level and show a foreground notification. Clients talk to it only
 * through start intents: handleCommand reads ARG_COMMAND and either stops the service, parses new
 * start parameters, or handles an event flag. Event handling can fall through into the start
 * branch, so switchOn re-runs with the current fields. switchOn chooses between running and
 * paused, depending on charger state and battery level, and registers the helper's DC, battery and
 * timeout checks. Parameters, status and the saved brightness are written to SharedPreferences, so
 * that a boot event can restore them.
 */
package eu.galrenex.android.tools.backlightservice.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import eu.galrenex.android.tools.backlightservice.utils.Logger;
import eu.galrenex.android.tools.backlightservice.utils.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Backlight Management service
 * 
 */

public class BacklightService extends Service
{

    /**
     * Parameter types used by checkOldApi to look up the foreground methods by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class
    };
    private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

    public static final String SERVICE_PREFERENCES = "SERVICE_PREFERENCES";

    /**
     * Set once in onCreate by checkOldApi: either the startForeground and stopForeground pair, or
     * setForeground alone, with the others left null.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;

    /**
     * Argument arrays reused for every reflective call; they are filled just before each
     * invokeMethod call.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Replaced on each switchOn that gets a valid level and flag; it is made
     * non-reference-counted, so one release drops it whatever the number of acquires.
     */
    PowerManager.WakeLock mWakeLock = null;
    private PowerManager mPM;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private NotificationManager mNM;
    private Notification mNotification;
    private BacklightServiceHelper mHelper;
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private Class<?> mClientClass;
    // 1 - finished, 2 - waiting for DC charger or battery level, 3 - running
    private int mServiceCurrentStatus;
    /**
     * Persisted together with the saved level and mode, so that after a restart
     * disableCustomBrightness can still restore the user's settings.
     */
    private boolean mCustomBrightnessIsApplied;
    /**
     * Brightness level and mode captured just before custom brightness is first applied; they are
     * not overwritten while custom brightness stays applied.
     */
    private int mSavedBrightnessLevel;
    private int mSavedBrightnessMode;
    /**
     * Reasons for a pause, reset at the start of each switchOn and read by prepareNotification to
     * choose the text and icon.
     */
    private boolean mCurrentlyDCRequired;
    private boolean mCurrentlyBatteryIsLow;
    private int mCurrentBatteryStatus;

    // events
    private boolean argEventOnBootFired;
    /**
     * Event flags, reparsed from every COMMAND_EVENT intent; missing extras read as false.
     */
    private boolean argEventDCFired;
    private boolean argEventTimeOutFired;
    private boolean argEventLowBatteryFired;

    // params
    private boolean argStartOnBoot;
    /**
     * Parameters come from a start intent, or from preferences on boot; saveServiceParameters
     * persists them.
     */
    private boolean argDCcheckEnabled;
    private boolean argShowNotifications;
    private int argBatterMinLevel;
    private int argBackLightMode;
    private int argTimeoutMinutes;
    private boolean argUseCustomBrightness;
    private int argCustomBrightnessLevel;
    private String argClassName;

    private final int NOTIFICATION_ID = 1;

    public BacklightService()
    {
    }

    /**
     * checkOldApi must run here, before any switchOn, because the foreground enable and disable
     * paths depend on the methods it resolves.
     */
    @Override
    public void onCreate ()
    {
        Logger.d("Creating service");

        mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // This single lock is toggled by disableKeyguard while running and by reenableKeyguard on
        // pause or switch-off.
        mKeyguardLock = mKeyguardManager.newKeyguardLock("Backlight Manager");
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        mSharedPreferences = getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);

        mContext = getApplicationContext();
        mHelper = new BacklightServiceHelper(mContext, SERVICE_PREFERENCES);
        mServiceCurrentStatus = ServiceConstants.APP_STATUS_OFF;
        mCustomBrightnessIsApplied = false;

        checkOldApi();
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    /**
     * Legacy entry point; both this and onStartCommand route to handleCommand.
     */
    @Override
    public void onStart (Intent intent, int startId)
    {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        handleCommand(intent);
        // With START_STICKY the system may restart the service with a null intent, which
        // handleCommand ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy ()
    {
        // Undoes everything switchOn set up; stopSelf in stopBMService leads here.
        switchOff();

        Logger.d("Service destroyed");
    }

    private void handleCommand (Intent intent)
    {
        // A sticky restart delivers a null intent; the service keeps its current state.
        if (intent == null)
        {
            return;
        }

        // A missing command becomes -1, which matches no case, so nothing happens.
        int command = intent.getIntExtra(ServiceConstants.ARG_COMMAND, -1);

        Logger.d("Service handleCommand() with command:" + command);

        // 1 - stop service, 3 - start service, 5 - event fired
        switch (command)
        {
            case ServiceConstants.COMMAND_STOP:
                stopBMService();
                break;
            // The event case has no break at its end, so an event that passes every check falls
            // into the start case and re-runs switchOn with the parameters already held.
            case ServiceConstants.COMMAND_EVENT:
                parseEventParameters(intent);

                if (argEventOnBootFired)
                {
                    // Restores the parameters and the last status from preferences; if nothing was
                    // ever saved, the status reads as UNKNOWN.
                    loadServiceParameters();
                    // No alarm outlives a reboot, so the saved timeout flag is cleared.
                    mHelper.disableTimeoutBroadcast();

                    Logger.d("Service event: onBoot with status:" + mServiceCurrentStatus);

                    // When start-on-boot is off, brightness left custom by a previous run is
                    // restored before stopping.
                    if (!argStartOnBoot)
                    {
                        if (mCustomBrightnessIsApplied)
                        {
                            disableCustomBrightness();
                        }

                        Logger.d("Serviceis not configured to start on boot");
                        stopBMService();
                        break;
                    }
                }

                // For a non-boot event in a freshly created process, the status is still OFF from
                // onCreate, so the event stops the service instead of starting it.
                if (mServiceCurrentStatus == ServiceConstants.APP_STATUS_OFF)
                {
                    stopBMService();
                    break;
                }

                // A timeout stops the service only when a timeout is configured; in both cases the
                // event goes no further.
                if (argEventTimeOutFired)
                {
                    Logger.d("Service event: TimeOut");
                    if (argTimeoutMinutes != ServiceConstants.TIMEOUTLIST_OFF)
                    {
                        stopBMService();
                    }
                    break;
                }

                // The percentage is re-read for this event. If the battery is at or above the
                // minimum while ON, nothing changes; otherwise switchOn re-evaluates. Example:
                // with minimum 20, a reading of 15 while ON pauses the service, and 30 while
                // paused resumes it.
                if (argEventLowBatteryFired)
                {
                    Logger.d("Service event: LowBattery");

                    mCurrentBatteryStatus = SystemUtils.GetBatteryPercentage(mContext);

                    if ((mCurrentBatteryStatus < argBatterMinLevel && mServiceCurrentStatus == ServiceConstants.APP_STATUS_OFF)
                            || (mCurrentBatteryStatus >= argBatterMinLevel && mServiceCurrentStatus == ServiceConstants.APP_STATUS_ON))
                    {
                        break;
                    }
                }

                // A DC change is ignored when DC checking is off; otherwise it falls through so
                // that switchOn can re-check charging.
                if (argEventDCFired)
                {
                    Logger.d("Service event: DC-change");

                    if (!argDCcheckEnabled)
                    {
                        // do nothing, DC-charger state is not affect behavior
                        // of service
                        break;
                    }
                }

            case ServiceConstants.COMMAND_START:

                // Only an explicit start command reparses parameters; events reuse the current
                // fields.
                if (command == ServiceConstants.COMMAND_START)
                {
                    parseStartParameters(intent);
                }

                // ON is set before switchOn, which may lower it to PAUSE.
                mServiceCurrentStatus = ServiceConstants.APP_STATUS_ON;
                switchOn();

                break;

        }
    }

    /**
     * Implementation for the main target of service - keeping CPU/screen on
     * 
     */
    @SuppressLint("Wakelock")
    void switchOn ()
    {
        mCurrentlyDCRequired = false;
        mCurrentlyBatteryIsLow = false;

        // Charging is checked only when DC checking is enabled; the helper's DC check is
        // registered even while charging, so that later plug changes arrive as events.
        if (argDCcheckEnabled)
        {
            if (!SystemUtils.IsCharging(mContext))
            {
                Logger.d("Service need DC charger");
                mServiceCurrentStatus = ServiceConstants.APP_STATUS_PAUSE;
                mCurrentlyDCRequired = true;
            }

            mHelper.enableDcCheck();
        }
        else
        {
            mHelper.disableDcCheck();
        }

        if (argBatterMinLevel == ServiceConstants.LOWBATTLIST_OFF)
        {
            mHelper.disableBatteryCheckLookup();
        }
        else
        {
            mCurrentBatteryStatus = SystemUtils.GetBatteryPercentage(mContext);
            // Example: with minimum 20, a reading of 19 pauses the service and registers the
            // battery check loop so that it can resume later.
            if (mCurrentBatteryStatus < argBatterMinLevel)
            {
                Logger.d("Service need higher battery level");

                mServiceCurrentStatus = ServiceConstants.APP_STATUS_PAUSE;
                mCurrentlyBatteryIsLow = true;
            }
            mHelper.enableBatteryCheckLoop();
        }

        if (argShowNotifications)
        {
            // Built after the pause flags are set, because the content depends on them;
            // enableForegroundServiceWithNotification posts mNotification, so this must come
            // first.
            prepareNotification();
            enableForegroundServiceWithNotification();
        }
        else
        {
            disableForegroundServiceWithNotification();
        }

        // Any earlier wake lock is released first, so a pause leaves none held and a running state
        // gets a fresh one.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }

        if (mServiceCurrentStatus == ServiceConstants.APP_STATUS_PAUSE)
        {
            // While paused, the device behaves normally: keyguard back on, user brightness
            // restored, no timeout alarm.
            mKeyguardLock.reenableKeyguard();
            disableCustomBrightness();
            mHelper.disableTimeoutBroadcast();
        }
        else
        {
            if (argTimeoutMinutes == ServiceConstants.TIMEOUTLIST_OFF)
            {
                mHelper.disableTimeoutBroadcast();
            }
            else
            {
                mHelper.enableTimeotBroadcast(argTimeoutMinutes);
            }

            if (argUseCustomBrightness)
            {
                enableCustomBrightness();
            }
            else
            {
                disableCustomBrightness();
            }

            // If the helper returns -1 for either the level or the flag, the method returns here,
            // before the keyguard is disabled, the status is broadcast and the parameters are
            // saved.
            int wakelockLevel = mHelper.getWakeLockLevel(argBackLightMode);
            int wakelockFlag = mHelper.getWakeLockFlag();
            if (wakelockLevel == -1 || wakelockFlag == -1)
            {
                return;
            }

            mWakeLock = mPM.newWakeLock(wakelockLevel | wakelockFlag, "Backlight Manager");
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();

            mKeyguardLock.disableKeyguard();
        }

        // Other components learn the new status from the broadcast, and it is persisted for boot
        // handling.
        broadcastServiceChanges();
        saveServiceParameters();

        Logger.d("Service switched On with status:" + mServiceCurrentStatus);
    }

    private void broadcastServiceChanges ()
    {
        Logger.d("Service is sending broadcast");

        Intent intent = new Intent();
        // The extra carries the current status; for example, it is OFF when sent from switchOff
        // after stopBMService.
        intent.putExtra(ServiceConstants.BROADCAST_APP_STATUS, mServiceCurrentStatus);
        intent.setAction(ServiceConstants.BROADCAST_BACKLIGHT_SERVICE);
        sendBroadcast(intent);
    }

    /**
     * this method involve each time the service stops
     */
    private void stopBMService ()
    {
        Logger.d("Stop service ");

        // default service status is "Finished"
        mServiceCurrentStatus = ServiceConstants.APP_STATUS_OFF;
        // Saving OFF before stopSelf means that a later boot, or a non-boot event in a new
        // process, treats the service as stopped; stopSelf then leads to onDestroy and switchOff.
        saveServiceParameters();

        stopSelf();
    }

    /**
     * Stops all functions related with daemon (like screen lock)
     * this method involve each time the service stops
     */
    void switchOff ()
    {
        Logger.d("Switch off()");

        // Every helper check and the timeout are unregistered, and brightness is restored, before
        // the wake lock and keyguard are released.
        mHelper.disableBatteryCheckLookup();
        mHelper.disableTimeoutBroadcast();
        mHelper.disableDcCheck();
        disableCustomBrightness();

        if (mWakeLock != null)
        {
            mWakeLock.release();
        }
        mKeyguardLock.reenableKeyguard();

        disableForegroundServiceWithNotification();
        broadcastServiceChanges();
    }

    /**
     * Prepare notification for BMService
     * 
     * @return notification is successfully initialized
     */
    private boolean prepareNotification ()
    {
        // Text, ticker and icon all come from the helper, based on the mode and on which pause
        // reason applies.
        String msg = mHelper.getNotificationStatus(argBackLightMode, mCurrentlyBatteryIsLow,
                argBatterMinLevel, mCurrentBatteryStatus, mCurrentlyDCRequired);
        String ticker = mHelper.getNotificationTicker(mCurrentlyBatteryIsLow, mCurrentlyDCRequired);
        CharSequence context_text = mHelper.getNotificationLabel();
        int iconId = mHelper.getNotificationIconResource(argBackLightMode,
                mCurrentlyBatteryIsLow, mCurrentlyDCRequired);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setContentTitle(context_text)
                .setTicker(ticker).setContentText(msg);

        // The icon is set only when the helper returns a real resource id.
        if (iconId != -1)
        {
            mBuilder.setSmallIcon(iconId);
        }

        // Tapping the notification opens the client activity only when its class could be resolved
        // from the stored name.
        if (mClientClass != null)
        {
            // The stack builder object will contain an artificial back stack
            // for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out
            // of
            // your application to the Home screen.
            Intent resultIntent = new Intent(mContext, mClientClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(mClientClass);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the same
            // PendingIntent instead of creating another.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        mNotification = mBuilder.build();

        return true;
    }

    /**
     * Check which method is used to start service in foreground mode
     */
    private void checkOldApi ()
    {
        try
        {
            // getMethod finds public methods, including inherited ones; when startForeground
            // exists, the pair is used.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        }
        catch (NoSuchMethodException e)
        {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;

            try
            {
                mSetForeground = getClass()
                        .getMethod("setForeground", mSetForegroundSignature);
            }
            catch (NoSuchMethodException Ee)
            {
                // old device, report about this
                Logger.d("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    /**
     * Enables service to be in foreground mode
     * Can be used when user wants to show Notifications
     */
    private void enableForegroundServiceWithNotification ()
    {
        // The newer path ties the notification to the service with NOTIFICATION_ID.
        if (mStartForeground != null)
        {
            // Without the setForeground method, below method can be invoked:
            // startForeground(int notificationId, Notification notification)
            mStartForegroundArgs[0] = Integer
                    .valueOf(NOTIFICATION_ID);
            mStartForegroundArgs[1] = mNotification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
        }
        else
        {
            // Without the startForeground method, below code should be used:
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            // setForeground shows no notification itself, so this path posts it directly.
            mNM.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Disables service to be in foreground mode
     * Can be used to disable Notifications
     */
    private void disableForegroundServiceWithNotification ()
    {
        if (mStopForeground != null)
        {
            // TRUE also removes the notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        }
        else
        {
            /*
             * Without the stopForeground method, below code should be used:
             * setForeground(false)
             */
            mNM.cancel(NOTIFICATION_ID);
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Basic method for invocation any foreground mode functionality
     * 
     * @param method
     *            {@link Method} - Service.startForeground, Service.stopForeground
     *            or Service.setForeground
     * @param args
     *            method arguments to pass
     */
    public void invokeMethod (Method method, Object[] args)
    {
        try
        {
            // Reflection failures are only logged; the caller carries on as if the call succeeded.
            method.invoke(this, args);
        }
        catch (InvocationTargetException e)
        {
            Logger.d(e.toString());
        }
        catch (IllegalAccessException e)
        {
            Logger.d(e.toString());
        }
    }

    /**
     * Parse initial parameters from passed Intent
     * 
     * @param intent
     *            this Intent contains info about triggered event
     */
    private void parseEventParameters (Intent intent)
    {
        // Several flags may be set at once; handleCommand checks them in the order boot, timeout,
        // low battery, DC.
        argEventDCFired = intent.getBooleanExtra(ServiceConstants.ARG_DC_EVENT_FIRED, false);
        argEventTimeOutFired = intent.getBooleanExtra(ServiceConstants.ARG_TIMEOUT_FIRED, false);
        argEventLowBatteryFired = intent.getBooleanExtra(ServiceConstants.ARG_LOW_BATTERY_FIRED, false);
        argEventOnBootFired = intent.getBooleanExtra(ServiceConstants.ARG_ON_BOOT_FIRED, false);
    }

    /**
     * Parse parameters for Start command from passed Intent
     * 
     * @param intent
     *            this Intent contains info
     */
    private void parseStartParameters (Intent intent)
    {
        // The defaults match loadServiceParameters, so a start intent without extras means no DC
        // check, no notifications, no battery minimum and no timeout.
        argDCcheckEnabled = intent.getBooleanExtra(ServiceConstants.ARG_DC_CHECK, false);
        argShowNotifications = intent.getBooleanExtra(ServiceConstants.ARG_SHOW_NOTIFICATIONS,
                false);
        argStartOnBoot = intent.getBooleanExtra(ServiceConstants.ARG_ON_BOOT, false);
        argUseCustomBrightness = intent.getBooleanExtra(ServiceConstants.ARG_USE_CUSTOM_BRIGHTNESS,
                false);

        argBatterMinLevel = intent.getIntExtra(ServiceConstants.ARG_BATTERY_MIN_LEVEL, ServiceConstants.LOWBATTLIST_OFF);
        argTimeoutMinutes = intent.getIntExtra(ServiceConstants.ARG_TIMEOUT_SECONDS, ServiceConstants.TIMEOUTLIST_OFF);
        argBackLightMode = intent.getIntExtra(ServiceConstants.ARG_BACKLIGHT_MODE,
                ServiceConstants.MODELIST_KEEP_SCREEN);
        argCustomBrightnessLevel = intent.getIntExtra(ServiceConstants.ARG_CUSTOM_BRIGHTNESS_LEVEL, -1);

        argClassName = intent.getStringExtra(ServiceConstants.ARG_CLASS_NAME);
        // The helper resolves the class from the stored name; a null result leaves the
        // notification without a content intent.
        mClientClass = mHelper.prepareTargerActivity(argClassName);
    }

    private void saveServiceParameters ()
    {
        if (mSharedPreferences == null)
        {
            return;
        }

        // Parameters and runtime state are written in one batch, so that a boot can restore both.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // basic
        editor.putBoolean(ServiceConstants.ARG_DC_CHECK, argDCcheckEnabled);
        editor.putBoolean(ServiceConstants.ARG_SHOW_NOTIFICATIONS, argShowNotifications);
        editor.putBoolean(ServiceConstants.ARG_ON_BOOT, argStartOnBoot);
        editor.putBoolean(ServiceConstants.ARG_USE_CUSTOM_BRIGHTNESS, argUseCustomBrightness);

        editor.putInt(ServiceConstants.ARG_BATTERY_MIN_LEVEL, argBatterMinLevel);
        editor.putInt(ServiceConstants.ARG_TIMEOUT_SECONDS, argTimeoutMinutes);
        editor.putInt(ServiceConstants.ARG_BACKLIGHT_MODE, argBackLightMode);
        editor.putInt(ServiceConstants.ARG_CUSTOM_BRIGHTNESS_LEVEL, argCustomBrightnessLevel);

        editor.putString(ServiceConstants.ARG_CLASS_NAME, argClassName);

        // technical parameters
        editor.putInt(ServiceConstants.SAVED_BRIGHTNESS_LEVEL, mSavedBrightnessLevel);
        editor.putInt(ServiceConstants.SAVED_BRIGHTNESS_MODE, mSavedBrightnessMode);
        editor.putInt(ServiceConstants.SERVICE_STATUS, mServiceCurrentStatus);
        editor.putBoolean(ServiceConstants.CUSTOM_BRIGHTNESS_IS_APPLIED, mCustomBrightnessIsApplied);

        // apply writes asynchronously, so the method returns before the data is on disk.
        editor.apply();
    }

    private void loadServiceParameters ()
    {
        if (mSharedPreferences == null)
        {
            return;
        }

        argDCcheckEnabled = mSharedPreferences.getBoolean(ServiceConstants.ARG_DC_CHECK, false);
        argShowNotifications = mSharedPreferences.getBoolean(ServiceConstants.ARG_SHOW_NOTIFICATIONS, false);
        argStartOnBoot = mSharedPreferences.getBoolean(ServiceConstants.ARG_ON_BOOT, false);
        argUseCustomBrightness = mSharedPreferences.getBoolean(ServiceConstants.ARG_USE_CUSTOM_BRIGHTNESS, false);
        argBatterMinLevel = mSharedPreferences.getInt(ServiceConstants.ARG_BATTERY_MIN_LEVEL, ServiceConstants.LOWBATTLIST_OFF);
        argTimeoutMinutes = mSharedPreferences.getInt(ServiceConstants.ARG_TIMEOUT_SECONDS, ServiceConstants.TIMEOUTLIST_OFF);
        argBackLightMode = mSharedPreferences.getInt(ServiceConstants.ARG_BACKLIGHT_MODE,
                ServiceConstants.MODELIST_KEEP_SCREEN);
        argCustomBrightnessLevel = mSharedPreferences.getInt(ServiceConstants.ARG_CUSTOM_BRIGHTNESS_LEVEL, -1);
        argClassName = mSharedPreferences.getString(ServiceConstants.ARG_CLASS_NAME, null);

        mServiceCurrentStatus = mSharedPreferences.getInt(ServiceConstants.SERVICE_STATUS, ServiceConstants.UNKNOWN);
        mSavedBrightnessLevel = mSharedPreferences.getInt(ServiceConstants.SAVED_BRIGHTNESS_LEVEL,
                -1);
        mSavedBrightnessMode = mSharedPreferences.getInt(ServiceConstants.SAVED_BRIGHTNESS_MODE, -1);
        mCustomBrightnessIsApplied = mSharedPreferences.getBoolean(ServiceConstants.CUSTOM_BRIGHTNESS_IS_APPLIED,
                false);

        // Resolved again, because the class object itself cannot be stored in preferences.
        mClientClass = mHelper.prepareTargerActivity(argClassName);
    }

    /**
     * Enable custom system brightness, but preserve previous mode and save previous
     * brightness level
     */
    public void enableCustomBrightness ()
    {
        // Does nothing unless custom brightness is requested, so a call from switchOn never
        // touches brightness when the option is off.
        if (!argUseCustomBrightness)
        {
            return;
        }

        int tmpSystemBrightnessLevel = SystemUtils.GetSystemBrightness(mContext);
        int tmpSystemBrightnessMode = SystemUtils.GetSystemBrightnessMode(mContext);

        // When custom brightness is already applied, the level is rewritten only if the system
        // level has drifted. Example: saved 120, custom 50, user changed it to 80: 50 is written
        // again and the saved 120 is kept.
        if (mCustomBrightnessIsApplied)
        {
            if (tmpSystemBrightnessLevel == argCustomBrightnessLevel)
            {
                Logger.d("enableCustomBrightness: Nothing to change");
                return;
            }
            else
            {
                Logger.d("Custom brightness is applied but need to be changed");
            }
        }
        else
        {
            Logger.d("Custom brightness is not applied");

            // Captured only on the first switch to custom, so the saved values are never the
            // custom level itself.
            mSavedBrightnessLevel = tmpSystemBrightnessLevel;
            mSavedBrightnessMode = tmpSystemBrightnessMode;
        }

        Logger.d("enableCustomBrightness:" + argCustomBrightnessLevel);
        mCustomBrightnessIsApplied = true;

        SystemUtils.SetSystemBrightness(mContext, argCustomBrightnessLevel);
        // Manual mode is forced, so automatic brightness does not override the custom level.
        SystemUtils.SetSystemBrightnessMode(mContext,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        mHelper.applyBrightnessSettings();
    }

    /**
     * Disable custom system brightness and set back saved brightness level and
     * brightness mode
     */
    public void disableCustomBrightness ()
    {
        Logger.d("disableCustomBrightness() check.. Currently is custom:"
                + mCustomBrightnessIsApplied);

        if (mCustomBrightnessIsApplied)
        {
            // The saved mode is restored before the level, so a restored automatic mode is set
            // before the old level is written back.
            SystemUtils.SetSystemBrightnessMode(mContext, mSavedBrightnessMode);
            SystemUtils.SetSystemBrightness(mContext, mSavedBrightnessLevel);
            Logger.d("reverting brightness mode:" + mSavedBrightnessMode + " level:"
                    + mSavedBrightnessLevel);
            mHelper.applyBrightnessSettings();

            // Cleared last, and saved, so repeated calls and a later boot do nothing until custom
            // brightness is enabled again.
            mCustomBrightnessIsApplied = false;
            mSharedPreferences.edit().putBoolean(ServiceConstants.CUSTOM_BRIGHTNESS_IS_APPLIED, false).apply();
        }
    }
}

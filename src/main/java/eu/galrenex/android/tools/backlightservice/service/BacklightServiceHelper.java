/*
 * Turns a chosen backlight mode into a PowerManager wake-lock level and into notification text,
 * ticker and icon. It also schedules and cancels three hooks: a repeating battery-check alarm, a
 * one-shot timeout alarm and a power connect/disconnect receiver. Everything runs on the
 * application context taken in the constructor. Each enable method first cancels its earlier
 * registration, so repeated calls don't stack. Whether the timeout alarm is armed is kept in
 * shared preferences, so a second enable call does nothing until disableTimeoutBroadcast clears
 * the flag.
 */
package eu.galrenex.android.tools.backlightservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import eu.galrenex.android.tools.backlightservice.R;
import eu.galrenex.android.tools.backlightservice.dummy.BrightnessHiddenActivity;
import eu.galrenex.android.tools.backlightservice.receivers.DcChangeReceiver;
import eu.galrenex.android.tools.backlightservice.receivers.LowBatteryReceiver;
import eu.galrenex.android.tools.backlightservice.receivers.TimeOutReceiver;
import eu.galrenex.android.tools.backlightservice.utils.Logger;

public class BacklightServiceHelper {

	/**
	 * Mirrors the PowerManager levels: FULL keeps screen and keyboard lit, SCREEN_BRIGHT keeps
	 * only the screen lit, PARTIAL keeps only the CPU running.
	 */
	public static final int KEEP_ALL_TO_MAX_DIM 			= PowerManager.FULL_WAKE_LOCK;
	public static final int KEEP_SCREEN_MAX_DIM 			= PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
	public static final int KEEP_CPU 						= PowerManager.PARTIAL_WAKE_LOCK;
	public static final int ACQUIRE_CAUSES_WAKEUP 			= PowerManager.ACQUIRE_CAUSES_WAKEUP;
	
	private static final String ALARM_IS_ON_PREF			= "ALARM_IS_ON_PREF";

	private Context 		mContext;
	private PendingIntent 	mBatteryCheckPendingIntent;
	private AlarmManager 	mAlarm;
	private PendingIntent 	mTimeoutPendingIntent;
	private BroadcastReceiver mDcChangedReceiver;
	private SharedPreferences mPrefs;
	

	public BacklightServiceHelper(Context context, String prefsName) {
		super();
		mContext = context.getApplicationContext();
		mAlarm   = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mPrefs = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		mDcChangedReceiver = new DcChangeReceiver();
	}

	/**
	 * Meant to be OR-ed with a level so that acquiring the lock also turns the screen on.
	 */
	int getWakeLockFlag() {
		return ACQUIRE_CAUSES_WAKEUP;
	}

	/**
	 * An unknown mode logs an error and falls back to the screen-only level, so callers always get
	 * a usable level.
	 */
	public int getWakeLockLevel(final int backlighMode) {
		int level;

		switch (backlighMode) {
		case ServiceConstants.MODELIST_KEEP_SCREEN:
			level = KEEP_SCREEN_MAX_DIM;
			break;

		case ServiceConstants.MODELIST_KEEP_SCREEN_AND_KEYBOARD:
			level = KEEP_ALL_TO_MAX_DIM;
			break;

		case ServiceConstants.MODELIST_KEEP_CPU:
			level = KEEP_CPU;
			break;

		default:
			level = KEEP_SCREEN_MAX_DIM;
			Logger.e("Error in getWakeLockLevel()");
			break;
		}

		return level;
	}

	/**
	 * Low battery wins over waiting for DC, which wins over the mode text. The low-battery string
	 * is formatted with the current percentage first and then the minimum, for example 12 and 15.
	 * An unknown mode gives an empty string.
	 */
	public String getNotificationStatus(final int backlighMode, final boolean lowBattery, final int batMinProc, 
				final int batPercentage, final boolean dCRequired) {
		String status = "";

		if (lowBattery) {
			status = mContext.getString(R.string.low_battery, 
					batPercentage, batMinProc);
		} else if (dCRequired) {
			status = mContext.getText(R.string.wait_dc).toString();
		} else {
			switch (backlighMode) {
			case ServiceConstants.MODELIST_KEEP_SCREEN:
				status = mContext.getText(R.string.keep_screen).toString();
				break;

			case ServiceConstants.MODELIST_KEEP_SCREEN_AND_KEYBOARD:
				status = mContext.getText(R.string.keep_keyboard).toString();
				break;

			case ServiceConstants.MODELIST_KEEP_CPU:
				status = mContext.getText(R.string.keep_cpu).toString();
				break;

			default:
				break;
			}
		}

		return status;
	}

	/**
	 * Shows "on" only when neither pause condition holds.
	 */
	public String getNotificationTicker(final boolean lowBattery, final boolean dCRequired) {
		return ((!lowBattery && !dCRequired) ? mContext.getString(R.string.appIsOn) : mContext.getString(R.string.appOnPause));
	}

	/**
	 * Returns -1 when not paused and the mode is unknown, so callers must check the value before
	 * using it as a resource.
	 */
	public int getNotificationIconResource(final int backlighMode, final boolean lowBattery,
			final boolean dCRequired) {
		int iconRes = -1;
		if (lowBattery || dCRequired) {
			iconRes = R.drawable.ic_stat_device_access_brightness_low;
		} else {

			switch (backlighMode) {
			case ServiceConstants.MODELIST_KEEP_SCREEN:
			case ServiceConstants.MODELIST_KEEP_SCREEN_AND_KEYBOARD:
				iconRes = R.drawable.ic_stat_device_access_brightness_high;
				break;

			case ServiceConstants.MODELIST_KEEP_CPU:
				iconRes = R.drawable.ic_stat_device_access_brightness_medium; 
				break;

			default:
				break;
			}
		}

		return iconRes;
	}

	public CharSequence getNotificationLabel() {
		return mContext.getText(R.string.notificationLabel);
	}

	public void enableBatteryCheckLoop() {
		/*
		 * Battery level is checked every 10 minutes
		 */
		long interval = 10 * 1000 * 60;
		// With interval = 600000 ms, the first check fires ten minutes from now. ELAPSED_REALTIME
		// alarms don't wake the device and are delivered when it next wakes.
		long initTime = SystemClock.elapsedRealtime() + interval;

		Intent i = new Intent(mContext, LowBatteryReceiver.class);
		// An equal intent yields a matching PendingIntent, so the cancel below also removes a loop
		// scheduled earlier, even by another helper instance.
		mBatteryCheckPendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
		if (mAlarm != null) {
			disableBatteryCheckLookup();
			Logger.d("enableBatteryCheckLoop() each 10 minutes");
			mAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initTime, 
					interval, mBatteryCheckPendingIntent);
		}
	}

	/**
	 * Does nothing before enableBatteryCheckLoop has built the PendingIntent.
	 */
	public void disableBatteryCheckLookup() {
		if (mAlarm != null && mBatteryCheckPendingIntent != null) {
			mAlarm.cancel(mBatteryCheckPendingIntent);
		}
	}

	/*
	 * Value 0 does not make any sense, so we wouldn't enable it
	 */
	public void enableTimeotBroadcast(final int minutes) {

		// For example, minutes = 5 gives now + 300000 ms.
		long timeout =  SystemClock.elapsedRealtime() + minutes * 1000 * 60;

		if (minutes > 0) {
			// A stored true means an alarm is already pending, so the existing deadline is kept
			// rather than restarted.
			boolean started = mPrefs.getBoolean(ALARM_IS_ON_PREF, false);
			
			if(!started) {
				Intent intent = new Intent(mContext, TimeOutReceiver.class);
				// Shares request code 0 with the battery PendingIntent, but the different receiver
				// class keeps the two distinct.
				mTimeoutPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
				if (mAlarm != null) {
					// This cancel also clears the flag, so it is set only after the alarm.
					disableTimeoutBroadcast();
					Logger.d("enableTimeotBroadcast() after:" + minutes + " minutes");
					mAlarm.set(AlarmManager.ELAPSED_REALTIME, timeout, mTimeoutPendingIntent);
				}
				mPrefs.edit().putBoolean(ALARM_IS_ON_PREF, true).apply();
			}
		}
	}

	/**
	 * The flag is cleared even when nothing was cancelled, so the next enable call always
	 * schedules again.
	 */
	public void disableTimeoutBroadcast() {
		if (mAlarm != null && mTimeoutPendingIntent != null) {
			mAlarm.cancel(mTimeoutPendingIntent);
		}
		
		mPrefs.edit().putBoolean(ALARM_IS_ON_PREF, false).apply();
	}

	/**
	 * Unregistering first leaves one registration even when this is called repeatedly.
	 */
	public void enableDcCheck() {
		disableDcCheck();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

		mContext.registerReceiver(mDcChangedReceiver, filter);
		Logger.d("enableDcCheck");
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver isn't registered, for
	 * example on the first enableDcCheck call. That case is only logged.
	 */
	public void disableDcCheck() {
		if (mDcChangedReceiver != null) {
			try {
				mContext.unregisterReceiver(mDcChangedReceiver);
			} catch (IllegalArgumentException e) {
				Logger.d(e.toString());
			}
		}
	}

	/**
	 * Returns null when the name is null or the class can't be loaded or initialised, so callers
	 * must handle null.
	 */
	public Class<?> prepareTargerActivity(String name) {
		Class<?> targetActivity = null;
		Logger.d("Target Class Name:" + name);

		try {
			targetActivity = Class.forName(name);

		} catch (ClassNotFoundException e) {
			Logger.e(e.toString());
		} catch (ExceptionInInitializerError e) {
			Logger.e(e.toString());
		} catch (LinkageError e) {
			Logger.e(e.toString());
		} catch (NullPointerException e) {
			Logger.e(e.toString());
		}

		return targetActivity;
	}


	public void applyBrightnessSettings() {
		Logger.d("applyBrightnessSettings()");
		Intent intent = new Intent(mContext, BrightnessHiddenActivity.class);
		// NEW_TASK is needed because the activity is started from the application context, outside
		// any activity task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

}

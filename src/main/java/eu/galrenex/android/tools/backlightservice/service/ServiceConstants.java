/*
 * Holds the shared vocabulary of the service, its helper and its receivers: intent extra names,
 * command codes sent under ARG_COMMAND, backlight mode values, broadcast actions with status
 * codes, and preference keys.
 */
package eu.galrenex.android.tools.backlightservice.service;

public class ServiceConstants {

    //Args for Service    
    public static final String ARG_COMMAND 					    = "ARG_COMMAND";
    public static final String ARG_CLASS_NAME 				    = "ARG_CLASS_NAME";
    public static final String ARG_BACKLIGHT_MODE				= "ARG_BACKLIGHT_MODE";
    public static final String ARG_BATTERY_MIN_LEVEL			= "ARG_BATTERY_MIN_LEVEL";  
    public static final String ARG_CUSTOM_BRIGHTNESS_LEVEL		= "ARG_CUSTOM_BRIGHTNESS_LEVEL";
    public static final String ARG_USE_CUSTOM_BRIGHTNESS		= "ARG_USE_CUSTOM_BRIGHTNESS";
    public static final String ARG_TIMEOUT_SECONDS				= "ARG_TIMEOUT_SECONDS";
    public static final String ARG_SHOW_NOTIFICATIONS			= "ARG_SHOW_NOTIFICATIONS";
    public static final String ARG_DC_CHECK 				    = "ARG_DC_CHECK";
    public static final String ARG_ON_BOOT						= "ARG_ON_BOOT";    
    public static final String ARG_LOW_BATTERY_FIRED     	    = "ARG_LOW_BATTERY_FIRED";
    public static final String ARG_ON_BOOT_FIRED 	     	    = "ARG_ON_BOOT_FIRED";
    public static final String ARG_TIMEOUT_FIRED 	     	    = "ARG_TIMEOUT_FIRED";
    public static final String ARG_DC_EVENT_FIRED 	            = "ARG_DC_EVENT_FIRED";
	
	
    /**
     * Values carried in the ARG_COMMAND extra. COMMAND_EVENT arrives together with a boolean extra
     * naming the event, as sendMsgToServiceFromReceiver builds it.
     */
    public static final int COMMAND_STOP 					     =  1;
    public static final int COMMAND_START 					     =  3;
    public static final int COMMAND_EVENT = 5;
	
	/**
	 * BacklightServiceHelper switches on these values. Any other number gets the keep-screen wake
	 * lock, an empty status text and no icon.
	 */
	public static final int MODELIST_KEEP_SCREEN               = 2;
	public static final int MODELIST_KEEP_SCREEN_AND_KEYBOARD  = 3;
	public static final int MODELIST_KEEP_CPU             	   = 4;	
	/**
	 * Zero means off, which matches enableTimeotBroadcast ignoring any value of zero or less.
	 */
	public static final int TIMEOUTLIST_OFF              	   = 0;
	public static final int LOWBATTLIST_OFF              	   = 0;
	
    //Broadcasts
    public static final String BROADCAST_BACKLIGHT_SERVICE     = "BROADCAST_BACKLIGHT_SERVICE";
    public static final String BROADCAST_APP_STATUS     	   = "BROADCAST_APP_STATUS";	
    public static final String 	  SERVICE_STATUS            = "SERVICE_STATUS";
    
	/**
	 * Status codes, distinct from UNKNOWN at -1.
	 */
	public static final int APP_STATUS_OFF						= 1;
	public static final int APP_STATUS_PAUSE					= 2;
	public static final int APP_STATUS_ON						= 3;	
	public static final int UNKNOWN 							= -1;	
	/**
	 * String keys, not values.
	 */
	public static final String SAVED_BRIGHTNESS_LEVEL			= "SAVED_BRIGHTNESS_LEVEL";
	public static final String SAVED_BRIGHTNESS_MODE			= "SAVED_BRIGHTNESS_MODE";
	public static final String CUSTOM_BRIGHTNESS_IS_APPLIED     = "CUSTOM_BRIGHTNESS_IS_APPLIED";
	
	
}

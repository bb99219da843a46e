/*
 * Holds app-wide constants: REST endpoint URLs built by appending a path name to HOST, JSON keys
 * and result strings for reading responses, shared date and number formats, and the connection
 * status enum whose ordinals AppPreferences stores.
 */
package com.bg.myvpn.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Define application constants
 */
public class AppConstants {

	// protocol + host address of end point; the system property myvpn.host points it elsewhere.
	public static final String HOST = System.getProperty("myvpn.host", "https://www.myvpn.example/");

	public static final String APP_HASH = "YOUR_APP_HASH";
	
	public static final String RESTFUL_API_LOGIN = HOST + "mobileLogin";
	public static final String RESTFUL_API_SUBSCRIPTIONS = HOST + "mobileSubscriptions";
	public static final String RESTFUL_API_SERVERS = HOST + "mobileServers";
	public static final String RESTFUL_API_SIGNUP = HOST + "mobileSignup";
	public static final String RESTFUL_API_SERVERCONFIG = HOST + "mobileServerConfig";
	
	public static final String RESULT_OK = "ok";
	public static final String RESULT_ERROR = "error";
	
	public static final String JSON_OBJ_RESULT = "result";
	public static final String JSON_OBJ_MSG = "message";
	public static final String JSON_OBJ_PROFILE = "profile";
	public static final String JSON_OBJ_SUBSCRIPTIONS = "subscriptions";
	public static final String JSON_OBJ_SERVERS = "servers";
	public static final String NO_INTERNET = "-2";
	public static final String SERVER_BUSY = "-1";
	
	public static final int UPDATE_TIMER_INTERVAL = 30;

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * AppPreferences.getUserInfo parses the stored validity string with this pattern.
	 */
	public static final SimpleDateFormat validateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final DecimalFormat locationFormat = new DecimalFormat("#####.#######");
	public static final DecimalFormat clockFormat = new DecimalFormat("00");

	// vpn connection status
	public enum VPNConnectStatus {
		NO_CONNECT, CONNECTED, CONNECTING, CONNECT_FAIL;
		/**
		 * Maps a stored ordinal back to a status: 0 gives NO_CONNECT and 3 gives CONNECT_FAIL, and
		 * anything outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public static VPNConnectStatus convert(int value) {
			return values()[value];
		}
	}

}

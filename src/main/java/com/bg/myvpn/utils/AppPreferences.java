/*
 * Persists login state, saved credentials, the UDP choice, VPN connection status, the logged-on
 * user's profile and the chosen server in one private SharedPreferences file named after the
 * package. Setters write through a single shared editor and commit at once, while getters read
 * back with fixed defaults. The connection status passes through
 * AppConstants.VPNConnectStatus.convert as an ordinal. The user profile is stored as strings, and
 * getUserInfo rebuilds its validity Date from validto with AppConstants.validateFormat.
 */
package com.bg.myvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bg.myvpn.beans.ServerInfo;
import com.bg.myvpn.beans.UserInfo;

import java.text.ParseException;

public class AppPreferences {

	/**
	 * Static, yet reassigned by every constructor to the package name, so all instances open the
	 * same file.
	 */
	private static String APP_SHARED_PREFS;
	private SharedPreferences mPrefs;
	/**
	 * One editor shared by all setters; each setter calls commit, which writes synchronously
	 * before returning.
	 */
	private SharedPreferences.Editor mPrefsEditor;
	
	private final String NO_LOGIN = "NO_LOGIN";
	private final String CONNECT_STATUS = "CONNECT_STATUS";
	private final String SAVED_USERNAME = "SAVED_USERNAME";
	private final String SAVED_PASSWORD = "SAVED_PASSWORD";

	private final String LOGON_USERNAME = "LOGON_USERNAME";
	private final String LOGON_PASSWORD = "LOGON_PASSWORD";
	private final String LOGON_EMAIL = "LOGON_EMAIL";
	private final String LOGON_STATUS = "LOGON_STATUS";
	private final String LOGON_SUBSCRIPTION = "LOGON_SUBSCRIPTION";
	private final String LOGON_VALIDTO = "LOGON_VALIDTO";
	private final String LOGON_IP_ADDRESS = "LOGON_IP_ADDRESS";
	private final String LOGON_PLAN_CODE = "LOGON_PLAN_CODE";

	private final String USE_UDP = "USE_UDP";

	private final String SERVER_ID = "SERVER_ID";
	private final String SERVER_NAME = "SERVER_NAME";
	private final String SERVER_IP = "SERVER_IP";
	private final String SERVER_HOST = "SERVER_HOST";
	private final String SERVER_COUNTRY = "SERVER_COUNTRY";
	private final String SERVER_CITY = "SERVER_CITY";
	
	public AppPreferences(Context context) {
		APP_SHARED_PREFS = context.getApplicationContext().getPackageName();
		mPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		mPrefsEditor = mPrefs.edit();
	}

	public void setNoLogin(boolean isNoLogin) {
		mPrefsEditor.putBoolean(NO_LOGIN, isNoLogin);
		mPrefsEditor.commit();
	}
	
	public boolean isNoLogin() {
		// Defaults to true, so with nothing stored the app reports no login.
		return mPrefs.getBoolean(NO_LOGIN, true);
	}

	public void setVPNConnectStatus(AppConstants.VPNConnectStatus connectStatus) {
		// Stored as the ordinal, so saved values keep their meaning only while the enum order
		// stays the same.
		mPrefsEditor.putInt(CONNECT_STATUS, connectStatus.ordinal());
		mPrefsEditor.commit();
	}

	public AppConstants.VPNConnectStatus getVPNConnectStatus() {
		return AppConstants.VPNConnectStatus.convert(mPrefs.getInt(CONNECT_STATUS,
				AppConstants.VPNConnectStatus.NO_CONNECT.ordinal()));
	}

	public void saveUserName(String username) {
		mPrefsEditor.putString(SAVED_USERNAME, username);
		mPrefsEditor.commit();
	}

	public String getSavedUserName() {
		return mPrefs.getString(SAVED_USERNAME, "");
	}

	public void savePassword(String pwd) {
		mPrefsEditor.putString(SAVED_PASSWORD, pwd);
		mPrefsEditor.commit();
	}

	public String getSavedPassword() {
		return mPrefs.getString(SAVED_PASSWORD, "");
	}
	
	public void saveVpnProtocol(boolean useUdp) {
		mPrefsEditor.putBoolean(USE_UDP, useUdp);
		mPrefsEditor.commit();	
	}
	
	public boolean getVpnProtocol() {
		return mPrefs.getBoolean(USE_UDP, false);
	}
	
	public void setUserInfo(UserInfo userInfo) {
		// Clearing first removes every LOGON key; a field that is null in userInfo is then put as
		// null again, which SharedPreferences treats as removal, so getUserInfo returns null for
		// it.
		clearUserInfo();
		mPrefsEditor.putString(LOGON_USERNAME, userInfo.userName);
		mPrefsEditor.putString(LOGON_PASSWORD, userInfo.password);
		mPrefsEditor.putString(LOGON_EMAIL, userInfo.email);
		mPrefsEditor.putString(LOGON_STATUS, userInfo.status);
		mPrefsEditor.putString(LOGON_SUBSCRIPTION, userInfo.subscription);
		mPrefsEditor.putString(LOGON_VALIDTO, userInfo.validto);
		mPrefsEditor.putString(LOGON_IP_ADDRESS, userInfo.ipAddress);
		mPrefsEditor.putString(LOGON_PLAN_CODE, userInfo.plancode);
		mPrefsEditor.commit();
	}

	public void clearUserInfo() {
		// Putting null removes the key, so later reads fall back to getUserInfo's null defaults.
		mPrefsEditor.putString(LOGON_USERNAME, null);
		mPrefsEditor.putString(LOGON_PASSWORD, null);
		mPrefsEditor.putString(LOGON_EMAIL, null);
		mPrefsEditor.putString(LOGON_STATUS, null);
		mPrefsEditor.putString(LOGON_SUBSCRIPTION, null);
		mPrefsEditor.putString(LOGON_VALIDTO, null);
		mPrefsEditor.putString(LOGON_PLAN_CODE, null);
		mPrefsEditor.putString(LOGON_IP_ADDRESS, null);
		mPrefsEditor.commit();
	}

	public UserInfo getUserInfo() {
		UserInfo userInfo = new UserInfo();
		userInfo.userName = mPrefs.getString(LOGON_USERNAME, null);
		userInfo.password = mPrefs.getString(LOGON_PASSWORD, null);
		userInfo.email = mPrefs.getString(LOGON_EMAIL, null);
		userInfo.status = mPrefs.getString(LOGON_STATUS, null);
		userInfo.subscription = mPrefs.getString(LOGON_SUBSCRIPTION, null);
		userInfo.plancode = mPrefs.getString(LOGON_PLAN_CODE, null);
		userInfo.validto = mPrefs.getString(LOGON_VALIDTO, null);
		userInfo.ipAddress = mPrefs.getString(LOGON_IP_ADDRESS, null);
		
		// dateValidTo is derived from validto, which must look like yyyy-MM-dd HH:mm:ss; on a
		// mismatch the stack trace is printed, dateValidTo is left unassigned and the rest of the
		// profile is still returned.
		try {
			if (userInfo.validto == null)
				userInfo.dateValidTo = null;
			else
				userInfo.dateValidTo = AppConstants.validateFormat.parse(userInfo.validto);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return userInfo;
	}

	
	public void setServerInfo(ServerInfo serverInfo) {
		// Overwrites every SERVER key; unlike setUserInfo nothing is cleared first, so a null
		// string field removes only its own key and getServerInfo then returns that key's default.
		mPrefsEditor.putInt(SERVER_ID, serverInfo.id);
		mPrefsEditor.putString(SERVER_NAME, serverInfo.name);
		mPrefsEditor.putString(SERVER_IP, serverInfo.ip);
		mPrefsEditor.putString(SERVER_HOST, serverInfo.host);
		mPrefsEditor.putString(SERVER_COUNTRY, serverInfo.country);
		mPrefsEditor.putString(SERVER_CITY, serverInfo.city);
		mPrefsEditor.commit();
	}

	public ServerInfo getServerInfo() {
		ServerInfo serverInfo = new ServerInfo();
		// Until a server is saved, these defaults describe a built-in server with id 0.
		serverInfo.id = mPrefs.getInt(SERVER_ID, 0);
		serverInfo.name = mPrefs.getString(SERVER_NAME, "VPN1 Sofia (BG)");
		serverInfo.ip = mPrefs.getString(SERVER_IP, "203.0.113.10");
		serverInfo.host = mPrefs.getString(SERVER_HOST, "myvpn.example");
		serverInfo.country = mPrefs.getString(SERVER_COUNTRY, "Bulgaria");
		serverInfo.city = mPrefs.getString(SERVER_CITY, "Sofia");
		return serverInfo;
	}
	
}

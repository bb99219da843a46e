/*
 * Persists login and connection settings in a private SharedPreferences file, through getter and
 * setter pairs keyed by the string constants below. Each setter takes a fresh editor and writes
 * synchronously with commit. String getters return the empty string, and boolean getters return
 * false, when a key has never been written.
 */
package com.bg.myvpn.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CustomerConfig {
	private SharedPreferences mPreference;
	private Editor mEditor;

	public final static int START_VPN_PROFILE = 70;

	/**
	 * Used as the SharedPreferences file name, so changing it leaves previously saved values
	 * behind in the old file.
	 */
	public final static String CONFIG_FILE_NAME = "myvpn.ovpn";

	private final String FIRST_START = "first_start";

	private final String USERNAME = "username";
	private final String USERPWD = "userpwd";

	private final String USERSHAPWD = "userSHApwd";

	private final String AUTO_LOGIN = "auto_login";

	private final String CONNECT_COUNTRY = "last_connect_country";

	private final String CONNECT_PROTOCOL = "last_connect_protocol";

	private final String FIRST_SET_VPN = "first_set_vpn";

	public CustomerConfig(Context ct) {

		mPreference = ct.getSharedPreferences(CONFIG_FILE_NAME,
				Context.MODE_PRIVATE);
		// Each String setter replaces this editor before writing, so the one created here is never
		// used for a write.
		mEditor = mPreference.edit();
	}

	public boolean getAutoLogin() {
		return mPreference.getBoolean(AUTO_LOGIN, false);
	}

	/**
	 * Returns commit's result, which is true only when the new value was written to storage.
	 */
	public boolean setAutoLogin(boolean status) {
		Editor editor = mPreference.edit();
		editor.putBoolean(AUTO_LOGIN, status);
		return editor.commit();
	}

	public void setUserName(String name) {
		mEditor = mPreference.edit();
		mEditor.putString(USERNAME, name);
		mEditor.commit();
	}

	public String getUserName() {
		return mPreference.getString(USERNAME, "");
	}

	public void setUserPwd(String pwd) {
		mEditor = mPreference.edit();
		mEditor.putString(USERPWD, pwd);
		mEditor.commit();
	}

	public String getUserPwd() {
		return mPreference.getString(USERPWD, "");
	}

	public void setUserSHAPwd(String pwd) {
		mEditor = mPreference.edit();
		mEditor.putString(USERSHAPWD, pwd);
		mEditor.commit();
	}

	public String getUserSHAPwd() {
		return mPreference.getString(USERSHAPWD, "");
	}

	public void setLastConnectCountry(String country) {
		mEditor = mPreference.edit();
		mEditor.putString(CONNECT_COUNTRY, country);
		mEditor.commit();
	}

	public String getLastConnectCountry() {
		return mPreference.getString(CONNECT_COUNTRY, "");
	}

	public void setLastConnectProtocol(String protocol) {
		mEditor = mPreference.edit();
		mEditor.putString(CONNECT_PROTOCOL, protocol);
		mEditor.commit();
	}

	public String getLastConnectProtocol() {
		return mPreference.getString(CONNECT_PROTOCOL, "");
	}

	/**
	 * Stays false until setFirstSetVpnConnect(true) has been committed.
	 */
	public boolean getFirstSetVpnConnect() {
		return mPreference.getBoolean(FIRST_SET_VPN, false);
	}

	public boolean setFirstSetVpnConnect(boolean flag) {
		Editor editor = mPreference.edit();
		editor.putBoolean(FIRST_SET_VPN, flag);
		return editor.commit();
	}
}

/*
 * Hands engine state names out to the registered StateListeners, each paired with a string
 * resource and a ConnectionStatus level. The management thread reports bare state names, which are
 * mapped here; the service reports NOPROCESS with its level already given. Listener changes and
 * deliveries share the class lock, so no other thread can change the list while it is being
 * delivered to.
 */
package com.bg.myvpn.core;

import android.util.Log;

import com.bg.myvpn.R;

import java.util.Vector;

/**
 * Hands the engine's state changes to the registered listeners.
 */
public class VpnStatus {

	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_CONNECTING,
		LEVEL_NOTCONNECTED,
		LEVEL_AUTH_FAILED,
		LEVEL_WAITING_FOR_USER_INPUT
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
	}

	private static final Vector<StateListener> stateListeners = new Vector<StateListener>();

	public static synchronized void addStateListener(StateListener sl) {
		// A listener added twice is still called only once per update.
		if (!stateListeners.contains(sl))
			stateListeners.add(sl);
	}

	public static synchronized void removeStateListener(StateListener sl) {
		stateListeners.remove(sl);
	}

	/**
	 * The R.string.state_* of an engine state name, R.string.unknown_state for any other.
	 */
	public static int getLocalizedState(String state) {
		// State names compare case-sensitively, and a null state throws.
		if (state.equals("CONNECTING"))
			return R.string.state_connecting;
		else if (state.equals("WAIT"))
			return R.string.state_wait;
		else if (state.equals("AUTH"))
			return R.string.state_auth;
		else if (state.equals("GET_CONFIG"))
			return R.string.state_get_config;
		else if (state.equals("ASSIGN_IP"))
			return R.string.state_assign_ip;
		else if (state.equals("ADD_ROUTES"))
			return R.string.state_add_routes;
		else if (state.equals("CONNECTED"))
			return R.string.state_connected;
		else if (state.equals("DISCONNECTED"))
			return R.string.state_disconnected;
		else if (state.equals("RECONNECTING"))
			return R.string.state_reconnecting;
		else if (state.equals("EXITING"))
			return R.string.state_exiting;
		else if (state.equals("RESOLVE"))
			return R.string.state_resolve;
		else if (state.equals("TCP_CONNECT"))
			return R.string.state_tcp_connect;
		else if (state.equals("AUTH_FAILED"))
			return R.string.state_auth_failed;
		else if (state.equals("NOPROCESS"))
			return R.string.state_noprocess;
		return R.string.unknown_state;
	}

	/**
	 * Only CONNECTED, AUTH_FAILED and the three ending states have their own level; every other
	 * name, known or not (RESOLVE or WAIT, for example), counts as connecting.
	 */
	private static ConnectionStatus getLevel(String state) {
		if (state.equals("CONNECTED"))
			return ConnectionStatus.LEVEL_CONNECTED;
		else if (state.equals("AUTH_FAILED"))
			return ConnectionStatus.LEVEL_AUTH_FAILED;
		else if (state.equals("EXITING") || state.equals("NOPROCESS") || state.equals("DISCONNECTED"))
			return ConnectionStatus.LEVEL_NOTCONNECTED;
		return ConnectionStatus.LEVEL_CONNECTING;
	}

	public static void updateStateString(String state, String msg) {
		updateStateString(state, msg, getLocalizedState(state), getLevel(state));
	}

	/**
	 * Listeners run on the reporting thread while the class lock is held, so a slow listener
	 * delays every other report.
	 */
	public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
		for (StateListener sl : stateListeners)
			sl.updateState(state, msg, resid, level);
	}

	public static void logError(int resourceId) {
		// Logs the resource id in hex, not its text.
		Log.e("VpnStatus", "error, string resource 0x" + Integer.toHexString(resourceId));
	}
}

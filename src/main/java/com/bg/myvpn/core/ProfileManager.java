/*
 * Keeps saved VpnProfiles in memory, keyed by UUID string, in one process-wide instance loaded
 * once from the UUID set in the VPNList preferences and one serialized <uuid>.vp file per profile.
 * addProfile changes only memory: saveProfile writes a profile's file and saveProfileList rewrites
 * the UUID set, and both are needed for a profile to come back on the next load. The static
 * methods record or clear the UUID of the profile last started.
 */
package com.bg.myvpn.core;

import android.content.Context;

import com.bg.myvpn.vpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The saved VPN profiles: the list of their UUIDs in preferences, each profile in a file of its own.
 */
public class ProfileManager {
	private static final String PREFS_NAME = "VPNList";
	private static final String LIST_KEY = "vpnlist";
	private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";

	private static ProfileManager instance;

	private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
			// Loaded only on first use; that first caller's context supplies the files.
			instance.loadVPNList(context);
		}
		return instance;
	}

	private void loadVPNList(Context context) {
		Set<String> uuids = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getStringSet(LIST_KEY, new HashSet<String>());
		for (String uuid : uuids) {
			try {
				ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
				VpnProfile vp = (VpnProfile) in.readObject();
				in.close();
				profiles.put(uuid, vp);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear scan; when two profiles share a name, which one is returned follows HashMap order.
	 */
	public VpnProfile getProfileByName(String name) {
		for (VpnProfile vp : profiles.values())
			if (vp.mName.equals(name))
				return vp;
		return null;
	}

	public void addProfile(VpnProfile profile) {
		profiles.put(profile.getUUIDString(), profile);
	}

	public void saveProfileList(Context context) {
		// commit writes before returning, so the list is stored by the time this call ends.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putStringSet(LIST_KEY, new HashSet<String>(profiles.keySet())).commit();
	}

	public void saveProfile(Context context, VpnProfile profile) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE));
			out.writeObject(profile);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Records the profile whose tunnel is starting. */
	public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LAST_CONNECTED_PROFILE, profile.getUUIDString()).commit();
	}

	public static void setConntectedVpnProfileDisconnected(Context context) {
		// Putting null removes the key, leaving no last connected profile.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LAST_CONNECTED_PROFILE, null).commit();
	}
}

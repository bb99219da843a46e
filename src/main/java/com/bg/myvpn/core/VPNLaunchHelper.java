/*
 * Starts a tunnel: writes the profile's generated config to one fixed file in the cache folder,
 * then sends OpenVPNService the engine path, the config path and the profile.
 */
package com.bg.myvpn.core;

import android.content.Context;
import android.content.Intent;

import com.bg.myvpn.vpn.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class VPNLaunchHelper {
	private static final String ENGINE = "libopenvpn.so";
	private static final String CONFIG_FILE = "android.conf";

	/**
	 * Writes the profile's config and asks OpenVPNService to run the engine on it.
	 */
	public static void startOpenVpn(VpnProfile profile, Context context) {
		File config = new File(context.getCacheDir(), CONFIG_FILE);
		try {
			FileWriter out = new FileWriter(config);
			out.write(profile.getConfigFile(context));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If writing fails, the service is not started.
			return;
		}
		// The engine is libopenvpn.so from the app's native library folder, run with --config.
		String[] argv = { context.getApplicationInfo().nativeLibraryDir + "/" + ENGINE, "--config", config.getPath() };
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.putExtra(OpenVPNService.EXTRA_ARGV, argv);
		intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile);
		context.startService(intent);
	}
}

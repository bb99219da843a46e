package com.bg.myvpn.utils;

import android.content.Context;
import android.util.Base64;

import com.bg.myvpn.core.ProfileManager;
import com.bg.myvpn.vpn.VpnProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {

	/**
	 * The app's own files folder, ending in "/".
	 */
	public static String getMyAppDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	public static String embedFile(String filename) {
		return embedFile(filename, false);
	}

	/**
	 * Turns a file named in a config into inline data, base64 for a binary file. Null, inline data
	 * and a file that cannot be read stay as they are.
	 */
	public static String embedFile(String filename, boolean base64) {
		if (filename == null || filename.startsWith(VpnProfile.INLINE_TAG))
			return filename;
		try {
			InputStream in = new FileInputStream(new File(filename));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
			in.close();
			if (base64)
				return VpnProfile.INLINE_TAG + Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
			return VpnProfile.INLINE_TAG + data.toString("UTF-8");
		} catch (IOException e) {
			return filename;
		}
	}

	/**
	 * Names the profile name, or "name (2)", "name (3)"... the first that no saved profile has.
	 */
	public static void setUniqueProfileName(Context context, ProfileManager vpl, VpnProfile vp, String name) {
		String newName = name;
		int i = 1;
		while (vpl.getProfileByName(newName) != null) {
			i++;
			newName = name + " (" + i + ")";
		}
		vp.mName = newName;
	}
}

package com.bg.myvpn.beans;

import android.graphics.drawable.Drawable;

/**
 * An installed app and whether it asks for location or network permissions.
 */
public class App {
	public String mPackageName;
	public boolean useLoc;
	public boolean useNet;

	public App(String label, String packageName, Drawable icon) {
		mPackageName = packageName;
	}
}

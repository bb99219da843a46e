/*
 * Static helpers for screens: applying one typeface through a view tree, hex MD5 of a string,
 * OK-only alerts, and looking up a country flag drawable by name.
 */
package com.bg.myvpn.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

	/**
	 * Sets the typeface of every TextView (buttons and fields included) in the tree.
	 */
	public static void setTypefaceAllView(ViewGroup group, Typeface typeface) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Recurses into nested layouts so every level is reached; views that are neither
			// groups nor TextViews are left unchanged.
			if (child instanceof ViewGroup)
				setTypefaceAllView((ViewGroup) child, typeface);
			else if (child instanceof TextView)
				((TextView) child).setTypeface(typeface);
		}
	}

	/**
	 * Lower case hex md5 of the string's UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Masking with 0xff keeps bytes above 127 from printing as negative; each of the 16
			// bytes gives two digits, so the result has 32 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these checked failures are
			// rethrown as unchecked.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The OK button has no listener; it only closes the dialog.
	 */
	public static void showAppAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static void showAppAlert(Context context, String title, int messageResId) {
		showAppAlert(context, title, context.getString(messageResId));
	}

	/**
	 * The drawable flag_&lt;country&gt;, lower case with spaces as '_'; 0 when there is none.
	 */
	public static int getFlagResourceId(Context context, String country) {
		if (country == null)
			return 0;
		// United Kingdom, for example, gives flag_united_kingdom; getIdentifier returns 0 when no
		// such drawable exists.
		String name = "flag_" + country.toLowerCase().replace(' ', '_');
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}

/*
 * Wraps one SmsManager chosen once by getDefault and forwards message splitting and multipart
 * sending to it.
 */
package com.bg.myvpn.utils;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends SMS through the platform SmsManager.
 */
public class CompatibilitySmsManager {
	private final SmsManager smsManager;

	private CompatibilitySmsManager(SmsManager smsManager) {
		this.smsManager = smsManager;
	}

	/**
	 * The SmsManager of the default SMS subscription where the platform has several (API 22 on).
	 */
	public static CompatibilitySmsManager getDefault() {
		// From API 22 the manager is tied to the default SMS subscription id; earlier versions use
		// the single default manager.
		if (Build.VERSION.SDK_INT >= 22)
			return new CompatibilitySmsManager(
					SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
		return new CompatibilitySmsManager(SmsManager.getDefault());
	}

	/**
	 * Splits the text into parts that each fit one SMS, to pass as parts to
	 * sendMultipartTextMessage.
	 */
	public ArrayList<String> divideMessage(String text) {
		return smsManager.divideMessage(text);
	}

	public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}
}

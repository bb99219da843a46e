package com.bg.myvpn.utils;

/**
 * Device identity sent with the API requests; MyVPN fills DEVICE_ID at start.
 */
public class AppDeviceUtils {
	public static String DEVICE_ID;
	public static String PHONE_NUMBER;
}

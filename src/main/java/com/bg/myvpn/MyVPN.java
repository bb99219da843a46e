/*
 * Application subclass that loads the app's custom typefaces from assets once at startup. It
 * exposes itself as a process-wide singleton through getInstance, which throws
 * IllegalStateException if called before onCreate has set the instance. It also fills
 * AppDeviceUtils.DEVICE_ID with the device's Android ID when no value is stored there yet.
 */
package com.bg.myvpn;

import android.app.Application;
import android.graphics.Typeface;
import android.provider.Settings;

import com.bg.myvpn.utils.AppDeviceUtils;

public class MyVPN extends Application {

	/** LogCat Debug tag. */
	public static final String LOG_TAG 		= "MyVPN";
	
	public Typeface fontOpenSans;
	public Typeface fontOpenSansBold;
	public Typeface fontMyriadPro;
	public Typeface fontSvBasic;
	public Typeface fontCenturyGothic;
	
	/** Font asset paths. */
	public static final String FONT_TITLE_OPENSANS		= "fonts/OpenSans-Regular.ttf";
	public static final String FONT_TITLE_OPENSANS_BOLD		= "fonts/OpenSans-Semibold.ttf";
	public static final String FONT_TITLE_MYRIADPRO		= "fonts/MyriadPro-Regular.otf";
	public static final String FONT_TITLE_SVBASIC		= "fonts/SVBasicManual.ttf";
	public static final String FONT_TITLE_CENTURY_GOTHIC = "fonts/GOTHIC.TTF";
	
	/** Property ID Of Google Analytics. */
	private static final String PROPERTY_ID		= "UA-XXXXXXXX-X";
	
	/**
	 * Assigned in onCreate only after all five typefaces are loaded, so any caller that obtains
	 * the instance sees the fonts ready.
	 */
	private static MyVPN instance = null;
	
	public static MyVPN getInstance() {
        checkInstance();
        return instance;
    }
	
	private static void checkInstance() {
        if (instance == null)
            throw new IllegalStateException("Application not created yet!");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create font resources from assets.
		fontOpenSans 	= Typeface.createFromAsset(getApplicationContext().getAssets(), FONT_TITLE_OPENSANS);
		fontOpenSansBold 	= Typeface.createFromAsset(getApplicationContext().getAssets(), FONT_TITLE_OPENSANS_BOLD);
		fontMyriadPro 	= Typeface.createFromAsset(getApplicationContext().getAssets(), FONT_TITLE_MYRIADPRO);
		fontSvBasic 	= Typeface.createFromAsset(getApplicationContext().getAssets(), FONT_TITLE_SVBASIC);
		fontCenturyGothic 	= Typeface.createFromAsset(getApplicationContext().getAssets(), FONT_TITLE_CENTURY_GOTHIC);
		instance = this;
		
		// Get Device's AndroidId
		if ((AppDeviceUtils.DEVICE_ID==null) || (AppDeviceUtils.DEVICE_ID.equals(""))) {
            AppDeviceUtils.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}

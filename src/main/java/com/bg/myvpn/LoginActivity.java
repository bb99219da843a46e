/*
 * Launcher activity that sets its layout, applies MyVPN's fontOpenSans typeface to every text view
 * and shows the sign-in fragment with no back-stack entry.
 */
package com.bg.myvpn;

import android.os.Bundle;
import android.view.ViewGroup;

import com.bg.myvpn.base.BaseFragmentActivity;
import com.bg.myvpn.utils.Utilities;

/**
 * Launcher screen; hosts sign-in and sign-up in view_body.
 */
public class LoginActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Utilities.setTypefaceAllView((ViewGroup) findViewById(android.R.id.content), MyVPN.getInstance().fontOpenSans);
		// Only on a fresh start; after recreation the framework restores the shown fragment, which
		// a new replace would discard.
		if (savedInstanceState == null)
			showFragment(SigninFragment.newInstance(), false);
	}
}

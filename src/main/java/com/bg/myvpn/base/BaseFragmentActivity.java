/*
 * Base activity whose subclasses show one fragment at a time in R.id.view_body through
 * showFragment and step back through goBack. Subclasses must call super.onCreate before either
 * method, since both use the fragmentManager fetched there.
 */
package com.bg.myvpn.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.bg.myvpn.R;

/**
 * Base of every screen; fragments are shown in R.id.view_body.
 */
public class BaseFragmentActivity extends Activity implements View.OnClickListener {

	protected FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getFragmentManager();
	}

	public void showFragment(Fragment fragment, boolean addToBackStack) {
		showFragment(fragment, addToBackStack, false);
	}

	/**
	 * Replaces the fragment in view_body; clearBackStack first empties the back stack.
	 */
	public void showFragment(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
		// Popping to the null name inclusively removes every back-stack entry, so the new fragment
		// becomes the only screen to return from.
		if (clearBackStack)
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.view_body, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Pops one fragment when any was added with addToBackStack; with none left, the activity
	 * itself closes.
	 */
	public void goBack() {
		if (fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStack();
		else
			finish();
	}

	public void setTitle(String strTitle) {
		super.setTitle(strTitle);
	}

	@Override
	public void onClick(View v) {
	}
}

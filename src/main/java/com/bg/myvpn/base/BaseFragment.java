package com.bg.myvpn.base;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.bg.myvpn.utils.AppPreferences;

/**
 * Base of every fragment; parent and prefs are set when the fragment is attached.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	protected BaseFragmentActivity parent;
	protected AppPreferences prefs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parent = (BaseFragmentActivity) activity;
		prefs = new AppPreferences(activity);
	}

	@Override
	public void onClick(View v) {
	}
}

/*
 * Lets the user choose TCP or UDP for the VPN, stored in prefs as a boolean where true means UDP.
 * initView sets the two radio buttons from the saved value when the view is built. Each radio tap
 * saves the new choice and then sets both buttons, so exactly one stays checked.
 */
package com.bg.myvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.utils.Utilities;

public final class SettingsFragment extends BaseFragment {
	private Button btnBack;
	private RadioButton tcpRadio;
	private RadioButton udpRadio;
	
	public static SettingsFragment newInstance() {
		final SettingsFragment fragment = new SettingsFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View  rootview = inflater.inflate(R.layout.fragment_settings, null);
			
		if (parent instanceof MainActivity) {
			((MainActivity)parent).setTitle("Settings");
			((MainActivity)parent).setVisibleBackButton(true);
		}
		
		tcpRadio = (RadioButton)rootview.findViewById(R.id.tcpRadioButton);
		tcpRadio.setOnClickListener(this);

		udpRadio = (RadioButton)rootview.findViewById(R.id.udpRadioButton);
		udpRadio.setOnClickListener(this);

		btnBack = (Button)rootview.findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		btnBack.setTypeface(MyVPN.getInstance().fontCenturyGothic);
		
		initView();

		return rootview;
	}
	
	private void initView() {		
		
		prefs.getUserInfo();
		boolean useUdp=prefs.getVpnProtocol();

		
		// false selects TCP and true selects UDP; each branch sets both buttons explicitly so only
		// one shows as checked.
		if (useUdp == false){
			tcpRadio.setChecked(true);
			udpRadio.setChecked(false);
		}    
		else{
			tcpRadio.setChecked(false);
			udpRadio.setChecked(true);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch ( v.getId() ) {
		case R.id.button_back:
			parent.goBack();
			break;
			
		case R.id.tcpRadioButton:
			// The preference is saved before the buttons are updated, so the choice persists even
			// if the view goes away; false here means TCP.
			prefs.saveVpnProtocol(false);
			
			tcpRadio.setChecked(true);
			udpRadio.setChecked(false);
			break;
			
		case R.id.udpRadioButton:
			prefs.saveVpnProtocol(true);
			
			tcpRadio.setChecked(false);
			udpRadio.setChecked(true);			
			break;
			default:
			break;
		}
	}
}

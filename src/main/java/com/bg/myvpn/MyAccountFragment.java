/*
 * Shows the signed-in user's account details, read from stored preferences once when the view is
 * created. It offers a back button and a renew button that opens the subscription screen in
 * renewal mode. The host's title is set and its back button shown only when the host is a
 * MainActivity.
 */
package com.bg.myvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.Utilities;

public final class MyAccountFragment extends BaseFragment {

	public static MyAccountFragment newInstance() { 
		MyAccountFragment fragment = new MyAccountFragment();
    	return fragment;
	}

    public MyAccountFragment() 
    {
    }
    private Button btnBack;
    private Button btnRenew;
    
    private TextView txtUsername;
    private TextView txtEmail;
    private TextView txtSubscription;
    private TextView txtStatus;
    private TextView txtValidTo;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means no container supplies layout parameters for the root
		// view.
		final View rootview = inflater.inflate( R.layout.fragment_my_account, null);
		
		if( parent instanceof MainActivity){
			((MainActivity)parent).setTitle("My Account");
			((MainActivity)parent).setVisibleBackButton(true);
		}
		
		txtUsername = (TextView) rootview.findViewById(R.id.text_username);
		txtEmail = (TextView) rootview.findViewById(R.id.text_email);
		txtSubscription = (TextView) rootview.findViewById(R.id.text_subscription);
		txtStatus = (TextView) rootview.findViewById(R.id.text_status);
		txtValidTo = (TextView) rootview.findViewById(R.id.text_validto);
		
		btnBack = (Button)rootview.findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		
		btnRenew = (Button)rootview.findViewById(R.id.button_renew);
		btnRenew.setOnClickListener(this);
		
		
		Utilities.setTypefaceAllView((ViewGroup) rootview, MyVPN.getInstance().fontOpenSans);
		// Overrides the regular font that the previous line just set on the back button, so this
		// call must come after setTypefaceAllView.
		btnBack.setTypeface( MyVPN.getInstance().fontCenturyGothic);
		
		
		// Must run after the text views are looked up above, since initView writes into them.
		initView();
		
		return rootview;
    }
	
	/**
	 * Reads the stored user info each time it runs; the validity date is formatted with the shared
	 * AppConstants date format.
	 */
	private void initView(){
		UserInfo userInfo = prefs.getUserInfo();
		
		txtUsername.setText(userInfo.userName);
		txtEmail.setText(userInfo.email);
		txtSubscription.setText(userInfo.subscription);
		txtStatus.setText(userInfo.status);
		txtValidTo.setText(AppConstants.dateFormat.format(userInfo.dateValidTo));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.button_back:
			parent.goBack();
			break;
			
		case R.id.button_renew:
			// Passing true selects renewal mode on the subscription screen, the same path
			// MainActivity takes for the is_renew extra.
			parent.showFragment( SubscriptionFragment.newInstance(true), true);
			break;

		default:
			break;
		}
	}
}

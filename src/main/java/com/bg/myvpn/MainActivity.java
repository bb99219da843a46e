/*
 * Hosts the main screen: a title bar with back and menu buttons above a fragment area. onCreate
 * picks the first fragment from two boolean intent extras. Registration or renewal leads to the
 * subscription screen, and anything else leads to the dashboard. Fragments call setTitle and
 * setVisibleBackButton to adjust the bar, and goBack pops the fragment back stack or, once it is
 * empty, returns to the login screen. The menu button opens a PopupMenu whose action ids choose
 * the next fragment or sign the user out.
 */
package com.bg.myvpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bg.myvpn.base.BaseFragmentActivity;
import com.bg.myvpn.utils.Utilities;

public class MainActivity extends BaseFragmentActivity  {
	
	public final static int REQUEST_MY_ACCOUNT = 1001;

	
	private View rootView;
	
	private ImageButton btnBack;
	private ImageButton btnMenu;
	private TextView txtTitle;
	
	/**
	 * Optional hook assigned from outside this class; when non-null it is sent an empty message
	 * with what 0 during sign-out.
	 */
	public Handler disconnectHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		rootView = findViewById(R.id.root_view);
		btnBack = (ImageButton)findViewById(R.id.button_back);
		btnMenu = (ImageButton)findViewById(R.id.button_menu);
		btnBack.setOnClickListener(this);
		btnMenu.setOnClickListener(this);
		txtTitle = (TextView)findViewById(R.id.text_title);
		
		// Applies the bold font to every view under the root, so it must run after setContentView
		// has built the views.
		Utilities.setTypefaceAllView((ViewGroup)rootView, MyVPN.getInstance().fontOpenSansBold);
		
		boolean isRegister = getIntent().getBooleanExtra("is_register", false);
		boolean isRenew = getIntent().getBooleanExtra("is_renew", false);
		// Registration wins when both extras are true and uses the no-argument subscription
		// factory; the renewal factory is reached only when is_renew is set without is_register.
		if(isRegister){
			showFragment( SubscriptionFragment.newInstance(), false, false);
		} else if(isRenew){
			showFragment( SubscriptionFragment.newInstance(isRenew), false, false);
		} else{
			showFragment( DashboardFragment.newInstance(), false, false);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			goBack();
			break;
		case R.id.button_menu:
			final PopupMenu mQuickAction 	= new PopupMenu(this);
			
			mQuickAction.setOnActionItemClickListener(new PopupMenu.OnActionItemClickListener() {				
				@Override
				public void onItemClick(PopupMenu quickAction, int pos, int actionId) {
					switch (actionId) {
						case R.id.button_applications:
							showFragment( ProtectAppFragment.newInstance(), true);
							
							break;
						case R.id.button_settings:
							showFragment( SettingsFragment.newInstance(), true);
							break;
						
						case R.id.button_signout:
							// Sign-out opens the login screen, notifies disconnectHandler if one
							// is set, then finishes this activity so it does not remain beneath
							// the login screen.
							Intent	intent = new Intent( MainActivity.this, LoginActivity.class);
							startActivity( intent);
							if(disconnectHandler != null) {
								disconnectHandler.sendEmptyMessage(0);
							}
							finish();
							break;
					default:
						break;
					}
				}
			});
			mQuickAction.show(btnMenu);
			break;

		default:
			break;
		}
	}
	
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void goBack(){
		// Pops one fragment when any are stacked; with an empty stack the user is sent to the
		// login screen and this activity closes.
		if( fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStack();
		else{
			Intent intent = new Intent( this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void setTitle( String strTitle){
		txtTitle.setText(strTitle);
	}
	public void setVisibleBackButton( boolean visible){
		btnBack.setVisibility( visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Only pops the stack without calling super, so at the root fragment the back press is
		// consumed and the activity stays open, unlike goBack.
		if( fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStack();
	}
	
}

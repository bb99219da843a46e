/*
 * Signs the user in. onCreateView fills the username and password fields from saved credentials
 * and turns the remember toggle on when a saved name exists. The login button checks that neither
 * field is empty, then LoginAsyncTask posts the device id, a signature hash, the credentials and
 * the phone number on a worker thread. parseLoginResult stores the returned profile in prefs,
 * saves or clears the remembered credentials according to the toggle, and opens MainActivity in
 * place of this activity; a non-ok result shows the server's message.
 */
package com.bg.myvpn;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.net.RESTfulService;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.AppDeviceUtils;
import com.bg.myvpn.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class SigninFragment extends BaseFragment implements View.OnClickListener {
	private EditText   editUserName;
	private EditText   editPassword;
	private Button     btnForget;
	private Button     btnLogin, btnRegister;
	
	private ToggleButton chkRemember;
	
	public static SigninFragment newInstance() {
		final SigninFragment fragment = new SigninFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View  rootview = inflater.inflate(R.layout.fragment_user, null);
		
		editUserName = (EditText)rootview.findViewById(R.id.edit_username);
		editPassword = (EditText)rootview.findViewById(R.id.edit_password);
		
		editUserName.setText(prefs.getSavedUserName());
		editPassword.setText(prefs.getSavedPassword());

		btnForget = (Button)rootview.findViewById(R.id.button_forget);
		btnForget.setOnClickListener(this);

		chkRemember = (ToggleButton)rootview.findViewById(R.id.check_remember);
		// The toggle starts on only when a non-empty user name was saved, which matches
		// parseLoginResult storing an empty name when remember is off.
		chkRemember.setChecked( prefs.getSavedUserName().equals("") == false );
		
		btnLogin = (Button)rootview.findViewById(R.id.button_login);
		btnLogin.setOnClickListener(this);
		
		btnRegister = (Button)rootview.findViewById(R.id.button_register);
		btnRegister.setOnClickListener(this);
		
		Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		btnLogin.setTypeface(MyVPN.getInstance().fontCenturyGothic);
		btnRegister.setTypeface(MyVPN.getInstance().fontCenturyGothic);

		return rootview;
	}
	
	@Override
	public void onClick(View v) {
	
		switch ( v.getId() ) {
		case R.id.button_register:
			
			parent.showFragment(SignupFragment.newInstance(), true);
			break;
		case R.id.button_forget:

			// Opens the password-reset page in an external browser instead of handling it inside
			// the app.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tunnelservice.example/forgotpass"));
            startActivity(browserIntent);
			break;
		case R.id.button_login: {
			// Each empty-field check leaves the switch after its toast, so no request starts until
			// both fields hold text; whitespace alone counts as text.
			if(editUserName.getText().toString().equals("") == true) {
				Toast.makeText(parent, "Please input user name.", Toast.LENGTH_SHORT).show();
				break;
			}
			if(editPassword.getText().toString().equals("") == true) {
				Toast.makeText(parent, "Please input password.", Toast.LENGTH_SHORT).show();
				break;
			}
			new LoginAsyncTask().execute();
			}
			break;
		default:
			break;
		}
	}
	
	private void parseLoginResult(String jsonResult) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp;
			jp = jsonFactory.createJsonParser(jsonResult);
			JsonNode rootNode = objectMapper.readTree(jp);

			if (rootNode != null) {
				String result = rootNode.path("result").asText();
				if (result.equals("ok") == true) {
					JsonNode nodeData = rootNode.path("profile");
					UserInfo user = new UserInfo();
					// Profile fields missing from the response read as empty strings, since path()
					// yields a missing node whose asText() is empty.
					user.userName   = nodeData.path("username").asText();
					// The password comes from the input field, not the response, so the stored
					// profile holds exactly what the user typed.
					user.password   = editPassword.getText().toString();
					user.email      = nodeData.path("email").asText();
					user.status     = nodeData.path("status").asText();
					user.subscription = nodeData.path("subscription").asText();
					user.validto    = nodeData.path("validto").asText();
					user.plancode   = nodeData.path("plancode").asText();
					if (nodeData.path("ip_address") != null) {
						user.ipAddress  = nodeData.path("ip_address").asText();					
					} 
					
					prefs.setUserInfo(user);
					
					// With remember off, empty strings are written; onCreateView later reads those
					// as no saved credentials and leaves the toggle off.
					if (chkRemember.isChecked()) {
						prefs.saveUserName(editUserName.getText().toString());
						prefs.savePassword(editPassword.getText().toString());						
					} else {
						prefs.saveUserName("");
						prefs.savePassword("");
					}
					// Finishing the current activity after starting MainActivity removes the
					// sign-in screen, so Back from the main screen does not return here.
					Intent intentMain = new Intent(parent, MainActivity.class);
					startActivity(intentMain);
					parent.finish();
					
				}
				else {
					String  msg = rootNode.path("message").asText();
					Utilities.showAppAlert(parent, "Alert", msg);
				}
			}
			
		} catch (Exception e) {
			Utilities.showAppAlert(parent, "Alert", R.string.check_network);
			e.printStackTrace();
		}
	}

	/**
	 * Runs the login request off the UI thread behind a progress dialog; cancelling the dialog
	 * cancels the task, so onCancelled dismisses it and no result is parsed.
	 */
	class LoginAsyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog pleaseWaitDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			pleaseWaitDialog = new ProgressDialog(parent);
			pleaseWaitDialog.setIndeterminate(true);
			pleaseWaitDialog.setMessage("Signing In...");
			pleaseWaitDialog.show();
			pleaseWaitDialog.setOnCancelListener(new  DialogInterface.OnCancelListener(){

				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});			
		}
		
		@Override
		protected String doInBackground(Void... arg0) {	    					    		
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.clear();
			postParameters.add(new BasicNameValuePair("did", AppDeviceUtils.DEVICE_ID));
			// Request signature: md5 of the shared salt and the device id
			postParameters.add(new BasicNameValuePair("h", Utilities.md5("YOUR_REQUEST_SALT" + AppDeviceUtils.DEVICE_ID)));
			postParameters.add(new BasicNameValuePair("username", editUserName.getText().toString()));
			postParameters.add(new BasicNameValuePair("password", editPassword.getText().toString()));
			postParameters.add(new BasicNameValuePair("p", AppDeviceUtils.PHONE_NUMBER));			
			
			String result = RESTfulService.sendHttpRequestbyPost(parent, AppConstants.RESTFUL_API_LOGIN, postParameters);						
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pleaseWaitDialog.dismiss();
			// NO_INTERNET and SERVER_BUSY are sentinel strings, not JSON; only other results reach
			// parseLoginResult.
			if (result.equals(AppConstants.NO_INTERNET)) {
				Utilities.showAppAlert(parent, "Warning", R.string.no_internet);
			}
			else if (result.equals(AppConstants.SERVER_BUSY)) {
				Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
			}
			else {
				parseLoginResult(result);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			pleaseWaitDialog.dismiss();
		}
	}
}

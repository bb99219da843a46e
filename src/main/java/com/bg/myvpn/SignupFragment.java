/*
 * Shows a sign-up form and registers the user with the sign-up endpoint. The email field is
 * prefilled from the device accounts. A click checks that no field is empty, then starts a
 * background task that posts the form with the device id and a hash while a cancellable progress
 * dialog is shown. The two sentinel network results become warnings, and any other response goes
 * to the JSON parser. On "ok" the returned profile is stored and the main activity is opened with
 * an is_register flag; otherwise the server's message is shown.
 */
package com.bg.myvpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.net.RESTfulService;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.AppDeviceUtils;
import com.bg.myvpn.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class SignupFragment extends BaseFragment implements View.OnClickListener {
	private EditText editEmail, editUserName, editPassword;
	private Button btnRegister;
	
	/**
	 * Takes no arguments because the fragment needs no setup state.
	 */
	public static SignupFragment newInstance() {
		SignupFragment fragment = new SignupFragment();
		return fragment;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_register, null);
		
		editEmail    = (EditText) rootview.findViewById(R.id.edit_email);
		editUserName = (EditText) rootview.findViewById(R.id.edit_username);
		editPassword = (EditText) rootview.findViewById(R.id.edit_password);
		
		btnRegister  = (Button) rootview.findViewById(R.id.button_register);
		btnRegister.setOnClickListener(this);
		
		Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		btnRegister.setTypeface(MyVPN.getInstance().fontCenturyGothic);
		
		// Prefill the email field with the first device account that looks like an email address
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Only the first account whose name matches the email pattern is used, because of the
		// break; if none match, the field stays empty.
		Account[] accounts = AccountManager.get(parent).getAccounts();
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            editEmail.setText(account.name);
	            break;
	        }
	    }

		return rootview;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_register:
		    // The checks run in the order email, user name, password, so only the first empty
		    // field is reported. Text made only of spaces counts as filled, because equals("")
		    // compares the exact text.
		    if (editEmail.getText().toString().equals("")) {
		      Toast.makeText(parent, "Please input your email address.", Toast.LENGTH_SHORT).show();
		    }
		    else if (editUserName.getText().toString().equals("")) {
		      Toast.makeText(parent, "Please input user name.", Toast.LENGTH_SHORT).show();
		    }
		    else if (editPassword.getText().toString().equals("")) {
		      Toast.makeText(parent, "Please input password.", Toast.LENGTH_SHORT).show();
		    } else {
		      // A fresh task is created for each valid click, since an AsyncTask instance can only
		      // be executed once.
		      new SignUpAsyncTask().execute();
		    }
			break;
		}
	}
	
	private void parseSignupResult(String jsonResult) {
		try {
			ObjectMapper objectMapper  = new ObjectMapper();
			JsonFactory f = new JsonFactory();   
	        // The body is parsed into a tree; text that is not JSON throws and ends in the catch
	        // block below.
	        JsonParser jp = f.createJsonParser(jsonResult);
	        JsonNode rootNode = objectMapper.readTree(jp);
	        
	        if(rootNode == null) return;
	        // path() gives a missing node rather than null for an absent key, so a response
	        // without "result" falls through to the message branch.
	        String result = rootNode.path("result").asText();
	        if(result.equals("ok")) {
	        	JsonNode nodeData = rootNode.path("profile");
	        	UserInfo user = new UserInfo();
	        	
	        	user.userName = nodeData.path("username").asText();
	        	// The password comes from the edit field, not the response, and is read when the
	        	// response arrives, not when the click happened.
	        	user.password = editPassword.getText().toString();
	        	user.email = nodeData.path("email").asText();
	        	user.status = nodeData.path("status").asText();
	        	user.subscription = nodeData.path("subscription").asText();
	        	user.validto = nodeData.path("validto").asText();
	        	user.plancode = nodeData.path("plancode").asText();
	        	
	        	// The profile is saved before the activity switch, so it outlives this screen,
	        	// which is finished just after.
	        	prefs.setUserInfo(user);
	        	
	        	Intent intentMain = new Intent(parent, MainActivity.class);
	        	intentMain.putExtra("is_register", true);
	        	startActivity(intentMain);
	        	// Finishing the host activity keeps Back from returning to the sign-up form.
	        	parent.finish();
	        }
	        else {
	        	String msg = rootNode.path("message").asText();
	        	Utilities.showAppAlert(parent, "Alert", msg);
	        }
		}
		catch(Exception e) {
			// Any exception, including a parse failure on a non-JSON body, is reported as a
			// network problem.
			Utilities.showAppAlert(parent, "Alert", R.string.check_network);
			e.printStackTrace();
		}
	}
	
	/**
	 * onPreExecute and onPostExecute or onCancelled run on the UI thread, and doInBackground runs
	 * off it, so the dialog is only touched from the UI thread.
	 */
	class SignUpAsyncTask extends AsyncTask <Void, Void, String> {
     private ProgressDialog pleaseWaitDialog;
	 @Override
        protected void onPreExecute() {
	        super.onPreExecute();
	        
	        pleaseWaitDialog = new ProgressDialog(parent);
	        pleaseWaitDialog.setIndeterminate(true);
	        pleaseWaitDialog.setMessage("Signing Up...");
	        pleaseWaitDialog.show();
	        // Cancelling the dialog cancels the task, so onCancelled runs instead of onPostExecute
	        // and still dismisses the dialog.
	        pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	              SignUpAsyncTask.this.cancel(true);
	            }
	          });
		}

    @Override
    protected String doInBackground(Void... params) {
		final String postURL = AppConstants.RESTFUL_API_SIGNUP;
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		
		postParameters.clear();
		// The request carries the device id as "did" and, as "h", the md5 of a fixed prefix joined
		// to that same id, followed by the three form fields.
		postParameters.add(new BasicNameValuePair("did", AppDeviceUtils.DEVICE_ID));
		postParameters.add(new BasicNameValuePair("h", 
				Utilities.md5("API_SALT_PLACEHOLDER" + AppDeviceUtils.DEVICE_ID)));
        postParameters.add(new BasicNameValuePair("username", editUserName.getText().toString()));
        postParameters.add(new BasicNameValuePair("password", editPassword.getText().toString()));
        postParameters.add(new BasicNameValuePair("email", editEmail.getText().toString()));
		
	    // Returns either a response body or one of the sentinel strings checked in onPostExecute.
	    String result = RESTfulService.sendHttpRequestbyPost(parent, postURL, postParameters);
        return result;
      }

      @Override
        protected void onPostExecute(String result) {
        super.onPostExecute(result);
  	    pleaseWaitDialog.dismiss();
  	    // The sentinel strings are told apart from a real body before parsing is attempted.
  	    if(result.equals(AppConstants.NO_INTERNET)) {
  	    	Utilities.showAppAlert(parent, "Warning", R.string.no_internet);
  	    }else if(result.equals(AppConstants.SERVER_BUSY)) {
  	    	Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
  	    }else {
  	    	parseSignupResult(result);
  	    }
}
      
      @Override
      protected void onCancelled() {
      	super.onCancelled();
      	pleaseWaitDialog.dismiss();
      }
	}
}

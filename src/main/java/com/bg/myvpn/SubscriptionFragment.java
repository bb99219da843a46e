/*
 * Shows the subscription plans fetched from the subscriptions endpoint and acts on the user's
 * choice. Creating the view starts a background task that posts the device id, a hash and, when
 * stored, the user name. The JSON reply refills the shared subscriptions list, which both the
 * custom adapter and the click listener read. A plan whose name contains "trial" returns to the
 * dashboard, and any other plan opens its link. In renew mode, set through the one-argument
 * factory, the plan with code "free" is left out. sendSMS separately sends "vpn " plus the stored
 * user name as a multipart SMS and reports the sent status through a one-shot receiver.
 */
package com.bg.myvpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.Subscription;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.net.RESTfulService;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.AppDeviceUtils;
import com.bg.myvpn.utils.CompatibilitySmsManager;
import com.bg.myvpn.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public final class SubscriptionFragment extends BaseFragment {
	private Button btnBack;
	private ListView listViewSubscription;
	/**
	 * These action strings serve both as the PendingIntent actions and as the receiver filters in
	 * sendSMS, so the two uses must stay identical.
	 */
	public static String SENT = "SMS_SENT";
	public static String DELIVERED = "SMS_DELIVERED";
	private SubscriptionListAdapter adapterSubscription;
	/**
	 * Only the one-argument factory sets this flag; otherwise it stays false and the free plan is
	 * listed.
	 */
	private boolean isRenew = false;
	/**
	 * One list instance is shared by the parser, the adapter and the click listener, so a position
	 * in the list view maps directly to an index here.
	 */
	private List<Subscription> subscriptions = new ArrayList<Subscription>();
	
	public static SubscriptionFragment newInstance() {
		SubscriptionFragment fragment = new SubscriptionFragment();
		return fragment;
	}
	
	public static SubscriptionFragment newInstance(boolean isRenew) {
		SubscriptionFragment fragment = new SubscriptionFragment();
		fragment.isRenew = isRenew;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_subscription, null);
		
		btnBack = (Button) rootview.findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		// The title and back-button state are changed only when the host is a MainActivity.
		if(parent instanceof MainActivity) {
			((MainActivity)parent).setTitle("Select Subscription");
			((MainActivity)parent).setVisibleBackButton(false);
		}
		
		//List subscription
		listViewSubscription = (ListView) rootview.findViewById(R.id.list_subscription);
		listViewSubscription.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The match on "trial" is a case-sensitive substring test on the plan name, the
				// same rule the adapter uses to pick the icon.
				if(subscriptions.get(position).name.contains("trial")) {
					parent.showFragment(DashboardFragment.newInstance(), false, true);
				}else{
					// The plan's link is opened by whatever app handles ACTION_VIEW for that URI.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptions.get(position).link));
				    startActivity(browserIntent);
				}
		    }
		});
		
		Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		btnBack.setTypeface(MyVPN.getInstance().fontCenturyGothic);
		
		// The fetch runs on every view creation, so returning to this fragment loads the list
		// again.
		new InvokeSubscriptionAsyncTask().execute();
		return rootview;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.button_back:
			parent.showFragment(DashboardFragment.newInstance(), false, true);
			break;
		}
	}
	
	private void parseJsonResult(String jsonResult) {
		try {
			ObjectMapper objectMapper  = new ObjectMapper();
			JsonFactory f = new JsonFactory();   
	        JsonParser jp = f.createJsonParser(jsonResult);
	        JsonNode rootNode = objectMapper.readTree(jp);
	        
	        if(rootNode == null) return;
	        String result = rootNode.path("result").asText();
	        if(result.equals("ok")) {
	        	JsonNode nodeData = rootNode.path("subscriptions");
	        	// Clearing first keeps a repeated fetch from duplicating entries.
	        	subscriptions.clear();
	        	for(JsonNode node: nodeData) {
	        		String code = node.path("code").asText();
	        		// Free plan is not offered when renewing
	        		if(isRenew && code != null && code.equals("free")) continue;
	        		Subscription subscription = new Subscription();
	        		// id and price arrive as text and are parsed. For example, price "4.99"
	        		// becomes 4.99, while a non-numeric value throws, skips the adapter update and
	        		// shows the network alert.
	        		subscription.id = Integer.parseInt(node.path("id").asText());
	        		subscription.code = node.path("code").asText();
	        		subscription.name = node.path("name").asText();
	        		subscription.price = Double.parseDouble(node.path("price").asText());
	        		subscription.link = node.path("link").asText();
	        		
	        		subscriptions.add(subscription);
	        	}
	        	// A new adapter is built over the same list reference after each successful parse.
	        	adapterSubscription = new SubscriptionListAdapter(parent, R.layout.view_subscription_item, subscriptions);
	        	listViewSubscription.setAdapter(adapterSubscription);
	        }
	        else {
	        	String msg = rootNode.path("message").asText();
	        	Utilities.showAppAlert(parent, "Alert", msg);
	        }
		}
		catch(Exception e) {
			Utilities.showAppAlert(parent, "Alert", R.string.check_network);
			e.printStackTrace();
		}
	}
	
	public void sendSMS(String phoneNumber) 
	{    
		// Both PendingIntents use request code 0 and no flags, and each is reused for every
		// message part.
		PendingIntent sentPI = PendingIntent.getBroadcast(parent, 0,
		  new Intent(SENT), 0);
		  
		PendingIntent deliveredPI = PendingIntent.getBroadcast(parent, 0,
		  new Intent(DELIVERED), 0);

		//---when the SMS has been sent---
		parent.registerReceiver(new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context arg0, Intent arg1) {
		        // Each known result code shows its own toast; any other code shows nothing.
		        switch (getResultCode())
		        {
		            case Activity.RESULT_OK:
		                Toast.makeText(parent, "SMS sent, please logout and login again to update your info", 
		                        Toast.LENGTH_SHORT).show();
		                break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                Toast.makeText(parent, "Generic failure", 
		                        Toast.LENGTH_SHORT).show();
		                break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		                Toast.makeText(parent, "No SMS service", 
		                        Toast.LENGTH_SHORT).show();
		                break;                        
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		                Toast.makeText(parent, "Null PDU", 
		                        Toast.LENGTH_SHORT).show();
		                break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		                Toast.makeText(parent, "Radio off", 
		                        Toast.LENGTH_SHORT).show();
		                break;
		        }
		        parent.unregisterReceiver(this);
		    }
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		parent.registerReceiver (new BroadcastReceiver(){
		    @Override
		    public void onReceive (Context arg0, Intent arg1) {
		        // Neither delivery result triggers any action; the receiver only unregisters
		        // itself.
		        switch (getResultCode()) {
		            case Activity.RESULT_OK:
		                break;
		            case Activity.RESULT_CANCELED:
		                break;                        
		        }
		        parent.unregisterReceiver(this);
		    }
		}, new IntentFilter(DELIVERED));

		CompatibilitySmsManager smsManager = CompatibilitySmsManager.getDefault();
		// Needs stored user info, since the user name is read directly. divideMessage splits the
		// text into the parts to send.
		ArrayList<String> parts = smsManager.divideMessage("vpn " + prefs.getUserInfo().userName);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// sendMultipartTextMessage expects one sent and one delivered intent per part, so both
		// lists are filled to parts.size().
		for(int i=0; i<parts.size(); i++)
			sentIntents.add(sentPI);
		
		ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(); 
		for(int i=0; i<parts.size(); i++)
			deliveredIntents.add(deliveredPI);
		smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveredIntents);
	}
	
	class SubscriptionListAdapter extends ArrayAdapter<Subscription> {
		private LayoutInflater	mInflater;
		List<Subscription> mList;
		
		public SubscriptionListAdapter(Context ctx, int fileListItem, List<Subscription> items) {
			// The list is not passed to the superclass, so getItem and getCount below are
			// overridden to read mList instead of ArrayAdapter's own storage.
			super(ctx, fileListItem);
			mList = items;
			mInflater = LayoutInflater.from(ctx);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; a recycled view reuses the holder
			// stored in its tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.view_subscription_item, null);
				holder.textName = (TextView)convertView.findViewById(R.id.text_name);
				holder.imgIcon  = (ImageView)convertView.findViewById(R.id.image_icon);
				convertView.setTag(holder);	
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			String subscriptionName = mList.get(position).name;
			holder.textName.setText(subscriptionName);
			// The icon is chosen by checking "trial" first, then "SMS", with a default otherwise.
			// For example, "SMS Monthly" gets the SMS icon and "Free trial" the active one.
			if(subscriptionName.contains("trial")) holder.imgIcon.setImageResource(R.drawable.subscription_active);
			else if(subscriptionName.contains("SMS")) holder.imgIcon.setImageResource(R.drawable.subscription_sms);
			else holder.imgIcon.setImageResource(R.drawable.subscription_paypal);
			// The font is applied on every bind, including recycled rows.
			Utilities.setTypefaceAllView((ViewGroup)convertView, MyVPN.getInstance().fontOpenSans);
			return convertView;
		}

		@Override
		public Subscription getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mList != null ? mList.size() : 0;
		}
		
		class ViewHolder{
			TextView  textName;
			ImageView imgIcon;
		}

	}
	
	
	/**
	 * Works like the sign-up task: it posts on a background thread, shows a cancellable progress
	 * dialog, and passes non-sentinel replies to parseJsonResult.
	 */
	class InvokeSubscriptionAsyncTask extends AsyncTask <Void, Void, String> {
	     private ProgressDialog pleaseWaitDialog;
		 @Override
	        protected void onPreExecute() {
		        super.onPreExecute();
		        
		        pleaseWaitDialog = new ProgressDialog(parent);
		        pleaseWaitDialog.setIndeterminate(true);
		        pleaseWaitDialog.setMessage("Invoking subscriptions...");
		        pleaseWaitDialog.show();
		        pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog) {
		              InvokeSubscriptionAsyncTask.this.cancel(true);
		            }
		          });
			}

	    @Override
	    protected String doInBackground(Void... params) {
			String postURL = AppConstants.RESTFUL_API_SUBSCRIPTIONS;
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			postParameters.clear();
			postParameters.add(new BasicNameValuePair("did", AppDeviceUtils.DEVICE_ID));
			postParameters.add(new BasicNameValuePair("h", Utilities.md5("API_SALT_PLACEHOLDER" + AppDeviceUtils.DEVICE_ID)));
		    
			UserInfo userInfo = prefs.getUserInfo();
			// The user name is sent as "u" only when user info has been stored, so a fetch before
			// login sends just the device id and hash.
			if(userInfo != null) {
				postParameters.add(new BasicNameValuePair("u", userInfo.userName));
			}
			
		    String result = RESTfulService.sendHttpRequestbyPost(parent, postURL, postParameters);
	        return result;
	      }

	      @Override
	        protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	  	    pleaseWaitDialog.dismiss();
	  	   
	  	    // The sentinel strings are handled before any parsing, so parseJsonResult only sees
	  	    // response bodies.
	  	    if(result.equals(AppConstants.NO_INTERNET)) {
	  	    	Utilities.showAppAlert(parent, "Warning", R.string.no_internet);
	  	    }else if(result.equals(AppConstants.SERVER_BUSY)) {
	  	    	Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
	  	    }else {
	  	    	parseJsonResult(result);
	  	    }
	}
	      
	      @Override
	      protected void onCancelled() {
	      	super.onCancelled();
	      	// Cancelling from the dialog skips onPostExecute, so the dialog is dismissed here
	      	// instead.
	      	pleaseWaitDialog.dismiss();
	      }
	}
}

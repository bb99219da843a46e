/*
 * Shows a list of VPN server locations fetched from the backend and stores the one the user taps.
 * onCreateView wires the back button and list, then starts InvokeServerAsyncTask. That task posts
 * the device id and a signature hash on a worker thread and hands the response string back on the
 * UI thread. parseJsonResult turns an "ok" response into ServerInfo entries in the shared servers
 * list and attaches a ServerListAdapter over that same list; any other result shows the server's
 * message. A tap saves the chosen entry to prefs and goes back, asking first when the VPN is
 * connected.
 */
package com.bg.myvpn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.ServerInfo;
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

public final class SelectServerFragment extends BaseFragment {
	private Button     btnBack;
	private ListView   listViewServer;
	private ServerListAdapter adapterServer;
	
	/**
	 * Shared by the adapter and the click handler: the adapter holds this same list object, so
	 * refilling it in parseJsonResult changes what both see. It stays empty until a successful
	 * response arrives, so there are no rows to tap before then.
	 */
	private List<ServerInfo> servers = new ArrayList<ServerInfo>();
	
	public static SelectServerFragment newInstance() {
		final SelectServerFragment fragment = new SelectServerFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View  rootview = inflater.inflate(R.layout.fragment_select_server, null);
		
		btnBack 			 = (Button)rootview.findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		
		// The title and back-button calls are made only when the host is MainActivity; any other
		// host skips them.
		if (parent instanceof MainActivity) {
			((MainActivity)parent).setTitle("Select Server Location");
			((MainActivity)parent).setVisibleBackButton(true);
		}
		
		listViewServer = (ListView)rootview.findViewById(R.id.list_server);
		listViewServer.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Changing location while connected needs confirmation
				if (prefs.getVPNConnectStatus() == AppConstants.VPNConnectStatus.CONNECTED) {
					// The selection is saved only in the Yes handler, so choosing No or dismissing
					// the dialog leaves the stored server unchanged.
					new AlertDialog.Builder(parent)
					.setIcon(R.drawable.ic_stat_vpn)
					.setTitle(R.string.app_name)
					.setMessage(R.string.confirm_change_location)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// position comes from the original tap, so the entry saved is
									// the one tapped even though the dialog sits between tap and
									// save.
									prefs.setServerInfo(servers.get(position));
									parent.goBack();
								}
							})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();							
						}
					}).create().show();
				}
				else {
					prefs.setServerInfo(servers.get(position));
					parent.goBack();
				}
			}
		});
		Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		btnBack.setTypeface(MyVPN.getInstance().fontCenturyGothic);
				
		// Every time the view is created a new fetch starts, so coming back to this screen
		// requests the list again.
		new InvokeServerAsyncTask().execute();
		return rootview;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch ( v.getId() ) {
		case R.id.button_back:			
			parent.goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Expects a JSON object with a "result" field: "ok" fills servers from the "servers" array,
	 * and anything else shows "message". path() yields a missing node rather than null for absent
	 * fields, so a missing "result" reads as an empty string and takes the message branch.
	 */
	private void parseJsonResult(String jsonResult) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp;
			jp = jsonFactory.createJsonParser(jsonResult);
			JsonNode rootNode = objectMapper.readTree(jp);
			if (rootNode != null) {
				String result = rootNode.path("result").asText();
				if (result.equals("ok") == true) {
					JsonNode nodeData = rootNode.path("servers");
					// Clearing first makes a repeated fetch replace the list rather than append to
					// it; for example, a second response with 3 servers leaves exactly 3 entries.
					servers.clear();
					for (JsonNode node : nodeData) {
						ServerInfo serverInfo = new ServerInfo();
						
						// The id arrives as text and is parsed here, so a non-numeric id throws
						// NumberFormatException and control jumps to the catch below before the
						// adapter is set.
						serverInfo.id = Integer.parseInt(node.path("id").asText());
						serverInfo.name    = node.path("name").asText();
						serverInfo.ip      = node.path("ip").asText();
						serverInfo.host    = node.path("host").asText();
						serverInfo.country = node.path("country").asText();
						serverInfo.city    = node.path("city").asText();
						
						servers.add(serverInfo);
					}
					
					adapterServer = new ServerListAdapter(
											   parent, 
											   R.layout.view_server_item, 
											   servers);
	
					listViewServer.setAdapter(adapterServer);
				}
				else {
					String  msg = rootNode.path("message").asText();
					Utilities.showAppAlert(parent, "Alert", msg);
				}
			}
			
		} catch (Exception e) {
			// Any failure while parsing, including malformed JSON or a bad id, is reported as the
			// check-network alert rather than as a server message.
			Utilities.showAppAlert(parent, "Alert", R.string.check_network);
			e.printStackTrace();
		}
	}
		
	/**
	 * Reads rows straight from the list it is given instead of ArrayAdapter's own storage, which
	 * is why super receives no items and getCount and getItem are overridden.
	 */
	class ServerListAdapter extends ArrayAdapter<ServerInfo> {
		List<ServerInfo> mList;
		private LayoutInflater mInflater;

		public ServerListAdapter(Context ctx, int resId, List<ServerInfo> items) {
			super(ctx, resId);

			mList = items;
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * Keeps a row's two child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			ImageView imgFlag;
			TextView  textState;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.view_server_item, null);

				holder.imgFlag  = (ImageView) convertView.findViewById(R.id.image_flag);
				holder.textState  = (TextView) convertView.findViewById(R.id.text_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind on every call so recycled rows show the current item
			String name = mList.get(position).name;
			holder.textState.setText(name);
			// The flag image is chosen from the server's country string through
			// Utilities.getFlagResourceId.
			holder.imgFlag.setImageResource(
					Utilities.getFlagResourceId(getActivity(), mList.get(position).country)
					);
			Utilities.setTypefaceAllView((ViewGroup)convertView, MyVPN.getInstance().fontOpenSans);

			return convertView;
		}

		@Override
		public ServerInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return mList != null ? mList.size() : 0;
		}
	}
	
	class InvokeServerAsyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog pleaseWaitDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			pleaseWaitDialog = new ProgressDialog(parent);
			pleaseWaitDialog.setIndeterminate(true);
			pleaseWaitDialog.setMessage("Invoking servers...");
			pleaseWaitDialog.show();
			// Cancelling the dialog cancels the task, so onCancelled runs instead of onPostExecute
			// and the response is never parsed.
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
			String result = RESTfulService.sendHttpRequestbyPost(parent, AppConstants.RESTFUL_API_SERVERS, postParameters);						
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pleaseWaitDialog.dismiss();
			// The NO_INTERNET and SERVER_BUSY sentinel strings are checked first; any other string
			// is treated as a JSON body.
			if (result.equals(AppConstants.NO_INTERNET)) {
				Utilities.showAppAlert(parent, "Warning", R.string.no_internet);
			}
			else if (result.equals(AppConstants.SERVER_BUSY)) {
				Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
			}
			else {
				parseJsonResult(result);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			pleaseWaitDialog.dismiss();
		}
	}	
}

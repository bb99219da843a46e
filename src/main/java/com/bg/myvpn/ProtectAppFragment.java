/*
 * Lists the running tasks whose package belongs to a non-system app requesting network access;
 * each row shows the app's label, icon and a checkbox. Building the view first collects the
 * network-using installed apps, then fetches the running tasks and drops any task whose top
 * activity's package is not among them. The filtered list backs the adapter. Every checkbox
 * mirrors one value, whether the stored VPN status is CONNECTED, which is reread from preferences
 * when the view is created and on each resume before the list is redrawn.
 */
package com.bg.myvpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.App;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public final class ProtectAppFragment extends BaseFragment {

	public static ProtectAppFragment newInstance() { 
		ProtectAppFragment fragment = new ProtectAppFragment();
    	return fragment;
	}

    public ProtectAppFragment() 
    {
    	
    }

	private ListView listViewRunningTasks;
	private RunningTaskListAdapter adapterRunningTasks;

	private PackageManager pm;
	private List<App> internetApps;
	/**
	 * Starts as NO_CONNECT and is overwritten from preferences before any row is drawn.
	 */
	private AppConstants.VPNConnectStatus vpnConnected = AppConstants.VPNConnectStatus.NO_CONNECT;
	/**
	 * Filled by getAllProcesses and shared with the adapter, which also reads this field directly
	 * in getView.
	 */
	private List<ActivityManager.RunningTaskInfo> processes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Caches the host's PackageManager; onCreate runs before onCreateView, which needs pm for
		// getInternetApps.
		pm = parent.getPackageManager();		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootview = inflater.inflate( R.layout.fragment_protect_app, null);
		
		if( parent instanceof MainActivity){
			((MainActivity)parent).setTitle("Protected Application");
			((MainActivity)parent).setVisibleBackButton(true);
		}
		
		vpnConnected = prefs.getVPNConnectStatus();
		
		listViewRunningTasks = (ListView)rootview.findViewById(R.id.list_running_task);
		listViewRunningTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		// Order matters: getAllProcesses filters against internetApps, so that list must be filled
		// first.
		internetApps = getInternetApps();
		getAllProcesses();
		
		adapterRunningTasks = new RunningTaskListAdapter(parent, R.layout.view_running_task_item, processes);
		listViewRunningTasks.setAdapter(adapterRunningTasks);
		
		Utilities.setTypefaceAllView( (ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
		
		return rootview;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		vpnConnected = prefs.getVPNConnectStatus();
		// Rows are rebuilt from scratch on every draw, so redrawing is enough to apply a changed
		// status to all checkboxes.
		adapterRunningTasks.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

	}
	
	class RunningTaskListAdapter extends ArrayAdapter<ActivityManager.RunningTaskInfo> {

        List<ActivityManager.RunningTaskInfo> mList;
        private LayoutInflater mInflater;

        public RunningTaskListAdapter(Context ctx, int resId, List<ActivityManager.RunningTaskInfo> items) {
            // Only the context and layout reach ArrayAdapter; the list is kept in mList, and
            // getItem and getCount read it instead of the base class's storage.
            super(ctx, resId);

            mList = items;

            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            // Inflates a fresh row on every call without reusing convertView.
            ViewHolder holder = new ViewHolder();
            View view = mInflater.inflate(R.layout.view_running_task_item, null);
            holder.imgIcon = (ImageView) view.findViewById(R.id.image_icon);
            holder.textName = (TextView) view.findViewById(R.id.text_name);
            holder.chkProtect = (CheckBox) view.findViewById(R.id.check_protect);
            
            String packageName = processes.get(position).topActivity.getPackageName();
            Log.e("packageName-->", ""+packageName);
            try {
                // The label and icon lookups share one try: if the package cannot be found, the
                // exception skips both and the row keeps the layout's default text and image.
                final String pName = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));

                if(pName != null){
                	holder.textName.setText(pName);
                }

                Drawable ico = parent.getPackageManager().getApplicationIcon(processes.get(position).topActivity.getPackageName());
                if(ico != null){
                	holder.imgIcon.setImageDrawable(ico);
                }


            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ERROR", "Unable to find icon for package '" + packageName + "': " + e.getMessage());
            }
            
            // Every row gets the same checked state, true only while the stored status is
            // CONNECTED.
            holder.chkProtect.setChecked( vpnConnected == AppConstants.VPNConnectStatus.CONNECTED);
            
            view.setTag(holder);
            
            Utilities.setTypefaceAllView((ViewGroup) view, MyVPN.getInstance().fontOpenSans);
            return view;
        }

        @Override
        public ActivityManager.RunningTaskInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            // Treats a null list as empty.
            return mList!=null ? mList.size() : 0;
        }


        class ViewHolder {

        	TextView textName;
            CheckBox chkProtect;
            ImageView imgIcon;
        }
    }
	

    public void getAllProcesses()
    {

        ActivityManager mActivityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for as many tasks as the system will return.
        processes = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        
        // Keep only the tasks whose package uses the network
        for(int i = 0; i < processes.size() ; i++)
        {
        	ActivityManager.RunningTaskInfo task = processes.get(i);
        	boolean isExist = false;
        	// Linear search over all network apps for each task; a single match is enough to keep
        	// the task.
        	for (App app : internetApps) {
        		if( app.mPackageName.equals( task.topActivity.getPackageName()))
        			isExist = true;
			}
        	
        	if( !isExist){
        		processes.remove(i);
        		i--;
        	}
        }

    }
	
	public List<App> getInternetApps() {
		List<App> apps = new ArrayList<App>();

		// GET_PERMISSIONS makes requestedPermissions available; system apps and one hard-coded
		// package name are skipped.
		for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && !p.packageName.equals("example.android.privacyprotector")) {
				String[] permissions = p.requestedPermissions;
				App app = new App(p.applicationInfo.loadLabel(pm).toString(),
						p.packageName, p.applicationInfo.loadIcon(pm));
				// Packages requesting no permissions have null here and are never added.
				if (permissions != null) {
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION")
								|| permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION")) {
							// useLoc is recorded, but only useNet decides inclusion, and either of
							// the two network permissions is enough to set it.
							app.useLoc = true;
						}
						if (permissions[i].equals("android.permission.ACCESS_NETWORK_STATE")
								|| permissions[i].equals("android.permission.INTERNET")) {
							app.useNet = true;
						}
					}

					if(app.useNet){
						apps.add(app);
					}
					
				}
			}
		}

		return apps;
	}

}

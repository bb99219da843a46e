/*
 * Shows the VPN dashboard with account status, the chosen server location, a protection indicator
 * and a minutes:seconds connection clock, and turns the tunnel on or off. A connect click
 * downloads the server config by POST in an AsyncTask, writes it to a file, parses it into a
 * VpnProfile, stores it through ProfileManager, asks for VPN permission if needed and launches the
 * tunnel on its own thread. Progress returns through the VpnStatus.StateListener callback, which
 * maps state string resources to a VPNConnectStatus saved in prefs. vpnConnected is reread from
 * prefs and updateState redraws the views from it, while a one-second Timer started in onResume
 * drives the clock through a Handler.
 */
package com.bg.myvpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bg.myvpn.base.BaseFragment;
import com.bg.myvpn.beans.ServerInfo;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.core.ConfigParser;
import com.bg.myvpn.core.OpenVPNService;
import com.bg.myvpn.core.ProfileManager;
import com.bg.myvpn.core.VPNLaunchHelper;
import com.bg.myvpn.core.VpnStatus;
import com.bg.myvpn.net.RESTfulService;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.AppDeviceUtils;
import com.bg.myvpn.utils.CommonUtils;
import com.bg.myvpn.utils.Utilities;
import com.bg.myvpn.vpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public final class DashboardFragment extends BaseFragment implements VpnStatus.StateListener {

    /**
     * Request code for the VPN permission screen; onActivityResult matches it, and startVPN also
     * passes it to onActivityResult directly when no permission screen is needed.
     */
    private static final int START_VPN_PROFILE = 70;

    private final String TAG = DashboardFragment.class.getSimpleName();

    private CheckBox btnChkConnect;
    private Button btnConnect;

    private TextView textActive;
    private TextView textYourStatus;
    private TextView textConnectionProtected;
    private TextView textEncryptionMode;
    private ImageView imgConnectionStatus;

    private ImageView imgLocationFlag;

    private TextView textClockM10;
    private TextView textClockM1;
    private TextView textClockS10;
    private TextView textClockS1;
    /**
     * Set by mConnection once the bind made in onResume completes, and cleared when the service
     * disconnects; onStopServiceAndGoBack skips the stop request while it is null.
     */
    protected OpenVPNService mService;
    private TextView textLocation;
    private TextView textUserName;
    private TextView textUserValidTo;
    private ImageView imgFlag;
    private View viewMyAccount;
    private View viewChangeLocation;
    private View viewShareFriends;

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when the host is a MainActivity, a handler is installed there so that any message
        // sent to it stops the tunnel from this fragment.
        if(parent instanceof MainActivity)
            ((MainActivity) parent).disconnectHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onStopServiceAndGoBack();
                }
            };
    }

    @Override
    public void onDestroy() {
        // unbindService throws when no bind is registered; the exception is swallowed so the timer
        // and listener teardown below still run.
        try {
            parent.unbindService(mConnection);
        } catch (Exception e) {

        }
        if(connectTimer != null)
            connectTimer.cancel();
        // Pairs with the addStateListener in onResume so VpnStatus stops calling into this
        // fragment once it is gone.
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // onResume starts a new timer, so the current one stops here.
        connectTimer.cancel();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_dashboard, null);

        if(parent instanceof MainActivity)
            ((MainActivity) parent).setVisibleBackButton(false);
        UserInfo userInfo = prefs.getUserInfo();
        if (userInfo != null && "free".equals(userInfo.plancode)) {
        }

        // the activity status
        vpnConnected = prefs.getVPNConnectStatus();

        ///////// fields
        viewMyAccount = rootview.findViewById(R.id.view_my_account);
        viewChangeLocation = rootview.findViewById(R.id.view_change_location);
        viewShareFriends = rootview.findViewById(R.id.view_share_friends);
        // The fragment itself is the click listener for these views and the two buttons below;
        // every click is routed through onClick.
        viewMyAccount.setOnClickListener(this);
        viewChangeLocation.setOnClickListener(this);
        viewShareFriends.setOnClickListener(this);

        textActive = (TextView)rootview.findViewById(R.id.text_active);
        textUserName = (TextView)rootview.findViewById(R.id.text_user_name);
        textUserValidTo = (TextView)rootview.findViewById(R.id.text_user_validto);
        textLocation = (TextView)rootview.findViewById(R.id.text_location);
        imgFlag = (ImageView) rootview.findViewById(R.id.image_flag);

        btnConnect = (Button) rootview.findViewById(R.id.button_turn);
        btnChkConnect = (CheckBox) rootview.findViewById(R.id.button_check_turn);
        btnConnect.setOnClickListener(this);
        btnChkConnect.setOnClickListener(this);

        textYourStatus = (TextView) rootview.findViewById(R.id.text_your_status);
        textConnectionProtected = (TextView) rootview.findViewById(R.id.text_conn_protected);
        textEncryptionMode = (TextView) rootview.findViewById(R.id.text_encryption_mode);
        imgConnectionStatus = (ImageView) rootview.findViewById(R.id.img_connect_status);

        imgLocationFlag = (ImageView) rootview.findViewById(R.id.img_location_flag);

        textClockM10 = (TextView) rootview.findViewById(R.id.text_hour_10);
        textClockM1 = (TextView) rootview.findViewById(R.id.text_hour_1);
        textClockS10 = (TextView) rootview.findViewById(R.id.text_min_10);
        textClockS1 = (TextView) rootview.findViewById(R.id.text_min_1);

        ServerInfo serverInfo = prefs.getServerInfo();

        // Needs a UserInfo in prefs; an inactive account turns the main button into a renew action
        // and disables the check box, and onClick sends such users to SubscriptionFragment.
        if(userInfo.status.equals("inactive")){
            textYourStatus.setText(R.string.subscription_expired);
            btnConnect.setText("Renew");
            btnChkConnect.setEnabled(false);
            textActive.setText("Status: inactive");
        }else{
            btnConnect.setText(R.string.turn_on);
            textActive.setText("Status: active");
        }
        if(userInfo.userName != null)
            textUserName.setText(userInfo.userName);
        else
            textUserName.setText("");
        if(userInfo.dateValidTo != null)
            textUserValidTo.setText(AppConstants.dateFormat.format(userInfo.dateValidTo));
        else
            textUserValidTo.setText("");
        // The label shows the server's country, and that same country picks the resource for both
        // flag images.
        if(serverInfo.name != null)
            textLocation.setText(serverInfo.country);
        else
            textLocation.setText("");

        imgFlag.setImageResource(Utilities.getFlagResourceId(getActivity(), serverInfo.country));
        imgLocationFlag.setImageResource(Utilities.getFlagResourceId(getActivity(), serverInfo.country));

        parent.setTitle("Dashboard");

        Utilities.setTypefaceAllView((ViewGroup)rootview, MyVPN.getInstance().fontOpenSans);
        textConnectionProtected.setTypeface(MyVPN.getInstance().fontOpenSansBold);
        textClockM10.setTypeface(MyVPN.getInstance().fontSvBasic);
        textClockM1.setTypeface(MyVPN.getInstance().fontSvBasic);
        textClockS10.setTypeface(MyVPN.getInstance().fontSvBasic);
        textClockS1.setTypeface(MyVPN.getInstance().fontSvBasic);

        // Draws the connection views from the status read from prefs above, before the view is
        // returned.
        updateState();

        // Stops the tunnel when a connect was made for one server and another server is now
        // selected while the status is not NO_CONNECT. Example: prevSID 3, the user picks server 5
        // in SelectServerFragment and comes back, 3 != 5, so stop is requested and the
        // state_exiting callback then reconnects.
        if(prevSID != -1 && prevSID != prefs.getServerInfo().id
                && vpnConnected != AppConstants.VPNConnectStatus.NO_CONNECT)
            onStopServiceAndGoBack();
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();

        // the activity status
        vpnConnected = prefs.getVPNConnectStatus();

        // Registration pairs with the removal in onDestroy; callbacks arrive through
        // updateState(String, String, int, ConnectionStatus).
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(parent, OpenVPNService.class);
        intent.setAction("com.bg.myvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; mService is filled in asynchronously by
        // mConnection, so it can still be null right after this call.
        parent.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        updateState();

        // A new Timer is made on each resume because a cancelled Timer cannot be scheduled again;
        // the first tick is immediate, then one every 1000 ms.
        connectTimer = new Timer();
        connectTimer.scheduleAtFixedRate(new invalidateClock(), 0, 1000);
        return;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the bound service hands back its in-process LocalBinder.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN permission result is handled; when the user denies it the state is left as
        // it was.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The launch runs off the UI thread and reads mSelectedProfile, which
                // onSaveProfile has set before startVPN asked for permission.
                new startOpenVpnThread().start();
            }
        }
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        switch (v.getId()){
            case R.id.view_my_account:
                parent.showFragment(MyAccountFragment.newInstance(), true);
                break;
            case R.id.view_change_location:
                parent.showFragment(SelectServerFragment.newInstance(), true);
                break;
            case R.id.view_share_friends:
                // Plain-text share intent sent through a chooser so the user picks the target app.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "MyVPN on Android");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Using MyVPN app on Android! Get it at https://www.vpnprovider.example/mobileapp");
                startActivity(Intent.createChooser(sharingIntent, "Share on"));
                break;
            case R.id.button_check_turn:
            case R.id.button_turn:
                UserInfo userInfo = prefs.getUserInfo();
                // Inactive accounts never start a connect; both buttons open the subscription
                // screen instead.
                if(userInfo.status.equals("inactive")){
                    parent.showFragment(SubscriptionFragment.newInstance(true), true);
                    break;
                }

                // A click while CONNECTED or CONNECTING stops the tunnel, so a pending connect can
                // be cancelled. Any other status, CONNECT_FAIL included, starts a new connect and
                // disables the button until updateState enables it again.
                if(vpnConnected == AppConstants.VPNConnectStatus.CONNECTED) {
                    onStopServiceAndGoBack();
                } else if(vpnConnected == AppConstants.VPNConnectStatus.CONNECTING) {
                    onStopServiceAndGoBack();
                }else {
                    btnConnect.setText(R.string.connecting);
                    btnConnect.setEnabled(false);
                    onConnect();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Server id used by the last connect, -1 before the first one; compared with the current
     * selection in onCreateView and on state_exiting to detect a server change.
     */
    private int prevSID = -1;
    private void onConnect(){
        if(isCheckValid()){
            // Recorded before the download starts so that a later server change can be detected
            // against it.
            prevSID = prefs.getServerInfo().id;
            new DownloadServerConfigAsyncTask().execute();
        }
    }

    /**
     * Returns true in every case, so onConnect always goes on to the download.
     */
    private boolean isCheckValid(){
        return true;
    }

    /**
     * Downloads the server config. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground off it; after a cancel from the dialog, onCancelled runs in place of
     * onPostExecute.
     */
    class DownloadServerConfigAsyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog pleaseWaitDialog;
        protected void onPreExecute() {
            super.onPreExecute();
            pleaseWaitDialog = new ProgressDialog(parent);
            pleaseWaitDialog.setIndeterminate(true);
            pleaseWaitDialog.setMessage("Downloading configuration...");
            pleaseWaitDialog.show();
            pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface dialog) {
                    // cancel(true) interrupts the worker thread; onPostExecute is then skipped and
                    // onCancelled restores the views.
                    DownloadServerConfigAsyncTask.this.cancel(true);
                }
            });
        }

        protected String doInBackground(Void... params) {
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.clear();
            // The request carries the device id, an "h" value that is the MD5 of a fixed prefix
            // joined to the device id, and the selected server id.
            postParameters.add(new BasicNameValuePair("did", AppDeviceUtils.DEVICE_ID));
            postParameters.add(new BasicNameValuePair("h", Utilities.md5(
                    "HASH_SALT_PLACEHOLDER" + AppDeviceUtils.DEVICE_ID)));

            postParameters.add(new BasicNameValuePair("sid", String.valueOf(prefs.getServerInfo().id)));

            // A true value from getVpnProtocol means UDP here, and only then is a port parameter
            // sent; for TCP no port goes in the request.
            boolean useUdp = prefs.getVpnProtocol();
            if(useUdp)
                postParameters.add(new BasicNameValuePair("port", "1194"));

            // Blocking network call; it returns either one of the status code strings checked in
            // onPostExecute or the response body.
            String result = RESTfulService.sendHttpRequestbyPost(parent, AppConstants.RESTFUL_API_SERVERCONFIG, postParameters);
            return result;
        }

        /**
         * Compares with equals, so the result must not be null.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so any alert below is not hidden behind it.
            pleaseWaitDialog.dismiss();
            // NO_INTERNET and SERVER_BUSY are result codes from sendHttpRequestbyPost; any other
            // string is passed on as the response body.
            if(result.equals(AppConstants.NO_INTERNET)) {
                Utilities.showAppAlert(parent, "Warning", R.string.no_internet);
                updateState();
            } else if(result.equals(AppConstants.SERVER_BUSY)){
                Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
                updateState();
            } else {
                parseJsonResult(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            pleaseWaitDialog.dismiss();
            updateState();
        }
    }

    /**
     * A body starting with "{" is an error object: its message is shown and the views are reset.
     * Any other body is treated as the config text itself, written to myvpn.ovpn in the app
     * directory, and then turned into a profile and started. An IOException while parsing or
     * writing shows the server-busy alert.
     */
    private void parseJsonResult(String jsonResult) {
        try {
            if (jsonResult.startsWith("{")) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(jsonResult);
                JsonNode rootNode = objectMapper.readTree(jp);

                if (rootNode != null) {
                    rootNode.path("result").asText();
                    String msg = rootNode.path("message").asText();
                    Utilities.showAppAlert(parent, "Error", msg);
                }
                updateState();
                return;
            }

            String filePath = CommonUtils.getMyAppDir(parent) + "myvpn.ovpn";
            // Cuts the path at its last "/" to get the parent directory and creates it if missing
            // so FileWriter can open the file. Example: ".../files/myvpn.ovpn" gives ".../files".
            File file = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            if (!file.exists())
                file.mkdirs();
            // FileWriter replaces any earlier config file, and the finally block closes it even
            // when the write fails.
            FileWriter out = new FileWriter(new File(filePath));
            try {
                out.write(jsonResult);
            } finally {
                out.close();
            }

            onVPNServerConnect();
        } catch (IOException e) {
            Utilities.showAppAlert(parent, "Warning", R.string.server_busy);
            updateState();
            e.printStackTrace();
        }
    }

    private VpnProfile mSelectedProfile;
    /**
     * A null profile means reading or parsing failed; then only the views are reset and nothing is
     * saved or started.
     */
    private void onVPNServerConnect() {
        final VpnProfile vp = onSelectVPNProfile();
        if (vp != null) {
            onSaveProfile(vp);
            startVPN();
        } else {
            updateState();
        }
    }

    /**
     * Reads the saved config back through ConfigParser, converts it to a profile and replaces each
     * referenced file name with CommonUtils.embedFile's result, PKCS12 with the extra true flag.
     * Stored UserInfo credentials and the protocol and port from prefs then override the config.
     * Returns null on IOException or ConfigParseError.
     */
    private VpnProfile onSelectVPNProfile() {
        String vpnProfilePath = CommonUtils.getMyAppDir(parent)
                + "myvpn.ovpn";

        try {
            File file = new File(vpnProfilePath);
            // For a missing file the alert is shown, then the FileInputStream below throws
            // FileNotFoundException, which the IOException handler catches, so null is returned.
            if (!file.exists()) {
                Utilities.showAppAlert(parent, "", "The Config File does not exist.");
            }

            InputStream is = new FileInputStream(file);
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(is);
            try {
                cp.parseConfig(isr);
            } finally {
                // Closing the reader also closes the FileInputStream under it.
                isr.close();
            }
            VpnProfile profile = cp.convertProfile();

            profile.mCaFilename = CommonUtils.embedFile(profile.mCaFilename);
            profile.mClientCertFilename = CommonUtils.embedFile(profile.mClientCertFilename);
            profile.mClientKeyFilename = CommonUtils.embedFile(profile.mClientKeyFilename);
            profile.mTLSAuthFilename = CommonUtils.embedFile(profile.mTLSAuthFilename);
            profile.mPKCS12Filename = CommonUtils.embedFile(profile.mPKCS12Filename, true);

            UserInfo userInfo = prefs.getUserInfo();
            profile.mUsername = userInfo.userName;
            profile.mPassword = userInfo.password;

            boolean useUdp = prefs.getVpnProtocol();
            // For UDP the port set here matches the "1194" sent in the download request; TCP uses
            // "110".
            if(!useUdp){
                profile.mUseUdp = false;
                profile.mServerPort = "110";
            } else {
                profile.mUseUdp = true;
                profile.mServerPort = "1194";
            }

            return profile;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the profile a unique name based on the server country, adds it, saves it and the
     * profile list, and keeps it in mSelectedProfile for startVPN and the launch thread.
     */
    private void onSaveProfile(final VpnProfile vp) {
        ProfileManager vpl = ProfileManager.getInstance(parent);

        CommonUtils.setUniqueProfileName(parent, vpl, vp, prefs.getServerInfo().country);
        vpl.addProfile(vp);
        vpl.saveProfile(parent, vp);
        vpl.saveProfileList(parent);

        mSelectedProfile = vp;
        return;
    }

    /**
     * Runs VPNLaunchHelper.startOpenVpn on its own thread so the launch work stays off the UI
     * thread.
     */
    private class startOpenVpnThread extends Thread{
        @Override
        public void run(){
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, parent);
        }
    }

    private void startVPN() {
        ProfileManager.getInstance(parent).saveProfile(parent, mSelectedProfile);

        // checkProfile returns a string resource id; any id other than no_error_found is shown as
        // the error and the connect stops here.
        int vpnok = mSelectedProfile.checkProfile(parent);
        if (vpnok != R.string.no_error_found) {
            Utilities.showAppAlert(parent, "Error", vpnok);
            updateState();
            return;
        }

        // Returns an Intent when the user must still grant VPN consent, and null when consent is
        // already held.
        Intent intent = VpnService.prepare(parent);

        // Check if we want to fix /dev/tun
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
        // The local prefs hides the fragment's prefs field for the rest of this method and reads
        // the default shared preferences.
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        if (loadTunModule)
            executeSUcmd("insmod /system/lib/modules/tun.ko");

        // mCmfixed is set by any su command that exits with 0, so this chown runs on each connect
        // until one such command has succeeded in this fragment instance.
        if (usecm9fix && !mCmfixed)
                executeSUcmd("chown system /dev/tun");

        if (intent != null) {
            // Reports a waiting-for-user state while the system consent screen is open.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
                    R.string.state_user_vpn_password,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // No activity can handle the consent intent; the error is logged through
                // VpnStatus.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Consent is already held, so the result path runs at once and starts the launch
            // thread.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Marks the connected profile as disconnected, then asks the management interface to stop; the
     * state callbacks that follow update prefs and the views.
     */
    private void onStopServiceAndGoBack() {
        ProfileManager.setConntectedVpnProfileDisconnected(parent);
        if (mService != null && mService.getManagement() != null)
            mService.getManagement().stopVPN();
    }

    private boolean mCmfixed = false;

    /**
     * Runs the command through "su -c" and blocks until it exits, on the calling thread, which is
     * the UI thread on the startVPN path. Exit code 0 sets mCmfixed; other codes and exceptions
     * change nothing but a stack trace.
     */
    private void executeSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0) {
                mCmfixed = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached connection status; refreshed from prefs in onCreateView, in onResume and after each
     * state callback.
     */
    private AppConstants.VPNConnectStatus vpnConnected = AppConstants.VPNConnectStatus.NO_CONNECT;
    /**
     * The indicator views are drawn for CONNECTED or for any other status, and any other status
     * also resets the clock to zero. Button and status text change only for an "active" account;
     * CONNECTING leaves the button's enabled state as is, so it stays disabled after a connect
     * click.
     */
    public void updateState(){
        UserInfo userInfo = prefs.getUserInfo();
        if(vpnConnected == AppConstants.VPNConnectStatus.CONNECTED){
            btnChkConnect.setChecked(true);
            textConnectionProtected.setText(R.string.connection_protected);
            textEncryptionMode.setText("ON");
            textEncryptionMode.setTextColor(Color.GREEN);
            imgConnectionStatus.setImageResource(R.drawable.ico_connect_on);
        }
        else {
            btnChkConnect.setChecked(false);
            textConnectionProtected.setText(R.string.connection_noprotected);
            textEncryptionMode.setText("OFF");
            textEncryptionMode.setTextColor(Color.RED);
            imgConnectionStatus.setImageResource(R.drawable.ico_connect_off);
            showClock(0);
        }

        if(userInfo.status.equals("active"))
            switch (vpnConnected){
                case CONNECTED:
                    btnConnect.setSelected(false);
                    btnConnect.setText(R.string.turn_off);
                    btnConnect.setEnabled(true);
                    textYourStatus.setText(R.string.you_connected);
                    break;
                case CONNECTING:
                    btnConnect.setSelected(false);
                    btnConnect.setText(R.string.connecting);
                    textYourStatus.setText(R.string.you_connecting);
                    break;
                case CONNECT_FAIL:
                    btnConnect.setSelected(true);
                    btnConnect.setText(R.string.turn_on);
                    btnConnect.setEnabled(true);
                    textYourStatus.setText(R.string.you_fail_connect);
                    break;
                default:
                    btnConnect.setSelected(true);
                    btnConnect.setText(R.string.turn_on);
                    btnConnect.setEnabled(true);
                    textYourStatus.setText(R.string.you_not_connected);
                    break;
            }
    }

    @Override
    public void updateState(String state, String logmessage, final int localizedResId, VpnStatus.ConnectionStatus level) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (localizedResId){
                    case R.string.state_exiting:
                        // reconnect when the server was changed since the last connect
                        if(prevSID != -1 && prevSID != prefs.getServerInfo().id)
                            onConnect();
                    // state_exiting falls through to here, so exiting also records NO_CONNECT
                    // after any reconnect has been requested.
                    case R.string.unknown_state:
                    case R.string.state_disconnected:
                    case R.string.state_noprocess:
                        prefs.setVPNConnectStatus(AppConstants.VPNConnectStatus.NO_CONNECT);
                        break;
                    case R.string.state_assign_ip:
                    case R.string.state_get_config:
                    case R.string.state_add_routes:
                    case R.string.state_tcp_connect:
                    case R.string.state_wait:
                    case R.string.state_resolve:
                    case R.string.state_reconnecting:
                    case R.string.state_connecting:
                    case R.string.state_auth:
                        prefs.setVPNConnectStatus(AppConstants.VPNConnectStatus.CONNECTING);
                        break;
                    case R.string.state_auth_failed:
                        prefs.setVPNConnectStatus(AppConstants.VPNConnectStatus.CONNECT_FAIL);
                        break;
                    case R.string.state_connected:
                        // The start time is set only on the move into CONNECTED, so repeated
                        // connected callbacks do not restart the clock.
                        if(vpnConnected != AppConstants.VPNConnectStatus.CONNECTED)
                            connectedTime = System.currentTimeMillis();
                        prefs.setVPNConnectStatus(AppConstants.VPNConnectStatus.CONNECTED);
                        break;
                    default:
                }

                // Reread after every state so vpnConnected matches what was just stored.
                vpnConnected = prefs.getVPNConnectStatus();
                updateState();
            }
        });
    }

    /**
     * Static, so it is shared by every instance of the fragment; -1 until the first connection.
     */
    public static long connectedTime = -1;
    private Timer connectTimer = null;
    /**
     * Runs on the Timer's background thread and only posts a message, so the clock views are
     * changed in invalidateHandler.
     */
    private class invalidateClock extends TimerTask {
        @Override
        public void run() {
            invalidateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * during is in seconds; hours are dropped by the % 60. Example: 3725 gives min = 62 % 60 = 2
     * and sec = 5. Each label takes one character of the formatted string, so clockFormat must
     * give at least two characters.
     */
    private void showClock(long during){
        long min = (during/60) % 60;
        long sec = during % 60;

        String strMin = AppConstants.clockFormat.format(min);
        String strSec = AppConstants.clockFormat.format(sec);

        textClockM10.setText(strMin.charAt(0)+"");
        textClockM1.setText(strMin.charAt(1)+"");
        textClockS10.setText(strSec.charAt(0)+"");
        textClockS1.setText(strSec.charAt(1)+"");
    }

    private final Handler invalidateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Outside CONNECTED the clock shows zero on each tick.
                if(vpnConnected != AppConstants.VPNConnectStatus.CONNECTED) {
                    showClock(0);
                    return;
                }else{
                    // Milliseconds since connectedTime; dividing by 1000 gives seconds, for
                    // example 125000 ms gives 125 s, shown as minutes 2 and seconds 5.
                    long during = System.currentTimeMillis() - connectedTime;
                    showClock(during/1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}

/*
 * Android VpnService that runs the engine binary for one profile per start command. It opens a
 * loopback management listener, appends the management options to the given argv, records the
 * profile as connected and runs the process on its own thread. Each new start first stops any
 * engine still running. Bound clients reach the current management thread through LocalBinder and
 * getManagement.
 */
package com.bg.myvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bg.myvpn.R;
import com.bg.myvpn.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the engine process for one profile at a time and holds its management connection.
 */
public class OpenVPNService extends VpnService {
	/**
	 * A binding intent must carry this action to get the LocalBinder; other binds get the
	 * VpnService default.
	 */
	public static final String START_SERVICE = "com.bg.myvpn.START_SERVICE";
	static final String EXTRA_ARGV = "com.bg.myvpn.ARGV";
	static final String EXTRA_PROFILE = "com.bg.myvpn.PROFILE";

	private final IBinder mBinder = new LocalBinder();
	private OpenVpnManagementThread mManagement;
	private Thread mProcessThread;

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null && START_SERVICE.equals(intent.getAction()))
			return mBinder;
		return super.onBind(intent);
	}

	public OpenVpnManagementThread getManagement() {
		return mManagement;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one lacking EXTRA_ARGV, starts nothing.
		if (intent == null || !intent.hasExtra(EXTRA_ARGV))
			return START_NOT_STICKY;
		// The old engine is asked to stop and given up to five seconds to end before the new
		// listener and process are created.
		stopOldProcess();

		VpnProfile profile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
		final OpenVpnManagementThread management;
		try {
			// The listener is bound here, before argv is built, because the system picks its port
			// and the engine must be told it.
			management = new OpenVpnManagementThread(profile);
		} catch (IOException e) {
			e.printStackTrace();
			return START_NOT_STICKY;
		}
		final List<String> argv = new ArrayList<String>(Arrays.asList(intent.getStringArrayExtra(EXTRA_ARGV)));
		// --management-hold makes the engine wait for the management thread's hold release, and
		// --management-query-passwords makes it ask for the credentials over that connection.
		argv.addAll(Arrays.asList("--management", "127.0.0.1", String.valueOf(management.getPort()),
				"--management-client", "--management-query-passwords", "--management-hold"));

		ProfileManager.setConnectedVpnProfile(this, profile);
		// Stored before the thread starts so that stopOldProcess on the next start can reach this
		// connection.
		mManagement = management;
		management.start();
		mProcessThread = new Thread("OpenVPNProcessThread") {
			@Override
			public void run() {
				runEngine(argv, management);
			}
		};
		mProcessThread.start();
		return START_NOT_STICKY;
	}

	/**
	 * Runs the engine until it ends; its output goes to the log. Then the state is NOPROCESS.
	 */
	private void runEngine(List<String> argv, OpenVpnManagementThread management) {
		try {
			// Standard error is merged so that one reader drains all output; the loop ends when
			// the process closes its output.
			Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = out.readLine()) != null)
				Log.d("OpenVPN", line);
			process.waitFor();
		} catch (IOException e) {
			Log.e("OpenVPN", "Could not start the engine: " + e.getMessage());
		} catch (InterruptedException e) {
			Log.e("OpenVPN", "Interrupted while waiting for the engine");
		} finally {
			// Runs on every outcome, including a failed start, so the management socket is
			// released and listeners learn that no process is running.
			management.close();
			VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess,
					VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
		}
	}

	/**
	 * Stops a running tunnel and waits for its engine to end before another one starts.
	 */
	private void stopOldProcess() {
		// There is nothing to stop when no engine thread was started or it has already ended.
		if (mProcessThread == null || !mProcessThread.isAlive())
			return;
		mManagement.stopVPN();
		try {
			// Waits at most five seconds; if the engine has not ended by then, the new one starts
			// anyway.
			mProcessThread.join(5000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}
}

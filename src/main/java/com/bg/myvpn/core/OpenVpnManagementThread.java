/*
 * Listens on a system-chosen loopback port for the single management connection of an engine, then
 * reads its lines. State reports go to VpnStatus, and the Auth password query is answered with the
 * profile's user name and password. The constructor binds the port, getPort hands it to the
 * engine's arguments, and start must follow. stopVPN and close may come from other threads; the
 * lock on this object guards the writer and the early stop flag.
 */
package com.bg.myvpn.core;

import android.util.Log;

import com.bg.myvpn.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The app's side of the engine's management interface: the engine connects to a loopback port,
 * states go to VpnStatus and the password query is answered from the profile.
 */
public class OpenVpnManagementThread extends Thread {
	private final ServerSocket mServerSocket;
	private final VpnProfile mProfile;
	private Socket mSocket;
	private PrintWriter mOut;
	private boolean mStopRequested;

	public OpenVpnManagementThread(VpnProfile profile) throws IOException {
		super("OpenVpnManagementThread");
		mProfile = profile;
		// Port 0 lets the system pick a free port; the backlog of 1 and the loopback address keep
		// the listener to a single local client.
		mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	@Override
	public void run() {
		try {
			Socket socket = mServerSocket.accept();
			// Closed after the first accept so that no second client can connect.
			mServerSocket.close();
			synchronized (this) {
				mSocket = socket;
				mOut = new PrintWriter(socket.getOutputStream(), true);
				// state on turns on the state reports that processLine reads; hold release lets
				// the engine, started with --management-hold, proceed.
				managementCommand("state on");
				managementCommand("hold release");
				// A stopVPN that came before the connection is delivered now.
				if (mStopRequested)
					managementCommand("signal SIGINT");
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
				processLine(line);
		} catch (IOException e) {
			Log.d("OpenVPN", "Management connection closed: " + e.getMessage());
		}
	}

	private void processLine(String line) {
		if (line.startsWith(">STATE:")) {
			// time,NAME,detail,local ip,remote ip,...
			String[] fields = line.substring(7).split(",", -1);
			// The split above uses limit -1 to keep empty trailing fields;
			// >STATE:1,CONNECTED,SUCCESS gives fields[1] CONNECTED and fields[2] SUCCESS.
			if (fields.length > 2)
				VpnStatus.updateStateString(fields[1], fields[2]);
		} else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
			managementCommand("username \"Auth\" " + quote(mProfile.mUsername));
			managementCommand("password \"Auth\" " + quote(mProfile.mPassword));
		}
	}

	/**
	 * Wraps the value in double quotes, escaping backslashes first so that the backslashes added
	 * before quotes are not doubled: a"b is sent as "a\"b", and null as an empty quoted string.
	 */
	private static String quote(String s) {
		if (s == null)
			s = "";
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private synchronized void managementCommand(String cmd) {
		mOut.print(cmd + "\n");
		mOut.flush();
	}

	/**
	 * Asks the engine to end the tunnel; before the engine has connected, it is asked once it does.
	 */
	public synchronized void stopVPN() {
		// mOut is set only once the engine connects, so a null writer means the request is saved
		// for run to send.
		if (mOut == null)
			mStopRequested = true;
		else
			managementCommand("signal SIGINT");
	}

	/**
	 * Closing the socket ends the blocking read in run, and closing the listener ends a pending
	 * accept; both surface there as IOException.
	 */
	public synchronized void close() {
		try {
			mServerSocket.close();
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

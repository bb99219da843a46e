/*
 * Every test starts from trialUserDashboard, a newly signed-up trial user on the dashboard, and
 * the tunnel it starts is ended by AppTestSupport's tear-down. Results are read from four places:
 * the dashboard views, the engine states recorded by AppTestSupport's listener, the profiles
 * ProfileManager keeps, and the config files the app writes (android.conf in the cache directory,
 * myvpn.ovpn in the files directory).
 */
package com.bg.myvpn;

import static com.bg.myvpn.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bg.myvpn.beans.ServerInfo;
import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.core.ProfileManager;
import com.bg.myvpn.core.VpnStatus;
import com.bg.myvpn.utils.AppPreferences;
import com.bg.myvpn.vpn.VpnProfile;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Connect, disconnect, clock, sign-out, change location, TCP or UDP and failures, with a trial user. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest extends AppTestSupport {
	/**
	 * Joins four single-digit views into a "dd:dd" string, which reads "00:00" while stopped.
	 */
	private String clock(Activity main) {
		return text(main, R.id.text_hour_10) + text(main, R.id.text_hour_1) + ":"
				+ text(main, R.id.text_min_10) + text(main, R.id.text_min_1);
	}

	/**
	 * Reads the engine config from the cache directory as UTF-8; it throws if the app has not
	 * written the file yet.
	 */
	private String engineConfig() throws Exception {
		return new String(Files.readAllBytes(new File(app.getCacheDir(), "android.conf").toPath()), "UTF-8");
	}

	@Test
	public void turnOnConnectsThroughTheEngineAndTheClockCounts() throws Exception {
		Activity main = trialUserDashboard();
		String user = new AppPreferences(app).getUserInfo().userName;
		assertEquals("00:00", clock(main));
		turnOn(main);
		assertEquals(app.getString(R.string.turn_off), text(main, R.id.button_turn));
		assertEquals(app.getString(R.string.you_connected), text(main, R.id.text_your_status));
		assertEquals(R.drawable.ico_connect_on, shadowOf(((ImageView) main.findViewById(R.id.img_connect_status))
				.getDrawable()).getCreatedFromResId());
		// containsAll checks only that each state occurred, not the order they came in.
		assertTrue(states.containsAll(java.util.Arrays.asList("CONNECTING", "TCP_CONNECT", "AUTH", "CONNECTED")));

		VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("Bulgaria");
		assertEquals("myvpn.example", profile.mServerName);
		assertEquals("110", profile.mServerPort);
		assertFalse(profile.mUseUdp);
		assertEquals(user, profile.mUsername);
		assertEquals("secret", profile.mPassword);
		assertTrue(engineConfig().contains("remote myvpn.example 110 tcp-client"));
		// Clearing the singleton makes the next getInstance build a new ProfileManager, so the
		// saved username must come back from storage rather than from the old object.
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		assertEquals(user, ProfileManager.getInstance(app).getProfileByName("Bulgaria").mUsername);

		// Each pass also runs the main-looper tasks due within the next 200 ms of looper time, on
		// top of the real 20 ms sleep in waitUntil.
		waitUntil("the clock to count", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return !clock(main).equals("00:00");
		});
		// The clock must have moved off "00:00" while only its last digit changed, for example
		// "00:03".
		assertTrue(clock(main), clock(main).matches("00:0\\d"));
	}

	@Test
	public void turnOffEndsTheEngineAndTheNextProfileGetsAFreshName() throws Exception {
		Activity main = trialUserDashboard();
		turnOn(main);
		click(main, R.id.button_turn);
		waitUntil("the engine to end", () -> states.contains("NOPROCESS"));
		assertEquals("OFF", text(main, R.id.text_encryption_mode));
		assertEquals(app.getString(R.string.turn_on), text(main, R.id.button_turn));
		assertEquals("00:00", clock(main));

		turnOn(main);
		// Reconnecting after a turn-off saves a second profile under "Bulgaria (2)", since
		// "Bulgaria" is already taken.
		assertNotNull(ProfileManager.getInstance(app).getProfileByName("Bulgaria (2)"));
	}

	@Test
	public void signOutWhileConnectedStopsTheTunnel() throws Exception {
		Activity main = trialUserDashboard();
		turnOn(main);
		openMenuItem(main, R.id.button_signout);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		waitUntil("the engine to end", () -> states.contains("NOPROCESS"));
	}

	@Test
	public void changeLocationSavesThePickAndReconnectsAfterYes() throws Exception {
		Activity main = trialUserDashboard();
		click(main, R.id.view_change_location);
		// The list has four servers: row 2 is expected to show the Netherlands flag, and row 1 is
		// the one whose config names de.myvpn.example.
		ListView servers = listOf(main, R.id.list_server, 4);
		ImageView flag = (ImageView) row(servers, 2).findViewById(R.id.image_flag);
		assertEquals(R.drawable.flag_netherlands, shadowOf(flag.getDrawable()).getCreatedFromResId());
		servers.performItemClick(row(servers, 2), 2, 0);
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);
		assertEquals("Netherlands", text(main, R.id.text_location));
		ImageView dashboardFlag = (ImageView) main.findViewById(R.id.image_flag);
		assertEquals(R.drawable.flag_netherlands, shadowOf(dashboardFlag.getDrawable()).getCreatedFromResId());

		turnOn(main);
		assertTrue(engineConfig().contains("remote nl.myvpn.example"));
		click(main, R.id.view_change_location);
		ListView again = listOf(main, R.id.list_server, 4);
		again.performItemClick(row(again, 1), 1, 0);
		// Changing location while connected asks for confirmation first, instead of going straight
		// back as the first pick did.
		assertEquals(app.getString(R.string.confirm_change_location), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the reconnect", () -> body(main) instanceof DashboardFragment
				&& "ON".equals(text(main, R.id.text_encryption_mode)) && engineConfig().contains("remote de.myvpn.example"));
		assertEquals("Germany", text(main, R.id.text_location));
		// EXITING shows that the old engine ended before the new config was used.
		assertTrue(states.contains("EXITING"));
	}

	@Test
	public void udpFromSettingsAsksForPort1194() throws Exception {
		Activity main = trialUserDashboard();
		openMenuItem(main, R.id.button_settings);
		assertTrue(body(main) instanceof SettingsFragment);
		click(main, R.id.udpRadioButton);
		// Picking UDP stores true as the VPN protocol preference and unchecks the TCP button.
		assertTrue(new AppPreferences(app).getVpnProtocol());
		assertFalse(((RadioButton) main.findViewById(R.id.tcpRadioButton)).isChecked());
		click(main, R.id.button_back);
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);

		turnOn(main);
		// Port 1194 is checked in the config fetched into the files directory, and the profile
		// built from it must carry UDP and the same port.
		String fetched = new String(Files.readAllBytes(new File(app.getFilesDir(), "myvpn.ovpn").toPath()), "UTF-8");
		assertTrue(fetched.contains("remote myvpn.example 1194"));
		VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("Bulgaria");
		assertTrue(profile.mUseUdp);
		assertEquals("1194", profile.mServerPort);
		assertTrue(states.contains("WAIT"));
	}

	@Test
	public void theApisErrorAndAConfigThatDoesNotParseStartNoTunnel() throws Exception {
		Activity main = trialUserDashboard();
		AppPreferences prefs = new AppPreferences(app);
		ServerInfo gone = prefs.getServerInfo();
		// Server id 99 makes the API answer "Unknown server."; after that alert, the turn button
		// must be enabled again and still read turn-on.
		gone.id = 99;
		prefs.setServerInfo(gone);
		click(main, R.id.button_turn);
		assertEquals("Unknown server.", alertMessage());
		assertTrue(main.findViewById(R.id.button_turn).isEnabled());
		assertEquals(app.getString(R.string.turn_on), text(main, R.id.button_turn));

		// parseJsonResult is private, so it is reached by reflection and called on the live
		// dashboard fragment. Its input opens a <ca> block that never closes, and the result must
		// be no started service and no engine state at all.
		Method parse = DashboardFragment.class.getDeclaredMethod("parseJsonResult", String.class);
		parse.setAccessible(true);
		parse.invoke(body(main), "client\nremote myvpn.example 110\n<ca>\nnever closed\n");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// states was cleared in installVpnService before the test, and no engine ran since, so it
		// must still be empty.
		assertTrue(states.isEmpty());
	}

	private static long clockThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void revisitsKeepOneClockAndANewDashboardReplacesTheOldListener() throws Exception {
		Activity main = trialUserDashboard();
		long clocks = clockThreads();
		for (int visit = 0; visit < 3; visit++) {
			click(main, R.id.view_my_account);
			click(main, R.id.button_back);
			assertTrue(body(main) instanceof DashboardFragment);
		}
		// After three revisits, the count must settle back to the level taken after the first
		// dashboard, so each replaced dashboard's timer has ended.
		waitUntil("one clock", () -> clockThreads() == clocks);

		click(main, R.id.view_my_account);
		click(main, R.id.button_renew);
		// The renew screen's own back button is taken from the body fragment's view, not from the
		// activity's header.
		body(main).getView().findViewById(R.id.button_back).performClick();
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);
		List<?> listeners = ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners");
		// After the renew round trip, exactly one DashboardFragment must remain among VpnStatus's
		// state listeners.
		assertEquals(1, listeners.stream().filter(l -> l instanceof DashboardFragment).count());
	}

	@Test
	public void authFailedLeavesTheFailedStateWithTurnOnUsable() throws Exception {
		Activity main = trialUserDashboard();
		AppPreferences prefs = new AppPreferences(app);
		UserInfo user = prefs.getUserInfo();
		// An empty password makes the engine's authentication fail.
		user.password = "";
		prefs.setUserInfo(user);
		click(main, R.id.button_turn);
		waitUntil("the failed state", () -> {
			// Consent is accepted inside the loop because the consent request appears only after
			// the looper has run the click's work.
			acceptVpnConsentIfAsked(main);
			return app.getString(R.string.you_fail_connect).equals(text(main, R.id.text_your_status));
		});
		assertEquals("OFF", text(main, R.id.text_encryption_mode));
		assertEquals(app.getString(R.string.turn_on), text(main, R.id.button_turn));
		assertTrue(main.findViewById(R.id.button_turn).isEnabled());
	}
}

package com.bg.myvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bg.myvpn.core.OpenVPNService;
import com.bg.myvpn.core.ProfileManager;
import com.bg.myvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the job tests: the API stand-in (started once, myvpn.host points at it), the phone's
 * part for OpenVPNService, and waiting for the app's background work.
 */
abstract class AppTestSupport {
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUpPhone() {
		installVpnService();
	}

	@After
	public void endTunnel() throws Exception {
		stopVpn();
	}

	static int apiPort;
	private static Process apiStub;
	private static int users;
	static ServiceController<OpenVPNService> vpnService;
	/** The engine states VpnStatus has handed on since installVpnService. */
	static final List<String> states = Collections.synchronizedList(new ArrayList<String>());

	static {
		startApiStub(0);
		System.setProperty("myvpn.host", "http://127.0.0.1:" + apiPort + "/");
	}

	static void startApiStub(int port) {
		try {
			apiStub = new ProcessBuilder("python3", "stubs/api_server.py", "--port", String.valueOf(port))
					.redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(apiStub.getInputStream())).readLine();
			apiPort = Integer.parseInt(line.replaceAll(".*:(\\d+)/$", "$1"));
		} catch (Exception e) {
			throw new IllegalStateException("API stand-in did not start", e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(apiStub::destroy));
	}

	static void stopApiStub() throws InterruptedException {
		apiStub.destroy();
		apiStub.waitFor();
	}

	static String newUserName() {
		return "user" + System.nanoTime() % 100000000 + "x" + (++users);
	}

	/**
	 * The phone's part: binds OpenVPNService to a Robolectric-built one; the engine is the stand-in.
	 * The VPN core's statics start afresh, as in a new app process.
	 */
	static void installVpnService() {
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		ReflectionHelpers.<List<?>>getStaticField(VpnStatus.class, "stateListeners").clear();
		states.clear();
		VpnStatus.addStateListener((state, message, resId, level) -> states.add(state));
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
		vpnService = Robolectric.buildService(OpenVPNService.class).create();
		Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(bind));
	}

	/**
	 * The phone's VPN consent dialog, accepted when the app asks; after it VpnService.prepare has
	 * nothing more to ask, as on a phone.
	 */
	static void acceptVpnConsentIfAsked(Activity activity) {
		if (shadowOf(activity).peekNextStartedActivityForResult() == null)
			return;
		Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ShadowVpnService.setPrepareResult(null);
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
	}

	/** Turns the VPN on from the dashboard and waits until it shows ON. */
	static void turnOn(Activity main) throws Exception {
		click(main, R.id.button_turn);
		waitUntil("connected", () -> {
			acceptVpnConsentIfAsked(main);
			return "ON".equals(text(main, R.id.text_encryption_mode));
		});
	}

	/** Picks an item of the header menu. */
	static void openMenuItem(Activity main, int id) {
		click(main, R.id.button_menu);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends a tunnel the test left running and waits for its engine to end. */
	static void stopVpn() throws Exception {
		if (vpnService.get().getManagement() == null || states.contains("NOPROCESS"))
			return;
		vpnService.get().getManagement().stopVPN();
		waitUntil("the engine to end", () -> states.contains("NOPROCESS"));
	}

	/** Runs the main looper, handing started services to OpenVPNService, until the condition holds. */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 15_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (vpnService != null) {
				Intent started;
				while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
					vpnService.withIntent(started).startCommand(0, 0);
			}
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Fragment body(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.view_body);
	}

	/** Waits for an alert and returns its message. */
	static String alertMessage() throws Exception {
		waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Waits until the list shows count rows and returns it. */
	static ListView listOf(Activity activity, int id, int count) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		waitUntil("a list of " + count, () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Signs a new user up from LoginActivity and returns the MainActivity that sign-up opens. */
	static Activity signUpNewUser(String userName, String password) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.button_register);
		type(login, R.id.edit_email, userName + "@mail.example");
		type(login, R.id.edit_username, userName);
		type(login, R.id.edit_password, password);
		click(login, R.id.button_register);
		waitUntil("sign-up", login::isFinishing);
		Intent main = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Signs in from LoginActivity and returns the MainActivity that sign-in opens. */
	static Activity signIn(String userName, String password, boolean remember) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, userName);
		type(login, R.id.edit_password, password);
		((ToggleButton) login.findViewById(R.id.check_remember)).setChecked(remember);
		click(login, R.id.button_login);
		waitUntil("sign-in", login::isFinishing);
		Intent main = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** A new trial user from sign-up, who takes the trial plan and lands on the dashboard. */
	static Activity trialUserDashboard() throws Exception {
		Activity main = signUpNewUser(newUserName(), "secret");
		ListView plans = listOf(main, R.id.list_subscription, 4);
		plans.performItemClick(row(plans, 0), 0, 0);
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);
		return main;
	}
}

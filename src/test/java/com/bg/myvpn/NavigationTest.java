/*
 * Each test signs in or signs up through the AppTestSupport helpers, drives MainActivity with
 * clicks and back presses, and checks the body fragment, the header title and the intents the app
 * starts. The protected-apps test first seeds the shadow package manager and activity manager with
 * packages and running tasks. It then compares the rows the screen builds against that setup, both
 * before the VPN is on and after.
 */
package com.bg.myvpn;

import static com.bg.myvpn.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The header menu, protected apps, share, back navigation and the launch extras. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {
	/**
	 * The header menu swaps the body fragment and the title; sign-out starts LoginActivity and
	 * finishes MainActivity.
	 */
	@Test
	public void headerMenuOpensApplicationsSettingsAndSignsOut() throws Exception {
		Activity main = signIn("alice", "alice123", false);
		openMenuItem(main, R.id.button_applications);
		assertTrue(body(main) instanceof ProtectAppFragment);
		assertEquals("Protected Application", text(main, R.id.text_title));
		openMenuItem(main, R.id.button_settings);
		assertTrue(body(main) instanceof SettingsFragment);
		assertEquals("Settings", text(main, R.id.text_title));
		openMenuItem(main, R.id.button_signout);
		// getNextStartedActivity removes the intent from the application's queue of started
		// activities.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/**
	 * Registers a package with the given label, flags and requested permissions. It also sets a
	 * ColorDrawable icon coloured from the label's hash, so each package has its own icon for
	 * protectedApps to compare against.
	 */
	private void install(String packageName, String label, int flags, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(label.hashCode()));
	}

	/**
	 * Opens the protected-apps screen and returns the row names in adapter order. For each row it
	 * checks the icon against the one registered for "com.example." plus the lower-cased name, for
	 * example "Chat" against com.example.chat. So every name shown must match its package that
	 * way, and every checkbox must equal checked.
	 */
	private List<String> protectedApps(Activity main, boolean checked) throws Exception {
		openMenuItem(main, R.id.button_applications);
		ListView list = (ListView) main.findViewById(R.id.list_running_task);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			names.add(((TextView) row.findViewById(R.id.text_name)).getText().toString());
			assertEquals(app.getPackageManager().getApplicationIcon("com.example." + names.get(i).toLowerCase()),
					((ImageView) row.findViewById(R.id.image_icon)).getDrawable());
			assertEquals(checked, ((CheckBox) row.findViewById(R.id.check_protect)).isChecked());
		}
		return names;
	}

	@Test
	public void protectedAppsListNetworkAppsCheckedWhileConnected() throws Exception {
		// Four packages: Chat and Maps ask for network permissions, Notes asks only for CAMERA,
		// and System asks for INTERNET but carries FLAG_SYSTEM. All four are then listed as
		// running tasks.
		install("com.example.chat", "Chat", 0, "android.permission.INTERNET");
		install("com.example.maps", "Maps", 0, "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_FINE_LOCATION");
		install("com.example.notes", "Notes", 0, "android.permission.CAMERA");
		install("com.example.settings", "System", ApplicationInfo.FLAG_SYSTEM, "android.permission.INTERNET");
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String name : new String[] { "chat", "notes", "settings", "maps" }) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName("com.example." + name, "com.example." + name + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);

		Activity main = trialUserDashboard();
		// Only Chat and Maps are expected, so Notes and System are left out despite both being
		// running tasks.
		assertEquals(List.of("Chat", "Maps"), protectedApps(main, false));
		// Back leaves the protected-apps screen, because turnOn clicks the dashboard's button.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		turnOn(main);
		assertEquals(List.of("Chat", "Maps"), protectedApps(main, true));
	}

	/**
	 * Share must start a chooser whose wrapped EXTRA_INTENT is a plain-text ACTION_SEND carrying
	 * the fixed share text.
	 */
	@Test
	public void shareOpensAChooserForTheShareText() throws Exception {
		Activity main = signIn("alice", "alice123", false);
		click(main, R.id.view_share_friends);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Using MyVPN app on Android! Get it at https://www.vpnprovider.example/mobileapp",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * On the dashboard the header back button is hidden. System back pops My Account, and at the
	 * dashboard it neither finishes nor starts anything. The header back button pops the same way,
	 * but at the dashboard it signs out to LoginActivity.
	 */
	@Test
	public void backPopsTheStackAndTheHeaderBackLeavesForSignIn() throws Exception {
		Activity main = signIn("alice", "alice123", false);
		assertEquals("Dashboard", text(main, R.id.text_title));
		assertEquals(View.GONE, main.findViewById(R.id.button_back).getVisibility());
		click(main, R.id.view_my_account);
		assertEquals("My Account", text(main, R.id.text_title));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_back).getVisibility());

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(body(main) instanceof DashboardFragment);
		main.onBackPressed();
		// This is the second system back press, now at the dashboard: the activity must stay and
		// no activity may be started.
		assertFalse(main.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		click(main, R.id.view_my_account);
		click(main, R.id.button_back);
		assertTrue(body(main) instanceof DashboardFragment);
		click(main, R.id.button_back);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/**
	 * Signing in first leaves the app signed in; the MainActivity instances after it are built
	 * directly. An is_register extra gives the four-plan list, is_renew gives three plans, and no
	 * extra gives the dashboard.
	 */
	@Test
	public void launchExtrasPickTheFirstScreen() throws Exception {
		signIn("alice", "alice123", false);
		Activity register = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("is_register", true)).setup().get();
		listOf(register, R.id.list_subscription, 4);
		Activity renew = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("is_renew", true)).setup().get();
		listOf(renew, R.id.list_subscription, 3);
		Activity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(body(plain) instanceof DashboardFragment);
	}
}

/*
 * Robolectric tests that drive the real screens: sign-up, sign-in with and without remembering,
 * the plan list and its actions, the account screen, SMS payment and the error paths. Each test
 * builds activities, types and clicks through AppTestSupport helpers, and waits for background
 * replies with waitUntil. API answers come from a local server on apiPort, which stopApiStub and
 * startApiStub control.
 */
package com.bg.myvpn;

import static com.bg.myvpn.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bg.myvpn.beans.UserInfo;
import com.bg.myvpn.net.RESTfulService;
import com.bg.myvpn.utils.AppConstants;
import com.bg.myvpn.utils.AppPreferences;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, plans, sign-in, the account screens and their errors, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {
	@Test
	public void signUpPrefillsEmailSavesTheAccountAndOpensThePlans() throws Exception {
		// Of the two device accounts, only the second has an email address as its name, and that
		// address is what the email field must show.
		shadowOf(AccountManager.get(app)).addAccount(new Account("Phone owner", "com.example.phone"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@mail.example", "com.example.mail"));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This first register click only switches to the sign-up form, which is when the email
		// field gets filled in.
		click(login, R.id.button_register);
		assertEquals("owner@mail.example", text(login, R.id.edit_email));

		String name = newUserName();
		type(login, R.id.edit_username, name);
		type(login, R.id.edit_password, "secret");
		click(login, R.id.button_register);
		// Sign-up replies in the background; the login activity finishes once the account is saved
		// and the main screen is started.
		waitUntil("sign-up", login::isFinishing);
		// The started intent is reused to build MainActivity, so what it carries decides that the
		// plans open first.
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		UserInfo user = new AppPreferences(app).getUserInfo();
		assertEquals(name, user.userName);
		assertEquals("owner@mail.example", user.email);
		assertEquals("active", user.status);
		assertEquals("free", user.plancode);

		Activity plans = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue(body(plans) instanceof SubscriptionFragment);
		// Four plan rows appear for a new account, against three for the expired account below,
		// where no trial plan is offered.
		listOf(plans, R.id.list_subscription, 4);
	}

	@Test
	public void plansShowIconsByKindAndOpenTheLinkOrTheDashboard() throws Exception {
		Activity main = signUpNewUser(newUserName(), "secret");
		ListView plans = listOf(main, R.id.list_subscription, 4);
		// The first three rows must show these three icon drawables in this order, each chosen by
		// the kind of plan in that row.
		int[] icons = { R.drawable.subscription_active, R.drawable.subscription_sms, R.drawable.subscription_paypal };
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) row(plans, i).findViewById(R.id.image_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		// Row 2 has a payment link, so clicking it opens that link with ACTION_VIEW.
		plans.performItemClick(row(plans, 2), 2, 0);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://pay.myvpn.example/plan/1m", browser.getDataString());

		// Clicking row 0, whose icon marks it as active, goes to the dashboard instead of a link.
		plans.performItemClick(row(plans, 0), 0, 0);
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);
	}

	@Test
	public void signInOpensTheDashboardAndRememberFillsTheNextStart() throws Exception {
		// Signing in with remember set; the dashboard must then show the user name, the valid-to
		// date as day.month.year, and the location.
		Activity main = signIn("alice", "alice123", true);
		assertEquals("alice", new AppPreferences(app).getUserInfo().userName);
		assertTrue(body(main) instanceof DashboardFragment);
		assertEquals("alice", text(main, R.id.text_user_name));
		assertEquals("31.01.2024", text(main, R.id.text_user_validto));
		assertEquals("Bulgaria", text(main, R.id.text_location));

		// A fresh login screen must come back with both fields and the remember toggle filled in
		// from the remembered sign-in.
		Activity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice", text(next, R.id.edit_username));
		assertEquals("alice123", text(next, R.id.edit_password));
		assertTrue(((ToggleButton) next.findViewById(R.id.check_remember)).isChecked());

		// Signing in again without remember must clear what the first sign-in saved.
		signIn("alice", "alice123", false);
		Activity forgotten = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", text(forgotten, R.id.edit_username));
		assertEquals("", text(forgotten, R.id.edit_password));
	}

	@Test
	public void expiredAccountRenewsThroughThePlansWithoutTheFreeOne() throws Exception {
		// This account's plan has run out, so the dashboard offers Renew in place of connecting,
		// and the toggle is disabled.
		Activity main = signIn("alice", "alice123", false);
		assertEquals(app.getString(R.string.subscription_expired), text(main, R.id.text_your_status));
		assertEquals("Renew", text(main, R.id.button_turn));
		assertFalse(main.findViewById(R.id.button_check_turn).isEnabled());

		click(main, R.id.button_turn);
		assertTrue(body(main) instanceof SubscriptionFragment);
		ListView plans = listOf(main, R.id.list_subscription, 3);
		// None of the renewal rows may be a trial plan.
		for (int i = 0; i < 3; i++)
			assertFalse(((TextView) row(plans, i).findViewById(R.id.text_name)).getText().toString().contains("trial"));

		// The back button inside the plans fragment returns to the dashboard rather than closing
		// the activity.
		body(main).getView().findViewById(R.id.button_back).performClick();
		waitUntil("the dashboard", () -> body(main) instanceof DashboardFragment);
	}

	@Test
	public void myAccountShowsTheProfileAndRenews() throws Exception {
		Activity main = signIn("alice", "alice123", false);
		// The account screen shows the stored profile fields, including an inactive status next to
		// the same valid-to date the dashboard shows.
		click(main, R.id.view_my_account);
		assertTrue(body(main) instanceof MyAccountFragment);
		assertEquals("alice", text(main, R.id.text_username));
		assertEquals("alice@mail.example", text(main, R.id.text_email));
		assertEquals("1 month", text(main, R.id.text_subscription));
		assertEquals("inactive", text(main, R.id.text_status));
		assertEquals("31.01.2024", text(main, R.id.text_validto));

		// Renew here leads to the same three-row plan list as Renew on the dashboard.
		click(main, R.id.button_renew);
		assertTrue(body(main) instanceof SubscriptionFragment);
		listOf(main, R.id.list_subscription, 3);
	}

	@Test
	public void forgotPasswordOpensTheBrowser() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Forgot password opens a web page with ACTION_VIEW.
		click(login, R.id.button_forget);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.tunnelservice.example/forgotpass", browser.getDataString());
	}

	@Test
	public void smsPlanSendsTheUserNameBySms() throws Exception {
		// Subscription id 1 is made the default, so the message must go through the manager for
		// that id, the API 22 path of CompatibilitySmsManager.
		ShadowSmsManager.setDefaultSmsSubscriptionId(1);
		Activity main = signIn("alice", "alice123", false);
		// For this expired account, Renew puts the plans fragment in view_body; sendSMS is then
		// called on it directly with the number.
		click(main, R.id.button_turn);
		((SubscriptionFragment) body(main)).sendSMS("1234");
		// The text must be vpn followed by the user name; joining the parts makes the check hold
		// however the text was split.
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
				.getLastSentMultipartTextMessageParams();
		assertEquals("1234", sms.getDestinationAddress());
		assertEquals("vpn alice", String.join("", sms.getParts()));
	}

	@Test
	public void emptyFieldsGiveTheirToasts() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each click reports only the first empty field, checking the user name before the
		// password.
		click(login, R.id.button_login);
		assertEquals("Please input user name.", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_username, "alice");
		click(login, R.id.button_login);
		assertEquals("Please input password.", ShadowToast.getTextOfLatestToast());

		// The first click opens the sign-up form; its checks then report email, user name and
		// password, in that order.
		click(login, R.id.button_register);
		click(login, R.id.button_register);
		assertEquals("Please input your email address.", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_email, "a@mail.example");
		click(login, R.id.button_register);
		assertEquals("Please input user name.", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_username, "someone");
		click(login, R.id.button_register);
		assertEquals("Please input password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRefusalsShowTheServersMessage() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "wrong");
		click(login, R.id.button_login);
		// A refused sign-in shows the server's own message in an alert.
		assertEquals("Wrong user name or password.", alertMessage());

		click(login, R.id.button_register);
		type(login, R.id.edit_email, "a@mail.example");
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "secret");
		// A taken user name is refused the same way, and the login screen stays open.
		click(login, R.id.button_register);
		assertEquals("User name is already taken.", alertMessage());
		assertFalse(login.isFinishing());
	}

	@Test
	public void noNetworkAndABusyServerGiveTheirAlerts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, RESTfulService returns NO_INTERNET before connecting, which the
		// screen shows as the no_internet alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "alice123");
		click(login, R.id.button_login);
		assertEquals(app.getString(R.string.no_internet), alertMessage());
	}

	@Test
	public void aServerThatIsDownOrAnswersOtherThan200IsBusy() throws Exception {
		// An unknown path on the running API answers with a status other than 200, which
		// sendHttpRequestbyPost reports as SERVER_BUSY.
		assertEquals(AppConstants.SERVER_BUSY, RESTfulService.sendHttpRequestbyPost(app,
				"http://127.0.0.1:" + apiPort + "/noSuchEndpoint", new ArrayList<NameValuePair>()));

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, "alice");
		type(login, R.id.edit_password, "alice123");
		// With the API stopped, the connection fails with an IOException, which is also reported
		// as busy.
		stopApiStub();
		try {
			click(login, R.id.button_login);
			assertEquals(app.getString(R.string.server_busy), alertMessage());
		} finally {
			// Restarted on the same port in finally, so later tests find the API even if the
			// assertion fails.
			startApiStub(apiPort);
		}
	}
}

/*
 * Robolectric tests for the Settings screen and for what hangs off it: push subscriptions and
 * notifications, logout and signing in again, donation, the new-region form, the first pages and
 * the status widget. Most tests sign an account in with signIn, which gives a Home. openSettings
 * taps the drawer entry and builds the Settings activity from the intent Home started. open and
 * click then tap rows the way a user would. StandInServer.fail makes an endpoint fail, so it is
 * called before the screen whose request should fail is opened. push delivers a broadcast carrying
 * the same extras a push would carry.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.PushService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import bill.MainActivity;
import helper.Settings;
import helper.SettingsMain;
import pages.Information;
import pages.StartLL;
import pages.Weather;
import standin.StandInServer;
import widgets.StatusWidget;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsShowTheAccountAndTheKey() {
		final Settings s = openSettings(signIn("hanna@example.com"));
		// The key summary is filled in after a server reply, so the test waits for it instead of
		// reading it once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "HAN842".equals(summary(s, "newuserkey"));
			}
		});
		assertEquals("{elev8}", summary(s, "urechte"));
		assertEquals("HH", summary(s, "hometurf"));
		assertEquals("v 1.0 BETA", summary(s, "status"));
		assertEquals("Konto: hanna@example.com", summary(s, "logout"));
		assertEquals("deaktiviert", summary(s, "sshots"));
		// The screenshots summary reads "deaktiviert", and the matching FLAG_SECURE bit is checked
		// by masking the window flags.
		assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		// The section is expected to have an empty title and no children.
		assertEmptied(s, "modprefs", "");
		assertEquals(1, ((PreferenceCategory) s.findPreference("pushcats")).getPreferenceCount());
	}

	@Test
	public void settingsTellWhenTheKeyCannotBeLoaded() {
		Home home = signIn("hanna@example.com");
		// This has to come before openSettings, because opening the screen is what requests the
		// key.
		StandInServer.fail("3_getkey.php");
		final Settings s = openSettings(home);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Fehler beim laden des Keys".equals(summary(s, "newuserkey"));
			}
		});
	}

	@Test
	public void leavingTheSettingsDisconnectsTheirClient() throws Exception {
		Home home = signIn("hugo@example.com");
		find(home.findViewById(R.id.left_drawer), "Einstellungen").performClick();
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		// The client is read from the private field by reflection. It must be connected after
		// setup and idle, and disconnected once the lifecycle has run through destroy.
		Field f = Settings.class.getDeclaredField("mGoogleApiClient");
		f.setAccessible(true);
		GoogleApiClient client = (GoogleApiClient) f.get(c.get());
		assertTrue(client.isConnected());
		// Pause, stop and destroy are called in the order the platform uses when an activity is
		// left.
		c.pause().stop().destroy();
		assertFalse(client.isConnected());
	}

	@Test
	public void lowLevelSettingsEmptyTheSectionsAndDropTheKey() {
		Settings s = openSettings(signIn("mia@example.com"));
		assertEquals("LowLevel", summary(s, "urechte"));
		assertEmptied(s, "farmcat", "Farmeinstellungen nicht verfügbar");
		assertEmptied(s, "pushcats", "Pusheinstellungen nicht verfügbar");
		assertEmptied(s, "turfcat", "Regioneinstellungen nicht verfügbar");
		assertEmptied(s, "tosext", "");
		assertEquals(0, ((PreferenceCategory) s.findPreference("secure")).getPreferenceCount());
	}

	@Test
	public void pushTogglesSubscribeTheirChannels() {
		Home home = signIn("moritz@example.com");
		SignInTest.farmTitles(home); // the farm list stores the favourites (myfavs)
		Settings s = openSettings(home);
		// The plain "news" channel is subscribed before any toggle has been touched.
		assertTrue(PushService.getSubscriptions(s).contains("news"));
		ListView push = open(s, "pushcat");
		// Each key is clicked once, which flips its checkbox and with it the channel subscription.
		for (String key : new String[] { "pushnews", "farmis8", "favis8", "favis7", "alarm", "farmalarm" }) {
			click(push, s.findPreference(key));
		}
		// turfnews is a row of the top-level list, and requestion sits inside the admintask
		// screen, so each is clicked through its own list.
		click(s.getListView(), s.findPreference("turfnews"));
		click(open(s, "admintask"), s.findPreference("requestion"));
		// This is an exact set comparison. After the toggles, the plain "news" channel is gone and
		// the seven listed channels are the only subscriptions.
		assertEquals(new HashSet<String>(Arrays.asList("id1_news", "id1_farml8", "f8_1", "f7_1", "id1_alarml8",
				"id1_farmalarml8", "id1_request")), PushService.getSubscriptions(s));
		// Toggling favis8 and pushnews a second time drops f8_1 and brings the plain "news"
		// channel back.
		click(push, s.findPreference("favis8"));
		click(push, s.findPreference("pushnews"));
		Set<String> now = PushService.getSubscriptions(s);
		assertFalse(now.contains("f8_1"));
		assertTrue(now.contains("news"));
	}

	@Test
	public void farmAlarmIsOnlyForRegionOne() {
		Settings s = openSettings(signIn("bernd@example.com"));
		assertEquals("HB", summary(s, "hometurf"));
		CheckBoxPreference farmalarm = (CheckBoxPreference) s.findPreference("farmalarm");
		// For the HB region the farm alarm row is disabled, so the click below leaves it unchecked
		// and no farm alarm channel is subscribed.
		assertFalse(farmalarm.isEnabled());
		click(open(s, "pushcat"), farmalarm);
		assertFalse(farmalarm.isChecked());
		assertFalse(PushService.getSubscriptions(s).contains("id3_farmalarml8"));
	}

	@Test
	public void logoutClearsTheProfileAndTheSignInChoosesTheAccountAgain() {
		final Settings s = openSettings(signIn("hugo@example.com"));
		click(s.getListView(), s.findPreference("logout"));
		// Logout starts the next activity after a delay, so the intent is awaited rather than read
		// at once.
		Intent next = waitFor(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(s).getNextStartedActivity();
			}
		});
		assertEquals(GooglePlus.class.getName(), next.getComponent().getClassName());
		assertTrue(s.isFinishing());
		// Logout removes the stored rights and the stored gid.
		assertNull(PreferenceManager.getDefaultSharedPreferences(s).getString("rechte", null));
		assertNull(PreferenceManager.getDefaultSharedPreferences(s).getString("gid", null));
		final GooglePlus g = Robolectric.buildActivity(GooglePlus.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(g.getWindow().getDecorView(), R.id.loginstatus).equals("Bitte das Google-Konto für die Anmeldung wählen.");
			}
		});
		// GooglePlus starts nothing by itself after logout; it waits for the user to choose an
		// account.
		assertNull(shadowOf(g).getNextStartedActivity());

		g.findViewById(R.id.chooseaccount).performClick();
		Intent chooser = shadowOf(g).getNextStartedActivity();
		// Only the component is compared, against the platform chooser intent restricted to
		// "com.google" accounts.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null)
				.getComponent(), chooser.getComponent());
		// This acts as the chooser returning the same account, which continues the sign-in.
		shadowOf(g).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, "hugo@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		Intent home = waitFor(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(g).getNextStartedActivity();
			}
		});
		ListView drawer = (ListView) Robolectric.buildActivity(Home.class, home).setup().get().findViewById(R.id.list_slidermenu);
		// The account is signed in again with its earlier rights, so its drawer shows the HL
		// entries.
		assertEquals(Arrays.asList(g.getResources().getStringArray(R.array.nav_default_HL)), drawerTitles(drawer));
	}

	@Test
	public void donationTellsThatNoneWasMade() {
		Settings s = openSettings(signIn("mia@example.com"));
		click(s.getListView(), s.findPreference("donation"));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity d = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// InAppBilling reports every product as not bought, so the status starts with "Keine
		// Spende getätigt".
		assertEquals("Keine Spende getätigt", text(d.getWindow().getDecorView(), R.id.spendestatus));
		d.findViewById(R.id.spenden).performClick();
		// The purchase listener hears MESSAGE_UNAVAILABLE at once, and that message is appended on
		// a new line.
		assertEquals("Keine Spende getätigt\nAbrechnung nicht verfügbar",
				text(d.getWindow().getDecorView(), R.id.spendestatus));
	}

	@Test
	public void settingsMainShowsTheStoredPushFlags() {
		Settings s = openSettings(signIn("hanna@example.com"));
		ListView push = open(s, "pushcat");
		click(push, s.findPreference("alarm"));
		click(push, s.findPreference("farmalarm"));
		SettingsMain m = Robolectric.buildActivity(SettingsMain.class).setup().get();
		// farmfavset, pushnews, turfnews, favis8, favis7, farmis8, requestion, alarm, farmalarm, prefNotification
		String f = "\n Send report:false", t = "\n Send report:true";
		// Ten segments are expected, one per flag in the listed order. The second (pushnews, on
		// since sign-in) is true, and so are the eighth and ninth (alarm and farmalarm, just
		// clicked). All the others are false.
		assertEquals(f + t + f + f + f + f + f + t + t + f, text(m.getWindow().getDecorView(), R.id.textUserSettings));
	}

	@Test
	public void newTurfChecksTheNameAndSends() {
		NewTurf n = Robolectric.buildActivity(NewTurf.class).setup().get();
		EditText name = (EditText) n.findViewById(R.id.newturfname);
		name.setText("ab");
		// A two-character name, an empty name and "Kiel" are tried in turn. Each error message
		// replaces the one before, and a valid name clears it.
		assertEquals("Name der Region ungültig", name.getError().toString());
		name.setText("");
		assertEquals("Regionname darf nicht leer sein.", name.getError().toString());
		name.setText("Kiel");
		assertNull(name.getError());
		n.findViewById(R.id.newturfsenden).performClick();
		// The toast echoes the name followed by an Ingame value of false.
		assertEquals("Kiel Ingame: false", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newTurfOpensOnAnActionBarWithoutTheTitleView() {
		ActivityController<NewTurf> c = Robolectric.buildActivity(NewTurf.class);
		c.get().setTheme(android.R.style.Theme_Material_Light_DarkActionBar); // its title is no action_bar_title
		NewTurf n = c.setup().get();
		// Setup must still succeed and set the title when the theme is set before setup.
		assertEquals("3lev8 - Neue Region", n.getActionBar().getTitle());
	}

	@Test
	public void startLLLoadsTheTurfMapAndInformationShowsItsPage() throws Exception {
		Home home = signIn("lars@example.com");
		StartLL start = (StartLL) SignInTest.container(home);
		final WebView web = (WebView) start.getView().findViewById(R.id.webView1);
		// The map URL is loaded after the turf URL request returns, so the test waits for the last
		// URL the WebView loaded.
		assertEquals("http://api.example/turf/hh.html", waitFor(new Callable<String>() {
			public String call() {
				return shadowOf(web).getLastLoadedUrl();
			}
		}));
		// While the map is shown, the scroll area is hidden.
		assertEquals(View.GONE, start.getView().findViewById(R.id.mainscroll).getVisibility());
		// The drawer entry at index 2 leads to the Information page.
		openFromDrawer(home, 2);
		Information info = (Information) SignInTest.container(home);
		assertTrue(texts(info.getView()).get(0).startsWith("3lev8 hilft Agenten einer Region"));
	}

	@Test
	public void startLLShowsTheNewRegionPanelForAnUnsupportedRegion() {
		StartLL start = (StartLL) SignInTest.container(signIn("tim@example.com"));
		// For a region without a map, the new-region panel is shown and the WebView never loads a
		// URL.
		assertEquals(View.VISIBLE, start.getView().findViewById(R.id.newturf).getVisibility());
		assertNull(shadowOf((WebView) start.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void startLLLoadsNoPageWhenTheTurfUrlFails() throws Exception {
		// This is set before sign-in, because StartLL asks for the turf URL as soon as it appears.
		StandInServer.fail("3_getturfurl.php");
		StartLL start = (StartLL) SignInTest.container(signIn("lars@example.com"));
		done(start, "turftask");
		assertNull(shadowOf((WebView) start.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void pushesShowTheirNotificationsAndTheAlarmOpensTheAlarmPage() throws Exception {
		signIn("hanna@example.com");
		// The two alarms share notification 501, and both ALARMPUSH payloads in this test have no
		// alarmid.
		push("px.achter.ALARMPUSH", "Rathaus Hamburg", "12:00", null);
		push("px.achter.ALARMPUSH", "8er ALARM: Rote Flora", "14:30", null);
		// The farm alarm's notification id is taken from its alarmid, here 3.
		push("px.achter.FARMALARMPUSH", "Jungfernstieg", "16:00", "3");
		push("px.achter.NEWSPUSH", "Neuigkeit", "17:00", null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alarm = shadowOf(nm).getNotification(501);
		assertEquals("8er ALARM: Rote Flora", alarm.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("aktuelle 8er (Alarm)", alarm.extras.getString(Notification.EXTRA_TITLE_BIG));
		// The lines list the newest alarm first, with the "8er ALARM: " prefix dropped from the
		// title. Both spellings of the separator are asserted exactly as the app writes them.
		assertEquals(Arrays.asList("Rote Flora-->14:30", "Rathaus Hamburg--> 12:00"),
				Arrays.asList(alarm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("#Region: 14:30     | gesamt Alarmmeldungen -->", alarm.extras.getString(Notification.EXTRA_SUB_TEXT));
		Notification farm = shadowOf(nm).getNotification(3);
		assertEquals("Jungfernstieg", farm.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("#Region: 16:00", farm.extras.getString(Notification.EXTRA_SUB_TEXT));
		Notification news = shadowOf(nm).getNotification(1007);
		assertEquals("Text Neuigkeit\n Push von: Moritz", news.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("#Zeit: 17:00", news.extras.getString(Notification.EXTRA_SUB_TEXT));

		// The alarm's content intent opens Home on the Weather page.
		alarm.contentIntent.send();
		Home home = Robolectric.buildActivity(Home.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(SignInTest.container(home) instanceof Weather);
	}

	@Test
	public void dismissingAFarmAlarmStartsItsCountAgain() throws Exception {
		signIn("hanna@example.com");
		push("px.achter.FARMALARMPUSH", "Jungfernstieg", "16:00", "3");
		push("px.achter.FARMALARMPUSH", "Stadtpark", "18:00", "4");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the delete intent acts as the user dismissing notification 4. The toast then
		// reports that id.
		shadowOf(nm).getNotification(4).deleteIntent.send();
		idle();
		assertEquals("ID2: 4", ShadowToast.getTextOfLatestToast());
		push("px.achter.FARMALARMPUSH", "Rathausmarkt", "20:00", "5");
		// After the dismissal, the next farm alarm's count starts again at 1.
		assertEquals(1, shadowOf(nm).getNotification(5).number);
	}

	@Test
	public void dismissingTheAlarmNotificationStartsANewList() throws Exception {
		signIn("hanna@example.com");
		push("px.achter.ALARMPUSH", "Rathaus Hamburg", "12:00", null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Dismissing notification 501 clears the collected alarms, so the next alarm shows a
		// single line and no total in its subtext.
		shadowOf(nm).getNotification(501).deleteIntent.send();
		idle();
		push("px.achter.ALARMPUSH", "Rote Flora", "14:30", null);
		Notification alarm = shadowOf(nm).getNotification(501);
		assertEquals(Arrays.asList("Rote Flora--> 14:30"),
				Arrays.asList(alarm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("#Region: 14:30", alarm.extras.getString(Notification.EXTRA_SUB_TEXT));
	}

	@Test
	public void widgetShowsTheCountsAndItsButtonFetchesAgain() {
		signIn("hanna@example.com");
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(StatusWidget.class, R.layout.widget_base);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The time field shows HH:MM once the widget's first fetch has finished.
				return text(widgets.getViewFor(id), R.id.time).matches("\\d\\d:\\d\\d");
			}
		});
		assertEquals("2", text(widgets.getViewFor(id), R.id.countres));
		assertEquals("2", text(widgets.getViewFor(id), R.id.countenl));
		((TextView) widgets.getViewFor(id).findViewById(R.id.countres)).setText("alt");
		widgets.getViewFor(id).findViewById(R.id.wetterupdate).performClick();
		counted(widgets, id, "2");
	}

	@Test
	public void widgetFetchesAgainWhenTheDeviceIsUnlocked() {
		signIn("hanna@example.com");
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(StatusWidget.class, R.layout.widget_base);
		counted(widgets, id, "2");
		((TextView) widgets.getViewFor(id).findViewById(R.id.countres)).setText("alt");
		// onReceive is called directly with the unlock broadcast, because the widget refetches on
		// it.
		new StatusWidget().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		counted(widgets, id, "2");
	}

	@Test
	public void widgetTellsNotAllowedWithoutTos() {
		signIn("mia@example.com");
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(StatusWidget.class, R.layout.widget_base);
		counted(widgets, id, "not allowed");
		// Without accepted terms, the first two fields read "not allowed" and the next two read
		// "-".
		assertEquals(Arrays.asList("not allowed", "not allowed", "-", "-"), texts(widgets.getViewFor(id)).subList(0, 4));
	}

	/** Waits until the placed widget shows the count in its Res field. */
	static void counted(final ShadowAppWidgetManager widgets, final int id, final String count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(widgets.getViewFor(id), R.id.countres).equals(count);
			}
		});
	}

	/** Delivers a push as the push service did: a broadcast of its action with com.parse.Data. */
	void push(String action, String titel, String datum, String alarmid) throws Exception {
		// The payload carries the fields the push receivers read. The text is the title with "Text
		// " in front, and zusatz appears as "Push von:" in the news notification.
		JSONObject data = new JSONObject().put("thetext", "Text " + titel).put("titel", titel).put("datum", datum)
				.put("art", "1").put("zusatz", "Moritz");
		// Only farm alarms pass an alarmid, which then becomes their notification id.
		if (alarmid != null) {
			data.put("alarmid", alarmid);
		}
		// The data is sent as a JSON string under com.parse.Data, with the channel set to "news"
		// for every action.
		app.sendBroadcast(new Intent(action).putExtra("com.parse.Channel", "news").putExtra("com.parse.Data",
				data.toString()));
		// idle lets the receivers build their notifications before the caller asserts on them.
		idle();
	}

	static String summary(Settings s, String key) {
		CharSequence c = s.findPreference(key).getSummary();
		// A preference without a summary gives null here instead of throwing.
		return c == null ? null : c.toString();
	}

	static void assertEmptied(Settings s, String key, String title) {
		PreferenceCategory c = (PreferenceCategory) s.findPreference(key);
		// An emptied section may keep an empty title, as modprefs and tosext do, so "" is a valid
		// expectation.
		assertEquals(title, c.getTitle().toString());
		assertEquals(0, c.getPreferenceCount());
	}

	/** Taps the Settings entry in Home's drawer and opens the screen that it starts. */
	static Settings openSettings(Home home) {
		find(home.findViewById(R.id.left_drawer), "Einstellungen").performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// This checks that the drawer entry really started Settings before the activity is built
		// from its intent.
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		Settings s = Robolectric.buildActivity(Settings.class, next).setup().get();
		// Settings loads data when it is created, and idle lets that work run before the caller
		// reads summaries.
		idle();
		return s;
	}

	/** Taps a nested screen's row and gives the list of the dialog it opens. */
	static ListView open(Settings s, String key) {
		PreferenceScreen screen = (PreferenceScreen) s.findPreference(key);
		click(s.getListView(), screen);
		// A nested PreferenceScreen shows its rows in a dialog, so its list is taken from the
		// dialog's content, not from the activity.
		return (ListView) screen.getDialog().findViewById(android.R.id.list);
	}

	/** Taps the row of the preference in the list, as a user would. */
	static void click(ListView list, Preference pref) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are matched by identity, so the preference must be the very object the list
			// shows.
			if (a.getItem(i) == pref) {
				// A fresh row view is built and clicked through the ListView, so the same
				// item-click path runs as for a real tap.
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				idle();
				return;
			}
		}
		// A preference that lives in another screen's list fails here instead of being clicked
		// silently.
		throw new AssertionError("not listed: " + pref.getKey());
	}


	/**
	 * Searches the view tree depth first and returns the first TextView whose text equals the
	 * given text exactly, or null when there is none.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

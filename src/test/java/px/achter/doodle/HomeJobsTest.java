/*
 * Checks what Home does besides the farm list. This covers the drawer entries that an account's
 * rights and region give, switching pages and going back, the moderator and admin badges, and the
 * player search with its profile dialog. It also covers the action bar title, opening from an
 * Intel link and starting the upload activity. Each test signs in an account and inspects Home's
 * views, menu, started intents and toasts, waiting with waitFor where work finishes later. Two
 * static Start fields are reset before each test, and the helpers at the end read the drawer
 * titles, the current page and the badge counts.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import groups.UploadToServer;

import pages.AddFarm;
import pages.Information;
import pages.Map;
import pages.Map_8;
import pages.Start;
import pages.UserRequest;

import standin.StandInServer;

/** Home's jobs: drawer by rights, admin mode, player search, Intel links and the upload entry. */
public class HomeJobsTest extends AppTestBase {

	/** Start keeps the badge counts in static fields: a test waits for its own server's counts. */
	@Before
	public void forgetTheBadgeCounts() throws Exception {
		// Static fields take null as the target object in Field.setInt; both are set to 0 before
		// every test.
		for (String name : new String[] { "mNotifCount", "omNotifCount" }) {
			Field f = Start.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, 0);
		}
	}

	@Test
	public void drawerEntriesSwitchPagesAndBackPopsASubPage() throws Exception {
		Home home = signIn("hugo@example.com");
		openFromDrawer(home, 3);
		assertTrue(page(home) instanceof Map_8);
		assertEquals("Level 8 Portale", home.getActionBar().getSubtitle());
		openFromDrawer(home, 4);
		assertTrue(page(home) instanceof Information);
		assertEquals("Infos zu 3lev8", home.getActionBar().getSubtitle());
		openFromDrawer(home, 0);
		assertTrue(page(home) instanceof Start);

		page(home).getView().findViewById(R.id.fabbutton).performClick();
		// idle is called so the page change from the click is applied before it is checked.
		idle();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		assertTrue(page(home) instanceof AddFarm);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
		home.onBackPressed();
		idle();
		assertTrue(page(home) instanceof Start);
		assertEquals(home.getString(R.string.sublinedefault), home.getActionBar().getSubtitle());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
	}

	@Test
	public void rightsAndRegionPickTheDrawer() {
		String[][] cases = { { "tim@example.com", "TURF" }, { "lars@example.com", "LL" },
				{ "mia@example.com", "MHL" }, { "hanna@example.com", "HLt" } };
		for (String[] c : cases) {
			shadowOf(AccountManager.get(app)).removeAllAccounts();
			Home home = signIn(c[0]);
			int id = home.getResources().getIdentifier("nav_default_" + c[1], "array", home.getPackageName());
			assertEquals(c[0], Arrays.asList(home.getResources().getStringArray(id)), titles(home));
		}
	}

	@Test
	public void moderatorRequestBadgeOpensTheModDrawerWithTheRequests() throws Exception {
		Home home = signIn("moritz@example.com");
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_HLt)), titles(home));
		Menu menu = badges(home, "1", "3");
		menu.findItem(R.id.othertask).getActionView().findViewById(R.id.onotif_count).performClick();
		idle();
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_MOD)), titles(home));
		assertTrue(page(home) instanceof UserRequest);
		shows(page(home), "LarsLL");
		assertEquals("User Anfragen", text(page(home).getView(), R.id.headline));

		openFromDrawer(home, 0);
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_HLt)), titles(home));
		assertTrue(page(home) instanceof Start);
	}

	@Test
	public void adminNewPlayerBadgeAndUploadEntry() throws Exception {
		Home home = signIn("adam@example.com");
		Menu menu = badges(home, "1", "3");
		menu.findItem(R.id.admintask).getActionView().findViewById(R.id.notif_count).performClick();
		idle();
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_ADMIN)), titles(home));
		assertTrue(page(home) instanceof UserRequest);
		shows(page(home), "NoraNeu");

		openFromDrawer(home, 7);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UploadToServer.class.getName(), next.getComponent().getClassName());
		assertEquals("100008", next.getStringExtra("g+id"));
		final Activity upload = Robolectric.buildActivity(UploadToServer.class, next).setup().get();
		final String answer = "Upload 1 gespeichert: Bild http://api.example/img/adam.png?sz=50 von AdamAdmin"
				+ " (adam@example.com), Code testkey";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(upload.getWindow().getDecorView(), R.id.uploadstatus).equals(answer);
			}
		});
		drawerClosed(home); // the drawer opened and closed again without a pick starts nothing
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void badgesOnlyForModeratorsAndSearchOnlyFromRightsThree() {
		Home hugo = signIn("hugo@example.com");
		idle();
		Menu menu = shadowOf(hugo).getOptionsMenu();
		assertNull(menu.findItem(R.id.admintask));
		assertNull(menu.findItem(R.id.othertask));
		assertEquals(View.VISIBLE, hugo.findViewById(R.id.showsuche).getVisibility());
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		Home mia = signIn("mia@example.com");
		assertEquals(View.GONE, mia.findViewById(R.id.showsuche).getVisibility());
	}

	@Test
	public void playerSearchOpensTheProfileAndHangoutCopiesTheMail() throws Exception {
		Home home = signIn("hugo@example.com");
		final AutoCompleteTextView suche = (AutoCompleteTextView) home.findViewById(R.id.playersuche);
		home.findViewById(R.id.showsuche).performClick();
		assertEquals(View.VISIBLE, suche.getVisibility());
		suche.requestFocus();
		suche.setText("han");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return suche.getAdapter().getCount() > 0;
			}
		});
		assertEquals("HannaH8", suche.getAdapter().getItem(0));
		suche.showDropDown();
		Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListView list = ((ListPopupWindow) f.get(suche)).getListView();
		list.performItemClick(row(list, 0), 0, 0);

		final Dialog profil = ShadowDialog.getLatestDialog();
		// Waits until the profile's progress bar is hidden before reading the email.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profil.findViewById(R.id.linlaHeaderProgress2).getVisibility() == View.GONE;
			}
		});
		assertEquals("hanna@example.com", text(profil.getWindow().getDecorView(), R.id.pemail));
		profil.findViewById(R.id.dialogHO).performClick();
		ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hanna@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Hangout nicht gefunden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void unknownPlayerOrFailedSearchEndsWithTheProgressHidden() {
		Home home = signIn("hugo@example.com");
		for (String name : new String[] { "Niemand", "HannaH8" }) {
			if (name.equals("HannaH8")) {
				StandInServer.fail("3_search_getplayer.php"); // the server cannot answer this one
			}
			ListView list = new ListView(home);
			list.setAdapter(new ArrayAdapter<String>(home, R.layout.list_autotextuser, Arrays.asList(name)));
			home.onItemClick(list, null, 0, 0);
			final Dialog profil = ShadowDialog.getLatestDialog();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return profil.findViewById(R.id.linlaHeaderProgress2).getVisibility() == View.GONE;
				}
			});
			assertEquals(name, View.GONE, profil.findViewById(R.id.context).getVisibility());
		}
	}

	@Test
	public void homeKeepsItsContextAndSetsTheTitle() {
		Home home = signIn("hugo@example.com");
		assertSame(app, Home.getAppContext());
		home.setActionBarTitle("Profil HannaH8");
		TextView title = (TextView) home.findViewById(home.getResources().getIdentifier("action_bar_title", "id", "android"));
		assertEquals("Profil HannaH8", title.getText().toString());
	}

	@Test
	public void homeOpensOnAnActionBarWithoutTheTitleView() {
		signIn("hugo@example.com");
		ActivityController<Home> c = Robolectric.buildActivity(Home.class);
		c.get().setTheme(android.R.style.Theme_Material_Light_DarkActionBar); // its title is no action_bar_title
		Home home = c.setup().get();
		assertNull(home.findViewById(home.getResources().getIdentifier("action_bar_title", "id", "android")));
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_HL)), titles(home));
	}

	@Test
	public void intelLinkShowsTheTargetPortalOnTheMap() throws Exception {
		signIn("hugo@example.com");
		Home home = intel();
		assertTrue(page(home) instanceof Map);
		Field f = Map.class.getDeclaredField("googleMap");
		f.setAccessible(true);
		Marker ziel = ((GoogleMap) f.get(page(home))).getMarkers().get(0);
		assertEquals("Zielportal", ziel.getTitle());
		assertEquals(53.5508, ziel.getPosition().latitude, 1e-9);
		assertEquals(9.9927, ziel.getPosition().longitude, 1e-9);
	}

	@Test
	public void intelLinkIsRefusedBelowRightsThree() {
		signIn("lars@example.com");
		Home home = intel();
		assertEquals("Nur für verfizierte L8+ Spieler", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
	}

	/**
	 * Builds a fresh Home from a VIEW intent for an Intel URL, using whichever account was signed
	 * in before.
	 */
	static Home intel() {
		return Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.ingress.com/intel?ll=53.5508,9.9927&z=17"))).setup().get();
	}

	static Fragment page(Home home) {
		return SignInTest.container(home);
	}

	/**
	 * Reads the titles of the drawer list through drawerTitles.
	 */
	static List<String> titles(Home home) {
		return drawerTitles((ListView) home.findViewById(R.id.list_slidermenu));
	}

	/** Waits until the page lists the text. */
	static void shows(final Fragment page, final String what) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(page.getView()).contains(what);
			}
		});
	}

	/** Waits until the action bar shows both admin badges with these counts. */
	static Menu badges(final Home home, final String neu, final String anfragen) {
		// Returns null until the options menu exists with both badge items and their counts equal
		// the given texts, so waitFor keeps polling. Then the menu is returned so the caller can
		// click the badges.
		return waitFor(new Callable<Menu>() {
			public Menu call() {
				Menu menu = shadowOf(home).getOptionsMenu();
				if (menu == null || menu.findItem(R.id.admintask) == null || menu.findItem(R.id.othertask) == null) {
					return null;
				}
				return text(menu.findItem(R.id.admintask).getActionView(), R.id.notif_count).equals(neu)
						&& text(menu.findItem(R.id.othertask).getActionView(), R.id.onotif_count).equals(anfragen)
						? menu : null;
			}
		});
	}

}

/*
 * Drives the map page, the level-8 map, the alarm list and the PortalLink activity under
 * Robolectric through taps, camera moves and spinner choices, then checks markers, camera, toasts,
 * dialogs and started intents. Home tests sign an account in and reach a page by drawer position
 * through open; PortalLink tests build the activity from an intel link. Pages load in the
 * background, so checks poll through waitFor with callables that give null or false until ready,
 * and the main looper is idled after actions. StandInServer.fail breaks one named server script,
 * and the nested shadows replace map, Play services or geocoder where @Config names them.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import helper.PortalLink;
import helper.TinyDB;
import pages.CopyOfMap;
import pages.Map;
import pages.Map_8;
import pages.Weather;
import standin.StandInServer;

public class MapTest extends AppTestBase {

	/**
	 * The DeviceGeocoder shadow supplies the street address that the share text checked near the
	 * end must contain.
	 */
	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void mapShowsNearPortalsSearchesAndOffersTheMarkerActions() throws Exception {
		Home home = signIn("hanna@example.com");
		// open gives whatever fragment the container holds after the drawer tap, hence the type
		// check for position 2.
		Fragment page = open(home, 2);
		assertTrue(page instanceof Map);
		GoogleMap map = map(home, R.id.map);
		// Before any move the camera sits on the device position (53.5511, 9.9937) at zoom 14; the
		// 1e-9 tolerance only absorbs double rounding.
		assertEquals(53.5511, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(9.9937, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(14f, map.getCameraPosition().zoom, 0f);
		// The helper treats the visible search box as the sign that the portal list has arrived,
		// so the searches below have data to find.
		AutoCompleteTextView suche = loaded(page);
		// the user moves the map a little: the portals in view appear, the far ones do not
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5512, 9.9937)));
		// Idling runs the work the camera move queued, so markers for the new view exist before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// titles sorts the names, so the comparison does not depend on the order markers were
		// added; far portals have no marker here.
		assertEquals(Arrays.asList("Alsterpavillon", "Hygieia Brunnen", "Jungfernstieg Brunnen",
				"Planten un Blomen Wasserlichtorgel", "Rathaus Hamburg"), titles(map));

		// a portal in view is found and shown; one out of reach is too far
		pick(suche, "alster", "Alsterpavillon @pos53.5532,9.9928");
		assertEquals(new LatLng(53.5532, 9.9928), map.getCameraPosition().target);
		List<Marker> markers = map.getMarkers();
		// The last marker is taken as the one the search added and opened.
		Marker found = markers.get(markers.size() - 1);
		assertEquals("Alsterpavillon", found.getTitle());
		assertTrue(found.isInfoWindowShown());
		// A portal in range gives no toast; the far portal below still moves the camera to its
		// spot but also raises the distance toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		pick(suche, "roland", "Bremer Roland @pos53.0758,8.8071");
		assertEquals(new LatLng(53.0758, 8.8071), map.getCameraPosition().target);
		assertEquals("Das Portal Bremer Roland @pos53.0758,8.8071 ist zu weit von deinem Standort entfernt.",
				ShadowToast.getTextOfLatestToast());

		// the info window of a marker: navigation, Intel, sharing (with the address), watching
		AlertDialog actions = infoWindow(home, R.id.map, found);
		// This account gets four actions including watching; the account without ToS in a later
		// test gets three, with other captions.
		assertEquals(Arrays.asList("Navigation zum Portal (Maps/HVV)", "auf der Intel anzeigen", "Portal Teilen",
				"Portal Beobachten"), items(actions));
		// The navigation item first opens a dialog; only after its positive button is tapped is
		// the geo intent started, with zoom 16 and the title in brackets.
		shadowOf(actions).clickOnItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// started takes the next recorded intent, so each call consumes exactly one.
		assertEquals("geo:0,0?q=53.5532,9.9928&z=16 (Alsterpavillon)", started(home).getDataString());
		shadowOf(infoWindow(home, R.id.map, found)).clickOnItem(1);
		// The Intel action puts the portal coordinates into both ll and pll, at zoom 17.
		assertEquals("https://ingress.com/intel?ll=53.5532,9.9928&z=17&pll=53.5532,9.9928", started(home).getDataString());
		shadowOf(infoWindow(home, R.id.map, found)).clickOnItem(2);
		// Sharing starts a chooser; the share intent itself travels under EXTRA_INTENT, and its
		// text holds the title, the geocoded address and a link without pll.
		Intent share = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Portal: Alsterpavillon\nAdresse: Jungfernstieg 54, 20354 Hamburg\n"
				+ "Intel: https://www.ingress.com/intel?ll=53.5532,9.9928&z=17", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(infoWindow(home, R.id.map, found)).clickOnItem(3);
		// Watching is only visible on the server: the poll reads the watch list with this
		// account's gid and dbkey until it begins with the three expected names, the tapped portal
		// last.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php", "gid", "100004",
						"dbkey", "k-hanna-04").startsWith("Rathaus Hamburg;Rote Flora;Alsterpavillon|");
			}
		});
	}

	@Test
	public void l8MapShowsTheLevel8PortalsAndRefreshReloadsThem() throws Exception {
		Home home = signIn("hanna@example.com");
		// Drawer position 3 holds the level-8 map, which draws into R.id.map8.
		Fragment page = open(home, 3);
		assertTrue(page instanceof Map_8);
		GoogleMap map = map(home, R.id.map8);
		loaded(page);
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5512, 9.9937)));
		shadowOf(Looper.getMainLooper()).idle();
		// Only two of the five portals near this view are level 8.
		assertEquals(Arrays.asList("Alsterpavillon", "Rathaus Hamburg"), titles(map));
		// A move elsewhere adds the marker there while the earlier ones stay, so the set grows to
		// three.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5630, 9.9660)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Alsterpavillon", "Rathaus Hamburg", "Rote Flora"), titles(map));
		pick(loaded(page), "alster", "Alsterpavillon @pos53.5532,9.9928"); // a drawn portal is found
		// The found portal's info window opens, and being in range it raises no toast.
		assertTrue(map.getMarkers().get(map.getMarkers().size() - 1).isInfoWindowShown());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// Refresh drops every marker at once, before any reload has come back.
		page.getView().findViewById(R.id.map8refresh).performClick();
		assertEquals(Arrays.asList(), titles(map));
		final GoogleMap m = map;
		// Each poll repeats the camera move and idles, so markers are drawn for the reloaded data
		// once it has arrived; the first view's markers do not return.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				m.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5630, 9.9660)));
				shadowOf(Looper.getMainLooper()).idle();
				return titles(m).equals(Arrays.asList("Rote Flora"));
			}
		});
	}

	@Test
	public void portalLinkMarksTheTargetAndOffersItsActions() {
		// The link's ll gives the target; PortalLink marks it as Zielportal and centres on it at
		// zoom 15 rather than the link's 17.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ingress.com/intel?ll=53.5628,9.9656&z=17"));
		PortalLink activity = Robolectric.buildActivity(PortalLink.class, link).setup().get();
		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = fragment.getMap();
		// Idling lets the activity's queued map work place the marker before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Marker target = map.getMarkers().get(0);
		assertEquals("Zielportal", target.getTitle());
		assertEquals(new LatLng(53.5628, 9.9656), target.getPosition());
		assertEquals(target.getPosition(), map.getCameraPosition().target);
		assertEquals(15f, map.getCameraPosition().zoom, 0f);

		// The marker is reached through the view tagged with it, as the infoWindow helper does,
		// and the tap opens the action dialog.
		fragment.getView().findViewWithTag(target).performClick();
		AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button opens Intel with the target in both ll and pll.
		actions.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://ingress.com/intel?ll=53.5628,9.9656&z=17&pll=53.5628,9.9656",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// The positive button leads to a second dialog whose positive button starts navigation, so
		// two confirmations precede the geo intent.
		fragment.getView().findViewWithTag(target).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("geo:0,0?q=53.5628,9.9656&z=16 (Zielportal)", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void alarmListShowsSortsOpensAndReportsTheRegionsL8Alarms() throws Exception {
		Home home = signIn("hanna@example.com");
		// Drawer position 4 holds the alarm list.
		Fragment page = open(home, 4);
		assertTrue(page instanceof Weather);
		final ListView list = (ListView) page.getView().findViewById(R.id.listView1);
		// rows waits until both alarms show their addresses; each row reads title, address,
		// distance ("-" while not sorted by distance), type and time.
		List<String> rows = rows(list, 2);
		// In the default order the 14:30 alarm precedes the 12:00 one.
		assertEquals("[Rote Flora, Schulterblatt 71 20357 Sternschanze, -, RES, 2015-03-03 14:30]", rows.get(0));
		assertEquals("[Rathaus Hamburg, Rathausmarkt 1 20095 Altstadt, -, RES, 2015-03-03 12:00]", rows.get(1));
		// The level icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.icon_level_8,
				shadowOf(list.getChildAt(0).findViewById(R.id.levelimg).getBackground()).getCreatedFromResId());

		// a row opens its buttons: Intel, Maps, destroyed
		View row = list.getChildAt(0);
		// The tap expands the row, making its detail buttons visible.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.farmdetails_n).getVisibility());
		row.findViewById(R.id.intellinkopen).performClick();
		// Intel opens at zoom 14 here, unlike the marker action's 17; Maps gets the alarm as a
		// daddr destination.
		assertEquals("https://www.ingress.com/intel?ll=53.5628,9.9656&z=14", started(home).getDataString());
		row.findViewById(R.id.map).performClick();
		assertEquals("http://maps.google.com/maps?daddr=53.5628,9.9656", started(home).getDataString());

		// by distance from the device (53.5511, 9.9937)
		Spinner filter = (Spinner) page.getView().findViewById(R.id.filter3);
		// Choice 1 sorts by distance from the device and fills the distance column, 74 m then 2.3
		// km, which reverses the default order.
		filter.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		rows = rows(list, 2);
		assertTrue(rows.get(0), rows.get(0).startsWith("[Rathaus Hamburg, Rathausmarkt 1 20095 Altstadt, 74 m,"));
		assertTrue(rows.get(1), rows.get(1).startsWith("[Rote Flora, Schulterblatt 71 20357 Sternschanze, 2.3 km,"));

		// Farmalarm (HH)
		filter.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		rows = rows(list, 2);
		assertTrue(rows.get(0), rows.get(0).startsWith("[Jungfernstieg, "));
		assertTrue(rows.get(0), rows.get(0).contains("3 von 15 Portalen angegriffen, 2015-03-03 16:00]"));
		assertTrue(rows.get(1), rows.get(1).startsWith("[Sternschanze, "));

		// destroyed: reported, and gone after refresh, the last one too
		filter.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		rows(list, 2);
		destroy(page, list);
		rows = rows(list, 1);
		assertTrue(rows.get(0), rows.get(0).startsWith("[Rathaus Hamburg,"));
		destroy(page, list);
		rows(list, 0);
		// The farm alarm view still lists two areas, so reporting single alarms leaves it
		// unchanged.
		filter.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		rows(list, 2);
		filter.setSelection(1); // no alarm left by distance either
		shadowOf(Looper.getMainLooper()).idle();
		rows(list, 0);
	}

	/** Reports the first alarm destroyed and refreshes the list. */
	static void destroy(Fragment page, ListView list) {
		// The row must be expanded first, as the destroyed button sits in its details; the report
		// is confirmed in a dialog, and the refresh tap reloads the list whose new count the
		// caller then waits for.
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		row.findViewById(R.id.destroyed).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Portal als zerstört melden", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page.getView().findViewById(R.id.refresh).performClick();
	}

	@Test
	public void withoutTosTheMarkerOffersNoWatching() throws Exception {
		Home home = signIn("hugo@example.com");
		Fragment page = open(home, 2);
		GoogleMap map = map(home, R.id.map);
		loaded(page);
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5512, 9.9937)));
		shadowOf(Looper.getMainLooper()).idle();
		// This account gets three actions with shorter captions and no watching.
		assertEquals(Arrays.asList("Navigation zum Portal", "Intel Link", "Portal Teilen"),
				items(infoWindow(home, R.id.map, map.getMarkers().get(0))));
	}

	@Test
	public void anotherRegionGetsItsOwnAlarmsAndNoFarmAlarm() throws Exception {
		Home home = signIn("bernd@example.com");
		Fragment page = open(home, 4);
		// Another region's account gets only two spinner choices, the farm alarm one being absent,
		// and one alarm of its own region.
		assertEquals(2, ((Spinner) page.getView().findViewById(R.id.filter3)).getAdapter().getCount());
		List<String> rows = rows((ListView) page.getView().findViewById(R.id.listView1), 1);
		assertTrue(rows.get(0), rows.get(0).startsWith("[Domshof Brunnen,"));
	}

	@Test
	@Config(shadows = NoMap.class, instrumentedPackages = "com.google.android.gms.maps")
	public void withoutAMapTheMapPagesTellSoAndStay() {
		Home home = signIn("hanna@example.com");
		assertTrue(open(home, 2) instanceof Map);
		// Each map page falls back to this toast when getMap gives null and stays in the
		// container; reset clears it so the next check sees only its own page's toast.
		assertEquals("Sorry! unable to create maps", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertTrue(open(home, 3) instanceof Map_8);
		assertEquals("Sorry! unable to create maps", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// CopyOfMap is put into the container directly rather than through the drawer.
		assertTrue(show(home, new CopyOfMap()) instanceof CopyOfMap);
		assertEquals("Sorry! unable to create maps", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedPositionsWaitForThePortalTitles() throws Exception {
		Home home = signIn("hanna@example.com");
		// A position stored under portalealle carries no portal title of its own.
		new TinyDB(home).putList("portalealle", new ArrayList<String>(Arrays.asList("53.5512,9.9937")));
		// With the level-8 marker script failing, the stored position alone draws no marker.
		StandInServer.fail("3_getmarker8_json.php");
		loaded(open(home, 3));
		GoogleMap map = map(home, R.id.map8);
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5512, 9.9937)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), titles(map));

		// The same holds for CopyOfMap when the general marker script fails.
		StandInServer.fail("3_getmarker_json.php");
		show(home, new CopyOfMap());
		map = map(home, R.id.map);
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.5512, 9.9937)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), titles(map));
	}

	@Test
	@Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
	public void portalLinkWithoutPlayServicesShowsTheirErrorDialog() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ingress.com/intel?ll=53.5628,9.9656&z=17"));
		Robolectric.buildActivity(PortalLink.class, link).setup();
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The error dialog's message carries the status code the shadow returns.
		assertEquals("Google Play-Dienste nicht verfügbar (Fehler 1).", shadowOf(error).getMessage().toString());
	}

	@Test
	public void portalLinkWithoutLocationShowsTheTargetAndStopsListeningWhenClosed() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ingress.com/intel?ll=53.5628,9.9656&z=17"));
		ActivityController<PortalLink> withLocation = Robolectric.buildActivity(PortalLink.class, link).setup();
		// setup registers exactly one location listener, and destroying the activity removes it
		// again.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		withLocation.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

		// With location off the target marker still appears, so placing it does not wait for a
		// position fix.
		shadowOf(lm).setLocationEnabled(false);
		PortalLink activity = Robolectric.buildActivity(PortalLink.class, link).setup().get();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("Zielportal", map.getMarkers().get(0).getTitle());
	}

	@Test
	public void aFailingAlarmRefreshTellsSo() throws Exception {
		Home home = signIn("hanna@example.com");
		final Fragment page = open(home, 4);
		rows((ListView) page.getView().findViewById(R.id.listView1), 2);
		// The script fails only after a good first load, so this checks that a failing refresh is
		// reported too.
		StandInServer.fail("3_getalarm.php");
		page.getView().findViewById(R.id.refresh).performClick();
		loadFailed(page);
	}

	@Test
	public void newAlarmRowsGetTheirOwnButtons() throws Exception {
		Home home = signIn("hanna@example.com");
		Fragment page = open(home, 4);
		ListView list = (ListView) page.getView().findViewById(R.id.listView1);
		rows(list, 2);
		list.getChildAt(1).findViewById(R.id.intellinkopen).performClick();
		// The second row's Intel button opens the second alarm's coordinates, so each row's
		// buttons are bound to its own alarm.
		assertEquals("https://www.ingress.com/intel?ll=53.5508,9.9927&z=14", started(home).getDataString());
	}

	// ---------------------------------------------------------------- helpers

	/** Waits until the list shows n rows with their addresses and gives each row's visible texts. */
	static List<String> rows(final ListView list, final int n) {
		// Returning null keeps waitFor polling until every laid-out row has its texts and the
		// counts match.
		return waitFor(new Callable<List<String>>() {
			public List<String> call() {
				List<String> out = new ArrayList<String>();
				for (int i = 0; i < list.getChildCount(); i++) {
					List<String> t = texts(list.getChildAt(i));
					// An empty text or the address placeholder means the row is still being
					// filled.
					if (t.contains("") || t.contains("Adresse wird gesucht...")) {
						return null;
					}
					// toString renders the texts bracketed and comma-separated, the form the
					// assertions compare against.
					out.add(t.toString());
				}
				// A missing adapter counts as zero, so rows(list, 0) also passes on an emptied
				// list; both the adapter count and the laid-out rows must equal n.
				return (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) == n && out.size() == n ? out : null;
			}
		});
	}

	/** Puts the page into Home's container, as the drawer does, and gives it. */
	static Fragment show(Home home, Fragment page) {
		// commit runs asynchronously, so the main looper is idled before the container is read.
		home.getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return SignInTest.container(home);
	}

	/** A device whose map services give no map. */
	@Implements(MapFragment.class)
	public static class NoMap {
		@Implementation
		protected GoogleMap getMap() {
			// Returning null makes the map pages take their no-map branch and show the toast.
			return null;
		}
	}

	/** A device without Play services. */
	@Implements(GooglePlayServicesUtil.class)
	public static class NoPlayServices {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context) {
			// Returning 1 reports Play services unavailable, as 0 is the success code; the same 1
			// reappears in the error dialog text.
			return 1;
		}
	}

	/** The device's geocoder, knowing one street (Robolectric's answers nothing). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Every lookup, whatever lat, lng and max, yields the same single address, so the
			// share text always carries it.
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Jungfernstieg 54, 20354 Hamburg");
			return Arrays.asList(address);
		}
	}

	/** Taps the drawer entry and lets the drawer close, as Home switches the page then. */
	static Fragment open(Home home, int pos) {
		openFromDrawer(home, pos);
		// The container is read only after openFromDrawer returns.
		return SignInTest.container(home);
	}

	/** Waits until the page has its portals (the search box shows) and gives the search box. */
	static AutoCompleteTextView loaded(Fragment page) {
		final AutoCompleteTextView suche = (AutoCompleteTextView) page.getView().findViewById(R.id.portalsuche);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return suche.getVisibility() == View.VISIBLE;
			}
		});
		return suche;
	}

	/** Taps the marker's info window (its title in the stand-in map) and gives the action dialog. */
	static AlertDialog infoWindow(Home home, int id, Marker marker) {
		// The map is a platform MapFragment, so it is found through getFragmentManager, not the
		// support manager; the marker is its view's tag.
		home.getFragmentManager().findFragmentById(id).getView().findViewWithTag(marker).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static List<String> items(AlertDialog dialog) {
		// Collects the dialog's list item captions in display order as plain strings for
		// comparison.
		List<String> out = new ArrayList<String>();
		for (CharSequence c : shadowOf(dialog).getItems()) {
			out.add(c.toString());
		}
		return out;
	}

	static Intent started(Home home) {
		// Idling first lets intents started from posted work be recorded; getNextStartedActivity
		// removes what it returns, and a missing intent fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static GoogleMap map(Home home, int id) {
		// Reads the platform MapFragment by id and asks it for its map; under NoMap this gives
		// null.
		return ((MapFragment) home.getFragmentManager().findFragmentById(id)).getMap();
	}

	static List<String> titles(GoogleMap map) {
		List<String> out = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			out.add(m.getTitle());
		}
		// Sorting makes the comparisons independent of the order markers were added.
		Collections.sort(out);
		return out;
	}
}

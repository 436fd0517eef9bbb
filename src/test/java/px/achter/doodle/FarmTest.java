/*
 * Drives the farm screens of a signed-in Home through Robolectric. These include the farm list on
 * the start page with its filter, refresh and row details, the update form inside a row,
 * favourites, the add and edit page, and the watch list. Each test signs in an account, finds the
 * farm ListView and acts as a user would by clicking views and typing text. It then waits for the
 * list's titles or a page's text to reach the expected state. StandInServer supplies the data, and
 * its fail call makes a chosen script fail so error paths can be checked. The static helpers at
 * the end return the views they find, so later steps act on the same rows.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.PushService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.Farmen;
import pages.AddFarm;
import pages.Start;
import pages.WatchList;
import standin.StandInServer;

/** A tall screen, so that every farm row is laid out and can be tapped. */
@Config(qualifiers = "h1400dp")
public class FarmTest extends AppTestBase {

	/**
	 * Hanna's list starts unfiltered with five farms in alphabetical order. Each spinner position
	 * then narrows it. A server-side change followed by a refresh must show up under the active
	 * filter.
	 */
	@Test
	public void farmListShowsRowsFiltersRefreshAndDetails() throws Exception {
		Home home = signIn("hanna@example.com");
		final ListView list = farmList(home);
		assertEquals(Arrays.asList("Jungfernstieg", "Planten un Blomen", "Rathausmarkt", "Stadtpark", "Sternschanze"), titles(list));
		final View r = row(list, 0);
		// The row's address is filled in after the row is shown. Waiting until it no longer starts
		// with the loading text keeps the next assertion from reading that placeholder.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !text(r, R.id.adresse_n).startsWith("Adresse wird");
			}
		});
		// texts gives the row's texts in order: title, address, distance, portal count, and the
		// last update with time and date.
		assertEquals(Arrays.asList("Jungfernstieg", "Jungfernstieg 54 20354 Neustadt", "226 m", "Portale: ca. 15+",
				"18:30 Uhr am 01.03.2015"), texts(r.findViewById(R.id.farmtext)));
		assertNotNull(((ImageView) r.findViewById(R.id.farmlevel_n)).getDrawable());
		// Rows 0 and 1 must share one faction icon and row 2 must have another, compared pixel by
		// pixel through Bitmap.sameAs.
		assertTrue(icon(r, R.id.factionicon).sameAs(icon(row(list, 1), R.id.factionicon)));
		assertFalse(icon(r, R.id.factionicon).sameAs(icon(row(list, 2), R.id.factionicon)));
		assertEquals(0xffeef6e4, ((ColorDrawable) r.findViewById(R.id.thelist).getBackground()).getColor());

		// Each spinner position gives its own subset. Position 4 also shows the farms in another
		// order, so the expected titles are listed in the order shown.
		filter(home, list, 1, "Jungfernstieg", "Sternschanze");
		filter(home, list, 2, "Jungfernstieg", "Planten un Blomen");
		filter(home, list, 3, "Rathausmarkt", "Sternschanze");
		filter(home, list, 4, "Rathausmarkt", "Jungfernstieg", "Planten un Blomen", "Sternschanze", "Stadtpark");
		filter(home, list, 5, "Stadtpark", "Sternschanze");

		// Filter 2 is chosen again before a farm is posted with Hanna's key and a new level and
		// faction. After the refresh, Sternschanze must join the two farms shown before under this
		// filter.
		filter(home, list, 2, "Jungfernstieg", "Planten un Blomen");
		post("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_update_farm.php", "gid", "100004", "farmid", "4",
				"level", "8", "anzahlachter", "8", "faction", "1", "dbkey", "k-hanna-04");
		SignInTest.container(home).getView().findViewById(R.id.refresh).performClick();
		waitForTitles(list, "Jungfernstieg", "Planten un Blomen", "Sternschanze");

		// Tapping the first row opens its details, and its edit and update buttons become visible.
		View child = tap(list, 0);
		assertEquals(View.VISIBLE, child.findViewById(R.id.farmdetails_n).getVisibility());
		assertEquals(View.VISIBLE, child.findViewById(R.id.edit).getVisibility());
		assertEquals(View.VISIBLE, child.findViewById(R.id.update).getVisibility());
	}

	@Test
	public void farmListShowsItsErrorWhenALoadFails() throws Exception {
		Home home = signIn("hanna@example.com");
		farmList(home);
		Start start = startShown(home);
		// The first load is awaited before the failure is set, so only the refresh's load meets
		// it.
		done(start, "getfarmentask");
		StandInServer.fail("3_getfarmen_n.php");
		start.getView().findViewById(R.id.refresh).performClick();
		toast("Fehler beim laden der Farmen");
		assertEquals("Fehler beim laden der Farmen", text(start.getView(), R.id.loading));
	}

	@Test
	public void farmRowWithoutCoordinatesInItsIntelLinkIsShown() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] one = { "1" };
		Farmen rows = new Farmen(a, one, new String[] { "Ohne Karte" }, one, one, new String[] { "10+" }, one,
				new String[] { "2015-03-01 18:30" }, one, "", new String[] { "https://www.ingress.com/intel" }, 53.55, 9.99, "", one,
				one, one);
		assertEquals("Ohne Karte", text(rows.getView(0, null, null), R.id.farmtitel_n));
	}

	@Test
	public void updateStoresLevelAndFactionBySaveAndByPush() throws Exception {
		Home home = signIn("hanna@example.com");
		ListView list = farmList(home);
		done(startShown(home), "getfarmentask");
		View child = openUpdate(list, 0);
		child.findViewById(R.id.rres).performClick();
		child.findViewById(R.id.l6).performClick();
		assertEquals(View.GONE, child.findViewById(R.id.pushup).getVisibility());
		child.findViewById(R.id.savefarm).performClick();
		// reloaded waits until the update has replaced the list adapter. Row 0 must then show the
		// same level icon as row 1 and the same faction icon as row 2.
		final ListView l2 = reloaded(home, list);
		assertTrue(icon(row(l2, 0), R.id.farmlevel_n).sameAs(icon(row(l2, 1), R.id.farmlevel_n)));
		assertTrue(icon(row(l2, 0), R.id.factionicon).sameAs(icon(row(l2, 2), R.id.factionicon)));

		child = openUpdate(l2, 1);
		child.findViewById(R.id.l8).performClick();
		assertEquals(View.GONE, child.findViewById(R.id.savefarm).getVisibility());
		child.findViewById(R.id.pushup).performClick();
		ListView l3 = reloaded(home, l2);
		assertEquals(0xffeef6e4, ((ColorDrawable) row(l3, 1).findViewById(R.id.thelist).getBackground()).getColor());
	}

	@Test
	public void updateOfAFarmWithoutFactionSavesToo() throws Exception {
		Home home = signIn("hanna@example.com");
		ListView list = farmList(home);
		done(startShown(home), "getfarmentask");
		// Row 3 is a farm with no faction. Its save button is still offered, and saving must stamp
		// today's date.
		View child = openUpdate(list, 3);
		assertEquals(View.VISIBLE, child.findViewById(R.id.savefarm).getVisibility());
		child.findViewById(R.id.savefarm).performClick();
		ListView l2 = reloaded(home, list);
		// The update text reads like "18:30 Uhr am 01.03.2015". Its first 13 characters are "18:30
		// Uhr am ", so substring(13) leaves just the date, formatted as dd.MM.yyyy to match.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(row(l2, 3), R.id.farmupdate_n).substring(13));
	}

	@Test
	public void updateOfAFarmDeletedMeanwhileIsNotTakenAsSaved() throws Exception {
		Home home = signIn("hanna@example.com");
		ListView list = farmList(home);
		View child = openUpdate(list, 0);
		// Before Hanna saves, another account deletes farm 1 on the server with its own key, so
		// her save meets a farm that is gone.
		post("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_delfarm.php", "gid", "100006", "farmid", "1", "dbkey", "k-moritz-06");
		child.findViewById(R.id.rres).performClick();
		child.findViewById(R.id.l6).performClick();
		// The adapter is kept so that, after the update and reload tasks end, the test can check
		// by identity that the shown list was not replaced.
		Object shown = list.getAdapter();
		child.findViewById(R.id.savefarm).performClick();
		done(SignInTest.container(home), "updatetask", "getfarmentask");
		assertSame(shown, list.getAdapter());
	}

	@Test
	public void favouriteStarAddsAndRemovesOnTheServer() throws Exception {
		Home home = signIn("hanna@example.com");
		// The favis8 preference is set before the list is built. Clicking the star on row 2 must
		// then subscribe Hanna to the f8_2 push channel and not to f7_2.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("favis8", true).commit();
		ListView list = farmList(home);
		row(list, 2).findViewById(R.id.ismyfav).performClick();
		toast("Farmstatus wurde geändert. Farmübersicht neu laden um die Änderungen zu sehen.");
		assertTrue(PushService.getSubscriptions(home).contains("f8_2"));
		assertFalse(PushService.getSubscriptions(home).contains("f7_2"));
		// Under filter 1 the starred farm now appears. Unstarring it, which is row 1 there, must
		// drop the f8_2 subscription, and after a refresh the farm is gone from that filter.
		filter(home, list, 1, "Jungfernstieg", "Rathausmarkt", "Sternschanze");

		// Toasts are reset so the next toast check sees only the toast from this click.
		ShadowToast.reset();
		row(list, 1).findViewById(R.id.ismyfav).performClick();
		toast("Farmstatus wurde geändert. Farmübersicht neu laden um die Änderungen zu sehen.");
		assertFalse(PushService.getSubscriptions(home).contains("f8_2"));
		SignInTest.container(home).getView().findViewById(R.id.refresh).performClick();
		waitForTitles(list, "Jungfernstieg", "Sternschanze");

		// Row 1 of the unfiltered list is a temporary farm, and its star answers with a refusal
		// toast instead.
		filter(home, list, 0, "Jungfernstieg", "Planten un Blomen", "Rathausmarkt", "Stadtpark", "Sternschanze");
		row(list, 1).findViewById(R.id.ismyfav).performClick();
		assertEquals("Dies ist eine Temporäre Farm und kann nicht als Favorit gewählt werden.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFarmChecksInputAndStoresTheFarm() throws Exception {
		Home home = signIn("hanna@example.com");
		ListView list = farmList(home);
		SignInTest.container(home).getView().findViewById(R.id.fabbutton).performClick();
		AddFarm add = addFarm(home);
		View v = add.getView();
		EditText name = (EditText) v.findViewById(R.id.s_name), count = (EditText) v.findViewById(R.id.s_anzahlportale);
		assertEquals("Farmnamen eingeben", leave(name, count, ""));
		assertEquals("Name ist zu kurz", leave(name, count, "Ab"));
		assertEquals("Anzahl der Portale eingeben", leave(count, name, ""));
		assertEquals("mindesgröße einer Farm ist 10+", leave(count, name, "5"));
		v.findViewById(R.id.savefarm).performClick();
		assertEquals("Eingaben unvollständig", ShadowToast.getTextOfLatestToast());

		// With valid input the portal count is rewritten as "12+", and a place picked from the
		// suggestions sets the reference portal. After the save the page returns to Start, and a
		// refresh lists the new farm first.
		leave(name, count, "Ballindamm");
		leave(count, name, "12");
		assertEquals("12+", count.getText().toString());
		final AutoCompleteTextView place = (AutoCompleteTextView) v.findViewById(R.id.s_name3);
		pick(place, "Europa", "Europa Passage, Ballindamm 40, 20095 Hamburg");
		refPortal(v, "Refferenzportal: Alsterpavillon");
		v.findViewById(R.id.savefarm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SignInTest.container(home) instanceof Start;
			}
		});
		SignInTest.container(home).getView().findViewById(R.id.refresh).performClick();
		waitForTitles(list, "Ballindamm", "Jungfernstieg", "Planten un Blomen", "Rathausmarkt", "Stadtpark", "Sternschanze");
	}

	@Test
	public void placeByTypedAddressAndByLocateMeWithTheirFailures() throws Exception {
		final Home home = signIn("hugo@example.com");
		farmList(home);
		SignInTest.container(home).getView().findViewById(R.id.fabbutton).performClick();
		assertEquals("HugoH8, du kannst nur Temporäre Farmen erstellen. Diese Farmen werden von einem MOD gepüft und ggf. permanent geschaltet.",
				ShadowToast.getTextOfLatestToast());
		View v = addFarm(home).getView();
		assertEquals(View.GONE, v.findViewById(R.id.isperm).getVisibility());
		EditText name = (EditText) v.findViewById(R.id.s_name);
		EditText place = (EditText) v.findViewById(R.id.s_name3);
		// A four-letter place clears the field and leaves the reference at its default text.
		leave(place, name, "Rath");
		assertEquals("ohne Refferenzportal", text(v, R.id.refportal));
		assertEquals("", place.getText().toString());
		leave(place, name, "Nirgendwo Weg");
		// This error arrives as the reference field's hint, not its text. addFarm is looked up
		// again on each poll.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Fehler, kein Refferenzportal zu dieser Adresse".equals(String.valueOf(((TextView) addFarm(home).getView()
						.findViewById(R.id.refportal)).getHint()));
			}
		});
		leave(place, name, "Schulterblatt 71 Hamburg");
		refPortal(v, "Refferenzportal: Rote Flora");

		v.findViewById(R.id.b_locateme).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(addFarm(home).getView(), R.id.s_name3).equals("Rathausmarkt 1 20095 Altstadt");
			}
		});
		refPortal(v, "Refferenzportal: Rathaus Hamburg");

		// With the reference script failing, the same address that gave Rote Flora now gives the
		// no-portal message.
		StandInServer.fail("3_getfarmen_ref.php");
		leave(place, name, "Schulterblatt 71 Hamburg");
		refPortal(v, "Kein Portal gefunden");
	}

	@Test
	public void editChangesAndDeleteRemovesTheFarm() throws Exception {
		final Home home = signIn("moritz@example.com");
		ListView list = farmList(home);
		tap(list, 4).findViewById(R.id.edit).performClick();
		View v = addFarm(home).getView();
		assertEquals("Sternschanze", text(v, R.id.s_name));
		assertEquals("11+", text(v, R.id.s_anzahlportale));
		assertEquals("Farmdaten updaten", text(v, R.id.savefarm));
		refPortal(v, "Refferenzportal: Rote Flora");
		((EditText) v.findViewById(R.id.s_name)).setText("Schanze");
		v.findViewById(R.id.savefarm).performClick();
		// After the save the page goes back to Start, and its refresh reloads the list.
		startShown(home).getView().findViewById(R.id.refresh).performClick();
		waitForTitles(list, "Jungfernstieg", "Planten un Blomen", "Rathausmarkt", "Schanze", "Stadtpark");
		filter(home, list, 5, "Schanze", "Stadtpark");

		tap(list, 1).findViewById(R.id.edit).performClick();
		v = addFarm(home).getView();
		assertEquals("Stadtpark", text(v, R.id.s_name));
		v.findViewById(R.id.delfarm).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Farm wirklich löschen?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		startShown(home).getView().findViewById(R.id.refresh).performClick();
		waitForTitles(list, "Schanze");
	}

	@Test
	public void editThatFailsToSaveKeepsTheForm() throws Exception {
		final Home home = signIn("moritz@example.com");
		ListView list = farmList(home);
		tap(list, 4).findViewById(R.id.edit).performClick();
		AddFarm add = addFarm(home);
		View v = add.getView();
		refPortal(v, "Refferenzportal: Rote Flora");
		StandInServer.fail("3_editfarm.php");
		v.findViewById(R.id.savefarm).performClick();
		done(add, "farminserttask");
		assertTrue(SignInTest.container(home) instanceof AddFarm);
	}

	@Test
	public void watchListShowsThePlayersWatchedPortals() throws Exception {
		Home home = signIn("hanna@example.com");
		farmList(home);
		openFromDrawer(home, 5);
		WatchList watch = page(home, WatchList.class);
		ListView list = list(watch);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.watchname));
		}
		assertEquals(Arrays.asList("Rathaus Hamburg", "Rote Flora"), names);
		assertEquals("WatchList", text(watch.getView(), R.id.headline));

		done(watch, "getfarmentask");
		StandInServer.fail("3_getwatch.php");
		// The reload is triggered by pausing and resuming Home through its controller.
		homeController.pause().resume();
		toast("Fehler beim laden der Farmen");
		assertEquals("Fehler beim laden der Farmen", text(watch.getView(), R.id.loading));
	}

	/**
	 * Polls the container fragment until it is a Start page. The callable returns null until then,
	 * and the result is cast back to Start.
	 */
	static Start startShown(final Home home) {
		return (Start) waitFor(new Callable<Fragment>() {
			public Fragment call() {
				Fragment f = SignInTest.container(home);
				return f instanceof Start ? f : null;
			}
		});
	}

	/**
	 * The cast throws ClassCastException if the container holds any other page.
	 */
	static ListView farmList(Home home) {
		Start start = (Start) SignInTest.container(home);
		SignInTest.farmTitles(home);
		return (ListView) start.getView().findViewById(R.id.listView1);
	}

	/**
	 * Reads each row's title through row. A list with no adapter yet gives an empty list rather
	 * than a NullPointerException.
	 */
	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), R.id.farmtitel_n));
		}
		return out;
	}

	/**
	 * If waitFor gives up with an AssertionError, the catch compares again with assertEquals, so
	 * the failure names both the expected and the actual titles.
	 */
	static void waitForTitles(final ListView list, String... expected) {
		final List<String> want = Arrays.asList(expected);
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return titles(list).equals(want);
				}
			});
		} catch (AssertionError e) {
			assertEquals(want, titles(list));
		}
	}

	/** Picks the filter as a user would and waits for its list. */
	static void filter(Home home, ListView list, int pos, String... expected) {
		((Spinner) SignInTest.container(home).getView().findViewById(R.id.filter2)).setSelection(pos);
		// The titles are awaited, since the filtered list may arrive after setSelection returns.
		waitForTitles(list, expected);
	}

	/**
	 * Works only for ImageViews whose drawable is a BitmapDrawable; any other drawable makes the
	 * cast throw ClassCastException.
	 */
	static Bitmap icon(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Taps the shown row at the position and gives its view. */
	static View tap(final ListView list, final int pos) {
		// setSelection brings the row into view. The poll then idles the main looper 20 ms at a
		// time until the row is laid out.
		list.setSelection(pos);
		View child = waitFor(new Callable<View>() {
			public View call() {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				// getChildAt takes an index among the visible children, so the adapter position is
				// shifted by the first visible position. With rows 2 onward shown, position 4 is
				// child 2. The result stays null until the row is laid out.
				return list.getChildAt(pos - list.getFirstVisiblePosition());
			}
		});
		// The item id comes from the adapter, so the click listener gets the same id a real tap
		// would.
		list.performItemClick(child, pos, list.getAdapter().getItemId(pos));
		return child;
	}

	/** Taps the row, then its Update; the slide-in animation that shows the form is run by hand. */
	static View openUpdate(ListView list, int pos) throws Exception {
		View child = tap(list, pos);
		child.findViewById(R.id.update).performClick();
		Animation slide = child.findViewById(R.id.farmdetails_n).getAnimation();
		// Animation has a setter but no getter for its listener, so the private field is read by
		// reflection. Calling onAnimationStart then shows the update form.
		Field f = Animation.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((Animation.AnimationListener) f.get(slide)).onAnimationStart(slide);
		assertEquals(View.VISIBLE, child.findViewById(R.id.farmupdaten).getVisibility());
		return child;
	}

	/** Waits for the list that the update's reload puts in place of the old one. */
	static ListView reloaded(Home home, final ListView list) {
		// The adapter is compared by identity. The reload must set a new, non-empty adapter, so a
		// list refilled in place or left empty does not count. The same ListView is returned.
		final Object old = list.getAdapter();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != old && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	static AddFarm addFarm(Home home) {
		return page(home, AddFarm.class);
	}

	/** Types the text into the field, moves on to the next one and gives the field's error. */
	static String leave(EditText field, EditText next, String typed) {
		// Focus moves to the field first and then away, so any focus-change check on the field
		// runs with the typed text. The error is returned as a string, or null if none is set.
		field.requestFocus();
		field.setText(typed);
		next.requestFocus();
		return field.getError() == null ? null : field.getError().toString();
	}

	static void refPortal(final View v, final String text) {
		try {
			// Waits for the reference field's text to equal the given text. If waiting fails, the
			// assertion compares it with the text and hint joined by " / ", so the failure message
			// shows both.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text((View) v, R.id.refportal).equals(text);
				}
			});
		} catch (AssertionError e) {
			assertEquals(text, text(v, R.id.refportal) + " / " + ((TextView) v.findViewById(R.id.refportal)).getHint());
		}
	}

}

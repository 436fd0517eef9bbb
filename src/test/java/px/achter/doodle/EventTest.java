/*
 * Robolectric tests of the Events page, driven through a signed-in Home as a user would drive it:
 * the drawer opens the list, rows and filters are checked against server data, and the + button
 * opens the AddEvent form. The static helpers wait by running the main looper until a condition
 * holds. shows records each attempt, and on a timeout it asserts against the last one so that the
 * failure lists what the list held. Server scripts are made to fail, then reset, to check error
 * texts and that a failed save keeps the form.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pages.Events;
import standin.StandInServer;

public class EventTest extends AppTestBase {

	@Test
	public void eventListShowsTheRegionsEventsFiltersRefreshesAndOpensDetails() throws Exception {
		Home home = signIn("hugo@example.com");
		// The events script fails before the page opens, so the first load ends in the error toast
		// and loading text; reset restores normal answers for the refresh.
		StandInServer.fail("3_get_events.php");
		Events events = openEvents(home);
		toast("Fehler beim laden der Events");
		assertEquals("Fehler beim laden der Farmen", text(events.getView(), R.id.loading));
		StandInServer.reset();
		events.getView().findViewById(R.id.refresh).performClick();
		ListView list = (ListView) events.getView().findViewById(R.id.listView2);
		shows(list, R.id.eventtitel, "Farm am Jungfernstieg", "Walk durch die Schanze", "Abriss Rathausmarkt",
				"Level Event Stadtpark", "Niantic Anomalie");
		shows(list, R.id.eventart, "Farm Event", "Walk Event", "Abriss Event", "Level Event", "Niantic");
		// row builds each row once per adapter data set, so all four fields are read from the same
		// view.
		View first = row(list, 0);
		assertEquals("HannaH8", text(first, R.id.ersteller));
		assertEquals("04.04.2015 um 18:00 Uhr.", text(first, R.id.eventdate));
		assertEquals("Jungfernstieg 54 20354 Neustadt", text(first, R.id.ort));
		assertEquals("Gemeinsam die Farm auf L8 bringen, bitte Resos mitbringen.", text(first, R.id.beschreibung));
		final ImageView header = (ImageView) first.findViewById(R.id.headerimgevent);
		final ImageView avatar = (ImageView) first.findViewById(R.id.invitorpic);
		// Header and avatar images load in the background, so the test waits until both drawables
		// are set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return header.getDrawable() != null && avatar.getDrawable() != null;
			}
		});

		// a tapped row opens its details
		View second = waitFor(child(list, 1));
		// child gives the view laid out in the list, which is the view performItemClick passes to
		// the click listener.
		assertEquals(View.GONE, second.findViewById(R.id.events_n).getVisibility());
		list.performItemClick(second, 1, 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.events_n).getVisibility());

		// the filter "Level Events" (position 3) shows only the kind Level (code 4)
		Spinner filter = (Spinner) events.getView().findViewById(R.id.filter2);
		filter.setSelection(3);
		shows(list, R.id.eventtitel, "Level Event Stadtpark");
		shows(list, R.id.eventart, "Level Event");

		// refresh reloads: an event stored meanwhile appears
		post("https://backend.example/_apis/_ingress/_api/_3lev8/3_addevent.php", "eventname", "Level Treff Dammtor", "eventart", "Level Event", "gid", "100006",
				"eventdatum", "2015/4/20 9:30", "dbkey", "k-moritz-06", "canll", "1", "ort", "Dammtor", "refportal", "",
				"turf", "1", "desc", "Levelhilfe am Bahnhof.", "ingame", "MoritzMod");
		// The event was added outside the app, so it can appear here only because refresh reloads
		// from the server.
		events.getView().findViewById(R.id.refresh).performClick();
		shows(list, R.id.eventtitel, "Level Event Stadtpark", "Level Treff Dammtor");

		// no events of the kind: the placeholder row
		filter.setSelection(6);
		shows(list, R.id.eventtitel, "Aktuell keine Events");
	}

	@Test
	public void plannerCreatesAnEventThatTheListShowsAfterARefresh() {
		Home home = signIn("hanna@example.com");
		Events events = openEvents(home);
		ListView list = (ListView) events.getView().findViewById(R.id.listView2);
		shows(list, R.id.eventtitel, "Farm am Jungfernstieg", "Walk durch die Schanze", "Abriss Rathausmarkt",
				"Level Event Stadtpark", "Niantic Anomalie");
		// This account may add events, so the + button is shown.
		View add = events.getView().findViewById(R.id.fabbutton);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		View form = addEvent(home).getView();

		type(form, R.id.s_name, "Levelhilfe Rathaus");
		((Spinner) form.findViewById(R.id.farmart)).setSelection(4);
		// frame after each step lets spinners and pickers deliver their callbacks before the next
		// input.
		frame();
		form.findViewById(R.id.setdate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 5 is June and shows as 20.6.2015.
		date.updateDate(2015, 5, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
		assertEquals("20.6.2015", text(form, R.id.thedateis));
		form.findViewById(R.id.settime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(19, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
		assertEquals("19:05 Uhr", text(form, R.id.settimetxt));

		// meeting point: a suggestion; the portal near it is found
		final AutoCompleteTextView place = (AutoCompleteTextView) form.findViewById(R.id.s_name3);
		type(form, R.id.s_name3, "Rathaus");
		// Suggestions come from a background lookup, so frame runs inside the wait to deliver
		// them.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				frame();
				return place.getAdapter().getCount() > 0;
			}
		});
		place.showDropDown(); // a focused window shows it by itself; Robolectric's window never has focus
		frame();
		// Selecting row 0 and then calling performCompletion puts the first suggestion's text into
		// the field, as a tap would.
		place.setListSelection(0);
		frame();
		place.performCompletion();
		assertEquals("Rathaus Hamburg, Rathausmarkt 1, 20095 Hamburg", place.getText().toString());
		final TextView portal = (TextView) form.findViewById(R.id.refportal);
		// The nearby portal is looked up after the completion, so its label has to be awaited.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return portal.getText().toString().equals("Treffpunktportal: Rathaus Hamburg");
			}
		});
		type(form, R.id.eventdes, "Wir helfen neuen Agenten beim Leveln.");

		// a save that fails keeps the form
		StandInServer.fail("3_addevent.php");
		form.findViewById(R.id.savefarm).performClick();
		// The save shows a dialog; once it closes the failed request is over, and the container
		// must still hold the form.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(form, SignInTest.container(home).getView());
		StandInServer.reset();

		form.findViewById(R.id.savefarm).performClick();
		// A good save returns to the same Events instance, so the earlier list reference stays
		// valid.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SignInTest.container(home) == events;
			}
		});
		events.getView().findViewById(R.id.refresh).performClick();
		shows(list, R.id.eventtitel, "Farm am Jungfernstieg", "Walk durch die Schanze", "Abriss Rathausmarkt",
				"Level Event Stadtpark", "Niantic Anomalie", "Levelhilfe Rathaus");
		// The new event is the sixth row; its stored date reads back zero-padded as 20.06.2015.
		View made = row(list, 5);
		assertEquals("Level Event", text(made, R.id.eventart));
		assertEquals("20.06.2015 um 19:05 Uhr.", text(made, R.id.eventdate));
		assertEquals("HannaH8", text(made, R.id.ersteller));
		assertEquals("Rathaus Hamburg, Rathausmarkt 1, 20095 Hamburg", text(made, R.id.ort));
	}

	@Test
	public void incompleteInputIsRefusedAndMarked() {
		Home home = signIn("hugo@example.com");
		Events events = openEvents(home);
		events.getView().findViewById(R.id.fabbutton).performClick();
		// For this account the + button shows a toast limiting what it may create, yet the form
		// still opens.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HugoH8, du kannst nur Temporäre Farmen erstellen."));
		View form = addEvent(home).getView();
		// A three-letter title and a seven-character description both fail the checks, and no
		// place, time or kind is set, so title, place and description get errors while the time
		// button and kind spinner turn red.
		type(form, R.id.s_name, "Abc");
		type(form, R.id.eventdes, "zu kurz");
		form.findViewById(R.id.savefarm).performClick();
		assertEquals("Eventeingaben unvollständig", ShadowToast.getTextOfLatestToast());
		assertEquals("Event Titel eingeben", ((EditText) form.findViewById(R.id.s_name)).getError().toString());
		assertEquals("Treffpunkt eingeben", ((EditText) form.findViewById(R.id.s_name3)).getError().toString());
		assertEquals("Beschreibung prüfen. (min. 10 Zeichen)", ((EditText) form.findViewById(R.id.eventdes)).getError().toString());
		assertEquals(Color.parseColor("#fa3a43"), ((ColorDrawable) form.findViewById(R.id.settime).getBackground()).getColor());
		assertEquals(Color.parseColor("#fa3a43"), ((ColorDrawable) form.findViewById(R.id.farmart).getBackground()).getColor());
		assertEquals(form, SignInTest.container(home).getView()); // nothing saved, the form stays

		// a typed meeting point counts once its portal is found
		type(form, R.id.s_name3, "Rathausmarkt 1 Hamburg");
		// The description is still too short, so the save still fails; only the place error has to
		// be gone.
		type(form, R.id.eventdes, "zu kurz");
		final TextView portal = (TextView) form.findViewById(R.id.refportal);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return portal.getText().toString().equals("Treffpunktportal: Rathaus Hamburg");
			}
		});
		form.findViewById(R.id.savefarm).performClick();
		assertEquals(null, ((EditText) form.findViewById(R.id.s_name3)).getError());
	}

	@Test
	public void anOtherKindEventIsListedUnderTheSonstigesFilter() throws Exception {
		// The event is added by a direct POST before sign-in, so the first load already lists it,
		// with the Sonstiges kind last.
		assertEquals("true", post("https://backend.example/_apis/_ingress/_api/_3lev8/3_addevent.php", "eventname", "Grillen an der Alster", "eventart", "Sonstiges", "gid",
				"100006", "eventdatum", "2015/7/1 18:0", "dbkey", "k-moritz-06", "canll", "0", "ort", "Alster", "refportal", "",
				"turf", "1", "desc", "Sommerfest der Agenten.", "ingame", "MoritzMod"));
		Home home = signIn("hugo@example.com");
		ListView list = (ListView) openEvents(home).getView().findViewById(R.id.listView2);
		shows(list, R.id.eventart, "Farm Event", "Walk Event", "Abriss Event", "Level Event", "Niantic", "Sonstiges Event");
		((Spinner) list.getRootView().findViewById(R.id.filter2)).setSelection(6);
		shows(list, R.id.eventtitel, "Grillen an der Alster");
		// The stored time "18:0" reads back as 18:00.
		assertEquals("01.07.2015 um 18:00 Uhr.", text(row(list, 0), R.id.eventdate));
	}

	/** The AddEvent page that the + button put over the list. */
	static Fragment addEvent(final Home home) {
		// Found by its AddEvent tag and awaited until its view exists, because the fragment
		// transaction runs on the looper.
		return waitFor(new Callable<Fragment>() {
			public Fragment call() {
				Fragment f = home.getSupportFragmentManager().findFragmentByTag("AddEvent");
				return f != null && f.getView() != null ? f : null;
			}
		});
	}

	/** Focuses the field and types the text into it, as a user moving from field to field does. */
	static void type(View form, int id, String text) {
		EditText field = (EditText) form.findViewById(id);
		// Calling requestFocus before setText lets the form's focus and text listeners see the
		// edit in a user's order; frame then delivers the resulting callbacks.
		field.requestFocus();
		field.setText(text);
		frame();
	}

	/** Opens the drawer entry "Events" as a user would and waits for the event list. */
	static Events openEvents(Home home) {
		ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
		// The entry is found by its title, so the test does not rely on a fixed drawer position.
		int pos = drawerTitles(drawer).indexOf("Events");
		openFromDrawer(home, pos);
		return page(home, Events.class);
	}

	/** The list's laid-out child at the position, once there is one. */
	static Callable<View> child(final ListView list, final int position) {
		return new Callable<View>() {
			public View call() {
				frame();
				// getChildAt counts from the first visible row, so the position is offset by
				// getFirstVisiblePosition; null until the row is laid out, which keeps waitFor
				// polling.
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		};
	}

	/** Waits (through reloads, which the screen may start more than once) until the list shows the texts. */
	static void shows(final ListView list, final int id, String... expected) {
		final List<String> want = Arrays.asList(expected);
		final List<List<String>> seen = new ArrayList<List<String>>();
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					frame();
					// The newest attempt goes first; it is null while no adapter is set, which
					// never equals want.
					seen.add(0, list.getAdapter() == null ? null : column(list, id));
					return want.equals(seen.get(0));
				}
			});
		} catch (AssertionError e) {
			// On a timeout the assertion compares with the last texts seen, so the failure shows
			// what the list held instead of a bare timeout.
			assertEquals(want, seen.get(0));
		}
	}

	/** Lets time pass on the main looper as on a device, so that laid-out views and spinners act. */
	static void frame() {
		// idleFor moves the looper clock ahead by 20 ms, running posts delayed up to that time,
		// such as those from layouts and spinner selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The texts of one view in every row of the list. */
	static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Uses row, which caches views per adapter, so reading a column does not build rows again.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), id));
		}
		return out;
	}
}

/*
 * Sign-in tests check which drawer and which first page each account gets, what a new account
 * leaves on the server, how a wrong key shows up, and what happens on a device without a Google
 * account. container and farmTitles are shared with SettingsTest: container gives the page in
 * Home's container, and farmTitles waits for the Start page's farm list and reads its titles.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import pages.Start;
import pages.StartLL;

public class SignInTest extends AppTestBase {

	@Test
	public void rightsThreePlayerGetsTheHlDrawerAndTheRegionsFarms() {
		Home home = signIn("hugo@example.com");
		// Rights level three gives the HL drawer entries.
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_HL)),
				drawerTitles((ListView) home.findViewById(R.id.list_slidermenu)));
		assertEquals(Arrays.asList("Jungfernstieg", "Planten un Blomen", "Rathausmarkt",
				"Stadtpark", "Sternschanze"), farmTitles(home));
	}

	@Test
	public void unknownAccountGetsTheLocDrawerAndWaitsForTheModerators() throws Exception {
		Home home = signIn("neu@example.com");
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_LOC)),
				drawerTitles((ListView) home.findViewById(R.id.list_slidermenu)));
		assertTrue(container(home) instanceof StartLL);

		// The reply is split on "|", and its second field is a ";"-separated list that must name
		// the new player.
		String reply = post("https://api.example/_apis/_ingress/_api/_3lev8/3_getnewplayer.php", "gid", "100006",
				"userkey", "failed", "dbkey", "k-moritz-06");
		// The reply is passed as the failure message, so a wrong answer shows up in the output.
		assertTrue(reply, Arrays.asList(reply.split("[|]")[1].split(";")).contains("neu"));
	}

	@Test
	public void wrongKeyShowsTheFarmListsError() {
		Home home = signIn("hugo@example.com");
		farmTitles(home);
		// The wrong key is stored after the first list load, and commit writes it before the
		// refresh reads it.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("userkey", "k-falsch").commit();
		final Fragment start = container(home);
		start.getView().findViewById(R.id.refresh).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) start.getView().findViewById(R.id.loading)).getText().toString()
						.equals("Fehler beim laden der Farmen");
			}
		});
	}

	@Test
	public void deviceWithoutGoogleAccountIsAskedToSetOneUp() {
		// No account is signed in here, so GooglePlus finds no Google account on the device.
		final GooglePlus g = Robolectric.buildActivity(GooglePlus.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(g.getWindow().getDecorView(), R.id.loginstatus)
						.equals("Kein Google-Konto gefunden. Bitte ein Google-Konto auf dem Gerät einrichten.");
			}
		});
		// With no account to choose, the choose button is hidden.
		assertEquals(View.GONE, g.findViewById(R.id.chooseaccount).getVisibility());
	}

	static Fragment container(Home home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Waits for the Start page's list and gives the farm titles it shows. */
	static List<String> farmTitles(Home home) {
		final Start start = (Start) container(home);
		final ListView list = (ListView) start.getView().findViewById(R.id.listView1);
		// The adapter is set once the farms arrive from the server, so the test waits for a
		// non-null, non-empty adapter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter adapter = list.getAdapter();
				return adapter != null && adapter.getCount() > 0;
			}
		});
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through row, and the title is read from its farmtitel_n field.
			titles.add(text(row(list, i), R.id.farmtitel_n));
		}
		return titles;
	}
}

/*
 * Checks the moderation flows under Robolectric: new-player and verification requests in
 * UserRequest, activated players in UserEdit, and the verification pages players send from. A
 * decision is usually confirmed twice, by waiting for the list to shrink or change and by
 * switching the device to the affected account with switchTo, whose drawer must then match the
 * nav_default array for its role. Pages load in the background, so the helpers poll through
 * waitFor or drain tasks and idle the main looper. StandInServer.fail breaks named server scripts
 * for the failure tests, and notDone checks that a refused change keeps the adapter.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pages.Start;
import pages.UserEdit;
import pages.VerifizierenLL;
import pages.VerifizierenMHL;
import pages.UserRequest;
import standin.StandInServer;

public class MemberTest extends AppTestBase {

	@Test
	public void newPlayerIsActivatedAsLowLevelAndLeavesTheList() throws Exception {
		Home home = signIn("moritz@example.com");
		// The admin task badge leads to the new-player requests.
		badge(home, R.id.admintask, R.id.notif_count).performClick();
		Fragment f = page(home, UserRequest.class);
		final ListView list = list(f);
		// The page shows its header, then the one request row's texts.
		assertEquals(Arrays.asList("Neue Spieler", "NoraNeu", "0", "2015-03-01 10:00"), texts(f.getView()));
		assertEquals("1", badge(home, R.id.admintask, R.id.notif_count).getText().toString());
		// The row's buttons appear once it is tapped open; for a new player bll reads LowLevel.
		Button bll = (Button) expand(list, 0).findViewById(R.id.bll);
		assertEquals("LowLevel", bll.getText().toString());
		bll.performClick();
		// After activating the only request the adapter becomes null, which the poll takes as the
		// list being empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() == null;
			}
		});
		final Home h = home;
		// With no new players left, the admin task item leaves the options menu.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(h).getOptionsMenu().findItem(R.id.admintask) == null;
			}
		});
		// The activated player's drawer must be the LL array, which drawer reads from this Home's
		// resources.
		assertEquals(drawer(home, "LL"), drawerTitles(drawerList(switchTo("moritz@example.com", "nora@example.com"))));
	}

	@Test
	public void newPlayersGetHlOrAreNotTrusted() throws Exception {
		// Signing an unknown account in first adds a second new-player request, hence the badge
		// count of 2.
		switchTo(null, "neu@example.com");
		Home home = switchTo("neu@example.com", "moritz@example.com");
		badge(home, R.id.admintask, R.id.notif_count).performClick();
		ListView list = list(page(home, UserRequest.class));
		assertEquals("2", badge(home, R.id.admintask, R.id.notif_count).getText().toString());
		// click returns the caption, so the assertion also checks which role the button grants.
		assertEquals("HL", click(list, 0, R.id.bhl));
		list = rows(list, 1);
		// The remaining request is refused with the not-trust button.
		assertEquals("nicht vertrauen", click(list, 0, R.id.bnottrust));
		rows(list, 0);
		assertEquals(drawer(home, "HL"), drawerTitles(drawerList(switchTo("moritz@example.com", "nora@example.com"))));
		// The refused account falls back to the LOC drawer, the same as with no profile.
		assertEquals(drawer(home, "LOC"), drawerTitles(drawerList(switchTo("nora@example.com", "neu@example.com"))));
		Home mod = switchTo("neu@example.com", "moritz@example.com");
		badge(mod, R.id.admintask, R.id.notif_count).performClick();
		page(mod, UserRequest.class);
		// Drawer position 3 is used only after the request page has loaded, as userEdit does.
		openFromDrawer(mod, 3);
		Fragment edit = page(mod, UserEdit.class);
		((Spinner) edit.getView().findViewById(R.id.filter3)).setSelection(4);
		// Filter choice 4 lists the locked players; the refused account is the second of two.
		assertEquals("neu", text(row(rows(list(edit), 2), 1), R.id.playername));
	}

	@Test
	public void acceptedVerificationRequestLeavesTheList() throws Exception {
		Home home = signIn("moritz@example.com");
		// The other-task badge lists verification and reactivation requests.
		badge(home, R.id.othertask, R.id.onotif_count).performClick();
		Fragment f = page(home, UserRequest.class);
		ListView list = list(f);
		// Row 1 is a verification request naming its guarantor.
		assertEquals("LarsLL hat eine Verifizierung beantragt. Genannter Bürge ist: HannaH8", text(row(list, 1), R.id.playercode));
		click(list, 1, R.id.bhl);
		// After accepting it two rows remain; each shows name, message, date and two empty texts
		// after the header.
		list = rows(list, 2);
		assertEquals(Arrays.asList("User Anfragen", "GretaLock", "GretaLock hat eine Reaktivierung seines Kontos beantragt",
				"2015-03-02 09:00", "", "", "MiaLow", "MiaLow ist jetzt Level8 und möchte freigeschaltet werden. Genannter Bürge ist: MoritzMod",
				"2015-03-03 11:00", "", ""), texts(f.getView()));
		// The verified account now gets the MHL drawer.
		assertEquals(drawer(home, "MHL"), drawerTitles(drawerList(switchTo("moritz@example.com", "lars@example.com"))));
	}

	@Test
	public void acceptingAReactivationAndRejectingLevel8() throws Exception {
		Home home = signIn("moritz@example.com");
		badge(home, R.id.othertask, R.id.onotif_count).performClick();
		ListView list = list(page(home, UserRequest.class));
		// Row 2 is refused; the other two are accepted one at a time, each awaited by the row
		// count.
		click(list, 2, R.id.bnottrust);
		list = rows(list, 2);
		click(list, 0, R.id.bhl);
		list = rows(list, 1);
		click(list, 0, R.id.bhl); // the last request decided: the list is empty
		rows(list, 0);
		// The drawers of the accounts decided above are checked once the list is empty.
		assertEquals(drawer(home, "LL"), drawerTitles(drawerList(switchTo("moritz@example.com", "greta@example.com"))));
		assertEquals(drawer(home, "MHL"), drawerTitles(drawerList(switchTo("greta@example.com", "mia@example.com"))));
	}

	@Test
	public void activatedPlayersAreFilteredFoundVerifiedAndGetTheirRoles() throws Exception {
		Home home = signIn("moritz@example.com");
		// userEdit opens the activated players as the signed-in moderator.
		Fragment f = userEdit(home);
		ListView list = list(f);
		// Row 4 shows name, rights caption, e-mail and registration time.
		View mia = row(list, 4);
		assertEquals(Arrays.asList("MiaLow", "LowLevel (Rechte2)", "mia@example.com", "2015-03-03 07:40"),
				Arrays.asList(text(mia, R.id.playername), text(mia, R.id.rechtestufe), text(mia, R.id.playercode), text(mia, R.id.playerregister)));
		Spinner filter = (Spinner) f.getView().findViewById(R.id.filter3);
		// Choice 4 narrows the list to one locked player; choice 0 shows all seven again.
		filter.setSelection(4);
		assertEquals("GretaLock", text(row(rows(list, 1), 0), R.id.playername));
		filter.setSelection(0);
		list = rows(list, 7);

		final AutoCompleteTextView suche = (AutoCompleteTextView) f.getView().findViewById(R.id.playersuche2);
		// The typed text starts filtering; the poll waits until the suggestion adapter holds
		// entries.
		suche.requestFocus();
		suche.setText("Mia");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return suche.getAdapter().getCount() > 0;
			}
		});
		suche.showDropDown(); // the window has no focus under Robolectric, so the list does not pop up by itself
		// Idling a second of looper time lets the popup's delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// mPopup is the view's private list popup; clicking its first item acts as choosing the
		// suggestion, which selects row 4 of the list.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		((ListPopupWindow) popup.get(suche)).performItemClick(0);
		assertEquals(4, list.getSelectedItemPosition());

		// Row 3 is set to LowLevel, and the poll waits for its rights caption to show it.
		click(list, 3, R.id.bll);
		final ListView l = list;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(l, 3), R.id.rechtestufe).equals("LowLevel (Rechte2)");
			}
		});
		// The farmer and ToS toggles are flipped on row 4 and saved, which gives the confirmation
		// toast.
		View r = expand(list, 4);
		r.findViewById(R.id.isfarmer).performClick();
		r.findViewById(R.id.istos).performClick();
		r.findViewById(R.id.saverechte).performClick();
		assertEquals("Rechte gespeichert, liste neu laden", ShadowToast.getTextOfLatestToast());
		// Each poll signs the player in anew until the saved farmer flag has reached the device
		// preferences, as the save may still be running.
		final Home mia2 = waitFor(new Callable<Home>() {
			public Home call() {
				Home h = switchTo("moritz@example.com", "mia@example.com");
				return PreferenceManager.getDefaultSharedPreferences(h).getInt("farmer", 0) == 1 ? h : null;
			}
		});
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mia2);
		// farmer reads 1 and tos "1", the two toggled flags, while planer and canscreen read 0.
		assertEquals(Arrays.asList(1, 0, "1", 0), Arrays.<Object>asList(sp.getInt("farmer", -1), sp.getInt("planer", -1),
				sp.getString("tos", ""), sp.getInt("canscreen", -1)));
	}

	@Test
	public void promoteMakesAnHlPlayerModAndAnotherPlayerHl() throws Exception {
		Home home = signIn("moritz@example.com");
		ListView list = list(userEdit(home));
		// Row 2 is already HL, so its bhl button offers MOD; row 3 offers HL.
		View hugo = expand(list, 2);
		assertEquals("MOD", ((Button) hugo.findViewById(R.id.bhl)).getText().toString());
		View lars = expand(list, 3);
		assertEquals("HL", ((Button) lars.findViewById(R.id.bhl)).getText().toString());
		lars.findViewById(R.id.bhl).performClick();
		final ListView l = list;
		// Row 3's promotion is awaited through its new rights caption before row 2 is promoted.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(l, 3), R.id.rechtestufe).equals("{elev8} HL Player");
			}
		});
		expand(list, 2).findViewById(R.id.bhl).performClick();
		// The account promoted to MOD gets the HLt drawer.
		assertEquals(drawer(home, "HLt"), drawerTitles(drawerList(switchTo("moritz@example.com", "hugo@example.com"))));
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(home).getString("rechte", ""));
	}

	@Test
	public void lockedPlayerMovesToTheLockedFilter() throws Exception {
		Home home = signIn("moritz@example.com");
		Fragment f = userEdit(home);
		ListView list = list(f);
		// Locking row 4 leaves six of the seven activated rows, and the locked filter then shows
		// two.
		click(list, 4, R.id.bnottrust);
		list = rows(list, 6);
		((Spinner) f.getView().findViewById(R.id.filter3)).setSelection(4);
		list = rows(list, 2);
		assertEquals("MiaLow", text(row(list, 1), R.id.playername));
	}

	@Test
	public void changesOfAHigherRankAreRefusedAndNotReloadedAsDone() throws Exception {
		Home home = signIn("moritz@example.com");
		ListView list = list(userEdit(home));
		// Row 6 holds an account of a higher rank; neither locking nor demoting it is accepted.
		assertEquals("SophieSmod", text(row(list, 6), R.id.playername));
		notDone(list, 6, R.id.bnottrust);
		notDone(list, 6, R.id.bll);
	}

	@Test
	public void decisionsOnPlayersAnAdminRaisedMeanwhileAreNotReloadedAsDone() throws Exception {
		Home home = signIn("moritz@example.com");
		badge(home, R.id.othertask, R.id.onotif_count).performClick();
		Fragment f = page(home, UserRequest.class);
		final ListView list = list(f);
		setByAdmin("2", "5", "1"); // LarsLL becomes SMOD
		// The server now refuses the decision on that player, so the list keeps its adapter.
		notDone(list, 1, R.id.bhl);
		badge(home, R.id.admintask, R.id.notif_count).performClick();
		// The admin badge switches the page to new players; the poll waits for the single new
		// request.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.playername).equals("NoraNeu");
			}
		});
		setByAdmin("1", "5", "1"); // NoraNeu is activated as SMOD
		// Activating the player the admin raised is refused the same way.
		notDone(list, 0, R.id.bll);
	}

	@Test
	public void listsThatCannotBeLoadedSaySo() throws Exception {
		Home home = signIn("moritz@example.com");
		Fragment edit = userEdit(home);
		list(edit);
		// Failing the activated players script and refreshing must show the load failure.
		StandInServer.fail("3_getturfplayer_mod.php");
		edit.getView().findViewById(R.id.refresh).performClick();
		loadFailed(edit);
		// Both request scripts fail before the next sign-in, and each badge's page must report its
		// failed load.
		StandInServer.fail("3_getnewplayer.php");
		StandInServer.fail("3_getrequestplayer.php");
		home = switchTo("moritz@example.com", "moritz@example.com");
		badge(home, R.id.admintask, R.id.notif_count).performClick();
		loadFailed(page(home, UserRequest.class));
		home = switchTo("moritz@example.com", "moritz@example.com");
		badge(home, R.id.othertask, R.id.onotif_count).performClick();
		loadFailed(page(home, UserRequest.class));
	}

	@Test
	public void verificationThatCannotBeSentKeepsTheKey() throws Exception {
		// Both verification scripts fail from the start, covering the low-level and the level-8
		// page.
		StandInServer.fail("3_request_verify_player.php");
		StandInServer.fail("3_request_verifyL8_player.php");
		Home home = signIn("lars@example.com");
		openFromDrawer(home, 1);
		// Drawer position 1 opens each account's verification page; the key must survive the
		// failed send.
		unsent(page(home, VerifizierenLL.class), "HugoH8", "HUG915");
		home = switchTo("lars@example.com", "mia@example.com");
		openFromDrawer(home, 1);
		unsent(page(home, VerifizierenMHL.class), "HannaH8", "HAN842");
	}

	@Test
	public void verificationRequestReachesTheModerators() throws Exception {
		Home home = signIn("lars@example.com");
		openFromDrawer(home, 1);
		final Fragment f = page(home, VerifizierenLL.class);
		// A key the server refuses stays in the field; the correct key is then sent, and success
		// clears the field.
		refused(f, "HugoH8", "HUG916");
		send(f, "HugoH8", "HUG915");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(f.getView(), R.id.kennwort).isEmpty();
			}
		});
		Home mod = switchTo("lars@example.com", "moritz@example.com");
		badge(mod, R.id.othertask, R.id.onotif_count).performClick();
		ListView list = list(page(mod, UserRequest.class));
		// The new request shows as the moderator's third row.
		assertEquals("LarsLL hat eine Verifizierung beantragt. Genannter Bürge ist: HugoH8", text(row(list, 2), R.id.playercode));
	}

	@Test
	public void level8RequestIsChecked() throws Exception {
		Home home = signIn("mia@example.com");
		openFromDrawer(home, 1);
		Fragment f = page(home, VerifizierenMHL.class);
		EditText name = (EditText) f.getView().findViewById(R.id.ingamecontact);
		final EditText key = (EditText) f.getView().findViewById(R.id.kennwort);
		// A too-short name and key both get field errors plus the check-inputs toast.
		send(f, "Ha", "HAN84");
		assertEquals(Arrays.<Object>asList("Ingamename des Kontakts eingeben", "Key ist ungültig", "Eingaben prüfen"),
				Arrays.<Object>asList(name.getError().toString(), key.getError().toString(), ShadowToast.getTextOfLatestToast()));
		// A name with a space is rejected as wrong, while the six-character key passes.
		send(f, "Hanna H8", "HAN842");
		assertEquals("Ingamename ist falsch", name.getError().toString());
		assertEquals(null, key.getError());
		// A well-formed key the server refuses keeps the field filled.
		refused(f, "HannaH8", "HAN843");
		send(f, "HannaH8", "HAN842");
		// Success shows as the key field being emptied.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return key.getText().length() == 0;
			}
		});
		Home mod = switchTo("mia@example.com", "moritz@example.com");
		badge(mod, R.id.othertask, R.id.onotif_count).performClick();
		ListView list = list(page(mod, UserRequest.class));
		assertEquals("MiaLow ist jetzt Level8 und möchte freigeschaltet werden. Genannter Bürge ist: HannaH8",
				text(row(list, 2), R.id.playercode));
	}

	static void send(Fragment f, String name, String key) {
		((EditText) f.getView().findViewById(R.id.ingamecontact)).setText(name);
		((EditText) f.getView().findViewById(R.id.kennwort)).setText(key);
		f.getView().findViewById(R.id.verifysend).performClick();
	}

	/** Sends a key that the server refuses and waits for its answer: the key stays for correcting. */
	void refused(Fragment f, String name, String key) throws Exception {
		// drainTasks finishes the request and the idle delivers its answer, so the kept key is
		// checked after the refusal arrived.
		send(f, name, key);
		drainTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(key, text(f.getView(), R.id.kennwort));
	}

	/** Sends a valid request that does not reach the server: the progress ends and the key stays. */
	static void unsent(final Fragment f, String name, String key) {
		send(f, name, key);
		// The progress header turning GONE marks the end of the failed attempt; only then is the
		// key checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return f.getView().findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE;
			}
		});
		assertEquals(key, text(f.getView(), R.id.kennwort));
	}

	/** Clicks the row's button and waits for the answer: a refused change leaves the list as it was, not reloaded as a done one. */
	void notDone(ListView list, int position, int button) throws Exception {
		drainTasks(); // the page's own loads end first
		shadowOf(Looper.getMainLooper()).idle();
		// The adapter object is kept to compare identity: a reload installs a different adapter
		// even when its rows look the same.
		ListAdapter shown = list.getAdapter();
		click(list, position, button);
		for (int i = 0; i < 2; i++) { // the change, then the reload a done change starts
			drainTasks();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(shown, list.getAdapter());
	}

	/** An admin sets the player's rights and status on the server meanwhile. */
	static void setByAdmin(String playerid, String rechte, String status) throws Exception {
		// Posts to the update script as an admin account with its gid and dbkey; any answer other
		// than "true" fails the test.
		assertEquals("true", post("https://api.example/_apis/_ingress/_api/_3lev8/3_update_player.php", "gid", "100008", "dbkey", "k-adam-08",
				"playerid", playerid, "rechte", rechte, "status", status));
	}

	/** Opens the activated players as a moderator does: admin badge, then the drawer entry. */
	static Fragment userEdit(Home home) throws Exception {
		badge(home, R.id.admintask, R.id.notif_count).performClick();
		// The request page must finish loading before the drawer entry is used.
		page(home, UserRequest.class);
		openFromDrawer(home, 3);
		return page(home, UserEdit.class);
	}

	/** Taps the row, clicks its button and gives the button's caption. */
	static String click(ListView list, int position, int button) {
		// expand taps the row open first so its buttons exist; the caption is read after the
		// click.
		Button b = (Button) expand(list, position).findViewById(button);
		b.performClick();
		return b.getText().toString();
	}

	/** Waits until the list shows that many rows. */
	static ListView rows(final ListView list, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A null adapter counts as zero rows, so an emptied list matches a count of 0.
				return (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) == count;
			}
		});
		return list;
	}

	/** Signs the first account (if any) out of the device and the second one in. */
	Home switchTo(String from, String to) {
		// A null from only signs the new account in and removes none.
		if (from != null) {
			AccountManager.get(app).removeAccountExplicitly(new Account(from, "com.google"));
		}
		return signIn(to);
	}

	static List<String> drawer(Home home, String type) {
		// The array is looked up by name, e.g. type LL reads nav_default_LL; an unknown type gives
		// id 0, and getStringArray then throws.
		return Arrays.asList(home.getResources().getStringArray(
				home.getResources().getIdentifier("nav_default_" + type, "array", home.getPackageName())));
	}

	static ListView drawerList(Home home) {
		return (ListView) home.findViewById(R.id.list_slidermenu);
	}

	/** The badge button in the action view of Home's options menu item. */
	static Button badge(final Home home, final int item, final int button) throws Exception {
		final Fragment start = SignInTest.container(home);
		if (start instanceof Start) { // its badge task must be done before the page is left, else it reaches a gone activity
			// othertask is a private field of Start, read by reflection; the wait ends once the
			// task exists and is FINISHED.
			final Field task = Start.class.getDeclaredField("othertask");
			task.setAccessible(true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) task.get(start);
					return t != null && t.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
		}
		// The menu and item are polled because the options menu may not be built yet; the poll
		// yields the button inside the item's action view.
		return waitFor(new Callable<Button>() {
			public Button call() {
				Menu menu = shadowOf(home).getOptionsMenu();
				MenuItem i = menu == null ? null : menu.findItem(item);
				return i == null ? null : (Button) i.getActionView().findViewById(button);
			}
		});
	}

	/** Taps the row as a user would and gives the row view that the tap expanded. */
	static View expand(ListView list, int position) {
		// getChildAt counts from the first visible row, so position 4 with first visible 2 is
		// child 2; a row not laid out is fetched through row instead.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		if (v == null) {
			v = row(list, position);
		}
		// performItemClick hands the list the position and id a real tap would, so the list's
		// click handling expands the row.
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		return v;
	}
}

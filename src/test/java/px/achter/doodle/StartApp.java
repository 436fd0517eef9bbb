package px.achter.doodle;

import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The start (README): signs the account of -Daccount in through GooglePlus, as a user would, and
 * prints what the first screen shows. Run with -Dtest=StartApp; not part of the test suite.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		final Home home = signIn(System.getProperty("account", "hugo@example.com"));
		// the first page's list arrives from the server after a moment
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread.sleep(200);
				return texts(SignInTest.container(home).getView()).size() > 2;
			}
		});
		// the addresses of the rows come from the reverse geocoder
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread.sleep(100);
				return !texts(SignInTest.container(home).getView()).contains("Adresse wird gesucht...");
			}
		});
		System.out.println("Titel:      " + home.getActionBar().getTitle());
		System.out.println("Untertitel: " + home.getActionBar().getSubtitle());
		System.out.println("Menü:       " + drawerTitles((ListView) home.findViewById(R.id.list_slidermenu)));
		System.out.println("Seite:      " + SignInTest.container(home).getClass().getName());
		List<String> page = texts(SignInTest.container(home).getView());
		for (String line : page) {
			if (!line.trim().isEmpty()) {
				System.out.println("  " + line.replace('\n', ' '));
			}
		}
	}
}

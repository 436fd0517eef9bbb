/*
 * Starts Home without signing any account in and checks that the drawer holds exactly the LOC
 * navigation entries and that the container shows the StartLL page.
 */
package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pages.StartLL;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

	@Test
	public void withoutProfileHomeShowsTheLocDrawerAndStartLL() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
		// The titles read from the drawer must equal the whole nav_default_LOC array, in the same
		// order.
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.nav_default_LOC)),
				AppTestBase.drawerTitles(drawer));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartLL);
	}
}

package px.achter.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Starts the stand-in server, signs accounts in through GooglePlus and waits for the server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUpDevice() throws Exception {
		StandInServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.5511);
		here.setLongitude(9.9937);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
	}

	/** Lets the background tasks of the test end, so that none of them reaches the next test's server. */
	@After
	public void drainTasks() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(60, TimeUnit.SECONDS);
	}

	/** Signs the account in as a user would and returns the Home screen that the sign-in opens. */
	protected Home signIn(String mail) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(mail, "com.google"));
		final Activity login = Robolectric.buildActivity(GooglePlus.class).setup().get();
		Intent next = waitFor(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(login).getNextStartedActivity();
			}
		});
		homeController = Robolectric.buildActivity(Home.class, next).setup();
		return homeController.get();
	}

	/** The Home screen that the last signIn opened, to pause and resume it as a user would. */
	protected ActivityController<Home> homeController;

	/** Waits until the tasks in the page's named fields are done. */
	protected static void done(final Object page, final String... fields) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (String name : fields) {
					Field f = page.getClass().getDeclaredField(name);
					f.setAccessible(true);
					AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) f.get(page);
					if (t == null || t.getStatus() != AsyncTask.Status.FINISHED) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** Idles the main looper until the condition gives a value that is not null or false. */
	protected static <T> T waitFor(Callable<T> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper once. */
	protected static void idle() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}

	/** Waits for the toast with the text. */
	protected static void toast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until Home's container shows a page of the class with its view. */
	protected static <T extends Fragment> T page(final Home home, final Class<T> type) {
		return waitFor(new Callable<T>() {
			public T call() {
				Fragment c = SignInTest.container(home);
				return type.isInstance(c) && c.getView() != null ? type.cast(c) : null;
			}
		});
	}

	/** Waits for the page's list to have rows. */
	protected static ListView list(Fragment f) {
		final ListView list = (ListView) f.getView().findViewById(R.id.listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	/** Waits for the page to say that its list could not be loaded. */
	protected static void loadFailed(final Fragment f) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(f.getView(), R.id.loading).equals("Fehler beim laden der Spieler");
			}
		});
		assertEquals("Fehler beim laden der Spieler", ShadowToast.getTextOfLatestToast());
	}

	/** The titles shown in the drawer list. */
	protected static List<String> drawerTitles(ListView drawer) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			out.add(text(row(drawer, i), R.id.title));
		}
		return out;
	}

	private static final Map<ListAdapter, Map<Integer, View>> rows = new WeakHashMap<ListAdapter, Map<Integer, View>>();

	/**
	 * The row view that the list's adapter gives for the position, made once until the adapter's
	 * data change: the app's adapters start a background task for every row they make.
	 */
	protected static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		Map<Integer, View> made = rows.get(adapter);
		if (made == null) {
			final Map<Integer, View> fresh = new HashMap<Integer, View>();
			adapter.registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					fresh.clear();
				}

				public void onInvalidated() {
					fresh.clear();
				}
			});
			rows.put(adapter, made = fresh);
		}
		View view = made.get(position);
		if (view == null) {
			made.put(position, view = adapter.getView(position, null, list));
		}
		return view;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of all visible TextViews below the view, in layout order, with every row of a list. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
				out.addAll(texts(row((ListView) view, i)));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}

	/** Taps the drawer entry; Robolectric does not slide the drawer, so its listener is told that it closed. */
	protected static void openFromDrawer(Home home, int pos) {
		ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(row(drawer, pos), pos, pos);
		drawerClosed(home);
	}

	/** Tells Home's drawer listener that the drawer has closed, as after a slide. */
	protected static void drawerClosed(Home home) {
		try {
			Field f = DrawerLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			((DrawerLayout.DrawerListener) f.get(home.findViewById(R.id.drawer_layout)))
					.onDrawerClosed(home.findViewById(R.id.left_drawer));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the field and picks the offered suggestion from its drop-down list. */
	protected static void pick(final AutoCompleteTextView field, String typed, String item) {
		field.requestFocus();
		field.setText(typed);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return field.getAdapter().getCount() > 0;
			}
		});
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			items.add((String) field.getAdapter().getItem(i));
		}
		assertTrue(items.toString(), items.contains(item));
		field.showDropDown();
		try {
			Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListView list = ((ListPopupWindow) popup.get(field)).getListView();
			list.performItemClick(row(list, items.indexOf(item)), items.indexOf(item), 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** POSTs the name/value pairs to the stand-in server and gives its answer. */
	protected static String post(String url, String... nameValues) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form));
		return new DefaultHttpClient().execute(post, new BasicResponseHandler());
	}
}

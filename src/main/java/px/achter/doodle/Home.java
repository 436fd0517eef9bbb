/*
 * Builds a navigation drawer whose titles, subtitles, icons and fragment class names come from
 * resource arrays chosen by the stored "rechte" level, the hometown check and "tos", and swaps the
 * matching fragment into R.id.container when an entry is picked. onCreate also subscribes to or
 * unsubscribes from PushService channels and enables or disables the UploadToServer component by
 * level. createdrawer fills the shared arrays and navDrawerItems, which the click listener, the
 * toggle callbacks and the adapter then index by position, so createdrawer must run before any of
 * them. The flags adminmode, adminchanged and requeststring carry the admin views across the
 * options-menu buttons, createdrawer and the drawer clicks. A selected search suggestion starts
 * getplayerdetails, which fetches a profile in the background and shows it in a dialog.
 */
package px.achter.doodle;

import adapter.ActionBarDrawerToggle;
import adapter.DrawerArrowDrawable;
import adapter.Farmen;
import adapter.NavDrawerItem;
import adapter.NavDrawerListAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseFacebookUtils;
import com.parse.PushService;

import groups.UploadToServer;

import helper.ImageLoader;
import helper.Settings;
import helper.UserAutoCompleteAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pages.Map;
import pages.Start;
import pages.UserRequest;

public class Home extends FragmentActivity implements
		FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener {
	/**
	 * Shared editor for the default preferences; each write below calls commit immediately.
	 */
	public SharedPreferences.Editor globaleditor;
	public SharedPreferences globalsp;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	// Title
	private CharSequence mDrawerTitle;

	// Default Title
	private CharSequence mTitle;

	// slide menu items
	private String[] navMenuTitles;
	private String[] navMenuSubTitles;
	/**
	 * Static and replaced on each createdrawer call; onCreate recycles it only after the first
	 * createdrawer has read every icon id.
	 */
	private static TypedArray navMenuIcons;
	private TextView navtitel;
	TextView subline;

	/**
	 * Fragment class names aligned by index with navMenuTitles, passed to Fragment.instantiate for
	 * the clicked drawer position.
	 */
	private String[] fragments;
	/**
	 * Index of the shown drawer entry: -1 until createdrawer first sets it to 0, then used to
	 * index navMenuSubTitles when the drawer closes.
	 */
	private int currfrag;
	/**
	 * Level read from the "rechte" preference, -1 when unset; it picks the drawer variant, the
	 * push channels, screenshot blocking and the admin menu items.
	 */
	private int rechte;
	private NavDrawerListAdapter navAdapter;
	/**
	 * adminmode asks createdrawer to open UserRequest once; adminchanged records that this
	 * happened, for the subtitle and for drawer position 2.
	 */
	private boolean adminmode;
	private boolean adminchanged;

	private int tos;
	private boolean drawerArrowColor;

	private ImageView imgProfilePic;
	private ImageLoader imgLoader;

	AutoCompleteTextView playersuche;
	ListView listViewuser;
	TextView yourTextView;
	/**
	 * Kept so onDestroy can cancel a running player lookup.
	 */
	private AsyncTask<String, Integer, String> playerdetailstask;

	private LruCache<String, Bitmap> mMemoryCache;
	private DrawerArrowDrawable drawerArrow;
	public Start.getfamen getfarmentask;

	/**
	 * Either "null" or "urequest"; passed as "transdata" to UserRequest and, while "urequest",
	 * stops the drawer-close handler from swapping fragments.
	 */
	String requeststring;

	/**
	 * Rebuilt from scratch on every createdrawer call, then wrapped in a new NavDrawerListAdapter.
	 */
	private static ArrayList<NavDrawerItem> navDrawerItems;

	/**
	 * Application context stored in onCreate and returned by getAppContext; it stays null until
	 * the first onCreate.
	 */
	private static Context context;

	String hometown;
	boolean validhoemtown;
	int newhometown;

	/**
	 * Reads the level and hometown from preferences, sets up window flags, push subscriptions, the
	 * action bar and the drawer, then shows either a Map fragment for a deep link or the first
	 * drawer fragment.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar color can only be set from Lollipop on, and only when the window draws
		// system bar backgrounds without a translucent status.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.setStatusBarColor(getResources().getColor(R.color.apptheme_primary_dark));
		}

		context = getApplicationContext();
		globalsp = PreferenceManager.getDefaultSharedPreferences(this);
		globaleditor = globalsp.edit();
		adminchanged = false;
		adminmode = false;
		hometown = globalsp.getString("hometown", "-1");
		// Stored as a string, so it is parsed; the default "-1" yields level -1.
		rechte = Integer.parseInt(globalsp.getString("rechte", "-1"));
		PackageManager pm = getPackageManager();
		globaleditor.remove("thepushs").commit();
		tos = Integer.parseInt(globalsp.getString("tos", "0"));
		requeststring = "null";
		// Levels 3 and above follow the "pushnews" preference, true by default; lower levels are
		// always unsubscribed from "news".
		if (rechte >= 3) {
			boolean pushnews = globalsp.getBoolean("pushnews", true);
			if (pushnews) {
				PushService.subscribe(this, "news", Home.class);
			} else {
				PushService.unsubscribe(this, "news");
			}
		} else {
			PushService.unsubscribe(this, "news");
		}

		int canscreen = globalsp.getInt("canscreen", 0);
		// FLAG_SECURE blocks screenshots and insecure displays for levels up to 3 unless
		// "canscreen" is at least 1.
		if ((rechte <= 3) && (canscreen < 1)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// permitAll turns off StrictMode thread checks, so network or disk work on the main thread
		// raises no StrictMode violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The window feature is requested before setContentView.
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		setContentView(R.layout.activity_main);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// Only the parse decides validity, e.g. the default "-1" parses and counts as valid, while
		// a non-numeric value such as "abc" sets validhoemtown to false.
		try {
			newhometown = Integer.parseInt(globalsp.getString("hometown", "-1"));
			validhoemtown = true;
		} catch (NumberFormatException nfe) {
			validhoemtown = false;
		}

		// Enables the UploadToServer component for levels 3 and above and disables it otherwise;
		// DONT_KILL_APP keeps the process alive through the change.
		if (rechte >= 3) {
			pm.setComponentEnabledSetting(new ComponentName(this,
					UploadToServer.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else {
			pm.setComponentEnabledSetting(new ComponentName(this,
					UploadToServer.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}

		mTitle = mDrawerTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		isshowsuche = false;
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Looks up the framework action bar title and subtitle views by name; when a lookup fails
		// the view is null, hence the null check before styling them.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		int actionBarSubTitleId = getResources().getIdentifier(
				"action_bar_subtitle", "id", "android");

		navtitel = (TextView) findViewById(titleId);
		subline = (TextView) findViewById(actionBarSubTitleId);
		// setActionBarTitle writes through this alias.
		yourTextView = navtitel;

		playersuche = (AutoCompleteTextView) findViewById(R.id.playersuche);

		playersuche.setAdapter(new UserAutoCompleteAdapter(this,
				R.layout.list_autotextuser));
		playersuche.setTextColor(Color.parseColor("#ffffff"));
		playersuche.setHintTextColor(Color.parseColor("#333333"));

		playersuche.setOnItemClickListener(this);
		playersuche.setVisibility(View.GONE);
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Coda.ttf");
		// Toggles the search field; it is hidden for levels below 3.
		showsuche = (ImageButton) findViewById(R.id.showsuche);
		if (rechte < 3) {
			showsuche.setVisibility(View.GONE);
		}
		showsuche.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding the field also clears its text, so the next open starts empty.
				if (isshowsuche) {
					playersuche.setVisibility(View.GONE);
					isshowsuche = false;
					playersuche.setText("");
					showsuche.setBackgroundResource(R.drawable.icon_downa);
				} else {
					playersuche.setVisibility(View.VISIBLE);
					showsuche.setBackgroundResource(R.drawable.icon_upa);
					isshowsuche = true;
				}
			}
		});
		if (navtitel != null && subline != null) {
		navtitel.setTypeface(type);
		navtitel.setSingleLine(false);
		navtitel.setMaxLines(2);
		navtitel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		subline.setTextColor(Color.parseColor("#f7f7f7"));
		subline.setTypeface(type);
		}
		ActionBar actionBar = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#3e3e3e"));
		actionBar.setBackgroundDrawable(colorDrawable);
		// -1 makes the first createdrawer call reset the title and set currfrag to 0.
		currfrag = -1;

		imgLoader = new ImageLoader(Home.this);
		String thegid = globalsp.getString("gid", "anonymus");
		String hometown = globalsp.getString("hometown", "-1");
		// Channels are built from the "gid" preference, e.g. gid "abc" gives "null_abc" and
		// "false_abc", both of which are always dropped.
		PushService.unsubscribe(this, "null_" + thegid);
		PushService.unsubscribe(this, "false_" + thegid);
		// One branch per level picks the drawer variant and the hometown channels, e.g. level 3
		// with a valid hometown and tos 1 gives "HLt", and with an invalid hometown gives "TURF";
		// levels above 3 always get "HLt".
		if (rechte == -1) {
			createdrawer("LOC");
			PushService.unsubscribe(this, "id" + hometown + "_news");
			PushService.unsubscribe(this, "news");
			PushService.unsubscribe(this, "id" + hometown + "_request");
			globaleditor.putBoolean("requestion", false).commit();

		}
		if (rechte == 0) {
			createdrawer("LOC");
			PushService.unsubscribe(this, "news");
			PushService.unsubscribe(this, "id" + hometown + "_news");
			PushService.unsubscribe(this, "id" + hometown + "_request");
			globaleditor.putBoolean("requestion", false).commit();

		}
		if (rechte == 1) {
			if (validhoemtown == false) {
				createdrawer("TURF");
			} else {
				createdrawer("LL");
			}
			PushService.unsubscribe(this, "news");
			if (validhoemtown) {
				PushService.subscribe(this, "id" + hometown + "_noob",
						Home.class);
			}
			PushService.unsubscribe(this, "id" + hometown + "_news");
			PushService.unsubscribe(this, "id" + hometown + "_request");
			globaleditor.putBoolean("requestion", false).commit();

		}
		if (rechte == 2) {
			if (validhoemtown) {
				PushService.subscribe(this, "id" + hometown + "_noob",
						Home.class);
			}


			PushService.unsubscribe(this, "id" + hometown + "_request");
			PushService.unsubscribe(this, "id" + hometown + "_news");
			globaleditor.putBoolean("requestion", false).commit();
			PushService.unsubscribe(this, "news");
			if (validhoemtown == false) {
				createdrawer("TURF");
			} else {
				createdrawer("MHL");

			}
		}
		if (rechte == 3) {
			if (validhoemtown) {
				PushService.unsubscribe(this, "id" + hometown + "_request");
				globaleditor.putBoolean("requestion", false).commit();
				boolean pushnews = globalsp.getBoolean("pushnews", true);

				PushService.unsubscribe(this, "id" + hometown + "_noob");
				if (pushnews) {
					PushService.subscribe(this, "news", Home.class);
				} else {
					PushService.unsubscribe(this, "news");
				}

				if (tos == 1) {
					createdrawer("HLt");
				} else {
					createdrawer("HL");
				}
			} else {
				createdrawer("TURF");

			}
		}
		if (rechte > 3) {
			boolean pushnews = globalsp.getBoolean("pushnews", true);

			PushService.unsubscribe(this, "id" + hometown + "_noob");
			if (pushnews) {
				PushService.subscribe(this, "news", Home.class);
			} else {
				PushService.unsubscribe(this, "news");
			}

			createdrawer("HLt");
		}

		// createdrawer has already copied every icon id into navDrawerItems, so the typed array
		// can be released here.
		navMenuIcons.recycle();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Forces left-to-right arrow drawing whatever the layout direction.
		drawerArrow = new DrawerArrowDrawable(Home.this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};

		mDrawerLayout
				.setDrawerShadow(R.drawable.navigation_drawer_shadow, Gravity.START);

		// Closing restores the section subtitle from navMenuSubTitles[currfrag], or the admin
		// label once adminchanged is set; opening shows the default subtitle and reattaches
		// navAdapter.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				drawerArrow, /* nav drawer icon to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description */
				R.string.drawer_close /* "close drawer" description */
		) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getActionBar().setTitle(R.string.headline);
				playersuche.setText("");
				if(adminchanged) {
					getActionBar().setSubtitle("# AdminModus");

				}
				else {
					getActionBar().setSubtitle(navMenuSubTitles[currfrag]);

				}
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActionBar().setTitle(R.string.headline);
				getActionBar().setSubtitle(R.string.sublinedefault);
				mDrawerList.setAdapter(navAdapter);
				navAdapter.notifyDataSetChanged();
			}
		};
		// The post defers a second syncState until after layout, so the arrow matches the drawer
		// state once views are measured.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerToggle.syncState();

		// setting the nav drawer list adapter
		navAdapter = new NavDrawerListAdapter(getActionBar()
				.getThemedContext(), navDrawerItems);
		mDrawerList.setAdapter(navAdapter);

		// Positions 0 and 2 swap fragments at once; every other position is handled by a one-shot
		// listener that runs when the drawer closes and then puts mDrawerToggle back.
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
									final View view, final int pos, final long id) {
				// Position 0 rebuilds the default drawer for the level, clears both admin flags
				// and shows fragments[0], which leaves admin mode.
				if (pos == 0) {
					currfrag = pos;

					if ((adminmode == false)) {
						if (rechte == -1) {
							createdrawer("LOC");
						}
						if (rechte == 0) {
							if (validhoemtown == false) {
								createdrawer("TURF");
							} else {
								createdrawer("LOC");
							}
						}
						if (rechte == 1) {
							if (validhoemtown == false) {
								createdrawer("TURF");
							} else {
								createdrawer("LL");
							}
						}
						if (rechte == 2) {
							if (validhoemtown == false) {
								createdrawer("TURF");
							} else {
								createdrawer("MHL");
							}
						}
						if (rechte == 3) {
							if (validhoemtown == false) {

								createdrawer("TURF");
							} else {
								if (tos == 1) {
									createdrawer("HLt");
								} else {
									createdrawer("HL");
								}
							}
						}
						if (rechte > 3) {
							createdrawer("HLt");
						}
						adminmode = false;
						adminchanged = false;
					}

					FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
					tx.replace(R.id.container, Fragment.instantiate(Home.this, fragments[0]));
					tx.commit();
				}else if (pos == 2) {
					if (adminchanged) {
						requeststring = "urequest";
						currfrag = 2;
						FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

						Fragment mFrag = new UserRequest();
						tx.replace(R.id.container, mFrag);
						Bundle data = new Bundle();//create bundle instance
						data.putString("transdata", requeststring);
						mFrag.setArguments(data);

						tx.commit();
					}
					else {
						requeststring = "null";
						currfrag = 2;
						FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
						tx.replace(R.id.container, Fragment.instantiate(Home.this, fragments[pos]));
						tx.commit();
					}
				}

				// the fragment switch for the other entries happens once the drawer has closed
				mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					@Override
					public void onDrawerClosed(View drawerView) {
						super.onDrawerClosed(drawerView);
						// Positions 0 and 2 already swapped their fragment, so closing only
						// restores the toggle listener and refreshes the menu.
						if (pos == 0) {
							mDrawerLayout.setDrawerListener(mDrawerToggle);
							invalidateOptionsMenu();
						}
						else if (pos == 2) {
							mDrawerLayout.setDrawerListener(mDrawerToggle);
							invalidateOptionsMenu();
						}
						else if (pos == 7 && rechte == 6
								&& fragments[pos].matches("pages.UserEdit")) {
							String nick = globalsp.getString("ingame", "fail");
							String gid = globalsp.getString("gid", "fail");
							String mail = globalsp.getString("mail", "fail");
							String imgurl = globalsp.getString("imgurl", "fail");
							Intent i = new Intent(Home.this, UploadToServer.class);
							i.putExtra("code", "testkey");
							i.putExtra("mail", mail);
							i.putExtra("g+id", gid);
							i.putExtra("imgpath", imgurl);
							i.putExtra("nick", nick);
							startActivity(i);
							mDrawerLayout.setDrawerListener(mDrawerToggle);
						}
						else if (pos != currfrag) {
							if (!requeststring.equalsIgnoreCase("urequest")) {
								currfrag = pos;
								FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

								tx.replace(R.id.container, Fragment.instantiate(Home.this, fragments[pos]));

								// Positions 10 and up stack on the back stack, e.g. position 10
								// adds an entry that locks the drawer through shouldDisplayHomeUp;
								// lower positions first clear the whole back stack.
								if (pos >= 10) {
									tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									tx.addToBackStack(null);

								} else {
									currfrag = pos;
									getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}

								tx.commit();
							}

							mDrawerLayout.setDrawerListener(mDrawerToggle);
							getActionBar().setSubtitle(navMenuSubTitles[pos]);
							invalidateOptionsMenu();
						}
					}
				});

				// Toggling the drawer triggers the close listener installed above, or reopens it
				// when it was already closed.
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				} else {
					mDrawerLayout.openDrawer(Gravity.START);
				}

			}
		});


		// A deep link passes its "ll" query parameter as the "uri" argument of a Map fragment, but
		// only for valid users of level 3 or more.
		Uri data = getIntent().getData();
		boolean isvaliduser = globalsp.getBoolean("validuser", false);
		if(data != null) {
			if((isvaliduser)&&rechte>=3) {
				String latport = data.getQueryParameter("ll");
				Map mapFragment = new Map();

				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				Bundle args=new Bundle();
				args.putString("uri", latport);
				mapFragment.setArguments(args);

				tx.replace(R.id.container, mapFragment,"tag").commit();
			}
			else {
				// Anyone else gets a toast and the activity finishes.
				Toast.makeText(this, "Nur für verfizierte L8+ Spieler",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else {
			// The "favoritesMenuItem" extra opens fragments[4]; any other non-null value commits
			// nothing, so the container stays empty.
			String menuFragment = getIntent().getStringExtra("menuFragment");
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

			if (menuFragment != null) {
				if (menuFragment.equals("favoritesMenuItem")) {
					tx.replace(R.id.container, Fragment.instantiate(Home.this, fragments[4]));
					tx.commit();
				}
			} else {
				tx.replace(R.id.container, Fragment.instantiate(Home.this, fragments[0]));
				tx.commit();
			}
		}
	}

	/**
	 * Forwards every activity result to ParseFacebookUtils to complete a pending login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// if the drawer is closed, unlock it and reset the arrow
		boolean drawerOpen = isDrawerOpen();

		// Resets the arrow to 0 and unlocks the drawer, undoing what shouldDisplayHomeUp sets
		// while the back stack has entries.
		if (!drawerOpen) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerArrow.setProgress(0);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the context stored by onCreate, or null before any onCreate.
	 */
	public static Context getAppContext() {
		return context;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		if (mDrawerLayout != null && isDrawerOpen()) {
			// Drawer is open, show the global app actions in the action bar. See also
			// showGlobalContextActionBar, which controls the top-left area of the action bar.
			showGlobalContextActionBar();
		}

		getMenuInflater().inflate(R.menu.home, menu);

		// The badge buttons are looked up before the items are removed, so this needs both items
		// in R.menu.home.
		Button notifCount = (Button) menu.findItem(R.id.admintask).getActionView().findViewById(R.id.notif_count);
		Button onotifCount = (Button) menu.findItem(R.id.othertask).getActionView().findViewById(R.id.onotif_count);

		// Only levels above 3 keep the two admin task items.
		if (rechte <= 3) {
			menu.removeItem(R.id.admintask);
			menu.removeItem(R.id.othertask);
		}
		// Enters admin mode with requeststring "null"; createdrawer then loads the drawer for
		// level 4, 5 or 6 and opens UserRequest, and levels outside these three load nothing.
		notifCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adminmode = true;
				requeststring = "null";
				menu.removeItem(R.id.othertask);
				menu.removeItem(R.id.admintask);
				if (rechte == 4) {
					createdrawer("MOD");
				}
				if (rechte == 5) {
					createdrawer("SMOD");
				}
				if (rechte == 6) {
					createdrawer("ADMIN");
				}
				invalidateOptionsMenu();
			}
		});
		// Same as the other button but with requeststring "urequest", which createdrawer hands to
		// UserRequest.
		onotifCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adminmode = true;
				requeststring = "urequest";
				menu.removeItem(R.id.othertask);
				menu.removeItem(R.id.admintask);
				if (rechte == 4) {
					createdrawer("MOD");
				}
				if (rechte == 5) {
					createdrawer("SMOD");
				}
				if (rechte == 6) {
					createdrawer("ADMIN");
				}
				invalidateOptionsMenu();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Lets the drawer toggle handle the item first and returns true for every item whether or not
	 * it did.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			item.getItemId();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return mDrawerToggle.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds four resource names from type and loads their arrays, e.g. "HL" gives
	 * nav_drawer_icons_default_HL, nav_default_HL, nav_default_sub_HL and
	 * nav_default_fragments_HL; the arrays are indexed together by position, so all of them must
	 * exist and line up entry for entry.
	 */
	public void createdrawer(String type) {
		String idrawer = "nav_drawer_icons_default_" + type;
		int imgid = getResources().getIdentifier(idrawer, "array",
				getPackageName());
		navMenuIcons = getResources().obtainTypedArray(imgid);
		String tdrawer = "nav_default_" + type;
		int titid = getResources().getIdentifier(tdrawer, "array",
				getPackageName());
		navMenuTitles = getResources().getStringArray(titid);
		String sdrawer = "nav_default_sub_" + type;
		int subsid = getResources().getIdentifier(sdrawer, "array",
				getPackageName());
		navMenuSubTitles = getResources().getStringArray(subsid);
		String fdrawer = "nav_default_fragments_" + type;
		int fraid = getResources().getIdentifier(fdrawer, "array",
				getPackageName());
		fragments = getResources().getStringArray(fraid);

		// The profile image URL comes from the "imgurl" preference, "false" when unset.
		imgProfilePic = (ImageView) findViewById(R.id.imgProfilePic);
		String picurl = globalsp.getString("imgurl", "false");
		imgLoader.DisplayImage(picurl, imgProfilePic);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.headline); // Description for action bar
		actionBar.setSubtitle(R.string.sublinedefault); // Content for Action bar
		// On the first call currfrag moves from -1 to 0, so onDrawerClosed has a valid subtitle
		// index.
		if (currfrag == -1) {
			actionBar.setTitle(R.string.headline);
			actionBar.setSubtitle(R.string.sublinedefault);
			currfrag = 0;
		}
		if (currfrag == 0) {
			actionBar.setTitle(R.string.headline);
			actionBar.setSubtitle(R.string.sublinedefault);
		}
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// standards Felder ins Array schreiben
		for (int i = 0; i < navMenuTitles.length; i++) {
			// In admin mode entries 1 and 2 use the five-argument NavDrawerItem constructor with
			// true and "-"; all others use the three-argument one.
			if ((adminmode == true) && (i == 1)) {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i],
						navMenuSubTitles[i], navMenuIcons.getResourceId(i, -1),
						true, "-"));
			} else if ((adminmode == true) && (i == 2)) {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i],
						navMenuSubTitles[i], navMenuIcons.getResourceId(i, -1),
						true, "-"));
			} else {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[i],
						navMenuSubTitles[i], navMenuIcons.getResourceId(i, -1)));
			}

		}

		navAdapter = new NavDrawerListAdapter(getActionBar()
				.getThemedContext(), navDrawerItems);
		mDrawerList.setAdapter(navAdapter);
		// Admin mode is consumed here: UserRequest opens with the current requeststring, then
		// adminmode clears, adminchanged is set and requeststring goes back to "null".
		if (adminmode) {
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

			Fragment mFrag = new UserRequest();
			tx.replace(R.id.container, mFrag);
			Bundle data = new Bundle();//create bundle instance
			data.putString("transdata", requeststring);
			mFrag.setArguments(data);

			tx.commit();
			adminmode = false;
			adminchanged = true;
			requeststring = "null";

		}
		// Reattaches the toggle in case the one-shot close listener from a click is still
		// installed.
		mDrawerLayout.invalidate();
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Handles a picked search suggestion: the item is cast to String and used as the search term
	 * of a new getplayerdetails task.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		String name = (String) adapterView.getItemAtPosition(position);
		Toast.makeText(Home.this, name, Toast.LENGTH_SHORT).show();
		try {
			playerdetailstask = new getplayerdetails(name).execute();
		} catch (Exception e) {
			Log.e("refresh", e.toString());
		}
	}

	/**
	 * With back stack entries it pops one and resets the title; otherwise it leaves the activity
	 * as normal.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(R.string.headline); // Description for action bar
			actionBar.setSubtitle(R.string.sublinedefault); // Content for Action bar
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A marquee only scrolls while the view is single-line and selected, hence both calls.
	 */
	public void setActionBarTitle(String title) {
		yourTextView.setText(title);
		yourTextView.setSingleLine(true);
		yourTextView.setSelected(true);
		yourTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	public void opensettings(View view) {
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	boolean isshowsuche;
	ImageButton showsuche;

	/**
	 * Posts the stored gid, userkey and the search term as a form and returns the response body;
	 * it returns "none" when the body is "false", on a non-200 status (thrown as IOException and
	 * caught) and on any exception.
	 */
	public String playerinfos(String suchstring) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		HttpResponse response_getplayer = null;
		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// The connection-manager wait is 10 seconds; connecting and reading each allow 50
			// seconds.
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(
					"https://api.example/_apis/_ingress/_api/_3lev8/3_search_getplayer.php");
			List<NameValuePair> nameValuePairs = new ArrayList<>(5);

			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));

			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));

			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			nameValuePairs.add(new BasicNameValuePair("suche", suchstring));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response_getplayer = httpclient.execute(httppost);

			StatusLine statusLine = response_getplayer.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response_getplayer.getEntity().writeTo(out);
				out.close();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost,
						responseHandler);
				if (responseBody.equalsIgnoreCase("false")) {
					ausgabe = "none";
				} else {
					ausgabe = responseBody;
				}
			} else {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response_getplayer.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = "none";
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = "none";
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe = "none";
		}
		return ausgabe;
	}

	/**
	 * onPreExecute shows the profile dialog with a progress bar on the UI thread, doInBackground
	 * runs playerinfos, and onPostExecute fills in or hides the progress.
	 */
	public class getplayerdetails extends AsyncTask<String, Integer, String> {
		String suchstring;
		HttpResponse response;
		RelativeLayout contextx;
		Dialog dialogd;
		LinearLayout linlaHeaderProgress2;
		TextView pemail;

		public getplayerdetails(String suche) {
			this.suchstring = suche;
		}

		@Override
		protected void onPreExecute() {
			dialogd = new Dialog(Home.this);
			dialogd.setContentView(R.layout.profile_popupcustom);
			dialogd.setTitle("Profil: " + suchstring);

			Button dialogButton = (Button) dialogd.findViewById(R.id.dialogButtonOK);
			linlaHeaderProgress2 = (LinearLayout) dialogd
					.findViewById(R.id.linlaHeaderProgress2);
			contextx = (RelativeLayout) dialogd.findViewById(R.id.context);
			pemail = (TextView) dialogd.findViewById(R.id.pemail);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogd.dismiss();
				}
			});

			dialogd.show();
			linlaHeaderProgress2.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// A task cancelled before starting skips the network call.
			if (isCancelled()) {
				return null;
			}

			return playerinfos(suchstring);
		}

		@Override
		protected void onCancelled() {
			Log.i("Admintask", "onDestroy Ecode");

		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// playerinfos maps a "false" answer to "none"
			if (!"none".equals(result)) {

				contextx.setVisibility(View.VISIBLE);
				String[] themailar = result.split("[;]");
				final String themail = themailar[1];
				pemail.setText(themail);
				linlaHeaderProgress2.setVisibility(View.GONE);

				Button dialogButton2 = (Button) dialogd
						.findViewById(R.id.dialogHO);
				dialogButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the mail to the clipboard before the share intent starts, so it
						// can be pasted there.
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Copied", themail);
						clipboard.setPrimaryClip(clip);
						Toast toast = Toast
								.makeText(
										Home.this,
										themail
												+ " kopiert. Neuen Hangout Starten und Email einfügen.",
										45000);
						toast.setGravity(Gravity.CENTER, 0, 50);
						toast.show();
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("image/*");
						sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						sharingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						boolean resolved = false;
						// Only activities matching MATCH_DEFAULT_ONLY are searched; the first
						// package with the prefix becomes the explicit target.
						List<ResolveInfo> resolvedInfoList = getPackageManager()
								.queryIntentActivities(sharingIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// look for the Hangouts app among the share targets
						for (ResolveInfo resolveInfo : resolvedInfoList) {
							if (resolveInfo.activityInfo.packageName
									.startsWith("com.google.android.talk")) {
								sharingIntent.setClassName(
										resolveInfo.activityInfo.packageName,
										resolveInfo.activityInfo.name);
								resolved = true;
								break;
							}
						}
						// Without a match an alert is shown and no activity starts.
						if (resolved) {
							startActivity(sharingIntent);
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									Home.this);

							alert.setTitle("Warning");
							alert.setMessage("Hangout nicht gefunden");
							alert.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									});
							alert.show();
						}

					}
				});
			} else {
				// On "none" only the progress bar hides; the profile section stays hidden.
				linlaHeaderProgress2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cancels the background tasks still referenced here and on Farmen before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		if(getfarmentask != null) {
			getfarmentask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}
		if(Farmen.updatetask!=null) {
			Farmen.updatetask.cancel(true);
			Log.i("getupdate", "onDestroy");
		}
		if(Farmen.adresstask!=null) {
			Farmen.adresstask.cancel(true);
			Log.i("getadresse", "onDestroy");
		}
		if(playerdetailstask !=null) {
			playerdetailstask.cancel(true);
			Log.i("playerdetailstask", "onDestroy");

		}

		super.onDestroy();

	}

	/**
	 * Checks the drawer state through the R.id.left_drawer view.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(findViewById(R.id.left_drawer));
	}
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	/**
	 * Each back stack change updates the home-up arrow and the drawer lock.
	 */
	@Override
	public void onBackStackChanged() {
		shouldDisplayHomeUp();
	}

	@SuppressLint("NewApi")
	public void shouldDisplayHomeUp() {
		// Lock the drawer and show the back arrow while entries are on the back stack
		boolean canback = getSupportFragmentManager().getBackStackEntryCount() > 0;

		if (canback) {

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(false);
			drawerArrow.setProgress(1);

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		} else {

			// Invalidating the menu runs onPrepareOptionsMenu, which unlocks the drawer and resets
			// the arrow once the stack is empty.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Up navigation pops one back stack entry and always reports it as handled.
	 */
	public boolean onSupportNavigateUp() {

		getSupportFragmentManager().popBackStack();
		return true;
	}
}

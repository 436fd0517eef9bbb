/*
 * Keeps the framework action bar's home indicator in step with the start drawer of a DrawerLayout.
 * Once registered as the drawer listener, slide callbacks pass the drawer offset into the shared
 * DrawerArrowDrawable, and the open and close callbacks pin its progress to 1 or 0 and swap the
 * home button's content description. syncState reads the drawer's current state so the arrow
 * matches after creation or a configuration change. onOptionsItemSelected turns a home press into
 * opening or closing the drawer.
 */
package adapter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * Drawer listener for the framework action bar: the arrow drawable follows the drawer as it
 * slides, and the home button opens or closes the drawer.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final DrawerArrowDrawable drawerArrow;
	/**
	 * String resource used as the home description while the drawer is closed, naming what a press
	 * will do; closeRes is its counterpart while open.
	 */
	private final int openRes;
	private final int closeRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			DrawerArrowDrawable drawerArrow, int openRes, int closeRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.drawerArrow = drawerArrow;
		this.openRes = openRes;
		this.closeRes = closeRes;
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawerArrow);
		}
	}

	/**
	 * Snaps progress to exactly 0 or 1 from the open state instead of a slide offset, and picks
	 * the description of the action a press would take: closeRes when open, openRes when closed.
	 */
	public void syncState() {
		boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
		drawerArrow.setProgress(open ? 1 : 0);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawerArrow);
			actionBar.setHomeActionContentDescription(open ? closeRes : openRes);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			// Uses isDrawerVisible, not isDrawerOpen, so a press while the drawer is still sliding
			// closes it.
			if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
			} else {
				drawerLayout.openDrawer(GravityCompat.START);
			}
			// True marks the home press as consumed; any other item, or null, returns false.
			return true;
		}
		return false;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// slideOffset runs from 0 when closed to 1 when open; setProgress clamps it and redraws
		// only when the value changes.
		drawerArrow.setProgress(slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		drawerArrow.setProgress(1);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeActionContentDescription(closeRes);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		drawerArrow.setProgress(0);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeActionContentDescription(openRes);
		}
	}

	/**
	 * Drag and settle states need no handling, since the slide callback already tracks the
	 * position.
	 */
	@Override
	public void onDrawerStateChanged(int newState) {
	}
}

/*
 * Binds a list of NavDrawerItem to drawer rows for a ListView, reusing recycled rows. The list
 * reference is stored as given, so the adapter always reads the caller's current list. Each call
 * to getView sets or hides every part of the row.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import px.achter.doodle.R;

/**
 * Rows of the navigation drawer (layout drawer_list_item).
 */
public class NavDrawerListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; inflating with attachToRoot false applies the
		// parent's layout params without adding the view to the parent.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = navDrawerItems.get(position);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtSubtitle = (TextView) convertView.findViewById(R.id.subtitle);
		TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

		// Any id of 0 or less, such as the -1 "no icon" value, hides the icon as INVISIBLE, so the
		// title keeps the same indent as rows that have icons.
		if (item.getIcon() > 0) {
			imgIcon.setImageResource(item.getIcon());
			imgIcon.setVisibility(View.VISIBLE);
		} else {
			imgIcon.setVisibility(View.INVISIBLE);
		}
		txtTitle.setText(item.getTitle());
		txtSubtitle.setText(item.getSubtitle());

		// Both branches set visibility because a recycled row may still carry the previous item's
		// counter.
		if (item.getCounterVisibility()) {
			txtCount.setText(item.getCount());
			txtCount.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike the icon, lets the other views take up the counter's space.
			txtCount.setVisibility(View.GONE);
		}
		return convertView;
	}
}

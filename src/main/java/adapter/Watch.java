/*
 * Array adapter for a watch list whose rows show a level icon and a name. The watchid array passed
 * to super sets the row count, and level and names are read at the same position. Recycled rows
 * are reused. The level text is parsed as an integer and mapped to one of nine icons, with index 0
 * as the blank icon.
 */
package adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import px.achter.doodle.R;

/**
 * Rows of the WatchList: the level icon and the name of each watched portal. The watch ids back
 * the adapter, so the row count is their count.
 */
public class Watch extends ArrayAdapter<String> {
	/**
	 * The index equals the level: entry 0 is blank and entries 1 to 8 are the level icons.
	 */
	private static final int[] LEVELICONS = { R.drawable.icon_level_blank,
			R.drawable.icon_level_1, R.drawable.icon_level_2, R.drawable.icon_level_3,
			R.drawable.icon_level_4, R.drawable.icon_level_5, R.drawable.icon_level_6,
			R.drawable.icon_level_7, R.drawable.icon_level_8 };
	private final Activity context;
	private final String[] level;
	private final String[] names;

	public Watch(Activity context, String[] level, String[] names, String[] watchid) {
		super(context, R.layout.list_watch, watchid);
		this.context = context;
		this.level = level;
		this.names = names;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		// Rows are recycled, so the name and the icon are both set on every call.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_watch, parent, false);
		}
		TextView xname = (TextView) rowView.findViewById(R.id.watchname);
		ImageView xlevel = (ImageView) rowView.findViewById(R.id.watchlevel);
		try {
			// If the font fails to load, the default typeface stays.
			xname.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Coda.ttf"));
		} catch (Exception e) {
		}
		// names may be shorter than watchid; a missing name shows as empty.
		xname.setText(position < names.length ? names[position] : "");
		int lvl = 0;
		try {
			// Trimmed so " 7" parses. Non-numeric text, a null entry or a level array that is too
			// short leaves lvl at 0.
			lvl = Integer.parseInt(level[position].trim());
		} catch (Exception e) {
		}
		// Levels outside 1 to 8, such as 0 or 12, fall back to the blank icon.
		xlevel.setImageResource(lvl > 0 && lvl <= 8 ? LEVELICONS[lvl] : LEVELICONS[0]);
		return rowView;
	}
}

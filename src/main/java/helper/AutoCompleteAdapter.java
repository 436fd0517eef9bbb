/*
 * Base adapter for suggestion lists that keeps its own result list in place of the ArrayAdapter's
 * items, so getCount and getItem read resultList. The Filter calls the subclass's autocomplete on
 * the filter's worker thread, then swaps the list in publishResults on the main thread.
 * autocomplete must not return null, since its size is read.
 */
package helper;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * The suggestions of an AutoCompleteTextView: its Filter asks autocomplete() off the main thread
 * for the items that fit the typed text.
 */
public abstract class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	/**
	 * Replaced rather than changed in place, and only in publishResults on the main thread.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();

	public AutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	protected abstract ArrayList<String> autocomplete(String typed);

	@Override
	public Filter getFilter() {
		// Each call returns a new Filter bound to this adapter.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves count at 0, which later empties the list.
				if (constraint != null) {
					ArrayList<String> list = autocomplete(constraint.toString());
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A result with no items clears the list and invalidates the adapter instead of
				// just notifying it.
				if (results != null && results.count > 0) {
					resultList = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				} else {
					resultList = new ArrayList<String>();
					notifyDataSetInvalidated();
				}
			}
		};
	}
}

/*
 * Immutable value for one drawer row, read by NavDrawerListAdapter. The three-argument constructor
 * hides the counter and sets its text to "0". The adapter treats any icon of 0 or less as having
 * no icon.
 */
package adapter;

/**
 * One row of the navigation drawer: title, subtitle, icon (-1 for none) and an optional counter.
 */
public class NavDrawerItem {
	private final String title;
	private final String subtitle;
	private final int icon;
	private final boolean isCounterVisible;
	/**
	 * Kept as text and shown unchanged when the counter is visible.
	 */
	private final String count;

	public NavDrawerItem(String title, String subtitle, int icon) {
		this(title, subtitle, icon, false, "0");
	}

	public NavDrawerItem(String title, String subtitle, int icon,
			boolean isCounterVisible, String count) {
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getIcon() {
		return icon;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	public String getCount() {
		return count;
	}
}

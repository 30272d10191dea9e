package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g), which
 * no package registry serves: expands and collapses a menu item's action view, such as the refresh
 * item's spinner.
 */
public class g {
	/**	Shows the item's action view (starts the spinner).	*/
	public static boolean b(final MenuItem item) {
		return item.expandActionView();
	}

	/**	Hides the item's action view (stops the spinner).	*/
	public static boolean a(final MenuItem item) {
		return item.collapseActionView();
	}
}

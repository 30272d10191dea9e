/*
 * Sets up each screen's lifecycle. onCreate lays out the screen and configures the platform action
 * bar. onPostCreate then colours the bar, reports the colours to the screen, and posts the ad-load
 * hook to the decor view so it runs later on the main thread. Subclasses supply the layout, parent
 * class names and flags through the abstract methods. ParentChecker resolves parent names by
 * reflection.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: a platform activity with the action bar. It sets the screen's
 * content view, shows the Up arrow when a parent screen is reachable, colours the bar from the
 * theme's colorPrimary and tells the screen the bar's colours.
 */
public abstract class AndromoActivity extends Activity {
	/**	Tells whether any of a screen's parent screens is in the app.	*/
	static class ParentChecker {
		/**
		 * Returns true at the first parent name that loads and is an Activity. Names that fail to
		 * load are skipped, and an empty array gives false.
		 */
		boolean isReachable(final AndromoActivity activity, final String style) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					if (Activity.class.isAssignableFrom(Class.forName(name))) return true;
				} catch (ClassNotFoundException e) {
					// not in this app
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**	Sets the screen's layout; called from onCreate.	*/
	protected abstract void setContentView();

	/**	Called once the bar's colour and its text colour are known (-1: none).	*/
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar bar = getActionBar();
		// A theme without an action bar gives null, and the bar steps are then skipped.
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final int barColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		final ActionBar bar = getActionBar();
		if (barColor != 0 && bar != null) bar.setBackgroundDrawable(new ColorDrawable(barColor));
		// Dark bars get light text.
		final int textColor = (barColor == 0 ? -1 : Color.luminance(barColor) < 0.5f ? Color.WHITE : Color.BLACK);
		// When colorPrimary resolves to 0, the bar keeps its theme background and the screen
		// receives -1 for both values. Otherwise, for example, an opaque black bar has luminance 0
		// and gets white text.
		onToolbarSwatchReady(barColor == 0 ? -1 : barColor, textColor);
		// Posting defers the ad load until the main thread has finished the current lifecycle
		// work, so it never runs inside onPostCreate itself.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(final int titleRes) {
		setTitle(titleRes);
	}

	/**	Ends the screens' onCreateOptionsMenu; addDefaults would add the base's own items, which it has none of.	*/
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addDefaults) {
		// Returns the platform's result for the menu, so a screen can end its own menu creation
		// with this call.
		return super.onCreateOptionsMenu(menu);
	}

	/**	What a screen keeps across a configuration change.	*/
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Final, so screens keep state only by overriding onRetainCustomNonConfigurationInstance,
		// whose null default retains nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	/**	Called after the screen is shown, when its ads may load.	*/
	public void onDelayedAdLoad() {
	}
}

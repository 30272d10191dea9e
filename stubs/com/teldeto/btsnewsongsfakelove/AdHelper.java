package com.teldeto.btsnewsongsfakelove;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout
 * empty.
 */
public class AdHelper {
	static void load(final Activity activity, final LinearLayout adLayout) {
		if (adLayout != null) adLayout.removeAllViews();
	}

	static void refresh() {
	}
}

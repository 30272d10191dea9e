/*
 * Every method reads the theme of the context it is given, so passing the wrapper from
 * getThemeContext makes the others read that theme. 0 means no value throughout.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**	Reads colours and styles from the theme.	*/
public class ThemeUtils {
	/**	The colour a theme attribute holds, 0 when it holds none.	*/
	static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// References are followed, so an attribute that points at a colour resource yields that
		// colour.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// Only plain colour values count; anything else, such as a state list file, gives 0.
		return (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : 0);
	}

	/**	The style a theme attribute refers to, 0 when it refers to none.	*/
	static int resolveThemeAttr(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// References are not followed here, so the style's resource id itself is returned.
		return (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0);
	}

	/**	The context styled with the theme.	*/
	static Context getThemeContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**	The theme's primary text colour.	*/
	static int getForegroundColor(final Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**	The theme's secondary text colour, or the colour given when it has none.	*/
	static int adjustColor(final Context context, final int color) {
		final int secondary = resolveColor(context, android.R.attr.textColorSecondary);
		// When the theme gives 0, for example no secondary colour, the colour passed in is
		// returned unchanged.
		return (secondary != 0 ? secondary : color);
	}
}

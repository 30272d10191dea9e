/*
 * Returns the theme's accent colour and a rough name for any colour. resolve reads the accent
 * attribute through ThemeUtils, and nameFor sorts a colour by HSV into black, white, grey or one
 * of eight hues.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;
import android.graphics.Color;

/**	The theme's accent colour and a name for a colour.	*/
public class AccentColors {
	private static final String[] HUES = { "red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink" };

	/**	The theme's accent colour, -1 when it has none.	*/
	static int resolve(final Context context) {
		final int color = ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
		// A resolved 0 counts as unset, so a fully transparent black accent also reports -1.
		return (color != 0 ? color : -1);
	}

	/**	The colour's name: the name of its hue, or grey, black or white.	*/
	static String nameFor(final Context context, final int color) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if (hsv[2] < 0.2f) return "black";
		if (hsv[1] < 0.2f) return (hsv[2] > 0.8f ? "white" : "grey");
		// Each hue spans 45 degrees centred on its entry; for example, 350 degrees gives
		// round(7.78) = 8, which wraps to red.
		return HUES[Math.round(hsv[0] / 45f) % HUES.length];
	}
}

/*
 * Negative times show as 0:00, and minutes never roll into hours, so 3,725,000 ms gives 62:05.
 */
package com.teldeto.btsnewsongsfakelove;

import java.util.Locale;

/**	Formats a time in milliseconds as m:ss.	*/
public class TimeFormatter {
	static String format(final int millis) {
		final int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

/*
 * Aliases R.styleable.AspectRatioImageView so code can reach it as LibraryR.styleable.
 */
package com.teldeto.btsnewsongsfakelove;

/**	The library views' resources, as the app's R holds them.	*/
final class LibraryR {
	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

/*
 * Builds the view from attribute sets as layout inflation would. It gives the view either a
 * drawable with a 2:1 ratio or one with no size, measures it under chosen specs and compares the
 * results as "WIDTHxHEIGHT" strings. The cases cover the three fit values, a size cap taken from a
 * named ancestor, and the fallback to ImageView's own measure.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * With sized true the drawable is 200 by 100; a ColorDrawable has no intrinsic size, which the
	 * last test relies on.
	 */
	private AspectRatioImageView view(String fit, boolean sized) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		if (sized) {
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
		} else {
			view.setImageDrawable(new ColorDrawable(0xff336699));
		}
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		// AT_MOST on both sides lets the view choose any size up to these bounds.
		return measureSpecs(view, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	private static String measureSpecs(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void eachFitKeepsTheDrawablesRatio() {
		// Within 400 by 300, a full width of 400 needs a height of 200, which fits. A full height
		// of 300 would need a width of 600, which does not, so width decides.
		assertEquals("400x200", measure(view("width|height", true), 400, 300));
		// The fitted side comes from the parent; the other follows the ratio.
		assertEquals("400x200", measureSpecs(view("width", true), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));
		// An exact height of 150 gives a width of 300 at 2:1, which stays under the 400 bound.
		assertEquals("300x150", measureSpecs(view("height", true), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY)));
	}

	@Test
	public void anAncestorWithARatioCapsTheSize() {
		// The cap refers to the ancestor with the recycler id and takes half its width.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
				.addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured or laid out, so only its layout params give it a size:
		// 300 by 600.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 600));
		ancestor.addView(view);
		// Half of the ancestor's 300 is 150 wide, and 2:1 makes it 75 high, well inside the 400 by
		// 300 bounds.
		assertEquals("150x75", measure(view, 400, 300));
	}

	@Test
	public void aDrawableWithoutASizeGetsTheNormalMeasure() {
		ImageView plain = new ImageView(app);
		plain.setImageDrawable(new ColorDrawable(0xff336699));
		plain.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		// The expected size comes from a plain ImageView measured the same way, so the test fixes
		// no numbers of its own.
		assertEquals(plain.getMeasuredWidth() + "x" + plain.getMeasuredHeight(), measure(view("width|height", false), 400, 300));
	}
}

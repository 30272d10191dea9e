/*
 * Each screen gets a fresh Host before its activity is built, so the activity's bindService calls
 * meet the registered binders. settle runs after setup, so service work and broadcasts reach the
 * screen before its text is read. The host is closed after the picture is saved, so the next
 * screen starts clean. Native graphics mode makes draw produce real pixels for the PNG.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start under Robolectric (a run, not a test): launches each launcher activity of the
 * manifest, one after the other, with the host's services, prints the text each screen shows and
 * writes a picture of it to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
	@Test
	public void start() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Asks for every launcher activity of this package, in the order the package manager
		// returns them.
		final List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo screen : screens) {
			final Host host = new Host(RuntimeEnvironment.getApplication());
			final Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			// setup takes the activity through create, start and resume and makes it visible, so
			// the decor view is laid out and has a size.
			final Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)).setup().get();
			host.settle();
			final View root = activity.getWindow().getDecorView();
			System.out.println("== " + type.getSimpleName());
			print(root);
			final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			// The path is relative to the working directory, and the target folder must already
			// exist.
			try (OutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			host.close();
		}
	}

	private static void print(final View view) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// Texts are printed depth-first in child order; empty ones are left out.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) print(((ViewGroup)view).getChildAt(i));
		}
	}
}

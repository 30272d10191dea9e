package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated AlertDialog (android.support.v7.app.c), which no
 * package registry serves: a platform AlertDialog with the builder calls the screens make.
 */
public class c extends AlertDialog {
	protected c(final Context context) {
		super(context);
	}

	/**	The dialog's builder: b(message), a(positive), b(negative), a(cancel), a(view), b() builds.	*/
	public static class a {
		private final Context context;
		private String message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = true;

		public a(final Context context) {
			this.context = context;
		}

		public a b(final String message) {
			this.message = message;
			return this;
		}

		/**	The positive (OK) button.	*/
		public a a(final DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		/**	The negative (Cancel) button.	*/
		public a b(final DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(final DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**	Lets back and a touch outside cancel the dialog.	*/
		public a a() {
			cancelable = true;
			return this;
		}

		public a a(final View view) {
			this.view = view;
			return this;
		}

		public c b() {
			final c dialog = new c(context);
			if (message != null) dialog.setMessage(message);
			if (view != null) dialog.setView(view);
			if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
			if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}

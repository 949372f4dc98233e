package app.log;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DialogUtil2 {

	public interface CancelCallback {
		void onCancelled();
	}

	public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean cancelable, final CancelCallback cancelCallback) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelCallback != null) {
					cancelCallback.onCancelled();
				}
			}
		});

		// Swallow the search key
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
					return false;
				}
				return true;
			}
		});

		return dialog;
	}

	public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean cancelable, boolean canceledOnTouchOutside, final CancelCallback cancelCallback) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		if (cancelable) {
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCallback.onCancelled();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
					return false;
				}
				return true;
			}
		});

		return dialog;
	}

	public static ProgressDialog createStyledProgressDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialogCompat(context, View.VISIBLE, View.INVISIBLE);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
					return false;
				}
				return true;
			}
		});

		return dialog;
	}

	public static class ProgressDialogCompat extends ProgressDialog {

		private int progressPercent = 0;
		private int progressNumber = 0;

		public ProgressDialogCompat(Context context, int progressPercent, int progressNumber) {
			super(context);

			this.progressPercent = progressPercent;
			this.progressNumber = progressNumber;
		}

		// Sets the visibility of a private TextView field of ProgressDialog via reflection
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void setInternalVisibility(String textViewName, int visibility) {

			try {
				Class textViewClass = TextView.class;
				Method method = textViewClass.getMethod("setVisibility", int.class);

				Class clazz = this.getClass().getSuperclass();
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					if (field.getName().equalsIgnoreCase(textViewName)) {
						field.setAccessible(true);
						TextView textView = (TextView) field.get(this);
						method.invoke(textView, visibility);
					}
				}
			} catch (Exception e) {
				//NOP
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setInternalVisibility("mProgressPercent", progressPercent);
			setInternalVisibility("mProgressNumber", progressNumber);
		}

	}

}

/*
 * Static helpers that wrap Android calls: they read the first account of one type, adjust the
 * window and a pager, show the soft keyboard, check this app's signature, build AlertDialogs that
 * pass button presses to Callback or SimpleCallback, show a short toast, and start intents that
 * install an APK or open a store page. The dialog helpers return as soon as show() is called.
 * Their results arrive later on the UI thread through the callback.
 */
package xtvapps.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;

import xtvapps.core.content.KeyValue;

public class AndroidUtils {

	/**
	 * Returns the name of the first com.google account in the order AccountManager lists them, or
	 * null when there is none.
	 */
	public static String getUserEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length == 0 ? null : accounts[0].name;
	}

	/**
	 * Must run before the activity sets its content view, because requestWindowFeature throws once
	 * content has been added. The fullscreen bit is passed as both flags and mask, so no other
	 * window flag changes.
	 */
	public static void configureAsFullscreen(Activity activity, boolean showTitle) {
		if (!showTitle) {
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Walks up from the pager's runtime class until a class declares mScroller, then puts in a
	 * Scroller whose startScroll ignores the duration it is given and uses durationMs. With
	 * durationMs 1000, every page change then takes one second. If no class declares the field,
	 * nothing changes.
	 */
	public static void setScrollSpeed(ViewPager pager, final int durationMs) {
		for (Class<?> c = pager.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField("mScroller");
				field.setAccessible(true);
				field.set(pager, new Scroller(pager.getContext(), new DecelerateInterpolator()) {
					@Override
					public void startScroll(int startX, int startY, int dx, int dy, int duration) {
						super.startScroll(startX, startY, dx, dy, durationMs);
					}
				});
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				// The class that declares the field was found but could not be written, so a
				// superclass would not help; stop here.
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * SHOW_IMPLICIT makes an implicit request, which the input method may decline.
	 */
	public static void showSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Compares the MD5 hex digest of each signing certificate of this app's own package with
	 * signatureMd5 and returns true on the first match. Utils.md5 yields lowercase hex and equals
	 * is case-sensitive, so signatureMd5 must be lowercase. A missing package or a null signature
	 * array gives false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkSignature(Context context, String signatureMd5) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					if (Utils.md5(signature.toByteArray()).equals(signatureMd5)) return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Labels come from each option's value, in list order. The tapped index maps back to the same
	 * KeyValue, so callback receives the whole pair, key included. Dismissing without a choice
	 * calls nothing.
	 */
	public static void showListDialog(Context context, String title, final List<KeyValue> options, final Callback<KeyValue> callback) {
		String[] labels = new String[options.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = options.get(i).getValue();
		}
		new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onResult(options.get(which));
			}
		}).show();
	}

	/**
	 * Only the positive button reaches callback, through onResult. The negative button and
	 * cancelling just close the dialog, and onError is never called here.
	 */
	public static void showAlertAsk(Context context, String title, String message, String yes, String no, final SimpleCallback callback) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setNegativeButton(no, null)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult();
					}
				}).show();
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Unlike the three-argument form, both exits are reported: OK calls onResult, and cancelling
	 * with back or an outside touch calls onError.
	 */
	public static void showAlert(Context context, String title, String message, final SimpleCallback callback) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onError();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult();
					}
				}).show();
	}

	/**
	 * The EditText is prefilled with value. OK passes its text at that moment to callback, while
	 * Cancel or dismissing passes nothing.
	 */
	public static void showInputDialog(Context context, String message, String value, final Callback<String> callback) {
		final EditText input = new EditText(context);
		input.setText(value);
		new AlertDialog.Builder(context).setMessage(message).setView(input).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(input.getText().toString());
					}
				}).show();
	}

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * location is parsed as a URI and viewed with the APK MIME type so that an installer handles
	 * it. startActivity throws if no activity accepts the intent.
	 */
	public static void installApk(Context context, String location) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(location), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Opens the details page for packageName through the market: URI scheme. As with installApk,
	 * an activity must handle that scheme.
	 */
	public static void openGooglePlay(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}

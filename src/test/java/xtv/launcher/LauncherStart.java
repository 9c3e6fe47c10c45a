/*
 * Robolectric harness whose static helpers LauncherTest imports. It fakes installed apps and a GPS
 * fix in the shadow system services, starts MainActivity with LauncherServer running, and advances
 * the main looper in fixed steps so scheduled work and pager scrolling move on. Other helpers read
 * visible texts, find app tiles on the page in view, and drive the latest AlertDialog. Each helper
 * that acts on the screen ends with run, so the launcher settles before the caller checks
 * anything.
 */
package xtv.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.LauncherServer;
import xtv.launcher.content.AppInfo;
import xtvapps.launcher.R;

/**
 * The start: the host's part. It installs the apps of -Dapps=Name:package,... on the device, sets the
 * device's last location from -Dlocation=lat,lon, starts the launcher on a TV screen (robolectric.properties)
 * with the server stand-in up, prints what the screen shows and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

	@Test
	public void start() throws Exception {
		// An entry counts only if it has a colon. The default empty string splits into one empty
		// entry, which is skipped. The name is the part before the first colon, and the package is
		// the part after it up to any further colon.
		for (String app : System.getProperty("apps", "").split(",")) {
			if (app.contains(":")) installApp(app.split(":")[0], app.split(":")[1]);
		}
		String location = System.getProperty("location");
		if (location != null) {
			// The value must be two comma-separated numbers, such as 52.5,13.4; anything else
			// throws.
			setLocation(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
		}
		MainActivity activity = startLauncher();
		for (String text : screenTexts(activity)) {
			System.out.println(text);
		}
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the decor view must already be laid
		// out here.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFF263238); // the wallpaper's place
		decor.draw(canvas);
		try (OutputStream os = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: target/launcher.png");
	}

	/**
	 * Registers the package plus one launchable activity, packageName + ".MainActivity", with a
	 * MAIN/LAUNCHER filter. A query for launcher activities then finds it, labelled name.
	 */
	static void installApp(String name, String packageName) {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = name;
		packageManager.installPackage(info);
		ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
		packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = name;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	/**
	 * Stores a GPS fix stamped with the current time as the last known location, so a lookup for
	 * that provider returns these coordinates.
	 */
	static void setLocation(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Starts the launcher, as a new process would, and runs it for 8 seconds of its clock. */
	static MainActivity startLauncher() throws Exception {
		// The server is started before the activity is built, so requests made during setup reach
		// it.
		LauncherServer.start();
		// Sets MainActivity's static launches field back to 0 by reflection. Building a new
		// activity does not reset static state, which a new process would.
		Field launches = MainActivity.class.getDeclaredField("launches");
		launches.setAccessible(true);
		launches.setLong(null, 0);
		// setup() takes the activity through create, start and resume, and makes it visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(8000);
		return activity;
	}

	/** Runs the main looper for ms milliseconds of its clock, giving background threads time in between. */
	static void run(long ms) throws InterruptedException {
		// Runs in steps of 100 ms. For example, 8000 gives 80 steps, about 3.2 s of real time with
		// the 40 ms sleeps. A value that is not a multiple of 100 rounds up: 150 runs 2 steps.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (MainActivity.instance != null) {
				MainActivity.instance.findViewById(R.id.pager).computeScroll(); // a frame: the pager's scroll moves on
			}
			// The real sleep lets threads outside the looper run and post their results, which the
			// next step then processes.
			Thread.sleep(40);
		}
		// A final idle runs whatever is already due without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects visible, non-empty TextView texts in view-tree order. Then, if the latest dialog is
	 * still showing, it adds one line with its title and message and one indented line per list
	 * item.
	 */
	static List<String> screenTexts(MainActivity activity) {
		List<String> texts = new ArrayList<String>();
		addTexts(activity.getWindow().getDecorView(), texts);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			texts.add("Dialog: " + shadow.getTitle() + (shadow.getMessage() == null ? "" : " / " + shadow.getMessage()));
			if (shadow.getItems() != null) {
				for (CharSequence item : shadow.getItems()) texts.add("  - " + item);
			}
		}
		return texts;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The back press opens the menu that holds the settings button, and the 500 ms run lets the
	 * click take effect.
	 */
	static void openSettings(MainActivity activity) throws InterruptedException {
		activity.onBackPressed();
		activity.findViewById(R.id.btnTVSettings).performClick();
		run(500);
	}

	/**
	 * May return null, or a dialog that was already dismissed; callers rely on their last action
	 * having shown one.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks every item whose label equals label exactly. With no match, nothing is clicked and
	 * only the 500 ms run happens.
	 */
	static void chooseItem(String label) throws InterruptedException {
		CharSequence[] items = shadowOf(dialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(label)) shadowOf(dialog()).clickOnItem(i);
		}
		run(500);
	}

	/**
	 * which is one of the DialogInterface.BUTTON_ constants. getButton gives null for a button the
	 * dialog does not have.
	 */
	static void clickButton(int which) throws InterruptedException {
		dialog().getButton(which).performClick();
		run(500);
	}

	/** The tile of the app named on the page that the pager shows. */
	static View tile(MainActivity activity, String name) {
		ViewGroup pager = activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			// The scroll test in the loop condition skips every grid except the one whose left
			// edge equals the pager's scroll X, which is the page in view. For example, with pages
			// 1920 px wide and scrollX 1920, only the grid at left 1920 is searched. The grid's
			// child at the adapter position is returned, which assumes the grid shows its items
			// from position 0.
			for (int position = 0; position < grid.getCount() && grid.getLeft() == pager.getScrollX(); position++) {
				if (((AppInfo) grid.getItemAtPosition(position)).getAppName().equals(name)) return grid.getChildAt(position);
			}
		}
		// Also thrown when the app exists but is on a page other than the one shown.
		throw new AssertionError(name + " is not on the page shown");
	}

	static void clickApp(MainActivity activity, String name, boolean longClick) throws InterruptedException {
		View tile = tile(activity, name);
		GridView grid = (GridView) tile.getParent();
		int position = grid.getPositionForView(tile);
		// The long click calls the grid's listener directly, passing the position as the id too. A
		// grid without a listener throws NullPointerException.
		if (longClick) {
			grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, position);
		} else {
			grid.performItemClick(tile, position, position);
		}
		run(500);
	}

	private static void addTexts(View view, List<String> texts) {
		// A text counts only if the view and its ancestors are shown and some part of it is on
		// screen. Children are then visited depth-first in child order.
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

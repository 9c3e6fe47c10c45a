/*
 * Robolectric tests of the launcher. Each test installs apps if it needs them, then starts
 * MainActivity through LauncherStart with LauncherServer answering. The tests act as a user would,
 * through clicks, back presses, the pager and dialogs, then check the static page adapter, visible
 * texts, started intents and saved preferences. Media Center, Music Box, Retro Arcade and News
 * Reader appear without being installed. The last test shows that Retro Arcade comes from the
 * config the launcher saves.
 */
package xtv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xtv.launcher.LauncherStart.*;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.CategoryInfoManager.Category;
import xtvapps.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Maps apps to their names in page order, so lists can be compared with List.of.
	 */
	private static List<String> names(List<AppInfo> apps) {
		List<String> names = new ArrayList<String>();
		for (AppInfo app : apps) names.add(app.getAppName());
		return names;
	}

	/**
	 * Reads the icon from a tile on the page in view; tile throws if the app is elsewhere.
	 */
	private static Drawable iconOf(MainActivity activity, String name) {
		return ((ImageView) tile(activity, name).findViewById(R.id.icon)).getDrawable();
	}

	@Test
	public void homeScreenShowsInstalledAndRecommendedAppsInCategoriesTwelveToAPage() throws Exception {
		installApp("Chess", "org.example.chess");
		// i runs from 10 to 23, installing 14 Tool apps, more than one page of 12 holds.
		for (int i = 10; i < 24; i++) installApp("Tool " + i, "com.example.tool" + i);
		MainActivity activity = startLauncher();

		assertTrue(screenTexts(activity).containsAll(List.of("Featured", "Chess", "Media Center", "Music Box")));
		// a recommended app's icon comes from the server, or stays the placeholder when the server has none
		assertEquals(-1, shadowOf(iconOf(activity, "Media Center")).getCreatedFromResId());
		assertEquals(R.drawable.tile_placeholder, shadowOf(iconOf(activity, "Music Box")).getCreatedFromResId());
		// Nothing has been launched yet, so there is no favorites page and its selector button is
		// hidden.
		assertEquals(-1, MainActivity.appInfoPageAdapter.getPageForCategory(Category.FAVORITES));
		assertEquals(View.GONE, activity.findViewById(R.id.selectorButton0).getVisibility());
		// Tool 22 and Tool 23 spill onto the page after MORE's full first page of 12, while the
		// TOOLS page stays empty.
		int more = MainActivity.appInfoPageAdapter.getPageForCategory(Category.MORE);
		assertEquals(12, MainActivity.appInfoPageAdapter.getPage(more).size());
		assertTrue(names(MainActivity.appInfoPageAdapter.getPage(more + 1)).containsAll(List.of("Tool 22", "Tool 23")));
		int games = MainActivity.appInfoPageAdapter.getPageForCategory(Category.GAMES);
		// Installed Chess comes before Retro Arcade on the games page.
		assertEquals(List.of("Chess", "Retro Arcade"), names(MainActivity.appInfoPageAdapter.getPage(games)));
		assertEquals(0, MainActivity.appInfoPageAdapter.getPage(MainActivity.appInfoPageAdapter.getPageForCategory(Category.TOOLS)).size());
	}

	@Test
	public void categoryButtonsAndPagingSelectTheCategory() throws Exception {
		MainActivity activity = startLauncher();
		ViewPager pager = activity.findViewById(R.id.pager);
		// selectorButton4 selects Games, and run(2000) lets the pager's scroll to that page
		// finish.
		activity.findViewById(R.id.selectorButton4).performClick();
		run(2000);
		assertEquals(MainActivity.appInfoPageAdapter.getPageForCategory(Category.GAMES), pager.getCurrentItem());
		assertEquals("Games", text(activity, R.id.txtCategoryName));
		// The selected category's button is fully opaque, and the others drop to 0.25.
		assertEquals(1.0f, activity.findViewById(R.id.selectorButton4).getAlpha(), 0);
		assertEquals(0.25f, activity.findViewById(R.id.selectorButton1).getAlpha(), 0);

		// Paging past the games page lands on News, and the highlight moves to selectorButton5.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		run(2000);
		assertEquals("News", text(activity, R.id.txtCategoryName));
		assertEquals(1.0f, activity.findViewById(R.id.selectorButton5).getAlpha(), 0);
		assertEquals(0.25f, activity.findViewById(R.id.selectorButton4).getAlpha(), 0);
	}

	@Test
	public void launchingAnAppStartsItAndPutsItFirstInFavorites() throws Exception {
		installApp("Chess", "org.example.chess");
		installApp("Video Player", "org.example.player");
		MainActivity activity = startLauncher();
		// A short click launches the app; the launch is seen as the next started intent.
		clickApp(activity, "Video Player", false);
		assertEquals("org.example.player", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		clickApp(activity, "Chess", false);
		run(3000);
		// Favorites put the most recent launch first: Chess, then Video Player.
		assertEquals(List.of("Chess", "Video Player"), names(MainActivity.appInfoPageAdapter.getPage(0)));
		assertEquals("Favorites", text(activity, R.id.txtCategoryName));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.selectorButton0).getVisibility());
		// The saved favorites preference begins with a JSON-style array whose first entry is the
		// chess package.
		assertTrue(activity.getPreferences(0).getString("favorites", "").startsWith("[\"org.example.chess\""));

		// the free version shows a wait message instead, every few launches
		for (int i = 0; i < 60 && !"Free version".equals(shadowOf(dialog()).getTitle()); i++) {
			// Up to 60 more launches, stopping once the latest dialog is titled Free version.
			clickApp(activity, "Chess", false);
		}
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Wait "));
	}

	@Test
	public void aNotInstalledAppAsksToInstallItOrToOpenItsStorePage() throws Exception {
		MainActivity activity = startLauncher();
		// Media Center is not installed on the device, so the click asks to install it. The
		// positive button then starts a view intent on the APK address checked below.
		clickApp(activity, "Media Center", false);
		assertEquals("Application not installed", shadowOf(dialog()).getTitle());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://api.launcher.example/launcher/apk/mediacenter.apk"), install.getData());

		// selectorButton5 goes to News. News Reader's positive button opens its store page instead
		// of an APK.
		activity.findViewById(R.id.selectorButton5).performClick();
		run(2000);
		clickApp(activity, "News Reader", false);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=org.example.newsreader"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void appOptionsLaunchAndAnswerFreeVersionForRestrictedOnes() throws Exception {
		installApp("Chess", "org.example.chess");
		MainActivity activity = startLauncher();
		// A long click opens the options list. Change category is answered with the Free version
		// dialog, while Launch Chess starts the app.
		clickApp(activity, "Chess", true);
		chooseItem("Change category");
		assertEquals("Free version", shadowOf(dialog()).getTitle());

		clickApp(activity, "Chess", true);
		chooseItem("Launch Chess");
		assertEquals("org.example.chess", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void searchFiltersAllAppsByNameAndBackReturns() throws Exception {
		installApp("Chess", "org.example.chess");
		MainActivity activity = startLauncher();
		// Back opens the menu that holds the search button.
		activity.onBackPressed();
		activity.findViewById(R.id.btnTVSearch).performClick();
		run(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSearch).getVisibility());
		// The search panel shows no pages until text is typed.
		assertEquals(0, MainActivity.appInfoPageAdapter.getPageCount());

		((EditText) activity.findViewById(R.id.txtSearch)).setText("ESS");
		run(500);
		// The match ignores case, so ESS finds Chess. The result page belongs to no category, so
		// its index is null.
		assertEquals(List.of("Chess"), names(MainActivity.appInfoPageAdapter.getPage(0)));
		assertNull(MainActivity.appInfoPageAdapter.getCategoryIndexForPage(0));

		// Back closes the search and returns the view to Featured.
		activity.onBackPressed();
		run(500);
		assertEquals(View.GONE, activity.findViewById(R.id.panelSearch).getVisibility());
		assertEquals("Featured", text(activity, R.id.txtCategoryName));
	}

	@Test
	public void backShowsAndHidesTheMenuAndReloadFinishes() throws Exception {
		MainActivity activity = startLauncher();
		View menu = activity.findViewById(R.id.tv_menu);
		activity.onBackPressed();
		run(500);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Focusing a menu button shows its name in the menu label.
		activity.findViewById(R.id.btnTVSettings).requestFocus();
		assertEquals("Settings", text(activity, R.id.txtMenuLabel));
		// The second back hides the menu at once, without a run.
		activity.onBackPressed();
		assertEquals(View.GONE, menu.getVisibility());

		activity.onBackPressed();
		// Reload ends the activity, which the test checks through isFinishing.
		activity.findViewById(R.id.btnTVReload).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anInstalledPackageReloadsTheAppsAndGoesToFavorites() throws Exception {
		MainActivity activity = startLauncher();
		// Chess is installed after start, so only the broadcast tells the launcher about it.
		installApp("Chess", "org.example.chess");
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.chess"));
		// Robolectric registers the manifest's receiver without its data scheme: the system's delivery is done here
		String receiver = activity.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(activity, added);
		// After the broadcast is handled, Chess sits on page 0 under Favorites.
		run(2000);
		assertEquals(List.of("Chess"), names(MainActivity.appInfoPageAdapter.getPage(0)));
		assertEquals("Favorites", text(activity, R.id.txtCategoryName));
	}

	@Test
	public void configComesFromTheServerOnceThenFromTheSavedCopy() throws Exception {
		MainActivity activity = startLauncher();
		// The first start saves config version "2".
		assertEquals("2", activity.getPreferences(0).getString("configversion", null));
		assertTrue(names(MainActivity.appInfoPageAdapter.getPage(
				MainActivity.appInfoPageAdapter.getPageForCategory(Category.GAMES))).contains("Retro Arcade"));

		// the server answers "updated" to the next start, which keeps the saved copy
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml");
		// Renames the game in the saved config.xml, so the next start shows which copy it used.
		Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("Retro Arcade", "Saved Arcade"));
		// finish followed by a new startLauncher acts as a fresh launch that keeps the same files
		// and preferences.
		activity.finish();
		startLauncher();
		assertTrue(names(MainActivity.appInfoPageAdapter.getPage(
				MainActivity.appInfoPageAdapter.getPageForCategory(Category.GAMES))).contains("Saved Arcade"));
	}
}

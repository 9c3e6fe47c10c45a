package xtv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xtv.launcher.LauncherStart.*;

import android.app.WallpaperManager;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xtvapps.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsOpenTheSystemScreens() throws Exception {
		MainActivity activity = startLauncher();
		openSettings(activity);
		assertTrue(Arrays.asList(shadowOf(dialog()).getItems()).contains("Purchase full version"));
		chooseItem("WiFi Settings");
		// WiFi Settings must open the system screen through its standard action.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aChosenWallpaperIsScaledToTheScreenAndSet() throws Exception {
		MainActivity activity = startLauncher();
		openSettings(activity);
		chooseItem("Change Wallpaper");
		chooseItem("UNICA wallpapers");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
		assertEquals(2, wallpapers.getListView().getCount());
		// Clicking the first wallpaper closes the chooser at once, but the wallpaper is set
		// afterwards, so its width is checked only after run(1000).
		shadowOf(wallpapers.getListView()).performItemClick(0);
		assertTrue(wallpapers.isFinishing());
		run(1000);
		// 1920 is the test screen's width in pixels, so the chosen image was scaled to fill it.
		assertEquals(1920, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		openSettings(activity);
		chooseItem("Change Wallpaper");
		chooseItem("System wallpapers");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that carries the ACTION_SET_WALLPAPER intent in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void clockShowsTimeAndDateAndWeatherWaitsForALocation() throws Exception {
		MainActivity activity = startLauncher();
		// The pattern accepts 12- and 24-hour clocks and any suffix, so both 9:05 AM and 21:05
		// match.
		assertTrue(text(activity, R.id.clocktime).matches("\\d{1,2}:\\d\\d.*"));
		// The date is formatted the same way here, so the check holds in any locale, unless the
		// test runs across midnight.
		assertEquals(DateFormat.getLongDateFormat(activity).format(new Date()), text(activity, R.id.clockdate));
		// With no device location and no named location, the temperature stays "--".
		assertEquals("--", text(activity, R.id.weather_temp));
	}

	@Test
	public void weatherForTheDeviceLocationInBothUnits() throws Exception {
		setLocation(51.4, -0.2);
		MainActivity activity = startLauncher();
		assertEquals("11°C", text(activity, R.id.weather_temp));
		assertEquals("London, GB", text(activity, R.id.weather_city));
		assertEquals("Clouds", text(activity, R.id.weather_condition));

		openSettings(activity);
		chooseItem("Weather display settings");
		chooseItem("Set weather units (Celcius, Farenheit)");
		chooseItem("Farenheit");
		Thread.sleep(1200); // the widgets' timer ticks in real time
		run(100);
		// 52°F is 11°C converted: 11 × 9/5 + 32 = 51.8, rounded to 52.
		assertEquals("52°F", text(activity, R.id.weather_temp));

		openSettings(activity);
		chooseItem("Weather display settings");
		chooseItem("Set weather location");
		// Naming a location is still refused in the free version, even though weather for the
		// device location is shown.
		assertEquals("Free version", shadowOf(dialog()).getTitle());
	}

	/**
	 * A portrait screen of 400x700 dp at mdpi does not look like a TV, so the launcher is expected
	 * to warn on start.
	 */
	@Test
	@Config(qualifiers = "w400dp-h700dp-port-mdpi")
	public void aScreenThatIsNotATVsShowsAWarning() throws Exception {
		startLauncher();
		assertEquals("Warning", shadowOf(dialog()).getTitle());
	}
}

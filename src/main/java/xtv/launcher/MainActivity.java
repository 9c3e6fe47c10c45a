/*
 * Runs the launcher's home screen. It shows a paged grid of apps grouped into categories, a row of
 * category buttons, clock and weather widgets, a TV-style menu and a search mode that swaps which
 * adapter feeds the pager. AppInfoManager loads app data on a background LoadingTask, and
 * CategoryInfoManager sorts it using the favorites list. The result is shown through the static
 * appInfoPageAdapter, which points at either the installed-apps adapter or the search adapter.
 * Favorites, the config version, the purchase payload and per-package category overrides are kept
 * as JSON strings in the activity's SharedPreferences. A chain of billing and backend checks sets
 * the static activated and daysToTry flags that gate the restricted features.
 */
package xtv.launcher;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.AppInfoManager;
import xtv.launcher.content.AppInfoPageAdapter;
import xtv.launcher.content.CategoryInfo;
import xtv.launcher.content.CategoryInfoManager;
import xtv.launcher.content.CategoryInfoManager.Category;
import xtv.launcher.content.InstalledAppsPagesAdapter;
import xtv.launcher.content.SearchAppPagesAdapter;
import xtv.launcher.utils.billing.BillingCache;
import xtv.launcher.utils.billing.IabHelper;
import xtv.launcher.utils.billing.IabHelper.IabAsyncInProgressException;
import xtv.launcher.utils.billing.IabHelper.QueryInventoryFinishedListener;
import xtv.launcher.utils.billing.IabResult;
import xtv.launcher.utils.billing.Inventory;
import xtv.launcher.utils.billing.Purchase;
import xtv.launcher.utils.billing.SkuDetails;
import xtv.launcher.widgets.Clock;
import xtv.launcher.widgets.Weather;

import xtvapps.core.AndroidUtils;
import xtvapps.core.BitmapScaler;
import xtvapps.core.Callback;
import xtvapps.core.LoadingTask;
import xtvapps.core.LoadingTaskHost;
import xtvapps.core.SimpleCallback;
import xtvapps.core.SimpleLoadingTask;
import xtvapps.core.Utils;
import xtvapps.core.content.KeyValue;
import xtvapps.core.pager.LinePageIndicator;
import xtvapps.core.pager.ZoomOutPageTransformer;
import xtvapps.launcher.R;

/**
 * Implements LoadingTaskHost so background tasks can use the activity as their context. Its
 * loading hooks are empty, so the host itself shows no progress. Location connection callbacks
 * feed the weather widget.
 */
public class MainActivity extends FragmentActivity implements LoadingTaskHost, ConnectionCallbacks, OnConnectionFailedListener {

	/**
	 * How long the free-to-try banner stays before it may be cleared: 60,000 ms, checked in
	 * showDaysToTry.
	 */
	private static final long SHOW_FREE_TO_TRY_TIME_MSEC = 1000 * 60;
	/**
	 * Longest time the crash handler blocks waiting for the trace upload before passing the crash
	 * on: 10,000 ms.
	 */
	private static final long TRACE_WAIT_MSEC = 1000 * 10;

	/**
	 * Passed to AndroidUtils.checkSignature in onCreate, and the result is stored in isSigned.
	 */
	public static final String SIGNATURE = "ab86fcf687b5a940d04c00e47bcfeb1d";

	static final String URL_BASE = "https://api.launcher.example";

	/**
	 * Endpoint templates built on URL_BASE; the brace tokens are not substituted anywhere in this
	 * class.
	 */
	public static final String URL_CONFIG = URL_BASE + "/services/getLauncherConfig.php?since={version}";
	public static final String URL_ICONS = URL_BASE + "/launcher/icons/{icon}.png";
	/**
	 * Length of the countdown window that tryToCheckAdvert opens on a blocked launch: 10,000 ms.
	 */
	private static final long ADVERT_TIME = 10*1000;

	/**
	 * Key string handed to IabHelper in onCreate. Before that, onCreate overwrites three of its
	 * characters, so the value IabHelper receives differs from this literal.
	 */
	private static String LICENSE = "MIIBIjANBgkqhkiG9w0NMWFQQFNPHA3CLHXHMqJBIPGPhuJn/q9OTZWkVsF1d2Xfw70gHWpOPFc6sRpAk2lLf9ztsDPos/QbfCKp5ozdRvNgAOrzT57GqS6iI3vfmmohzBopwnhjw+VgDWFtamFmFPXhtMn+vJO6GZUOdhtBQiOGTz8tszIVjS2KQ4TmGrE6EP4fhRSdzU00gC6ZTLG34iocShjH9PW7pvPPMFCI3Yxnd4Kv0G4wLeQvSFo7r1Nij1lkR59kkXDyEdkKh1mKY7cBItdSLRlyvT8jUIy/EMheUjDygdPSXdYCGYz1hMzJUVIe9Gq7hmsuaJEkDlfIhRpqtnRJ9YMTuBi7nPMBlpZbJZz0FV2Z68MUvmshURHDiXACKEKG";

	/**
	 * Apps per grid page, exposed through getGridPageSize.
	 */
	public static final int GRID_SIZE = 12;

	/**
	 * Preference keys read in load(SharedPreferences) and written in save(Editor); changing one
	 * orphans data already stored under the old key.
	 */
	private static final String KEY_LAST_CONFIG = "configversion";
	private static final String KEY_FAVORITES = "favorites";
	private static final String KEY_CUSTOM_CATEGORIES = "customCategories";
	private static final String KEY_PAYLOAD = "code";

	private static final int SCROLLER_ANIMATION_DURATION_MS = 1000;

	/**
	 * The launched app is moved to the front of favorites 3,000 ms after launch, so the grid
	 * reorders only after the start request has gone out.
	 */
	private static final long ADD_TO_FAVORITES_DELAY = 3000;

	/**
	 * Cap kept by addToFavorites, which drops entries from the tail (least recent) until the list
	 * holds at most 24.
	 */
	private static final int MAX_FAVORITES = 24;

	private static final String LOGTAG = MainActivity.class.getSimpleName();

	/**
	 * Period of the Timer that updates the clock and weather widgets in onStart.
	 */
	private static final long WIDGET_UPDATE_PERIOD_MS = 1000;

	/**
	 * Last activity passed to setInstance. launchApplication, openContextMenu and sendTrace reach
	 * the activity through this field, and only onPackagesChanged tests it for null first.
	 */
	static MainActivity instance = null;

	/**
	 * Maps package name to the Category name the user picked. It is static, loaded and saved with
	 * the preferences, and handed out live by getCustomCategories.
	 */
	private static Map<String, String> customCategories = new HashMap<String, String>();

	/**
	 * Used to post delayed and deferred runnables (focus requests, favorites updates, verification
	 * retries).
	 */
	private static Handler handler = new Handler();

	/**
	 * Trial state shared by the feature gates: restricted actions run only when activated is true
	 * or daysToTry is non-zero, so daysToTry 0 with activated false locks them.
	 */
	private static boolean activated = false;
	private static int daysToTry = 0;
	/**
	 * Counts launches that reach the random check in tryToCheckAdvert; it lives only in memory and
	 * restarts at 0 with the process.
	 */
	private static long launches = 0;
	/**
	 * When false, launchApplication offers a direct APK install for apps that carry a download
	 * location.
	 */
	public static boolean isSigned = false;

	/**
	 * Device description attached to every trace. getTVModeWarning fills screenSize and deviceName
	 * on each onStart, and onCreate fills versionCode.
	 */
	private static String screenSize = "UNKNOWN";

	private static String deviceName = "UNKNOWN";

	private static int versionCode = 0;

	/**
	 * Normal re-selects favorites or featured after a load. DetectChanges leaves the selection
	 * alone and instead adds addedPackage to favorites.
	 */
	public enum Mode {
		Normal, DetectChanges
	};

	public static int getGridPageSize() {
		return GRID_SIZE;
	}

	/**
	 * The adapter the pager currently shows. It is switched between installedAppPagesAdapter and
	 * searchAppPagesAdapter, and onApplicationsPageSelected and onCategorySelected read it.
	 */
	public static AppInfoPageAdapter appInfoPageAdapter;
	public InstalledAppsPagesAdapter installedAppPagesAdapter = new InstalledAppsPagesAdapter();
	public SearchAppPagesAdapter searchAppPagesAdapter = new SearchAppPagesAdapter();
	private ViewPager applicationsPager;
	private ApplicationsPagerAdapter applicationsPagerAdapter;

	CategoryInfoManager categoryInfoManager = new CategoryInfoManager();

	private Clock clockWidget = null;
	private Weather weatherWidget = null;
	private Timer widgetTimer = null;

	private List<String> favorites = new ArrayList<String>();

	/**
	 * Config version from the last successful AppInfoManager.init. It is persisted so the next
	 * load can pass it in as the current version.
	 */
	String lastConfigVersion = null;

	/**
	 * Package reported by onPackagesChanged and consumed once by the DetectChanges load that
	 * follows.
	 */
	String addedPackage = null;

	/**
	 * Set just before a programmatic page change so the resulting onPageSelected does not
	 * recompute the category. That event resets it.
	 */
	boolean skipSelectionEvent = false;

	/**
	 * Index i pairs with Category.values()[i] and categoryInfoManager.iconResourceIds[i] in
	 * onCreate, so both must have at least eight entries in matching order.
	 */
	final int[] selectorButtonIds = new int[] { R.id.selectorButton0, R.id.selectorButton1, R.id.selectorButton2,
		R.id.selectorButton3, R.id.selectorButton4, R.id.selectorButton5, R.id.selectorButton6, R.id.selectorButton7, };

	private EditText txtSearch;
	private boolean isSearchEnabled;
	/**
	 * Zero when no countdown is running; otherwise the wall-clock time in ms at which the current
	 * countdown ends.
	 */
	private long lastTimeAdvert = 0;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set true only when IabHelper setup succeeds; startPurchaseProcess refuses to start a
	 * purchase while it is false.
	 */
	protected boolean bindedToBilling = false;

    /**
     * Local record of authorized emails, checked in verifyPurchase before any network call.
     */
    BillingCache billingCache = null;

    public IabHelper mHelper;
	/**
	 * Purchase code from the backend, persisted under KEY_PAYLOAD. When it is present,
	 * validatePurchase compares against it without contacting the backend.
	 */
	private String purchasePayload = null;

	/**
	 * Set in onDestroy to end the verifyPurchase retry loop.
	 */
	private boolean destroyed = false;

	/**
	 * Kept in step with the highlighted button by updateCategorySelectedView. It decides which
	 * context-menu options appear and which category is left out of the selector.
	 */
	private Category selectedCategory = Category.FEATURED;

	/**
	 * Time after which the free-to-try text may be cleared; later calls to showDaysToTry push it
	 * forward.
	 */
	long hideDaysToTryTime = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so static helpers and sendTrace (which builds its task on instance) work even
		// if something below fails.
		setInstance(this);

		// The previous default handler is kept so crashes can still be passed on to it after the
		// trace is sent.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Setup handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				// Uploads the crash with the user's email and blocks up to TRACE_WAIT_MSEC so the
				// process does not die before the upload. It then chains to the old handler, or
				// exits with status 2 if there was none.
				String email = AndroidUtils.getUserEmail(MainActivity.this);
				sendTrace(e, email).waitForBackground(TRACE_WAIT_MSEC);
				if (oldHandler != null) {
					oldHandler.uncaughtException(thread, e);
				} else 
					System.exit(2);
			}

		});		
		AndroidUtils.configureAsFullscreen(this, false);
		// Draws the system wallpaper behind the launcher's window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

		setContentView(R.layout.launcher);

		// Must be set before the pager adapter is assigned and before any page event reaches
		// onApplicationsPageSelected, which reads it.
		appInfoPageAdapter = installedAppPagesAdapter;

		applicationsPager = (ViewPager) findViewById(R.id.pager);
		applicationsPager.setPageTransformer(true, new ZoomOutPageTransformer());
		// Slows programmatic page scrolls to 1,000 ms so category jumps animate visibly.
		AndroidUtils.setScrollSpeed(applicationsPager, SCROLLER_ANIMATION_DURATION_MS);

		assignPagerAdapter();

		// The key is rewritten at fixed indexes 29, 92 and 292 before IabHelper is created below.
		// The literal must therefore keep at least 293 ASCII characters, or the writes throw.
		try {
			byte[] licdata = LICENSE.getBytes("ASCII");
			licdata[29] = 'Q';
			licdata[92] = 'S';
			licdata[292] = '4';
			LICENSE = new String(licdata, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// versionCode only feeds the trace device string; if the lookup fails it stays 0.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (NameNotFoundException ne) {
			ne.printStackTrace();
		}

		final LinePageIndicator indicator = (LinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(applicationsPager);
		
		// when the layout is ready, setup indicator/banner width
        ViewTreeObserver vto = applicationsPager.getViewTreeObserver();
        // Runs on every layout pass. The width comparison makes it act only when the grid width
        // changes, since setting layout params triggers another pass. The pager, indicator and
        // category label are all sized to the grid width, and the pager container is made visible
        // here.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				View view = findViewById(R.id.gridview);
				if (view != null) {
					ViewGroup.LayoutParams layoutParams = applicationsPager.getLayoutParams();
					int innerWidth = view.getWidth();
					if (innerWidth != layoutParams.width) {
						layoutParams.width = innerWidth;
						applicationsPager.setLayoutParams(layoutParams);

						// make indicator width the same
						layoutParams = indicator.getLayoutParams();
						layoutParams.width = innerWidth;
						indicator.setLayoutParams(layoutParams);

						View txtCategoryName = findViewById(R.id.txtCategoryName);
						layoutParams = txtCategoryName.getLayoutParams();
						layoutParams.width = innerWidth;
						txtCategoryName.setLayoutParams(layoutParams);

						Log.d("LAYOUT","setting main width to "+layoutParams.width);

						findViewById(R.id.pagerContainer).setVisibility(View.VISIBLE);
					}
				}
			}
		});
			
		// setup selector buttons
		for (int i = 0; i < selectorButtonIds.length; i++) {
			// The button's tag holds its Category, which updateCategorySelectedView compares by
			// identity to find the selected button.
			final Category category = Category.values()[i];
			ImageButton imageButton = (ImageButton) findViewById(selectorButtonIds[i]);
			imageButton.setImageResource(categoryInfoManager.iconResourceIds[i]);
			imageButton.setTag(category);
			// Unselected buttons are dimmed to 0.25; the selected one is raised to 1.0 in
			// updateCategorySelectedView.
			imageButton.setAlpha(0.25f);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCategorySelected(category);
				}
			});
		}

		applicationsPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				// A programmatic change from onCategorySelected already set the category, so the
				// flag swallows exactly one event and is cleared. The indicator is updated either
				// way.
				if (!skipSelectionEvent) {
					onApplicationsPageSelected(page);
				} else {
					skipSelectionEvent = false;
				}
				indicator.onPageSelected(page);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		billingCache = new BillingCache(this);

		// isSigned is computed before billing setup; launchApplication reads it later.
		isSigned = AndroidUtils.checkSignature(this, MainActivity.SIGNATURE);
		mHelper = new IabHelper(this, LICENSE);
		mHelper.enableDebugLogging(true);
		// Setup is asynchronous. Only a successful result marks billing as bound and starts the
		// verifyPurchase chain, so a failed setup leaves the trial state at its defaults.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(LOGTAG, "Problem setting up In-app Billing: " + result);
				} else {
					bindedToBilling = true;
					verifyPurchase();
				}
			}

		});

		// The widget objects are created here but only refreshed by the Timer started in onStart.
		TextView clockTime = (TextView) findViewById(R.id.clocktime);
		TextView clockDate = (TextView) findViewById(R.id.clockdate);
		clockWidget = new Clock(this, clockTime, clockDate);

		TextView weatherTemp = (TextView) findViewById(R.id.weather_temp);
		TextView weatherCity = (TextView) findViewById(R.id.weather_city);
		TextView weatherCond = (TextView) findViewById(R.id.weather_condition);
		ImageView weatherIcon = (ImageView) findViewById(R.id.weather_icon);
		weatherWidget = new Weather(this, weatherTemp, weatherCity, weatherCond, weatherIcon);

		View.OnClickListener actionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction(v);
			}
		};
		// Shows the focused menu button's tag text in the shared label; tags are set in the loop
		// below.
		OnFocusChangeListener focusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					TextView txtLabel = (TextView) findViewById(R.id.txtMenuLabel);
					txtLabel.setText(v.getTag().toString());
				}
			}
		};
		// Labels and ids are parallel arrays, so both must keep the same length and order.
		String[] menuLabels = new String[] { "Search", "Settings", "Reload" };
		int[] menuButtons = new int[] { R.id.btnTVSearch, R.id.btnTVSettings, R.id.btnTVReload };

		for (int i = 0; i < menuButtons.length; i++) {
			View view = findViewById(menuButtons[i]);
			view.setTag(menuLabels[i]);
			view.setOnFocusChangeListener(focusListener);
			view.setOnClickListener(actionListener);
		}

		// The location client is built once; onStart connects it, onStop disconnects it, and
		// onConnected feeds the weather widget.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}

		this.txtSearch = (EditText) findViewById(R.id.txtSearch);
		this.txtSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every edit reruns the search, including the empty text that switchToSearchMode sets.
			public void afterTextChanged(Editable s) {
				onSearch(txtSearch);
			}
		});

		// Preferences must load before loadApps, which reads lastConfigVersion and favorites.
		load();

		loadApps(Mode.Normal);

	}

	/**
	 * Builds a fresh pager adapter each time so the pages are recreated for the current
	 * appInfoPageAdapter. An IllegalStateException from the fragment manager is printed and does
	 * not stop the caller.
	 */
	private void assignPagerAdapter() {
		try {
			applicationsPagerAdapter = new ApplicationsPagerAdapter(getSupportFragmentManager());
			applicationsPager.setAdapter(applicationsPagerAdapter);
		} catch (IllegalStateException ile) {
			ile.printStackTrace();
		}
	}

	/**
	 * Filters across every app known to categoryInfoManager, rebuilds the pager, then refreshes
	 * page content.
	 */
	protected void onSearch(EditText searchEditText) {
		String searchText = searchEditText.getText().toString();
		searchAppPagesAdapter.setSearch(searchText, categoryInfoManager.getApps());
		assignPagerAdapter();

		Log.d("SEARCH", "Search " + searchText);
		updateAppPages();
	}


	/**
	 * Reload calls the framework's back handling directly, not the override below, which would
	 * only toggle this menu.
	 */
	protected void onAction(View v) {
		switch (v.getId()) {
		case R.id.btnTVSearch:
			showMenu(false);
			switchToSearchMode();
			break;
		case R.id.btnTVReload:
			super.onBackPressed();
			break;
		case R.id.btnTVSettings:
			showMenu(false);
			openSettings();
			break;
		}
	}

	/**
	 * Hides the category label and disables every category button while searching. The focus
	 * change is posted so it runs after the visibility changes are handled, giving the keyboard to
	 * the search box or focus back to the pager.
	 */
	private void showSearchBox(final boolean visible) {
		findViewById(R.id.txtCategoryName).setVisibility(visible ? View.GONE : View.VISIBLE);
		findViewById(R.id.panelSearch).setVisibility(visible ? View.VISIBLE : View.GONE);
		this.isSearchEnabled = visible;

		for (int id : selectorButtonIds) {
			findViewById(id).setEnabled(!visible);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					txtSearch.requestFocus();
					AndroidUtils.showSoftKeyboard(MainActivity.this, txtSearch);
				} else {
					applicationsPager.requestFocus();
				}
			}
		});
	}

	/**
	 * setText("") fires the TextWatcher, so onSearch runs once with empty text right after the
	 * switch.
	 */
	private void switchToSearchMode() {
		appInfoPageAdapter = searchAppPagesAdapter;
		assignPagerAdapter();
		txtSearch.setText("");
		showSearchBox(true);
	}

	/**
	 * updateCategoryButtons with Normal re-selects favorites or featured after leaving search.
	 */
	private void switchBackToStandardMode() {
		appInfoPageAdapter = installedAppPagesAdapter;
		assignPagerAdapter();
		showSearchBox(false);
		updateCategoryButtons(Mode.Normal);
	}

	/**
	 * Updates every button's alpha and sets the label from the matching CategoryInfo, using an
	 * empty label when there is none, then records the category.
	 */
	private void updateCategorySelectedView(final Category category) {
		for (int i = 0; i < selectorButtonIds.length; i++) {
			ImageButton button = (ImageButton)findViewById(selectorButtonIds[i]);
			boolean isSelected = button.getTag() == category;
			button.setAlpha(isSelected ? 1.0f : 0.25f);
			if (isSelected) { 
				TextView txtCategoryName = (TextView) findViewById(R.id.txtCategoryName);
				CategoryInfo categoryInfo = categoryInfoManager.getCategoryInfo(category);
				txtCategoryName.setText(categoryInfo == null ? "" : categoryInfo.getLabel());
			}
		}
		selectedCategory = category;
	}

	protected void moveToFavorites() {
		onCategorySelected(Category.FAVORITES);
	}

	protected void moveToFeatured() {
		onCategorySelected(Category.FEATURED);
	}
	
	/**
	 * Maps the page to its category through the active adapter; a null result leaves the current
	 * highlight unchanged.
	 */
	protected void onApplicationsPageSelected(int page) {
		Category category = appInfoPageAdapter.getCategoryIndexForPage(page);
		if (category != null)
			updateCategorySelectedView(category);
	}

	/**
	 * The skip flag is set only when the page really changes, because ViewPager fires no selection
	 * event for the page it is already on. A flag left set would swallow the user's next swipe.
	 */
	protected void onCategorySelected(Category category) {
		int page = appInfoPageAdapter.getPageForCategory(category);
		if (page != applicationsPager.getCurrentItem()) {
			this.skipSelectionEvent = true;
			applicationsPager.setCurrentItem(page, true);
		}
		updateCategorySelectedView(category);
	}

	@SuppressWarnings("unused")
	private void loadApps(final Mode mode) {
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.loading_hold), getString(R.string.loading_apps),
				true);

		LoadingTask<AppInfoManager> task = new LoadingTask<AppInfoManager>(this, null, null) {
			@Override
			public AppInfoManager onBackground() throws Exception {
				AppInfoManager appInfoManager = new AppInfoManager(MainActivity.this);
				// init receives the version stored from the last run and returns the current one.
				// A different value replaces the field, and save is posted to the UI thread.
				String newConfigVersion = appInfoManager.init(lastConfigVersion);
				if (!newConfigVersion.equals(lastConfigVersion)) {
					lastConfigVersion = newConfigVersion;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							save();
						}
					});
				}
				return appInfoManager;
			}

			@Override
			public void onSuccess(AppInfoManager appInfoManager) {
				List<AppInfo> apps = appInfoManager.getApps();
				// Sorting uses the current favorites, so it must run before either refresh path
				// below.
				categoryInfoManager.sortApps(MainActivity.this, favorites, apps);
				// In DetectChanges mode the new package goes to the front of favorites, and
				// addToFavorites already refreshes the view and moves to favorites. Otherwise the
				// view is refreshed here.
				if (mode == Mode.DetectChanges && addedPackage != null) {
					addToFavorites(addedPackage);
					addedPackage = null;
				} else {
					refreshInstalledAppsView();
				}
				switchToInstalledApps();
				updateCategoryButtons(mode);
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				applicationsPager.requestFocus();
				Log.d(LOGTAG, "Updating afer category change");
			}

			@Override
			public void onFinally() {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		};
		task.execute();
	}

	/**
	 * Only Normal mode changes the selection: it goes to favorites when any exist, otherwise to
	 * featured.
	 */
	private void updateCategoryButtons(Mode mode) {
		if (mode == Mode.Normal) {
			updateFavoritesButton();
			if (categoryInfoManager.hasFavorites()) { 
				moveToFavorites();
			} else {
				moveToFeatured();
			}
		}
	}

	/**
	 * Unlike refreshInstalledAppsView, this keeps the current pager adapter and only notifies it.
	 */
	private void switchToInstalledApps() {
		appInfoPageAdapter = installedAppPagesAdapter;
		updateAppPages();
	}

	/**
	 * notifyDataSetChanged runs before refreshContent so the page count is updated before the page
	 * contents are rebuilt.
	 */
	private void updateAppPages() {
		applicationsPagerAdapter.notifyDataSetChanged();
		applicationsPagerAdapter.refreshContent();
	}

	private synchronized void setInstance(MainActivity instance) {
		MainActivity.instance = instance;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();

		if (this.widgetTimer == null)
			this.widgetTimer = new Timer();
		this.widgetTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				clockWidget.update();
				weatherWidget.update();
			}
		}, 0, WIDGET_UPDATE_PERIOD_MS);

		// Besides the warning, this fills screenSize and deviceName for traces.
		getTVModeWarning();

	}

	/**
	 * Queries the store for "full_access" details and only logs the price and currency, or that no
	 * details came back.
	 */
	private void checkPrices() {
		QueryInventoryFinishedListener mQueryFinishedListener = new QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (!result.isFailure()) {
					SkuDetails details = inventory.getSkuDetails("full_access");
					if (details == null) {
						Log.d(LOGTAG, "No details for full_access");
					} else {
						Log.d(LOGTAG, "Price for full_access is " + details.getPrice() + " " + details.getPriceCurrencyCode());
					}
				}
			}
		};

		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add("full_access");
		try {
			mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener);
		} catch (IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The helper is disposed and the field cleared, so verifyPurchase's later onSuccess sees null.
	 * destroyed stops its retries.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		mHelper = null;
		destroyed  = true;
	}

	/**
	 * Cancels the widget Timer and clears the field so onStart makes a new one; the location
	 * client is disconnected to match onStart.
	 */
	@Override
	protected void onStop() {
		this.widgetTimer.cancel();
		this.widgetTimer = null;
		mGoogleApiClient.disconnect();

		super.onStop();
	}

	/**
	 * Installed apps get a delayed favorites update and are started by component with ACTION_MAIN
	 * unless tryToCheckAdvert blocks the launch. Apps that are not installed get a prompt: a
	 * direct install when the app has a location and isSigned is false, otherwise a prompt to open
	 * its store page.
	 */
	public static void launchApplication(final AppInfo application) {
		if (application.isInstalled()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					instance.addToFavorites(application);
				}
			}, ADD_TO_FAVORITES_DELAY);
			
			if (!instance.tryToCheckAdvert()) {
				Intent startApp = new Intent();
				ComponentName component = new ComponentName(application.getPackageName(), application.getClassName());				
				startApp.setComponent(component);				
				startApp.setAction(Intent.ACTION_MAIN);
				instance.startActivity(startApp);
			}
			
		} else {
			if (application.getLocation() != null && !isSigned) {
				AndroidUtils.showAlertAsk(instance, instance.getString(R.string.app_not_installed_title), instance.getString(R.string.app_not_installed_msg), instance.getString(R.string.app_not_installed_yes), instance.getString(R.string.app_not_installed_no),
						new SimpleCallback() {
					@Override
					public void onResult() {
						AndroidUtils.installApk(instance, application.getLocation());
					}
				});
			} else {
				AndroidUtils.showAlertAsk(instance, instance.getString(R.string.app_not_installed_store_title), instance.getString(R.string.app_not_installed_store_msg), instance.getString(R.string.app_not_installed_store_yes), instance.getString(R.string.app_not_installed_store_no),
						new SimpleCallback() {
					@Override
					public void onResult() {
						AndroidUtils.openGooglePlay(instance, application.getPackageName());
					}

				});
			}
		}
	}

	private void addToFavorites(AppInfo appInfo) {
		String packageName = appInfo.getPackageName();
		addToFavorites(packageName);
	}

	/**
	 * Moves the package to the front without duplicates; for example [a,b,c] plus b gives [b,a,c].
	 * The tail is then trimmed to MAX_FAVORITES. Order matters afterwards: categories are rebuilt,
	 * the list is saved, the grid is refreshed, the view jumps to favorites and the favorites
	 * button is shown.
	 */
	private void addToFavorites(String packageName) {
		favorites.remove(packageName);
		favorites.add(0, packageName);
		while (favorites.size() > MAX_FAVORITES) {
			favorites.remove(favorites.size() - 1);
		}
		categoryInfoManager.updateFavorites(this, favorites);
		save();
		refreshInstalledAppsView();
		moveToFavorites();
		updateFavoritesButton();
	}

	/**
	 * Does nothing when the package is not a favorite. Otherwise it runs the same rebuild, save
	 * and refresh sequence as addToFavorites.
	 */
	private void removeFromFavorites(AppInfo appInfo) {
		if (isInFavorites(appInfo)) {
			String id = appInfo.getPackageName();
			favorites.remove(id);
			categoryInfoManager.updateFavorites(this, favorites);
			save();
			refreshInstalledAppsView();
			moveToFavorites();
			updateFavoritesButton();
		}
	}

	private void refreshInstalledAppsView() {
		assignPagerAdapter();
		updateAppPages();
	}

	private void updateFavoritesButton() {
		setFavoritesEnabled(categoryInfoManager.hasFavorites());
	}

	/**
	 * Toggles the first selector button between visible and gone.
	 */
	private void setFavoritesEnabled(boolean enabled) {
		View view = findViewById(R.id.selectorButton0);
		view.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private boolean isInFavorites(AppInfo appInfo) {
		String id = appInfo.getPackageName();
		return favorites.contains(id);
	}

	/**
	 * getPreferences(0) uses the activity's own preferences file in private mode.
	 */
	private SharedPreferences getPreferences() {
		return getPreferences(0);
	}

	private void load() {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			load(prefs);
		}
	}

	/**
	 * commit writes synchronously and is also called from background tasks in startPurchaseProcess
	 * and validatePurchase.
	 */
	private void save() {
		Editor editor = getPreferences().edit();
		save(editor);
		editor.commit();		
	}

	/**
	 * Favorites and customCategories are cleared first, so stored data replaces memory rather than
	 * merging into it. A JSON error mid-array keeps the entries read before it.
	 */
	private void load(SharedPreferences prefs) {
		favorites.clear();
		lastConfigVersion = prefs.getString(KEY_LAST_CONFIG, null);
		String sFavorites = prefs.getString(KEY_FAVORITES, null);
		if (sFavorites != null) {
			JSONArray aFavorites;
			try {
				aFavorites = new JSONArray(sFavorites);
				for (int i = 0; i < aFavorites.length(); i++) {
					favorites.add(aFavorites.getString(i));
				}
			} catch (JSONException e) {
				Log.e(LOGTAG, "Error processing favorites " + sFavorites, e);
			}
		}
		purchasePayload = prefs.getString(KEY_PAYLOAD, null);
		customCategories.clear();
		String sCustomCategories = prefs.getString(KEY_CUSTOM_CATEGORIES, null);
		if (sCustomCategories != null) {
			JSONArray aCustomCategories;
			try {
				aCustomCategories = new JSONArray(sCustomCategories);
				for (int i = 0; i < aCustomCategories.length(); i++) {
					JSONObject customCategory = aCustomCategories.getJSONObject(i);
					customCategories.put(customCategory.getString("package"), customCategory.getString("category"));
				}
			} catch (JSONException e) {
				Log.e(LOGTAG, "Error processing favorites " + sFavorites, e);
			}
		}
	}

	/**
	 * A null payload is skipped, which leaves any stored value in place rather than removing it.
	 * Every other key is always rewritten.
	 */
	private void save(Editor editor) {
		editor.putString(KEY_LAST_CONFIG, lastConfigVersion);
		JSONArray aFavorites = new JSONArray();
		for (String favorite : favorites) {
			aFavorites.put(favorite);
		}
		editor.putString(KEY_FAVORITES, aFavorites.toString());
		if (purchasePayload != null)
			editor.putString(KEY_PAYLOAD, purchasePayload);
		JSONArray aCustomCategories = new JSONArray();
		for (Entry<String, String> entry : customCategories.entrySet()) {
			JSONObject o = new JSONObject();
			try {
				o.put("package", entry.getKey());
				o.put("category", entry.getValue());
				aCustomCategories.put(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.putString(KEY_CUSTOM_CATEGORIES, aCustomCategories.toString());
	}

	/**
	 * Always reports the event as handled.
	 */
	public static boolean openContextMenu(final ApplicationsGridAdapter gridAdapter, final AppInfo application) {
		instance.openAppContextMenu(gridAdapter, application);
		return true;
	}

	/**
	 * Offers launch and change-category every time. Remove-from-favorites appears only for an
	 * installed app that is a favorite while the favorites category is selected. Reset appears
	 * only when the package has an override.
	 */
	private void openAppContextMenu(final ApplicationsGridAdapter gridAdapter, final AppInfo application) {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("launch", String.format(getString(R.string.launcher_launch), application.getAppName())));

		if (application.isInstalled() && selectedCategory == Category.FAVORITES) {
			if (isInFavorites(application))
				options.add(new KeyValue("removeFromFavorites", String.format(getString(R.string.launcher_remove_recent), application.getAppName())));
		}

		options.add(new KeyValue("setCategory", getString(R.string.launcher_cat_change)));

		if (customCategories.containsKey(application.getPackageName())) {
			options.add(new KeyValue("resetCategory", getString(R.string.launcher_cat_default)));
		}

		AndroidUtils.showListDialog(this, getString(R.string.launcher_options), options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				String action = result.getKey();
				if (action.equals("launch")) {
					launchApplication(application);
				} else if (action.equals("removeFromFavorites")) {
					// Removing favorites and changing categories are both gated on activated or a
					// non-zero daysToTry; otherwise the purchase prompt is shown with a source
					// tag.
					if (activated || daysToTry != 0) {
						removeFromFavorites(application);
						gridAdapter.notifyDataSetChanged();
						AndroidUtils.toast(MainActivity.this, String.format(getString(R.string.launcher_removed_recent), application.getAppName()));
					} else { 
						showActivationMessage("removeFavorites");
					}
				} else if (action.equals("setCategory")) {
					if (activated || daysToTry != 0) {
						openCategoriesSelector(gridAdapter, application);
					} else { 
						showActivationMessage("setCategory");
					}
				} else if (action.equals("resetCategory")) {
					// Drops the override, persists it and reloads the apps so the app returns to
					// its default category.
					customCategories.remove(application.getPackageName());
					save();
					loadApps(Mode.Normal);
					refreshInstalledAppsView();
					AndroidUtils.toast(MainActivity.this, String.format(getString(R.string.launcher_cat_default_set), application.getAppName()));
				}
			}
		});
	}

	/**
	 * Decides whether a launch is held back by the free-version countdown and returns true when it
	 * is. The random branch runs only while no countdown is active, so launches advances only
	 * then. For example, launches 2 to 3 gives 3 % 3 == 0, and a random 0.7 passes the check. With
	 * daysToTry <= 0 the first hit sets a deadline 10 s ahead, shows "Wait 10 second(s)" and
	 * blocks. Launches inside the window show the remaining seconds and block. The first launch
	 * after the deadline resets the countdown and is allowed through.
	 */
	protected boolean tryToCheckAdvert() {
        boolean result = false;
        long t = System.currentTimeMillis();
        if (!activated && (lastTimeAdvert != 0 || ((launches += 1) % 3 == 0 && !(Math.random() < 0.5)))) {
        	showDaysToTry();
			if (daysToTry <= 0) {
				if (lastTimeAdvert == 0) {
					lastTimeAdvert = System.currentTimeMillis() + ADVERT_TIME;
				} else if (t > lastTimeAdvert) {
					lastTimeAdvert = 0;
					return result;
				}
				// Integer seconds left; 0 is shown as 1 so the message never says wait 0 seconds.
				long remaining = (lastTimeAdvert - t)/1000;
				if (remaining == 0)
					remaining = 1;
				String msg = "This is a free version. Consider buying the full version to support its development.\n" +
						"Wait "+remaining+" second(s) to continue";
				showActivationMessage(msg, "App launch");
	        	result = true;
			}
        }
		return result;
	}

	/**
	 * The first option has an empty key and means keep the current category. The current category
	 * is left out of the list, and MORE uses the cat_others label instead of its own.
	 */
	private void openCategoriesSelector(ApplicationsGridAdapter gridAdapter, final AppInfo application) {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("", getString(R.string.cat_options_keep)));
		for (CategoryInfo categoryInfo : CategoryInfoManager.getCategories()) {
			if (categoryInfo.getCategory() != selectedCategory) {					
				if (categoryInfo.getCategory() == Category.MORE) {
					options.add(new KeyValue(categoryInfo.getCategory().name(), getString(R.string.cat_others)));
				} else {
					options.add(new KeyValue(categoryInfo.getCategory().name(), categoryInfo.getLabel()));
				}
			}
		}

		AndroidUtils.showListDialog(this, getString(R.string.cat_options), options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				// Stores the chosen Category name for the package, persists it and reloads so the
				// app moves at once.
				if (!result.getKey().isEmpty()) {
					customCategories.put(application.getPackageName(), result.getKey());
					save();
					loadApps(Mode.Normal);
					AndroidUtils.toast(MainActivity.this, application.getAppName()+" is now on "+result.getValue()+" category");
				}
			}
		});
	}

	/**
	 * Records the changed package and reloads in DetectChanges mode so it lands at the front of
	 * favorites. The load shows a progress dialog, which can throw BadTokenException while the
	 * activity's window is not usable.
	 */
	public static void onPackagesChanged(String packageName) {
		try {
			if (instance != null) {
				instance.addedPackage = packageName;
				instance.loadApps(Mode.DetectChanges);
			}
		} catch (BadTokenException bte) {
			// error adding window
			bte.printStackTrace();
		}
	}

	/**
	 * Returns the live static map, so callers see and share later changes.
	 */
	public static Map<String, String> getCustomCategories() {
		return customCategories;
	}

	/**
	 * The focus request is posted so it runs after the menu has become visible.
	 */
	private void showMenu(boolean visible) {
		View menuView = findViewById(R.id.tv_menu);
		menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.btnTVSearch).requestFocus();
				}
			});
		}
	}

	/**
	 * The purchase entry appears only while not activated. Each key maps to a system settings
	 * intent or to a nested dialog.
	 */
	private void openSettings() {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("wallpaper","Change Wallpaper"));
		options.add(new KeyValue("wifi","WiFi Settings"));
		options.add(new KeyValue("weather","Weather display settings"));
		options.add(new KeyValue("apps","Applications Manager"));
		options.add(new KeyValue("storage","Storage Settings"));
		options.add(new KeyValue("settings","System Settings"));
		if (!activated)
			options.add(new KeyValue("purchase","Purchase full version"));
		AndroidUtils.showListDialog(this, "Settings", options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				String option = result.getKey();
				if (option.equals("settings")) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} else if (option.equals("wifi")) {
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				} else if (option.equals("apps")) {
					startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
				} else if (option.equals("storage")) {
					startActivity(new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS));
				} else if (option.equals("wallpaper")) {
					openWallpaperOptions();
				} else if (option.equals("weather")) {
					openWeatherSettings();
				} else if (option.equals("purchase")) {
					startPurchaseProcess("settings");
				}
			}
		});
	}

	/**
	 * Any key other than "own" opens the system wallpaper chooser.
	 */
	protected void openWallpaperOptions() {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("own","UNICA wallpapers"));
		options.add(new KeyValue("systemn","System wallpapers"));
		
		AndroidUtils.showListDialog(this, "Change Wallpaper", options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				if (result.getKey().equals("own")) {
					openWallpapers();
				} else {
					openWallpaperSettings();
				}
			}
		});
	}

	/**
	 * Setting a location is gated like other restricted features; choosing units is always
	 * allowed.
	 */
	protected void openWeatherSettings() {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("location","Set weather location"));
		options.add(new KeyValue("units","Set weather units (Celcius, Farenheit)"));
		
		AndroidUtils.showListDialog(this, "Weather Settings", options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				String option = result.getKey();
				if (option.equals("location")) {
					if (activated || daysToTry != 0) {
						openWeatherSettingsLocation();
					} else { 
						showActivationMessage("weather");
					}
				} else if (option.equals("units")) {
					openWeatherSettingsUnits();
				}
			}
		});
	}

	private void showActivationMessage(String source) {
		showActivationMessage("This feature is not available in the free version.", source);
	}

	/**
	 * Both variants show the same prompt; choosing Purchase starts the purchase tagged with
	 * source.
	 */
	private void showActivationMessage(String msg, final String source) {
		AndroidUtils.showAlertAsk(this, "Free version", msg, "Purchase", "Close", new SimpleCallback() {
			@Override
			public void onResult() {
				startPurchaseProcess(source);
			}
		}); 
	}	

	
	protected void openWeatherSettingsUnits() {
		List<KeyValue> options = new ArrayList<KeyValue>();
		options.add(new KeyValue("c","Celcius"));
		options.add(new KeyValue("f","Farenheit"));
		
		AndroidUtils.showListDialog(this, "Weather Settings", options, new Callback<KeyValue>() {
			@Override
			public void onResult(final KeyValue result) {
				if (result.getKey().equals("c")) {
					weatherWidget.useCelcius();
				} else {
					weatherWidget.useFarenheit();
				}
			}
		});		
	}

	/**
	 * Pre-fills the current location, using empty text when none is set; a blank answer leaves the
	 * location unchanged.
	 */
	protected void openWeatherSettingsLocation() {
		String msg = "Enter one of: 'city name', 'city name, state', 'city name, country'";
		String location = weatherWidget.getLocation();
		if (location == null)
			location = "";
		AndroidUtils.showInputDialog(this, msg, location, new Callback<String>() {
			@Override
			public void onResult(String result) {
				if (!Utils.isEmptyString(result)) {
					weatherWidget.setLocation(result);
				}
			}
		});
	}
	
	private void openWallpaperSettings() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SET_WALLPAPER);
		startActivity(Intent.createChooser(intent, "Select Wallpaper"));
	}

	private void openWallpapers() {
		Intent intent = new Intent(this, WallpaperActivity.class);
		startActivity(intent);
	}

	/**
	 * Back never leaves the launcher from here. It exits search mode when active, otherwise it
	 * toggles the TV menu.
	 */
	@Override
	public void onBackPressed() {
		if (isSearchEnabled) {
			switchBackToStandardMode();
		} else {
			View menuView = findViewById(R.id.tv_menu);
			if (menuView.getVisibility() == View.VISIBLE) {
				showMenu(false);
			} else {					
				showMenu(true);
				findViewById(R.id.btnTVSearch).requestFocus();
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * The LoadingTaskHost hooks are empty, so tasks run with no host-side progress or alerts.
	 */
	@Override
	public void showLoadingStart() {
	}

	@Override
	public void showLoadingProgress(String info, int progress, int total) {
	}

	@Override
	public void showLoadingEnd() {
	}
	@Override
	public void showLoadingEnd(Exception e) {
	}

	@Override
	public void showLoadingAlert(String title, String message, SimpleCallback callback) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// A location the user named takes priority. The device's last known position is used only
		// without one, and a null (no fix yet) changes nothing.
		if (!weatherWidget.hasNamedLocation()) {
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastLocation != null) {
				double latitude = mLastLocation.getLatitude();
				double longitude = mLastLocation.getLongitude();
				weatherWidget.setLocation(latitude, longitude);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Requires billing setup to have succeeded. It fetches a purchase code for the user's email in
	 * the background, stores and saves it as the payload, then opens PurchaseActivity with code,
	 * email and source. On failure it sends a trace and shows an error.
	 */
	private void startPurchaseProcess(final String source) {
		if (!bindedToBilling) { 
			AndroidUtils.showAlert(this, "Error starting purchase", "There is an error connecting to Google Play");
		} else {
			final String email = AndroidUtils.getUserEmail(this);
			LoadingTask<String> task = new LoadingTask<String>(this, null, null) {
				@Override
				public String onBackground() throws Exception {
					String code = Backend.getGooglePurchaseCode(email); 
					purchasePayload = code;
					save();
					return code;
				}
	
				@Override
				public void onSuccess(String code) {
					launchPurchase(code, email, source);
				}

				@Override
				public void onFailure(Exception e) {
					sendTrace(e, email);
					String msg = "There was an error initiating the purchase. Please try again later";
					AndroidUtils.showAlert(MainActivity.this, "Error", msg); 
				}
			};
			task.execute();
		}
	}

	protected void launchPurchase(String code, String email, String source) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("email",email); 
        intent.putExtra("source",source);
        startActivity(intent);
	}

	/**
	 * Uses the static instance as the task host and returns the task so the crash handler can wait
	 * on it.
	 */
	static LoadingTask<Void> sendTrace(final Throwable e, final String email) {
		LoadingTask<Void> task = new LoadingTask<Void>(instance, null, null) {
			@Override
			public Void onBackground() throws Exception {
				String device = deviceName+" screen:"+screenSize+" version:"+versionCode;
				Backend.postTrace(e, email, device);					
				return null;
			}
			@Override
			public void onSuccess(Void result) {
			}
		};
		task.execute();		
		return task;
	}

	/**
	 * After a VERIFY_DELAY wait it pings the backend. A cached authorization for the email sets
	 * activated and ends the chain. Otherwise it checks over the network when there is a
	 * connection and a live helper, or else schedules itself again, repeating roughly every 5 s
	 * until onDestroy.
	 */
	private void verifyPurchase() {
		final LoadingTask<Boolean> task = new LoadingTask<Boolean>(this,null, null) {
			@Override
			public Boolean onBackground() throws Exception {
				return Backend.ping();
			}
			@Override
			public void onSuccess(Boolean hasNetwork) {
				final String email = AndroidUtils.getUserEmail(MainActivity.this);
				activated  = (billingCache.isAuthorized(email));					
				if (!activated) {
					if (hasNetwork && mHelper != null) { 
						verifyPurchaseOnNetwork();
					} else {
						if (!destroyed) {
							verifyPurchase();
						}
					}
				}
			}
		};
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		}, VERIFY_DELAY);
	}

	private static final long VERIFY_DELAY = 5000; 

	/**
	 * Refreshes daysToTry first, keeping the old value if that call fails, then asks the backend
	 * for a stored purchase code. An empty code falls back to querying store inventory; a
	 * non-empty one is wrapped in a Purchase and validated, and a JSON error there is sent as a
	 * trace.
	 */
	void verifyPurchaseOnNetwork() {
		final String email = AndroidUtils.getUserEmail(this);
		LoadingTask<String> task = new LoadingTask<String>(this, null, null) {
			@Override
			public String onBackground() throws Exception {
				try {
					daysToTry = Backend.getDaysToTry(email);
				} catch (Exception e) { 
					e.printStackTrace();
				}
				return Backend.getGooglePurchasedCode(email);
			}

			@Override
			public void onSuccess(String result) {
				if (Utils.isEmptyString(result)) {
					verifyGooglePurchaseOnNetwork(email);
				} else {
					try {
						Purchase purchase = new Purchase("full_access", result, Utils.md5(result));
						validatePurchase(purchase, email);
					} catch (JSONException e) {
						sendTrace(e, email);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Updates only daysToTry in the background; a failure keeps the previous value.
	 */
	private void refreshDaysToTry() {
		SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {
			@Override
			public void onBackgroundTask() throws Exception {
				String email = AndroidUtils.getUserEmail(MainActivity.this);
				try {
					daysToTry = Backend.getDaysToTry(email);
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		};
		task.execute();
	}

	/**
	 * A failed query is reported as a trace. An owned "full_access" item is validated, and no
	 * purchase shows the trial message.
	 */
	private void verifyGooglePurchaseOnNetwork(final String email) {
		QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Exception e = new Exception("Error verifying purchase "+result);
					sendTrace(e, email);
				} else {
					boolean hasPurchase = inventory.hasPurchase("full_access");
					if (hasPurchase) {
						Purchase purchase = inventory.getPurchase("full_access");
						validatePurchase(purchase, email);
					} else {
						showDaysToTry();
					}
				}
			}
		};
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabAsyncInProgressException e) {
			sendTrace(e, email);
		}
	}

	/**
	 * Activation requires the purchase's developer payload to equal the backend code for this
	 * email, and a match is cached in billingCache. A stored payload skips the network, and
	 * onSuccess is then called directly on the current thread.
	 */
	protected void validatePurchase(final Purchase purchase, final String email) {
		LoadingTask<String> task = new LoadingTask<String>(this, null, null) {
			@Override
			public String onBackground() throws Exception {
				String code = Backend.getGooglePurchaseCode(email); 
				purchasePayload = code;
				save();
				return code;
			}

			@Override
			public void onSuccess(String code) {						
				activated = (purchase.getDeveloperPayload().equals(code)); 
				if (activated) {
					billingCache.saveAuthorized(email, code);
				} else {
					showDaysToTry();
				}
			}			
			
			@Override
			public void onFailure(Exception e) {
				sendTrace(e, email);
			}

		};
		if (purchasePayload != null) {
			task.onSuccess(purchasePayload);
		} else {
			task.execute();
		}
	}

	/**
	 * After the backend records the purchase, network verification reruns so activated reflects
	 * it.
	 */
	public void registerPurchase(final String email, final String code, final Purchase purchase) {
		SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {
			@Override
			public void onBackgroundTask() throws Exception {
				Backend.registerPurchase(email, code, purchase);
			}
			@Override
			public void onSuccess() {
				verifyPurchaseOnNetwork();
			}
			@Override
			public void onFailure(Exception e) {
				sendTrace(e, email);
			}
		};
		task.execute();
	}

	public void registerPurchaseCancelled(final String email, final String code, final String reason) {
		SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {
			@Override
			public void onBackgroundTask() throws Exception {
				Backend.registerPurchaseCancelled(email, code, reason);
			}
			@Override
			public void onFailure(Exception e) {
				sendTrace(e, email);
			}
		};
		task.execute();
	}
	/**
	 * Drops the manufacturer when the model already contains it, ignoring case. Manufacturer "Foo"
	 * with model "Foo TV" gives "Foo TV"; with model "X1" it gives "Foo X1".
	 */
	private static String buildDeviceName() {
		String man = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.toLowerCase(Locale.US).contains(man.toLowerCase(Locale.US))) {
			man = "";
		};
		return (man + " " + android.os.Build.MODEL).trim();
	}

	/**
	 * Runs on every onStart, so the warning can show on each start. Example: 1920 px wide at
	 * density 1.0 gives dpx 1920, so no warning. 1080 px wide at density 3.0 gives dpx 360, so the
	 * alert is shown.
	 */
	private void getTVModeWarning() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int dpx = (int) (dm.widthPixels / dm.density);
		int dpy = (int) (dm.heightPixels / dm.density);
		screenSize = ""+screenWidth+"x"+screenHeight+" dp:"+dpx+"x"+dpy;
		deviceName = buildDeviceName();
		
		if (screenWidth == 1920 || screenWidth == 1280 || dpx == 1920 || dpx == 1280 || dpx == 960)
			return;
		String msg = "This launcher is designed for TV devices, your screen size doesn't seem to be from a TV device";
		AndroidUtils.showAlert(this, "Warning", msg);
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; the exception is only printed.
	 */
	public Bitmap getBitmapFromAssets(String bitmapName) {
		Bitmap bitmap = null;
		try {

			InputStream inputStream = getAssets().open(bitmapName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Target height is forced to 1080 for 1920-wide screens and 720 for 1280-wide ones; other
	 * widths use the real height. The asset is scaled off the UI thread and the source bitmap
	 * recycled. Applying the result happens on the UI thread, and a null bitmap only updates the
	 * suggested dimensions.
	 */
	public void setWallpaperFromAssets(final String wallpaperName) {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		final int screenWidth = dm.widthPixels;
		final int screenHeight = dm.widthPixels == 1920 ? 1080
				: dm.widthPixels == 1280 ? 720
				: dm.heightPixels;
		AndroidUtils.toast(MainActivity.this, "Setting wallpaper");

		LoadingTask<Bitmap> task = new LoadingTask<Bitmap>(this, null, "There was an error setting the wallpaper") {
			@Override
			public Bitmap onBackground() throws Exception {
				Bitmap srcBitmap = getBitmapFromAssets(wallpaperName);
				if (srcBitmap == null) { 
					return null;
				} else {
					BitmapScaler scaler = new BitmapScaler(screenWidth, screenHeight);
					Bitmap bitmap = scaler.scale(srcBitmap);
					srcBitmap.recycle();
					return bitmap;
				}
			}
			@Override
			public void onSuccess(Bitmap bitmap) {
				if (bitmap != null)
					Log.d("SCALE","bitmap dimensions "+bitmap.getWidth()+"x"+bitmap.getHeight());

				WallpaperManager m = WallpaperManager.getInstance(MainActivity.this);
				m.suggestDesiredDimensions(screenWidth, screenHeight);
				if (bitmap != null) {
					try {
						m.setBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
						AndroidUtils.toast(MainActivity.this, "There was an error setting the wallpaper");
						String email = AndroidUtils.getUserEmail(MainActivity.this);
						MainActivity.sendTrace(e, email);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Both the result and error callbacks lead to the reason list, so closing the alert either way
	 * still shows it.
	 */
	public void askForFeedback(final String email, final String code) {
		String msg = "Please help us make this app better\n"+
				"Tell us why you did cancel the purchase in the next screen (optional)";
		AndroidUtils.showAlert(this, "Help needed", msg, new SimpleCallback() {
			@Override
			public void onResult() {
				showFeedbackOptions(email, code);
			}
			@Override
			public void onError() {
				showFeedbackOptions(email, code);
			}
		});
	}
	
	/**
	 * The chosen reason is sent both as a trace and through registerPurchaseCancelled. Only
	 * "noinfo" skips the thank-you alert.
	 */
	private void showFeedbackOptions(final String email, final String code) {
		List<KeyValue> options = new ArrayList<KeyValue>();
		
		options.add(new KeyValue("price","Price was set too high"));
		options.add(new KeyValue("errapp","The app failed at purchase"));
		options.add(new KeyValue("errgp","Google Play failed at purchase"));
		options.add(new KeyValue("nocard","I have no card at Google Play"));
		options.add(new KeyValue("error","I pressed 'Purchase' by error"));
		options.add(new KeyValue("noinfo","I don't want to provide any info"));

		AndroidUtils.showListDialog(this, "Purchase was cancelled because...", options, new Callback<KeyValue>() {
			@Override
			public void onResult(KeyValue result) {
				Exception e = new Exception("Purchase Cancel info provided: "+result.getValue()+" ("+result.getKey()+")");
				sendTrace(e, email);
				registerPurchaseCancelled(email, code, result.getKey());
				if (!result.getKey().equals("noinfo"))
					AndroidUtils.showAlert(MainActivity.this, "Feedback sent", "Thanks for your help!!");
			}
		});
		
	}

	/**
	 * The text depends on daysToTry: more than 1 gives a countdown, 1 the last day, and anything
	 * else the restricted notice. At 0 a named weather location is cleared and save runs.
	 */
	private void showDaysToTry() {
		String msg = "This is a FREE to TRY version\n";
		if (daysToTry > 1) {
			msg += "Some feaures will be restricted in "+daysToTry+" days";
		} else if (daysToTry == 1) {
			msg += "This is your last day with full features enabled";
		} else {
			msg += "Some features are restricted";
		}
		final TextView txtFreeMessage = (TextView) findViewById(R.id.txtFreeMessage);
		if (txtFreeMessage != null) {
			txtFreeMessage.setText(msg);
			if (daysToTry == 0) {
				if (weatherWidget.hasNamedLocation()) {
					weatherWidget.setLocation(null);
					save();
				}
			} else {
				// With days left, clearing is scheduled 61 s out but happens only if no later call
				// moved the deadline. Called at t and again at t+30 s, the deadline becomes t+90
				// s: the first check at t+61 s keeps the text and the second at t+91 s clears it.
				// daysToTry is then refreshed from the backend.
				hideDaysToTryTime = System.currentTimeMillis() + SHOW_FREE_TO_TRY_TIME_MSEC;
				txtFreeMessage.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (System.currentTimeMillis() > hideDaysToTryTime) { 
							txtFreeMessage.setText("");
						}
					}
				}, SHOW_FREE_TO_TRY_TIME_MSEC+1000);
				refreshDaysToTry();
			}
		}
	}

}

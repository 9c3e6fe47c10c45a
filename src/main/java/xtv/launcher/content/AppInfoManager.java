/*
 * Builds the sorted list of apps for the launcher by merging installed launchable activities with
 * app entries from an XML config. init must run first. It loads the config, using the server's
 * copy when one is sent and otherwise the local file, which is seeded from assets on first run. It
 * then maps the config entries by package, merges them with installed packages and applies
 * user-chosen categories. Until init completes, getApps returns null and packageDebug logs
 * nothing.
 */
package xtv.launcher.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xtv.launcher.MainActivity;

import xtvapps.core.ParserException;
import xtvapps.core.SimpleXML;
import xtvapps.core.Utils;

@SuppressLint("DefaultLocale")
public class AppInfoManager {
	private static final String LOGTAG = AppInfoManager.class.getSimpleName();

	/**
	 * Null until createAppInfoList assigns it; replaced as a whole on each init.
	 */
	private List<AppInfo> appList = null;
	private PackageManager packageManager = null;
	private Context context = null;
	
	public AppInfoManager(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}
	
	
	public String init(String lastConfigVersion) throws IOException, ParserException {
		Log.d(LOGTAG, "Init with config version: " + lastConfigVersion);

		// A null version is sent to the server as "factory".
		if (lastConfigVersion == null) lastConfigVersion = "factory";

		File configFile = new File(context.getFilesDir(), "config.xml");
		Document d = readConfigFile(configFile, lastConfigVersion);
		
		// The returned version comes from the root element of whichever document was used, remote
		// or local.
		String currentVersion = d.getDocumentElement().getAttribute("version");
		
		List<ResolveInfo> activityList = createActivityList();
		Map<String, AppInfo> knownApps = createKnownAppList(d);
		
		createAppInfoList(activityList, knownApps);
		// Must follow createAppInfoList, because it iterates appList. A custom category replaces
		// all of that package's config categories with a single one.
		updateCustomCategories(MainActivity.getCustomCategories());
		
		Log.d(LOGTAG, "Current version is " + currentVersion);
		return currentVersion;
	}

	private void updateCustomCategories(Map<String, String> customCategories) {
		Log.d(LOGTAG, "Using custom categories " + customCategories);
		for(AppInfo appInfo : appList) {
			String customCategory = customCategories.get(appInfo.getPackageName());
			if (customCategory != null) {
				Log.d(LOGTAG, "app custom category " + appInfo.getPackageName() + " is " + customCategory);
				appInfo.setCategories(new String[] {customCategory});
			}
		}
	}

	private Document readConfigFile(File configFile, String lastConfigVersion) throws IOException, ParserException {
		// On first run, the bundled config is copied into the files directory so a local fallback
		// always exists.
		if (!configFile.exists()) {
			InputStream is = context.getAssets().open("config.xml");
			OutputStream os = new FileOutputStream(configFile);
			Utils.copyFile(is, os);
		}
		
		Document d = null;
		File newConfigFile = new File(configFile.getAbsolutePath() + ".new");
		try {
			String url = MainActivity.URL_CONFIG.replace("{version}", lastConfigVersion);
			Log.d(LOGTAG, "Load config from " + url);
			byte[] configData = Utils.httpGet(url);
			String config = new String(configData, "UTF-8");
			// A body of "updated", ignoring surrounding whitespace, means the local copy is
			// current. Any other body is saved to config.xml.new and parsed.
			if (!config.trim().equals("updated")) {
				Utils.saveBytes(newConfigFile, configData);
				InputStream is = new FileInputStream(newConfigFile);
				d = SimpleXML.parse(is);
			} else {
				Log.d(LOGTAG, "Config is up to date");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserException e) {
			e.printStackTrace();
		}
		// Only a document that both downloaded and parsed replaces config.xml. After an "updated"
		// reply, an IOException or a ParserException, the existing local file is parsed instead,
		// and a failure there propagates out of init.
		if (d != null) {
			newConfigFile.renameTo(configFile);
		} else {
			d = SimpleXML.parse(configFile);
		}
		
		return d;
	}
	
	private Map<String, AppInfo> createKnownAppList(Document d) {
		Map<String, AppInfo> map = new HashMap<String, AppInfo>();
		List<Element> apps = SimpleXML.getElements(d.getDocumentElement(), "app");
		
		for(Element app : apps) {
			boolean sideLoad = 
					SimpleXML.getBoolAttribute(app, "sideload", false);
			// Entries marked sideload are dropped when MainActivity.isSigned is true.
			if (sideLoad && MainActivity.isSigned) {
				continue;
			}
			
			AppInfo appInfo = new AppInfo();
			appInfo.setAppName    (SimpleXML.getAttribute(app, "name"));
			appInfo.setPackageName(SimpleXML.getAttribute(app, "package"));
			appInfo.setIconName   (SimpleXML.getAttribute(app, "icon"));
			appInfo.setLocation   (SimpleXML.getAttribute(app, "location"));
			appInfo.setRecommended(SimpleXML.getBoolAttribute(app, "recommended", false));
			appInfo.setInstalled  (false);
			
			Log.d(LOGTAG, "Built info for " + appInfo.getAppName() + " from config");

			List<Element> categories = SimpleXML.getElements(app, "category");
			String[] catNames = new String[categories.size()];
			for(int i=0; i < categories.size() ; i++) {
				// Category names are upper-cased, so a category text of games becomes "GAMES".
				catNames[i] = SimpleXML.getText(categories.get(i)).toUpperCase();
				Log.d(LOGTAG, "Added category " + catNames[i]);
			}
			
			appInfo.setCategories(catNames);			
			// A later entry with the same package replaces an earlier one.
			map.put(appInfo.getPackageName(), appInfo);
		}
		return map;
	}

	private void createAppInfoList(List<ResolveInfo> activities, Map<String, AppInfo> known) {
		List<AppInfo> packageList = new ArrayList<AppInfo>();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		Map<String, PackageInfo> candidates = new HashMap<String, PackageInfo>();
		for (PackageInfo packageInfo : packages) {
			candidates.put(packageInfo.packageName, packageInfo);
		}
		for (ResolveInfo activity : activities) {
			PackageInfo packageInfo = candidates.get(activity.activityInfo.packageName);
			if (packageInfo != null) {
				AppInfo appInfo = known.get(packageInfo.packageName);
				if (appInfo != null) {
					// Removing the match leaves in known only config apps that have no installed
					// launcher activity. If one package has two launcher activities, the first
					// reuses the config entry and the second gets a fresh AppInfo without config
					// categories.
					known.remove(packageInfo.packageName); 
				} else {
					appInfo = new AppInfo();
				}
				
				// The activity label overwrites the config name, while the icon, location,
				// categories and recommended flag from the config stay.
				appInfo.setAppName     (activity.loadLabel(packageManager).toString());
				appInfo.setPackageName (packageInfo.packageName);
				appInfo.setVersionName (packageInfo.versionName);
				appInfo.setVersionCode (packageInfo.versionCode);
				appInfo.setClassName   ((activity.activityInfo.name));
				appInfo.setActivityInfo(activity.activityInfo);
				appInfo.setInstalled   (true);
				packageList.add(appInfo);
				Log.d("INSTALL", "Package " + packageInfo.packageName + " is installed");
			}
		}

		for(AppInfo appInfo : known.values()) {
			// Config apps that are not installed are listed only when recommended, with installed
			// left false.
			if (appInfo.isRecommended()) {
				packageList.add(appInfo);
			}
		}
		
		Collections.sort(packageList, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
				return lhs.getAppName().compareTo(rhs.getAppName());
			}
		});
		
		appList = packageList;
	}

	private List<ResolveInfo> createActivityList() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		// Matches only activities that declare ACTION_MAIN with CATEGORY_LAUNCHER.
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = packageManager.queryIntentActivities(
				mainIntent, 0);
		return apps;
	}
	
	public void packageDebug(){
		if (appList != null) {
			for (AppInfo appInfo : appList) {
				Log.v("PACKINFO: ", "{appName:" + appInfo.getAppName() + ", packageName:" + appInfo.getPackageName() + ", className:" + appInfo.getClassName() + ", versionName:"+ appInfo.getVersionName() + ", versionCode:"+ appInfo.getVersionCode() + "}");
			}
		} 
	}
	
	public List<AppInfo> getApps() {
		return appList;
	}
}

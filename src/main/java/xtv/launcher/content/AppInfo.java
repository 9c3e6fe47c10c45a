/*
 * Mutable holder for one launcher entry, filled through setters and read by the grid adapter, the
 * page adapters and CategoryInfoManager.
 */
package xtv.launcher.content;

import android.content.pm.ActivityInfo;

public class AppInfo {
	private String appName;
	private String packageName;
	private String className;
	/**
	 * Used as the key of the shared icon cache in ApplicationsGridAdapter and substituted into the
	 * icon download URL for apps that are not installed.
	 */
	private String iconName;
	private String location;
	private boolean recommended;
	/**
	 * When true, ApplicationsGridAdapter loads the icon through activityInfo, so activityInfo must
	 * be set for installed apps. CategoryInfoManager also admits only installed apps to favorites.
	 */
	private boolean installed;
	/**
	 * CategoryInfoManager.sortApps matches these exactly against Category enum names; null counts
	 * as no categories.
	 */
	private String[] categories;
	private String versionName;
	private int versionCode;
	private ActivityInfo activityInfo;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public ActivityInfo getActivityInfo() {
		return activityInfo;
	}

	public void setActivityInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}
}

/*
 * Pairs a Category with its display label and a mutable list of apps that CategoryInfoManager
 * fills through getApps.
 */
package xtv.launcher.content;

import java.util.ArrayList;
import java.util.List;

import xtv.launcher.content.CategoryInfoManager.Category;

public class CategoryInfo {
	private final Category category;
	private final String label;
	private final List<AppInfo> apps = new ArrayList<AppInfo>();

	public CategoryInfo(Category category, String label) {
		this.category = category;
		this.label = label;
	}

	public Category getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	public List<AppInfo> getApps() {
		return apps;
	}
}

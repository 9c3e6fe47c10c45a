/*
 * Groups apps into one CategoryInfo per Category value and keeps the result in static fields
 * shared by every instance. sortApps places apps by their category names and then rebuilds
 * favorites from package names. It must run first, because until then there is no FAVORITES entry
 * for updateFavorites or hasFavorites to find.
 */
package xtv.launcher.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import xtvapps.launcher.R;

public class CategoryInfoManager {

	public enum Category {
		FAVORITES, FEATURED, MOVIES, MUSIC, GAMES, NEWS, TOOLS, MORE
	}

	public final int[] iconResourceIds = { R.drawable.cat_favorites, R.drawable.cat_featured, R.drawable.cat_movies,
			R.drawable.cat_music, R.drawable.cat_games, R.drawable.cat_news, R.drawable.cat_tools, R.drawable.cat_more };

	private static List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
	private static List<AppInfo> apps = new ArrayList<AppInfo>();

	public static List<CategoryInfo> getCategories() {
		return categories;
	}

	public CategoryInfo getCategoryInfo(Category category) {
		for (CategoryInfo categoryInfo : categories) {
			if (categoryInfo.getCategory() == category) return categoryInfo;
		}
		return null;
	}

	public List<AppInfo> getApps() {
		return apps;
	}

	public void sortApps(Context context, List<String> favorites, List<AppInfo> apps) {
		String[] labels = context.getResources().getStringArray(R.array.categories);
		List<CategoryInfo> sorted = new ArrayList<CategoryInfo>();
		for (Category category : Category.values()) {
			// Entries are built in ordinal order, so sorted.get(category.ordinal()) below finds
			// the matching entry. The label array needs one entry per enum value, in the same
			// order.
			sorted.add(new CategoryInfo(category, labels[category.ordinal()]));
		}
		for (AppInfo app : apps) {
			boolean placed = false;
			String[] names = app.getCategories() == null ? new String[0] : app.getCategories();
			for (String name : names) {
				for (Category category : Category.values()) {
					// Matching is exact and case-sensitive, and an app can land in several
					// categories. {"GAMES", "MUSIC"} puts it in both, while {"games"} or null puts
					// it in MORE. FAVORITES is never chosen by name.
					if (category != Category.FAVORITES && category.name().equals(name)) {
						sorted.get(category.ordinal()).getApps().add(app);
						placed = true;
					}
				}
			}
			if (!placed) {
				sorted.get(Category.MORE.ordinal()).getApps().add(app);
			}
		}
		CategoryInfoManager.apps = apps;
		categories = sorted;
		updateFavorites(context, favorites);
	}

	public void updateFavorites(Context context, List<String> favorites) {
		// Before the first sortApps there is no FAVORITES entry, so getCategoryInfo returns null
		// here.
		List<AppInfo> favoriteApps = getCategoryInfo(Category.FAVORITES).getApps();
		favoriteApps.clear();
		// Favorites follow the order of the given package names, and only installed apps are kept.
		for (String packageName : favorites) {
			for (AppInfo app : apps) {
				if (app.isInstalled() && app.getPackageName().equals(packageName)) {
					favoriteApps.add(app);
				}
			}
		}
	}

	public boolean hasFavorites() {
		CategoryInfo favorites = getCategoryInfo(Category.FAVORITES);
		return favorites != null && !favorites.getApps().isEmpty();
	}
}

/*
 * Rebuilds the pages from CategoryInfoManager on every read. Each category keeps at least one
 * page, except FAVORITES, which gets none while it is empty.
 */
package xtv.launcher.content;

import xtv.launcher.content.CategoryInfoManager.Category;

public class InstalledAppsPagesAdapter extends AppInfoPageAdapter {

	@Override
	protected void update() {
		clear();
		for (CategoryInfo categoryInfo : CategoryInfoManager.getCategories()) {
			addPages(categoryInfo.getCategory(), categoryInfo.getApps(), categoryInfo.getCategory() != Category.FAVORITES);
		}
	}
}

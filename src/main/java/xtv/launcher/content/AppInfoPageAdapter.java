/*
 * Splits app lists into fixed-size pages, each tagged with a Category. Every read calls update
 * first, so a subclass can rebuild the pages on demand. addPages and clear keep pages and
 * pageCategories the same length, so one index means the same page in both.
 */
package xtv.launcher.content;

import java.util.ArrayList;
import java.util.List;

import xtv.launcher.MainActivity;
import xtv.launcher.content.CategoryInfoManager.Category;

public abstract class AppInfoPageAdapter {
	protected final List<List<AppInfo>> pages = new ArrayList<List<AppInfo>>();
	protected final List<Category> pageCategories = new ArrayList<Category>();

	protected void update() {
	}

	public int getPageCount() {
		update();
		return pages.size();
	}

	public List<AppInfo> getPage(int page) {
		update();
		// An index past the last page returns a new empty list instead of throwing.
		return page < pages.size() ? pages.get(page) : new ArrayList<AppInfo>();
	}

	public Category getCategoryIndexForPage(int page) {
		update();
		return page < pageCategories.size() ? pageCategories.get(page) : null;
	}

	public int getPageForCategory(Category category) {
		update();
		// Gives the first page of that category, or -1 when it has none.
		return pageCategories.indexOf(category);
	}

	protected void clear() {
		pages.clear();
		pageCategories.clear();
	}

	protected void addPages(Category category, List<AppInfo> apps, boolean keepEmptyPage) {
		int size = MainActivity.getGridPageSize();
		// Takes slices of getGridPageSize apps, which must be positive. With 12 per page, 30 apps
		// give pages of 12, 12 and 6. With 0 apps, one empty page is added only when keepEmptyPage
		// is set.
		for (int i = 0; i < apps.size() || (i == 0 && keepEmptyPage); i += size) {
			pages.add(new ArrayList<AppInfo>(apps.subList(i, Math.min(i + size, apps.size()))));
			pageCategories.add(category);
		}
	}
}

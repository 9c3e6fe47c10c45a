/*
 * Holds the pages for one search. setSearch rebuilds them from apps whose names contain the
 * trimmed text, ignoring case. An empty text or no match leaves no pages at all.
 */
package xtv.launcher.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import xtvapps.core.Utils;

public class SearchAppPagesAdapter extends AppInfoPageAdapter {

	public void setSearch(String text, List<AppInfo> apps) {
		clear();
		List<AppInfo> found = new ArrayList<AppInfo>();
		if (!Utils.isEmptyString(text)) {
			String search = text.trim().toLowerCase(Locale.US);
			for (AppInfo app : apps) {
				if (app.getAppName().toLowerCase(Locale.US).contains(search)) found.add(app);
			}
		}
		addPages(null, found, false);
	}
}

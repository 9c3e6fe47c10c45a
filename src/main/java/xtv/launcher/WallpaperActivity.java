/*
 * Lists the file names in the wallpapers asset folder. When one is picked, it passes that asset's
 * path to MainActivity.instance.setWallpaperFromAssets and closes.
 */
package xtv.launcher;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

public class WallpaperActivity extends ListActivity {
	private static final String WALLPAPERS = "wallpapers";

	/**
	 * Stays an empty array if listing the assets fails, so the list shows nothing.
	 */
	private String[] wallpapers = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			wallpapers = getAssets().list(WALLPAPERS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wallpapers));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		MainActivity.instance.setWallpaperFromAssets(WALLPAPERS + "/" + wallpapers[position]);
		finish();
	}
}

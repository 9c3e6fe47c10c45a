/*
 * Binds a list of AppInfo entries to grid tiles and sends tile clicks and long clicks to
 * MainActivity. getView picks each tile's icon. Installed apps use the icon from their
 * ActivityInfo, and other apps use a bitmap from the shared static cache. On a cache miss the tile
 * shows a placeholder while loadIcon downloads the image on a background thread and posts it back
 * to the view.
 */
package xtv.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtv.launcher.content.AppInfo;
import xtvapps.core.Utils;
import xtvapps.launcher.R;

public class ApplicationsGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Shared by every adapter instance and written from download threads, hence synchronized. A
	 * key mapped to null means a download is running or produced no bitmap.
	 */
	private static final Map<String, Bitmap> icons = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private final Context context;
	private final List<AppInfo> apps;

	public ApplicationsGridAdapter(Context context, List<AppInfo> apps) {
		this.context = context;
		this.apps = apps;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.tile, parent, false);
		}
		AppInfo app = getItem(position);
		((TextView) view.findViewById(R.id.label)).setText(app.getAppName());
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		// The tag records which icon this tile now expects. A download that finishes after the
		// grid has reused the tile for another app then fails the check in the posted task and
		// leaves the tile alone.
		icon.setTag(app.getIconName());
		if (app.isInstalled()) {
			icon.setImageDrawable(app.getActivityInfo().loadIcon(context.getPackageManager()));
		} else if (icons.get(app.getIconName()) != null) {
			icon.setImageBitmap(icons.get(app.getIconName()));
		} else {
			icon.setImageResource(R.drawable.tile_placeholder);
			// containsKey is true for the null marker, so each icon name is requested at most once
			// per process, even after a failed download.
			if (app.getIconName() != null && !icons.containsKey(app.getIconName())) {
				loadIcon(app.getIconName(), icon);
			}
		}
		return view;
	}

	private void loadIcon(final String iconName, final ImageView icon) {
		// The name is marked before the thread starts, so getView calls made meanwhile do not
		// start a second download.
		icons.put(iconName, null);
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] data = Utils.httpGet(MainActivity.URL_ICONS.replace("{icon}", iconName));
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// A null bitmap, from bytes BitmapFactory cannot decode, is stored too and
					// leaves the tile on the placeholder.
					icons.put(iconName, bitmap);
					icon.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && iconName.equals(icon.getTag())) {
								icon.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					Log.d("ApplicationsGridAdapter", "No icon " + iconName + ": " + e);
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity.launchApplication(getItem(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return MainActivity.openContextMenu(this, getItem(position));
	}
}

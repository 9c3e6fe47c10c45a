/*
 * Forwards package broadcasts to MainActivity.onPackagesChanged. It passes the package name from
 * the data URI for ACTION_PACKAGE_ADDED and null for any other action.
 */
package xtv.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
		MainActivity.onPackagesChanged(added ? intent.getData().getSchemeSpecificPart() : null);
	}
}

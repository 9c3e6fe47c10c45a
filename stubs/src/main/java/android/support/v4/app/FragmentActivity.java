// Stand-in for the Android support library's FragmentActivity (not served at a version with the members
// that the launcher calls): an Activity whose support fragment manager hands on to the framework's fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	/**
	 * A new wrapper on each call, unlike the support library's single manager.
	 */
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}

// Stand-in for the Android support library's FragmentManager: it holds the framework's FragmentManager.
package android.support.v4.app;

public class FragmentManager {
	final android.app.FragmentManager fragmentManager;

	FragmentManager(android.app.FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
}

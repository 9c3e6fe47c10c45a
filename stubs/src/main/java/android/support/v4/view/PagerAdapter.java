// Stand-in for the Android support library's PagerAdapter: the framework's hidden pager adapter.
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}

// Stand-in for the Android support library's ViewPager: the framework's hidden ViewPager,
// with the support library's names for its listener and page transformer.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends com.android.internal.widget.ViewPager {

	public interface OnPageChangeListener extends com.android.internal.widget.ViewPager.OnPageChangeListener {
	}

	public interface PageTransformer extends com.android.internal.widget.ViewPager.PageTransformer {
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// the framework's pager holds one listener, as many as the launcher adds
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		setOnPageChangeListener(listener);
	}
}

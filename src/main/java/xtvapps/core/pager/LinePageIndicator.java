/*
 * Draws one bar per page of the pager's adapter across the view's width, white for the current
 * page and gray for the rest. setViewPager only stores the pager, so the highlight moves only when
 * onPageSelected is called.
 */
package xtvapps.core.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View {
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPage = 0;

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		invalidate();
	}

	public void onPageSelected(int page) {
		currentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No pager, or a pager without an adapter, counts as zero pages, and nothing is drawn.
		int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		if (count == 0) return;
		float lineWidth = (float) getWidth() / count;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.GRAY);
			// Each bar is inset 2 px on both sides to leave gaps. For example, width 300 with 3
			// pages gives bars from 2 to 98, 102 to 198 and 202 to 298.
			canvas.drawRect(i * lineWidth + 2, 0, (i + 1) * lineWidth - 2, getHeight(), paint);
		}
	}
}

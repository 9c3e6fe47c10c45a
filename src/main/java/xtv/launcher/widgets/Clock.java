/*
 * Shows the current time and long date in two text views, following the device's locale and time
 * format settings. update formats both off the main thread, then sets them together in one posted
 * task so they never disagree.
 */
package xtv.launcher.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Date;

public class Clock {
	private final Context context;
	private final TextView time;
	private final TextView date;

	public Clock(Context context, TextView time, TextView date) {
		this.context = context;
		this.time = time;
		this.date = date;
	}

	// called from a timer thread: the texts are set on the main thread
	public void update() {
		Date now = new Date();
		final String timeText = DateFormat.getTimeFormat(context).format(now);
		final String dateText = DateFormat.getLongDateFormat(context).format(now);
		time.post(new Runnable() {
			@Override
			public void run() {
				time.setText(timeText);
				date.setText(dateText);
			}
		});
	}
}

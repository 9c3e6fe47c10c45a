/*
 * Shows weather for a stored location in four views. It fetches JSON from the backend's getWeather
 * service at most every half hour, from the timer thread that calls update. The location lives in
 * the "weather" preferences, where a named location wins over stored coordinates. Both setters
 * zero lastFetch so the next update fetches again. The last reply is kept in a volatile field and
 * reused between fetches.
 */
package xtv.launcher.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import xtv.launcher.Backend;
import xtvapps.core.Utils;

public class Weather {
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, which is half an hour.
	 */
	private static final long FETCH_PERIOD_MS = 30 * 60 * 1000;
	private static final String KEY_LOCATION = "location";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";
	private static final String KEY_UNITS = "units";

	private final Context context;
	private final TextView temp;
	private final TextView city;
	private final TextView condition;
	private final ImageView icon;
	private final SharedPreferences prefs;

	private volatile long lastFetch = 0;
	private volatile JSONObject weather = null;

	public Weather(Context context, TextView temp, TextView city, TextView condition, ImageView icon) {
		this.context = context;
		this.temp = temp;
		this.city = city;
		this.condition = condition;
		this.icon = icon;
		this.prefs = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
	}

	// called from a timer thread: it fetches there and sets the views on the main thread
	public void update() {
		if (lastFetch == 0 || System.currentTimeMillis() - lastFetch > FETCH_PERIOD_MS) {
			// The time is recorded before fetching, so a fetch that returns null is not retried
			// until the period has passed.
			lastFetch = System.currentTimeMillis();
			weather = fetch();
		}
		final JSONObject current = weather;
		// Units are read on every update, so switching them shows at the next call without a new
		// fetch.
		final boolean celsius = prefs.getString(KEY_UNITS, "c").equals("c");
		temp.post(new Runnable() {
			@Override
			public void run() {
				if (current == null) {
					temp.setText("--");
					city.setText("");
					condition.setText("");
					icon.setImageDrawable(null);
				} else {
					double degrees = current.optDouble("temp");
					// The fetched temp is treated as Celsius: 20.0 shows as 20°C, or as 20 × 9 / 5
					// + 32 = 68°F. A missing temp gives NaN, which Math.round turns into 0.
					temp.setText(Math.round(celsius ? degrees : degrees * 9 / 5 + 32) + (celsius ? "°C" : "°F"));
					city.setText(current.optString("city"));
					condition.setText(current.optString("condition"));
					icon.setImageResource(context.getResources().getIdentifier("weather_" + current.optString("icon"),
							"drawable", context.getPackageName()));
				}
			}
		});
	}

	private JSONObject fetch() {
		String query;
		// A named location takes priority, so new coordinates change nothing while one is stored.
		// For example, "my town" is sent as location=my%20town.
		if (hasNamedLocation()) {
			query = "location=" + Uri.encode(getLocation());
		} else if (prefs.contains(KEY_LAT)) {
			query = "lat=" + prefs.getString(KEY_LAT, "") + "&lon=" + prefs.getString(KEY_LON, "");
		} else {
			return null;
		}
		try {
			return new JSONObject(new String(Utils.httpGet(Backend.URL_SERVICES + "getWeather.php?" + query), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void useCelcius() {
		prefs.edit().putString(KEY_UNITS, "c").commit();
	}

	public void useFarenheit() {
		prefs.edit().putString(KEY_UNITS, "f").commit();
	}

	public String getLocation() {
		return prefs.getString(KEY_LOCATION, null);
	}

	public boolean hasNamedLocation() {
		return getLocation() != null;
	}

	public void setLocation(String location) {
		// Passing null removes the key, which lets fetch fall back to coordinates.
		prefs.edit().putString(KEY_LOCATION, location).commit();
		lastFetch = 0;
	}

	public void setLocation(double lat, double lon) {
		String latitude = String.valueOf(lat);
		String longitude = String.valueOf(lon);
		// Writes the values and forces a fetch only when either one differs from the stored text,
		// so repeated identical fixes cost nothing.
		if (!latitude.equals(prefs.getString(KEY_LAT, null)) || !longitude.equals(prefs.getString(KEY_LON, null))) {
			prefs.edit().putString(KEY_LAT, latitude).putString(KEY_LON, longitude).commit();
			lastFetch = 0;
		}
	}
}

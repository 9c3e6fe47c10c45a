/*
 * Records in private preferences which emails are authorized, storing the given code under
 * "authorized:" plus the email. isAuthorized checks only that the key exists, whatever code it
 * holds.
 */
package xtv.launcher.utils.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingCache {
	private final SharedPreferences prefs;

	public BillingCache(Context context) {
		prefs = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
	}

	public boolean isAuthorized(String email) {
		return prefs.contains("authorized:" + email);
	}

	public void saveAuthorized(String email, String code) {
		prefs.edit().putString("authorized:" + email, code).commit();
	}
}

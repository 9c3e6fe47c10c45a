/*
 * Calls PHP services under URL_SERVICES with HTTP GET and returns their trimmed text replies. call
 * builds the URL from a service name and name/value pairs. The public methods wrap it for ping,
 * trial days, purchase codes, purchase registration and validation, and error traces. Every method
 * except ping passes IOException on to its caller.
 */
package xtv.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import xtv.launcher.utils.billing.Purchase;
import xtvapps.core.Utils;

public class Backend {
	public static final String URL_SERVICES = MainActivity.URL_BASE + "/services/";

	/**
	 * params must come as name, value pairs: call("getDaysToTry", "email", "x y") requests
	 * .../services/getDaysToTry.php?email=x+y. Only the values are URL-encoded.
	 */
	private static String call(String service, String... params) throws IOException {
		StringBuilder url = new StringBuilder(URL_SERVICES + service + ".php");
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
		}
		// Trimming keeps a trailing newline from the server from breaking the equals("ok") checks.
		return new String(Utils.httpGet(url.toString()), "UTF-8").trim();
	}

	static String encode(String value) throws UnsupportedEncodingException {
		// A null value is sent as an empty parameter.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	public static boolean ping() {
		try {
			return call("ping").equals("ok");
		} catch (IOException e) {
			return false;
		}
	}

	public static int getDaysToTry(String email) throws IOException {
		// A reply that is not a plain integer makes parseInt throw NumberFormatException, which is
		// not an IOException.
		return Integer.parseInt(call("getDaysToTry", "email", email));
	}

	public static String getGooglePurchasedCode(String email) throws IOException {
		return call("getGooglePurchasedCode", "email", email);
	}

	public static String getGooglePurchaseCode(String email) throws IOException {
		return call("getGooglePurchaseCode", "email", email);
	}

	public static void postTrace(Throwable e, String email, String device) throws IOException {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		call("postTrace", "email", email, "device", device, "trace", trace.toString());
	}

	public static void registerPurchase(String email, String code, Purchase purchase) throws IOException {
		call("registerPurchase", "email", email, "code", code, "purchase", purchase.getOriginalJson(),
				"signature", purchase.getSignature());
	}

	public static void registerPurchaseCancelled(String email, String code, String reason) throws IOException {
		call("registerPurchaseCancelled", "email", email, "code", code, "reason", reason);
	}

	public static void validatePurchase(String email, String code, Purchase purchase) throws IOException {
		String answer = call("validatePurchase", "email", email, "code", code, "purchase", purchase.getOriginalJson(),
				"signature", purchase.getSignature());
		// Any reply other than exactly ok, after trimming, becomes an IOException carrying the
		// server's answer.
		if (!answer.equals("ok")) {
			throw new IOException("Purchase not accepted: " + answer);
		}
	}
}

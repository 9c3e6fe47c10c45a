/*
 * Reads productId, price and price_currency_code from one SKU details JSON string. Absent fields
 * become empty strings, and malformed JSON makes the constructor throw JSONException.
 */
package xtv.launcher.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String sku;
	private final String price;
	private final String priceCurrencyCode;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.sku = o.optString("productId");
		this.price = o.optString("price");
		this.priceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}

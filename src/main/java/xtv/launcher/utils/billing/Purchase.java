/*
 * Keeps one purchase as the raw JSON and signature strings it was given, because signature checks
 * and Backend.registerPurchase need that exact text. It reads productId and developerPayload out
 * of the JSON, and optString turns missing fields into empty strings. Text that is not a JSON
 * object makes the constructor throw JSONException.
 */
package xtv.launcher.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.sku = json.optString("productId");
		this.developerPayload = json.optString("developerPayload");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}

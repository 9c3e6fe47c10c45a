/*
 * Holds the owned purchases and SKU details found by an inventory query. Both are keyed by SKU, so
 * a later entry with the same SKU replaces the earlier one. The adders are package-private, so
 * only classes in this billing package can fill it.
 */
package xtv.launcher.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}

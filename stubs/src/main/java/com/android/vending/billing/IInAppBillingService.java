// Stand-in for Google Play's in-app billing service (a billing service can't be had here): it answers
// unpaid. Billing is supported, no sku details, a buy request is answered "user cancelled" (1), and it
// lists no purchases but those that a test's own call to Stub.addPurchase puts there.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	class Stub implements IInAppBillingService {
		private static final ArrayList<String> skus = new ArrayList<String>();
		private static final ArrayList<String> data = new ArrayList<String>();
		private static final ArrayList<String> signatures = new ArrayList<String>();

		/**
		 * The binder is ignored; the real AIDL Stub wraps it in a proxy to Play's service.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		/** For tests only: the service lists this purchase from now on; null clears the list. */
		public static void addPurchase(String sku, String purchaseData, String signature) {
			if (sku == null) {
				skus.clear();
				data.clear();
				signatures.clear();
			} else {
				skus.add(sku);
				data.add(purchaseData);
				signatures.add(signature);
			}
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 1);
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(skus));
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
			return bundle;
		}
	}
}

/*
 * Wraps the in-app billing service of the com.android.vending package for one-time "inapp" items.
 * It talks to the service through IInAppBillingService at API version 3 and checks purchase
 * signatures with the given base64 public key. startSetup must report success before the other
 * calls, since they use the service it binds. asyncOperation guards queryInventoryAsync and
 * launchPurchaseFlow so only one runs at a time. A purchase stays in progress until the hosting
 * activity passes its result to handleActivityResult. dispose unbinds the service and is refused
 * while an operation runs.
 */
package xtv.launcher.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	/**
	 * Codes 0 and 1 are compared with service responses; this class puts the negative codes into
	 * IabResult itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String LOGTAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
		private static final long serialVersionUID = 1L;

		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Posts inventory listeners to the main thread, whatever thread the query ran on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debug = false;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Holds the name of the running operation, or null. It is read and written only through the
	 * synchronized methods below.
	 */
	private String asyncOperation = null;
	/**
	 * Saved by launchPurchaseFlow so handleActivityResult can tell its own result apart from other
	 * activity results.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	private void log(String message) {
		if (debug) Log.d(LOGTAG, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Runs on the main thread once the connection is made. A response of 0 means inapp
				// billing is available and is reported as success.
				int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
				log("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If the bind cannot start, the listener is told at once with response 3 instead of
		// waiting for onServiceConnected.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() throws IabAsyncInProgressException {
		checkNotAsync("dispose");
		// Unbinds only after a connection was made, but the fields are cleared either way, so a
		// later handleActivityResult returns false.
		if (connection != null && service != null) {
			context.unbindService(connection);
		}
		service = null;
		connection = null;
		purchaseListener = null;
	}

	private synchronized void checkNotAsync(String operation) throws IabAsyncInProgressException {
		if (asyncOperation != null) {
			// For example, starting launchPurchaseFlow during a query fails with "Can't start
			// launchPurchaseFlow: queryInventory is in progress."
			throw new IabAsyncInProgressException("Can't start " + operation + ": " + asyncOperation + " is in progress.");
		}
	}

	private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		// The check and the set happen under one lock, so two threads cannot both start an
		// operation.
		checkNotAsync(operation);
		asyncOperation = operation;
	}

	private synchronized void endAsync() {
		asyncOperation = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Throws at once if another operation is running. Otherwise the work continues on a new
		// thread and the caller returns immediately.
		startAsync("queryInventory");
		new Thread() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// SKU details are fetched only when asked for, and only after owned purchases
					// were read successfully.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inventory, moreItemSkus);
					}
				} catch (Exception e) {
					// Any exception, such as a RemoteException or a JSONException from a malformed
					// purchase, fails the whole query with IABHELPER_REMOTE_EXCEPTION.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				// The operation ends before the listener is posted, so the listener may start
				// another one.
				endAsync();
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}.start();
	}

	private IabResult queryPurchases(Inventory inventory) throws Exception {
		String continuationToken = null;
		// Owned items arrive in batches, and each reply's continuation token is sent back until
		// the service returns none.
		do {
			Bundle items = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = items.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists match by index. A purchase whose signature fails is
			// left out of the inventory and only logged, without failing the query.
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				} else {
					log("Purchase signature verification FAILED: " + data.get(i));
				}
			}
			continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws Exception {
		ArrayList<String> skus = new ArrayList<String>();
		// Only the SKUs passed in are asked for; a null list sends an empty ITEM_ID_LIST.
		if (moreSkus != null) skus.addAll(moreSkus);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// Each entry is stored under its productId, replacing an earlier one with the same id.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException {
		// The operation is marked before the service is asked. On success it stays marked until
		// handleActivityResult ends it.
		startAsync("launchPurchaseFlow");
		Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			endAsync();
			// A refused buy intent ends the operation and reports synchronously with no purchase.
			// Response 1 becomes IABHELPER_USER_CANCELLED.
			listener.onIabPurchaseFinished(response == BILLING_RESPONSE_RESULT_USER_CANCELED
					? new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.")
					: new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored before the purchase screen starts so the result can be matched when it comes
		// back.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// If the purchase screen cannot start, the saved listener is dropped so a stray result
			// for this request code is ignored.
			endAsync();
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, or when no purchase is waiting, so the caller
		// can handle the result itself.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared and the operation ended before reporting. A repeated result with
		// the same code is then ignored, and the listener may start another purchase.
		purchaseListener = null;
		endAsync();
		// A missing intent or a missing RESPONSE_CODE extra counts as 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancellation is checked first, then any other non-success. For example, RESULT_OK with a
		// null intent gives response 0 and passes this check, then fails the next one with
		// IABHELPER_UNKNOWN_ERROR. RESULT_OK with response 0 and both extras reaches the parse and
		// signature checks.
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Problem purchasing item: " + response), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = null;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (Exception e) {
				log("Failed to parse purchase data: " + e);
			}
			// A parse failure leaves purchase null and is reported as a verification failure. A
			// parsed purchase whose signature fails is still given to the listener, together with
			// the failure result.
			if (purchase == null || !verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		}
		return true;
	}

	// the purchase data must be signed with the key of the app's billing account (SHA1withRSA)
	private boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded from base64 on every call, and the data bytes come from getBytes in
		// the platform's default charset. Any exception, such as bad base64 or a null argument,
		// makes the purchase count as unverified.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			log("Signature verification error: " + e);
			return false;
		}
	}
}

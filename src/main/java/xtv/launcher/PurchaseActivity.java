/*
 * Runs one in-app purchase of the full version with the billing helper owned by MainActivity, then
 * closes itself. onStart passes the code, email and source extras to launchPurchase, which starts
 * the purchase flow. The billing result returns through onActivityResult to the helper, which
 * calls the listener built in launchPurchase. That listener validates a success with Backend
 * before registering it, or reports a cancellation or error, and each of its paths ends in
 * finishDelayed.
 */
package xtv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import xtv.launcher.utils.billing.IabHelper;
import xtv.launcher.utils.billing.IabResult;
import xtv.launcher.utils.billing.Purchase;

import xtvapps.core.AndroidUtils;
import xtvapps.core.SimpleCallback;
import xtvapps.launcher.R;

public class PurchaseActivity extends Activity {
	
	private static final int RESULT_PURCHASE = 37417;
	private static final String LOGTAG = PurchaseActivity.class.getSimpleName();
	/**
	 * Set by the first finishDelayed call, so later calls from the listener and from
	 * onActivityResult schedule no second finish.
	 */
	private boolean finishing;

	private IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_view);
		
		// Shares MainActivity's helper rather than creating one; if MainActivity.instance is null,
		// this line throws NullPointerException.
		mHelper = MainActivity.instance.mHelper;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		
		final String code   = intent.getStringExtra("code");
		final String email  = intent.getStringExtra("email");
		final String source = intent.getStringExtra("source");

		launchPurchase(code, email, source);
	}

	public void launchPurchase(final String code, final String email, final String source) {		
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
				// Only IABHELPER_USER_CANCELLED is treated as a cancellation that asks for
				// feedback; every other failure response goes to reportPurchaseError.
				if (result.isFailure()) {
					int response = result.getResponse();
					switch (response) {
					case IabHelper.IABHELPER_USER_CANCELLED:
						reportUserCancelled(code, email, source);
						break;
					default:
						reportPurchaseError(result, email);
						break;
					}
					finishDelayed();
				} else {
					try {
						// Validation must pass before registerPurchase; if it throws, the error is
						// traced, an alert is shown and the method returns without registering.
						Backend.validatePurchase(email, code, purchase);
					} catch (Exception e) {
						MainActivity.sendTrace(e, email);
						String msg = "There was an error validating the purchase. Please contact support@launcher.example for more info";
						// Alerts are shown on MainActivity.instance rather than on this activity,
						// which finishes about two seconds later.
						AndroidUtils.showAlert(MainActivity.instance, "Error", msg);
						finishDelayed();
						return;
					}
					MainActivity.instance.registerPurchase(email, code, purchase);
					
					AndroidUtils.showAlert(MainActivity.instance, "Success", "Full version purchased. Thanks!");
					finishDelayed();
				}
			}
		};
		
		try {
			// If another helper operation is already in progress, the catch finishes at once with
			// finish() instead of finishDelayed.
			mHelper.launchPurchaseFlow(this, "full_access", RESULT_PURCHASE, mPurchaseFinishedListener, code);
		} catch (IabHelper.IabAsyncInProgressException e) {
			MainActivity.sendTrace(e, email);
			AndroidUtils.showAlert(MainActivity.instance,
					"Error", 
					"There was an error processing the purchase.  Please contact support@launcher.example for more info");
			finish();
		}
	}


	protected void reportUserCancelled(final String code, final String email, final String source) {
		Exception e = new Exception("User purchase cancelled.  Source: " + source);
		MainActivity.sendTrace(e, email);
		
		// The cancellation is recorded with "unknown" as its third argument. The alert's callback
		// asks for feedback whether it reports a result or an error.
		MainActivity.instance.registerPurchaseCancelled(email, code, "unknown");
		String msg = "Purchase has been cancelled.\nIf you have any suggestions for this app, please write to support@launcher.example";
		AndroidUtils.showAlert(MainActivity.instance,
				"Purchased Cancelled", 
				msg,
				new SimpleCallback() {
		
						@Override
						public void onResult() {
							MainActivity.instance.askForFeedback(email, code);
						}
		
						@Override
						public void onError() {
							MainActivity.instance.askForFeedback(email, code);				
						}
		
					});
		
	}

	protected void reportItemAlreadyOwned() {
		String msg = "You already have bought the Full Version. Use the Reload option to restart the app, or contact support@launcher.example for more help";
		AndroidUtils.showAlert(MainActivity.instance,
				"Full Version Purchased", 
				msg);
	}

	protected void reportPurchaseError(IabResult result, String email) {
		Exception e = new Exception("Error purchasing: " + result);
		MainActivity.sendTrace(e, email);
		
		String msg = "There was an error trying to purchase the Full Version of this app. Please try again later";
		AndroidUtils.showAlert(MainActivity.instance,
				"Error on purchase", msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (mHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the billing helper
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(LOGTAG, "onActivityResult handled by IABUtil.");
			}	
			// Runs whether or not the helper handled the result; the finishing flag keeps it from
			// stacking with the listener's own finishDelayed call.
			finishDelayed();
		}
	}

	private void finishDelayed() {
		if (!finishing) {
			finishing = true;
			// The Handler posts to the calling thread's looper, and finish runs 2000 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2000);
		}
	}

}

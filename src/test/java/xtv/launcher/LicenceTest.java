package xtv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xtv.launcher.LauncherStart.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LauncherServer;
import xtv.launcher.utils.billing.Inventory;
import xtvapps.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void theFreeVersionShowsItsMessageAndDropsANamedWeatherLocation() throws Exception {
		// A named location is stored before the launcher starts, so the test can see the free
		// version remove it. commit() writes it at once, before the launcher reads the
		// preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
				.putString("location", "Oslo").commit();
		MainActivity activity = startLauncher();
		assertEquals("This is a FREE to TRY version\nSome features are restricted",
				text(activity, R.id.txtFreeMessage));
		// Null here means the key was removed, because getString gives the default only when the
		// key is absent.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("weather", Context.MODE_PRIVATE)
				.getString("location", null));
	}

	@Test
	public void aCancelledPurchaseIsReportedWithTheFeedbackChosen() throws Exception {
		MainActivity activity = startLauncher();
		openSettings(activity);
		chooseItem("Weather display settings");
		chooseItem("Set weather location");
		// In the free version the weather location is refused by a dialog, and its positive button
		// is expected to start the purchase activity.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		run(500);
		Intent purchase = shadowOf(activity).getNextStartedActivity();
		assertEquals("weather", purchase.getStringExtra("source"));
		// The code is read from the intent and reused in the expected record lines, so the test
		// needs no fixed value.
		String code = purchase.getStringExtra("code");

		Robolectric.buildActivity(PurchaseActivity.class, purchase).setup();
		run(500);
		// The double space is expected: the server writes "by " followed by the email, so an email
		// sent empty leaves two spaces.
		assertTrue(LauncherServer.records.contains("purchase cancelled by  code " + code + " reason unknown"));
		assertEquals("Purchased Cancelled", shadowOf(dialog()).getTitle());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Help needed", shadowOf(dialog()).getTitle());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// Choosing a reason sends a second cancel report with reason price, which is recorded
		// beside the first.
		chooseItem("Price was set too high");
		assertTrue(LauncherServer.records.contains("purchase cancelled by  code " + code + " reason price"));
		assertEquals("Feedback sent", shadowOf(dialog()).getTitle());
	}

	@Test
	public void anUncaughtExceptionIsPostedWithTheDevice() throws Exception {
		// Resetting the default handler before start keeps a handler set by an earlier test in the
		// same JVM out of this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
		startLauncher();
		// The exception is passed to the handler rather than thrown, so the test thread goes on to
		// check the record.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		run(500);
		String trace = LauncherServer.records.get(LauncherServer.records.size() - 1);
		// The record has the form "trace from <email> on <device>: <first trace line>". A screen
		// of 1920x1080 px over 960x540 dp means a density factor of 2.
		assertTrue(trace, trace.matches("trace from  on .+ screen:1920x1080 dp:960x540 version:1: java.lang.RuntimeException: boom"));
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotMatchTheKeyIsNotCounted() throws Exception {
		// The signature does not match the app's key, so the billing helper must leave this
		// purchase out.
		IInAppBillingService.Stub.addPurchase("full_access", "{\"productId\":\"full_access\"}", "c2lnbmF0dXJl");
		try {
			MainActivity activity = startLauncher();
			AtomicReference<Inventory> inventory = new AtomicReference<Inventory>();
			activity.mHelper.queryInventoryAsync((result, found) -> inventory.set(found));
			run(500);
			// inventory.get() is still null if the callback has not run by now, and then the test
			// fails with a NullPointerException.
			assertFalse(inventory.get().hasPurchase("full_access"));
		} finally {
			// The stub's lists are static, so they are cleared even after a failed assertion;
			// otherwise later tests would see this purchase.
			IInAppBillingService.Stub.addPurchase(null, null, null);
		}
	}
}

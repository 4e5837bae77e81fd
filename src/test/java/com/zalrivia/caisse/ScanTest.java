/*
 * Simulates the ZXing scanner app around the SCAN key. installScanner registers a handler for the
 * scan intent, and scan taps the key and returns the activity started for a result. answer sends a
 * result back and runs the main looper so the article gets added. The tests check the display and
 * bandeDeControle rows after a found, unknown, cancelled or looped scan, and with no scanner
 * installed.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** SCAN asks the barcode scanner app; its answer adds the article with that barcode. */
public class ScanTest extends CaisseTestBase {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	private void installScanner() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// The DEFAULT category is added because an implicit activity start is matched against it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
	}

	private IntentForResult scan() {
		tap(R.id.buttonScan);
		// Null when the key started no activity for a result.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void answer(IntentForResult asked, String barcode) {
		Intent result = new Intent(SCAN);
		int code = Activity.RESULT_CANCELED;
		// A null barcode is answered as a cancelled scan: RESULT_CANCELED and no extras.
		if (barcode != null) {
			result.putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
			code = Activity.RESULT_OK;
		}
		shadowOf(activity).receiveResult(asked.intent, code, result);
		idle();
	}

	@Test
	public void scannedBarcodeAddsItsArticle() {
		installScanner();
		cafeAndCroissant();
		start();
		IntentForResult asked = scan();
		assertEquals(SCAN, asked.intent.getAction());
		answer(asked, "3760000000024");
		assertEquals("1,20", display());
		assertEquals("[CROI]", column("SELECT ref FROM bandeDeControle WHERE typeline = 'STD'").toString());
		// With scan looping off, no second scan starts.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void unknownBarcodeIsAnErrorAndCancelAddsNothing() {
		installScanner();
		cafeAndCroissant();
		start();
		answer(scan(), "999");
		assertEquals(activity.getString(R.string.error), display());
		assertEquals(1, alarms());
		answer(scan(), null);
		// Neither the unknown barcode nor the cancel added a row.
		assertEquals("[PWRON]", rows().toString());
	}

	@Test
	public void scanMultipleStartsTheNextScanAfterEachArticle() {
		installScanner();
		cafeAndCroissant();
		new CaissePrefs(RuntimeEnvironment.getApplication()).setLoopOnScan(true);
		start();
		answer(scan(), "3760000000017");
		// With looping on, each accepted article starts the next scan.
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SCAN, next.intent.getAction());
		answer(next, "3760000000024");
		assertEquals("[CAFE, CROI]", column("SELECT ref FROM bandeDeControle WHERE typeline = 'STD'").toString());
	}

	@Test
	public void withoutAScannerAppZxingOffersToInstallOne() {
		start();
		// No activity is started; an alert is shown instead.
		assertNull(scan());
		assertTrue(alert().isShowing());
	}
}

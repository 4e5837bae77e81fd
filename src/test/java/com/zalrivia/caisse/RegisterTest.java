/*
 * Exercises the main register screen from start onward. It covers the base records and database
 * file, amount entry in cents on the keypad, the quantity key, the idle clock, the back-key
 * confirmation and the about box. Most tests call start() first. backAsksBeforeQuitting builds the
 * activity itself and uses the screen as setup leaves it.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.zalrivia.myotherapps.DisplayMessage;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, keypad, quantity, idle clock, quit and about. */
public class RegisterTest extends CaisseTestBase {

	@Test
	public void startCreatesTheBaseRecordsPowerOnAndShowsTheNewsOncePerVersion() {
		// A first start writes only a power-on row and shows the news dialog; a second start of
		// the same version does not show it again.
		start();
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"com.zalrivia.caisse/db/AndroCashDB").isFile());
		assertEquals("[PWRON]", rows().toString());
		assertEquals("0,00", display());
		assertEquals(activity.getString(R.string.notset), text(activity.findViewById(R.id.custom56)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonX).getVisibility());
		assertEquals(activity.getString(R.string.screen_saver_off), ShadowToast.getTextOfLatestToast());
		Dialog news = ShadowDialog.getLatestDialog();
		assertTrue(news instanceof DisplayMessage && news.isShowing());
		news.dismiss();

		start();
		assertFalse(ShadowDialog.getLatestDialog() instanceof DisplayMessage
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void digitsDoubleZeroAndClearKeys() {
		start();
		// Digits enter from the right as cents: 1, 2, 5 give 125 cents, shown as 1,25. 00
		// multiplies by 100, giving 125,00. C drops the last digit, turning 12500 into 1250.
		tap(R.id.button1, R.id.button2, R.id.button5);
		assertEquals("1,25", display());
		tap(R.id.button00);
		assertEquals("125,00", display());
		tap(R.id.buttonC);
		assertEquals("12,50", display());
		tap(R.id.button3, R.id.buttonQty, R.id.button4);
		// A long press on C clears both the amount and the pending quantity.
		activity.findViewById(R.id.buttonC).performLongClick();
		assertEquals("0,00", display());
		assertEquals("", text(activity.findViewById(R.id.qtyDisplay)));
	}

	@Test
	public void quantityKeyTakesTheKeyedNumberAndRefusesZero() {
		cafeAndCroissant();
		start();
		// Qty with no number keyed is refused with an alarm.
		tap(R.id.buttonQty);
		assertEquals(1, alarms());
		tap(R.id.button3, R.id.buttonQty);
		assertEquals("x 3", text(activity.findViewById(R.id.qtyDisplay)));
		// The keyed quantity multiplies the Café price: 3 x 2,50 = 7,50, stored as qte 3. The
		// quantity is then cleared.
		tap(R.id.custom11);
		assertEquals("7,50", display());
		assertEquals("[3]", column("SELECT qte FROM bandeDeControle WHERE typeline = 'STD'").toString());
		assertEquals("", text(activity.findViewById(R.id.qtyDisplay)));
	}

	@Test
	public void idleClockShowsTheTimeAndAKeyBringsTheAmountBack() throws Exception {
		start();
		// A timeout of 0 lets the clock replace the amount at once. The loop then runs the looper
		// for up to 5 seconds until the comma-formatted amount is gone.
		setField(MainActivity.class, activity, "timeOutToTimeDisplay", 0);
		long end = System.currentTimeMillis() + 5000;
		while (display().contains(",") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			idle();
		}
		// Day/month, then hour and minute with a colon or a space between them.
		assertTrue(display(), display().matches("\\d\\d/\\d\\d \\d\\d[: ]\\d\\d"));
		// The key both leaves the clock and is entered: 7 gives 0,07.
		tap(R.id.button7);
		assertEquals("0,07", display());
	}

	@Test
	public void backAsksBeforeQuitting() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.really_quit_question),
				shadowOf(alert()).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Only the positive answer finishes the activity; until then it keeps running.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsTheTextAndVersion() {
		start();
		menu(R.id.menu_about);
		assertEquals(activity.getString(R.string.texteApropos) + "\nv1.0",
				shadowOf(alert()).getMessage().toString());
		assertNotEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}

/*
 * Checks admin mode and the X and Z reports through the keys, reading results from the display and
 * from the rows each report writes to bandeDeControle. X totals the current period and leaves it
 * open, Z totals it and starts a new one, and both are refused while a ticket is open.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;

/** Admin mode and the X and Z reports. */
public class AdminReportTest extends CaisseTestBase {

	/**
	 * Reports run behind the waitXZspinner dialog; this polls for it to close for at most 200
	 * rounds of 20 ms, idling the main looper each round so posted results are applied.
	 */
	private void report(int key) throws InterruptedException {
		tap(key);
		ProgressDialog spinner = (ProgressDialog) field(activity, "waitXZspinner");
		for (int i = 0; i < 200 && spinner.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * One placeholder per type, so three types give "?, ?, ?"; each row reads typeline:ref:qte:pu,
	 * with a null ref or qte left empty.
	 */
	private String reportRows(String... types) {
		StringBuilder in = new StringBuilder("?");
		for (int i = 1; i < types.length; i++) {
			in.append(", ?");
		}
		return column("SELECT typeline || ':' || IFNULL(ref, '') || ':' || IFNULL(qte, '') || ':' || pu FROM bandeDeControle WHERE typeline IN ("
				+ in + ") ORDER BY NumUnique", types).toString();
	}

	@Test
	public void adminCodeShowsXAndZWrongCodeAlarmsQuitHides() {
		start();
		// 1234 is not the admin code, so X stays hidden and the chime sounds once.
		openAdmin("1234");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonX).getVisibility());
		assertEquals(1, alarms());
		openAdmin("0000");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonX).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonZ).getVisibility());
		// Choosing the admin menu while in admin mode and pressing the negative button leaves
		// admin mode.
		menu(R.id.menu_admin);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonZ).getVisibility());
		assertEquals(1, alarms());
	}

	@Test
	public void xSumsThePeriodPerArticleAndRateAndZClosesIt() throws Exception {
		cafeAndCroissant();
		article("DIV", null, "Divers", "O", 0, 1);
		button(1, 3, "Divers", "DIV");
		start();
		openAdmin("0000");
		tap(R.id.custom11, R.id.custom11, R.id.custom12, R.id.buttonTotal);
		tap(R.id.custom11, R.id.buttonMinus, R.id.button2, R.id.button0, R.id.custom13, R.id.buttonTotal);
		report(R.id.buttonX);
		// Three cafés at 2,50 and a croissant at 1,20, less the -0,20 keyed on the open-price
		// Divers article, give 8,50.
		assertEquals("8,50", display());
		assertEquals("[ARX:CAFE:3:750, ARX:CROI:1:120, ARX:DIV:0:-20, TVX::730:122, TVX::120:7, TOTVX:::129, COPX::1:-20, TOX::4:850]",
				reportRows("ARX", "TVX", "TOTVX", "COPX", "TOX"));
		assertEquals("CUT", rows().get(rows().size() - 1));

		report(R.id.buttonX);
		assertEquals("8,50", display());
		report(R.id.buttonZ);
		assertEquals("8,50", display());
		assertEquals("[TOZ::4:850]", reportRows("TOZ"));

		int before = rows().size();
		// After Z the period is empty, so X shows 0,00 and writes no row.
		report(R.id.buttonX);
		assertEquals("0,00", display());
		assertEquals(before, rows().size());

		tap(R.id.custom12, R.id.buttonTotal);
		report(R.id.buttonX);
		assertEquals("1,20", display());
	}

	@Test
	public void reportsAreRefusedDuringAnOpenTicket() throws Exception {
		cafeAndCroissant();
		start();
		openAdmin("0000");
		tap(R.id.custom11);
		report(R.id.buttonX);
		report(R.id.buttonZ);
		assertEquals(2, alarms());
		assertEquals("[PWRON, STD]", rows().toString());
	}
}

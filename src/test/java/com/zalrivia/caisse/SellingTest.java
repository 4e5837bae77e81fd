/*
 * Rings up articles through the selling keys and checks the display, the alarms and the rows
 * written to bandeDeControle. Articles and custom buttons are set up before start(). tapLine
 * reaches the ticket line dialog by clicking a list position, and that dialog is how lines are
 * added to or voided. Tests check stored rows as well as the display, since a refused key shows an
 * error but leaves no row.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Selling keys: custom buttons, PLU, void, the ticket line dialog, subtotal and total. */
public class SellingTest extends CaisseTestBase {

	private ListView ticket() {
		return (ListView) activity.findViewById(R.id.displayTicket);
	}

	/**
	 * Passes the position as the id with no view, then runs the looper so the dialog gets shown.
	 */
	private void tapLine(int position) {
		ListView list = ticket();
		list.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void customButtonFollowsThePriceRuleOfItsArticle() {
		cafeAndCroissant();
		article("VIN", null, "Vin", "M", 800, 1);
		article("DIV", null, "Divers", "O", 0, 1);
		button(2, 1, "Vin", "VIN");
		button(2, 2, "Divers", "DIV");
		start();
		assertEquals("Café", text(activity.findViewById(R.id.custom11)));

		// Rule F uses the article price and refuses a keyed price: 3,00 then Café is an error with
		// one alarm.
		tap(R.id.custom11);
		assertEquals("2,50", display());
		tap(R.id.button3, R.id.button0, R.id.button0, R.id.custom11);
		assertEquals(activity.getString(R.string.error), display());
		assertEquals(1, alarms());

		// Rule M uses its own 8,00 when no price is keyed, and a keyed 9,50 otherwise.
		tap(R.id.custom21);
		assertEquals("8,00", display());
		tap(R.id.button9, R.id.button5, R.id.button0, R.id.custom21);
		assertEquals("9,50", display());

		// Rule O, priced 0 here, needs a keyed price: pressed alone it is an error, and with 1,50
		// it is accepted.
		tap(R.id.custom22);
		assertEquals(activity.getString(R.string.error), display());
		tap(R.id.button1, R.id.button5, R.id.button0, R.id.custom22);
		assertEquals("1,50", display());

		// The minus key makes the keyed amount negative, so custom22 stores -0,50 and then -1,50.
		tap(R.id.buttonMinus, R.id.button5, R.id.button0);
		assertEquals("-0,50", display());
		tap(R.id.custom22);
		tap(R.id.buttonMinus, R.id.button1, R.id.button5, R.id.button0, R.id.custom22);
		assertEquals("-1,50", display());
		assertEquals("[250, 800, 950, 150, -50, -150]",
				column("SELECT pu FROM bandeDeControle WHERE typeline = 'STD'").toString());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < ticket().getCount(); i++) {
			shown.add(text(ticket().getAdapter().getView(i, null, ticket()).findViewById(R.id.TicketTotline)));
		}
		// Each list row shows its line total, in the same order as the stored prices.
		assertEquals("[2,50, 8,00, 9,50, 1,50, -0,50, -1,50]", shown.toString());
	}

	@Test
	public void pluKeyFindsTheMappedArticleThenTheBarcode() {
		cafeAndCroissant();
		base().execSQL("INSERT INTO pluCodes (code, refArticle) VALUES (?, ?)", new Object[] { 12, "CROI" });
		start();
		// 12 is found in pluCodes and gives the croissant.
		tap(R.id.button1, R.id.button2, R.id.buttonPlu);
		assertEquals("1,20", display());
		// This number is not a PLU code, so it is looked up as a barcode, which gives the Café.
		tap(R.id.button3, R.id.button7, R.id.button6, R.id.button0, R.id.button0, R.id.button0,
				R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button1,
				R.id.button7, R.id.buttonPlu);
		assertEquals("2,50", display());
		assertEquals("[CROI, CAFE]", column("SELECT ref FROM bandeDeControle WHERE typeline = 'STD'").toString());

		tap(R.id.button9, R.id.button9, R.id.buttonPlu);
		assertEquals(activity.getString(R.string.error), display());
		assertEquals(1, alarms());
	}

	@Test
	public void voidCancelsTheLastLineAndNeedsOne() {
		cafeAndCroissant();
		start();
		// Void with no line to cancel is refused with an alarm.
		tap(R.id.buttonVoid);
		assertEquals(1, alarms());
		tap(R.id.custom11, R.id.custom12, R.id.buttonVoid);
		assertEquals("[PWRON, STD, STD, VOID]", rows().toString());
		// A VOID row is added and the last STD row, the croissant, is flagged as cancelled; the
		// Café row stays unflagged.
		assertEquals("[0, 1, 0]", column("SELECT cancelled FROM bandeDeControle WHERE typeline IN ('STD', 'VOID')").toString());
		assertEquals(1, alarms());
	}

	@Test
	public void ticketLineDialogAddsUnitsOrVoidsTheLine() {
		cafeAndCroissant();
		start();
		tap(R.id.custom11, R.id.custom12);
		tapLine(0);
		assertEquals("Café", text(topDialog().findViewById(R.id.item_description)));
		type(R.id.add_item_number_value, "2");
		press(AlertDialog.BUTTON_POSITIVE);
		// Adding units appends a new STD row with the added quantity and leaves the tapped row as
		// it was.
		assertEquals("[CAFE:1, CROI:1, CAFE:2]",
				column("SELECT ref || ':' || qte FROM bandeDeControle WHERE typeline = 'STD'").toString());

		tapLine(1);
		clickInDialog(R.id.buttonVoidThisItem);
		// Voiding from the dialog writes a VOID row with the negated quantity and closes the
		// dialog.
		assertEquals("[CROI:-1]", column("SELECT ref || ':' || qte FROM bandeDeControle WHERE typeline = 'VOID'").toString());
		assertFalse(topDialog().isShowing());

		// Tapping position 3 is refused with an alarm.
		tapLine(3);
		assertEquals(1, alarms());
	}

	@Test
	public void closedTicketLineIsReadOnly() {
		cafeAndCroissant();
		start();
		tap(R.id.custom11, R.id.buttonTotal);
		tapLine(0);
		// Once the ticket is totalled, the dialog hides its confirm, void and add controls.
		assertEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, topDialog().findViewById(R.id.buttonVoidThisItem).getVisibility());
		assertEquals(View.GONE, topDialog().findViewById(R.id.layout_add).getVisibility());
	}

	@Test
	public void subtotalShowsTheSumAndNeedsAnOpenTicket() {
		cafeAndCroissant();
		start();
		tap(R.id.buttonSt);
		assertEquals(1, alarms());
		tap(R.id.custom11, R.id.custom12, R.id.buttonSt);
		// 2,50 + 1,20 = 3,70. An ST row is written, but the ticket stays open.
		assertEquals("3,70", display());
		assertEquals("[PWRON, STD, STD, ST]", rows().toString());
	}

	@Test
	public void totalClosesTheTicketWithVatRowsPerRate() {
		article("MENU", null, "Menu", "F", 1200, 1);
		article("LIVRE", null, "Livre", "F", 1000, 3);
		button(1, 1, "Menu", "MENU");
		button(1, 2, "Livre", "LIVRE");
		start();
		tap(R.id.buttonTotal);
		assertEquals(1, alarms());
		tap(R.id.custom11, R.id.custom12, R.id.buttonTotal);
		assertEquals("22,00", display());
		assertEquals("[PWRON, STD, STD, TOT, TVA, TVA, TOTVA, CUT]", rows().toString());
		// One TVA row per rate, and TOTVA is their sum: 200 + 53 = 253.
		assertEquals("[200, 53]", column("SELECT pu FROM bandeDeControle WHERE typeline = 'TVA'").toString());
		assertEquals("[253]", column("SELECT pu FROM bandeDeControle WHERE typeline = 'TOTVA'").toString());
	}

	@Test
	public void amountKeyedAfterSubtotalIsThePaymentAndGivesTheChange() {
		cafeAndCroissant();
		article("MENU", null, "Menu", "F", 1000, 1);
		button(1, 3, "Menu", "MENU");
		start();
		// Menu 10,00, then Café 2,50. The -0,50 keyed before the second Café is refused as a keyed
		// price on a fixed-price article, so the ticket comes to 12,50.
		tap(R.id.custom13, R.id.custom11, R.id.buttonMinus, R.id.button5, R.id.button0);
		// 20,00 keyed after the subtotal is taken as the payment, so total gives 7,50 back, shown
		// on the display and stored in the GET and BACK rows.
		tap(R.id.custom11, R.id.buttonSt, R.id.button2, R.id.button0, R.id.button0, R.id.button0);
		tap(R.id.buttonTotal);
		assertEquals("7,50", display());
		assertEquals("[2000, 750]",
				column("SELECT pu FROM bandeDeControle WHERE typeline IN ('GET', 'BACK')").toString());
		assertEquals("[2]", column("SELECT qte FROM bandeDeControle WHERE typeline = 'TOT'").toString());
		assertTrue(rows().toString().endsWith("GET, BACK, CUT]"));
	}
}

/*
 * Calls DBmanager, CaissePrefs, StringUtils and StructTicketLine directly, without the register
 * screen. It pins down the rules under the keys: ticket sums and the rows they write, CSV imports,
 * encoding detection with CP437 conversion, and ticket line formatting. CSV and text inputs go
 * into a JUnit temporary folder that is removed after each test.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules under the register: sums, CSV files, encodings and printed lines. */
public class RulesTest extends CaisseTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * FileWriter writes in the platform default charset.
	 */
	private File file(String name, String content) throws Exception {
		File f = folder.newFile(name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(content);
		}
		return f;
	}

	@Test
	public void voidedLinesAndCancelledRatesLeaveTheTotalAndTheVat() {
		DBmanager db = DBmanager.getInstance(RuntimeEnvironment.getApplication());
		cafeAndCroissant();
		int ticket = db.getNumTicketEnCours();
		// Summing a ticket with no lines gives 0 and writes no rows.
		assertEquals(0, (int) db.doSumTicket(ticket, MainActivity.TOT_TYPE_TOT));
		assertEquals("[]", rows().toString());

		db.addOneItem(ticket, 0L, 2, "CAFE", false, false);
		db.addOneItem(ticket, 0L, 1, "CROI", false, false);
		// voidLastItem returns the amount taken off, here the 1,20 croissant.
		assertEquals(-120, (int) db.voidLastItem(ticket));
		// Only the two Café units remain, a total of 500. With 1500 paid, the result is the
		// change, 1000, and the closing rows carry the total, VAT, paid and change amounts.
		assertEquals(1000, (int) db.doSumTicket(ticket, 1500L, MainActivity.TOT_TYPE_TOT));
		assertEquals("[TOT:500, TVA:84, TOTVA:84, GET:1500, BACK:1000]", column(
				"SELECT typeline || ':' || pu FROM bandeDeControle WHERE typeline NOT IN ('STD', 'VOID', 'CUT')").toString());
		assertEquals("[2]", column("SELECT qte FROM bandeDeControle WHERE typeline = 'TOT'").toString());
	}

	@Test
	public void csvImportSkipsLinesWithAnotherFieldCountAndStripsQuotes() throws Exception {
		DBmanager db = DBmanager.getInstance(RuntimeEnvironment.getApplication());
		File csv = file("plu.csv", "code,refArticle\n7,\"CAFE\"\n8\n9,\"CROI\",x\n10,CROI\n");
		assertEquals(2, (int) db.importTableFromCsv("pluCodes", csv, true));
		assertEquals("[7:CAFE, 10:CROI]", column("SELECT code || ':' || refArticle FROM pluCodes").toString());
	}

	@Test
	public void prefsCsvJoinsLinesOfOneValueAndRejectsCommasUnknownKeysAndNonNumbers() throws Exception {
		CaissePrefs prefs = new CaissePrefs(RuntimeEnvironment.getApplication());
		File csv = file("prefs.csv", "headerPrintTicket,\"Chez Zoé\nRue du Port\"\nfooterPrintTicket,\"Merci, à bientôt\"\n"
				+ "couleur,\"bleu\"\nprintForceNumber,\"2\"\ngmailMode,\"TRUE\"\nprinterPortNumber,\"neuf\"\n"
				+ "gmailPasswd,\"s3cret\"\nadminCode,\"4321\"\n");
		// Five values are accepted: header, printForceNumber, gmailMode, gmailPasswd and
		// adminCode. Refused are the footer for its inner comma, couleur as an unknown key and the
		// non-numeric port, which stays at 9100.
		assertEquals(5, (int) prefs.importPrefsFromCsv(csv.getPath()));
		assertEquals(9100, (int) prefs.getPrinterPortNumber());
		// No log line may contain the imported password or admin code values.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains("s3cret") || log.msg.contains("4321"));
		}
		// The quoted header value spans two lines of the file and is joined with its newline kept.
		assertEquals("Chez Zoé\nRue du Port", prefs.getHeaderPrintTicket());
		assertEquals("", prefs.getFooterPrintTicket());
		assertEquals(2, (int) prefs.getPrintForceNumber());
		assertEquals(true, prefs.getGmailMode());
	}

	@Test
	public void ticketTextIsReadInItsEncodingAndSentInCp437() throws Exception {
		File iso = folder.newFile("iso.txt");
		try (FileOutputStream out = new FileOutputStream(iso)) {
			out.write("Crème brûlée".getBytes("ISO-8859-1"));
		}
		// Detection tells the ISO-8859-1 bytes of the text apart from its UTF-8 form.
		assertEquals("ISO-8859-1", StringUtils.getFileEncoding(iso.getPath()));
		assertEquals("UTF-8", StringUtils.getFileEncoding(file("utf8.txt", "Crème brûlée").getPath()));
		// Both converters give the same bytes: è becomes 138 and ô becomes 147. Ý has no CP437
		// code and becomes '?'.
		assertArrayEquals(new byte[] { 'C', (byte) 138, (byte) 147, '?' }, StringUtils.transCode8859to437("Cèô\u00dd"));
		assertArrayEquals(new byte[] { 'C', (byte) 138, (byte) 147, '?' }, StringUtils.transCodeUtf8to437("Cèô\u00dd"));
	}

	@Test
	public void printedLinesShowQuantityPriceTotalAndVatCode() {
		StructTicketLine three = new StructTicketLine("CAFE", "STD", "Café", 3, 250, 1, "20%", false, 1, 1);
		// Printer lines pad the description to 20, quantity to 5, unit price to 8 and line total
		// to 11, with T and the VAT code after the total.
		assertEquals(String.format("%-20s %5s %8s => %11s\n", "Café", "3 x", "2,50", "7,50T1"),
				three.toPrinter(RuntimeEnvironment.getApplication()));
		StructTicketLine voided = new StructTicketLine("CAFE", "VOID", "Café", -1, 250, 1, "20%", false, 1, 2);
		// A VOID line puts a minus on the description, quantity and total but not on the unit
		// price.
		assertEquals(String.format("%-20s %5s %8s => %11s\n", "-Café", "-1 x", "2,50", "-2,50T1"),
				voided.toPrinter(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void ticketListKeepsTheSignOfAmountsUnderOneUnit() {
		StructTicketLine coupon = new StructTicketLine("DIV", "STD", "Divers", 2, -5, 1, "20%", false, 1, 1);
		// Amounts below one unit keep their minus sign: 2 x -0,05 gives -0,10.
		assertEquals("2 x -0,05 =>", coupon.getQtyIfMultiple());
		assertEquals("-0,10", coupon.getTotOfLine());
		assertEquals("2x Divers -0,05 = -0,10 T1", coupon.toString());
		StructTicketLine vat = new StructTicketLine("", "TVA", "", -50, -5, 1, "20%", false, 1, 2);
		// On a TVA line the qte field is shown as an amount, so -50 becomes -0,50.
		assertEquals("-0,50 =>", vat.getQtyForTVA());
		assertEquals("-0,05", vat.getPuInDisplayFormat());
	}
}

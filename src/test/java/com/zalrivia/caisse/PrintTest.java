/*
 * Sets header, footer and printer mode through the maintenance dialogs, rings up an article, and
 * checks what each print mode produces. Direct mode sends bytes to a loopback socket, and cloud
 * mode starts an intent and writes an HTML ticket file. Local mode writes that same file. Each
 * test calls start() before printSettings, which works through the dialogs of the running
 * activity. The HTML checks read the ticket file that the print or total step has just written.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Printing the last ticket: direct, cloud and local modes, automatic copies, header and footer. */
public class PrintTest extends CaisseTestBase {

	/**
	 * The HTML ticket under external storage; cloud and local modes both leave their output in
	 * this one file.
	 */
	private File htmlTicket() {
		return new File(Environment.getExternalStorageDirectory(), "com.zalrivia.caisse/work/ticket.txt.html");
	}

	/**
	 * Picks the mode button, types the loopback address and the port, then saves. copies is a
	 * spinner position: position 2 is read back as a forced count of 2.
	 */
	private void printSettings(int modeButton, String port, int copies) {
		openMaintenance();
		clickInDialog(R.id.buttonPrintManager);
		clickInDialog(modeButton);
		type(R.id.printer_ip_value, "127.0.0.1");
		type(R.id.printer_port_value, port);
		((Spinner) topDialog().findViewById(R.id.force_print_mode_spinner)).setSelection(copies);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * The -1 limit keeps a trailing empty piece, so the count is separators plus one: one rule
	 * gives 2, none gives 1.
	 */
	private int copies(String html) {
		return html.split("<hr />", -1).length;
	}

	@Test
	public void directModeSendsCp437TextWithHeaderAndFooterToThePrinter() throws Exception {
		article("COTE", null, "Côte de boeuf", "F", 2490, 1);
		button(1, 1, "Côte", "COTE");
		start();
		openMaintenance();
		clickInDialog(R.id.buttonHeaderFooterManagement);
		type(R.id.header_text_value, "Chez Zoé");
		type(R.id.footer_text_value, "Merci");
		press(AlertDialog.BUTTON_POSITIVE);
		// Port 0 lets the system pick a free port, and the backlog of 1 covers the single expected
		// connection on the address printSettings types.
		ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		printSettings(R.id.buttonToDirectPrint, String.valueOf(printer.getLocalPort()), 0);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Accepts one connection and copies every byte until the app closes its side, so received
		// ends up holding the whole job.
		Thread reader = new Thread(() -> {
			try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
				in.transferTo(received);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();

		// Printing before any ticket exists is refused with one alarm and sends nothing.
		tap(R.id.buttonPrint);
		assertEquals(1, alarms());
		tap(R.id.custom11, R.id.buttonTotal, R.id.buttonPrint);
		// The 5 second limit keeps the test from hanging if the app never connects.
		reader.join(5000);
		printer.close();
		// ISO-8859-1 maps each byte to the char of the same value, so CP437 codes can be matched
		// as chars: é is 0x82 and ô is 0x93.
		String sent = new String(received.toByteArray(), "ISO-8859-1");
		assertTrue(sent, sent.startsWith("Chez Zo\u0082\n"));
		assertTrue(sent, sent.contains("C\u0093te de boeuf"));
		assertTrue(sent, sent.contains("TOTAL"));
		// The footer is followed by a newline and a form feed.
		assertTrue(sent, sent.endsWith("Merci\n\f"));
		assertEquals(activity.getString(R.string.print_data_sent), toast(R.string.print_data_sent));

		// The socket is closed by now, so this print cannot connect; it shows the communication
		// problem toast and counts a second alarm.
		tap(R.id.buttonPrint);
		assertEquals(activity.getString(R.string.printer_communication_problem), toast(R.string.printer_communication_problem));
		assertEquals(2, alarms());
	}

	@Test
	public void cloudModeHandsTheHtmlTicketToPrintDialogActivity() throws Exception {
		cafeAndCroissant();
		start();
		tap(R.id.custom11, R.id.buttonTotal, R.id.buttonPrint);
		// With no print settings saved, printing takes the cloud path and hands over a file URI to
		// the HTML ticket.
		Intent print = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("file://" + htmlTicket().getPath(), print.getData().toString());
		assertEquals("text/html", print.getType());
		assertEquals(1, copies(new String(Files.readAllBytes(htmlTicket().toPath()), "UTF-8")));

		PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
		WebView page = (WebView) dialog.findViewById(R.id.webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cloudprint/dialog.html"));
		PrintDialogActivity.PrintDialogJavaScriptInterface js =
				(PrintDialogActivity.PrintDialogJavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidPrintDialog");
		// The JavaScript interface passes the page the ticket file as Base64, which must decode to
		// the same bytes.
		assertArrayEquals(Files.readAllBytes(htmlTicket().toPath()), Base64.decode(js.getContent(), Base64.DEFAULT));
		assertEquals("text/html Ticket :", js.getType() + " " + js.getTitle());
		js.onPostMessage("cp-dialog-on-close");
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void totalPrintsTheChosenNumberOfCopiesByItself() throws Exception {
		cafeAndCroissant();
		start();
		printSettings(R.id.buttonToCloudPrint, "9100", 2);
		assertEquals(2, (int) new CaissePrefs(activity).getPrintForceNumber());
		// A blank port is refused: the stored port stays 9100 and one alarm is counted.
		printSettings(R.id.buttonToCloudPrint, "", 2);
		assertEquals(9100, (int) new CaissePrefs(activity).getPrinterPortNumber());
		assertEquals(1, alarms());
		// With a forced count, the total key alone starts the cloud dialog, and the HTML holds 2
		// copies.
		tap(R.id.custom11, R.id.buttonTotal);
		assertEquals(PrintDialogActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, copies(new String(Files.readAllBytes(htmlTicket().toPath()), "UTF-8")));
	}

	@Test
	public void localModeWritesTheHtmlCopyForTheAndroidPrintService() throws Exception {
		cafeAndCroissant();
		start();
		printSettings(R.id.buttonToLocalPrint, "9100", 0);
		tap(R.id.custom11, R.id.buttonTotal, R.id.buttonPrint);
		assertEquals(1, copies(new String(Files.readAllBytes(htmlTicket().toPath()), "UTF-8")));
	}
}

/*
 * Mails the last ticket in the three modes of the settings. The default intent mode hands the HTML
 * ticket to another app, while the SMTP and Gmail modes send it to a local GreenMail server.
 * GMailSender copies every mail.* system property into its session, so the tests point it at that
 * server by setting those properties and clear them afterwards.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Mail of the last ticket: intent mode, SMTP and Gmail modes against a local GreenMail server. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest extends CaisseTestBase {
	private GreenMail server;

	/**
	 * The properties are cleared because GMailSender would otherwise pick them up in the next test
	 * and send to a server that is gone.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.smtps.host");
		System.clearProperty("mail.smtps.port");
		System.clearProperty("mail.smtps.ssl.trust");
	}

	private void startServer(String protocol) {
		// Port 0 with dynamicPort lets GreenMail choose a free port, which the tests read back
		// from the server.
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", protocol).dynamicPort());
		server.start();
	}

	private void sellAndMail() {
		tap(R.id.custom11, R.id.buttonTotal, R.id.buttonMail);
	}

	/**
	 * Opens the mail settings from maintenance, picks the mode, fills its two fields and confirms.
	 */
	private void mailSettings(int modeButton, int field1, String value1, int field2, String value2) {
		openMaintenance();
		clickInDialog(R.id.buttonEmailManager);
		clickInDialog(modeButton);
		type(field1, value1);
		type(field2, value2);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private void sendTo(String address) {
		type(R.id.email_dest_value, address);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void intentModeHandsTheHtmlTicketToTheMailApp() {
		// With no mail settings saved, the activity starts in intent mode and sends an ACTION_SEND
		// intent whose stream is the ticket file.
		cafeAndCroissant();
		start();
		sellAndMail();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri ticket = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(ticket.getPath().endsWith("com.zalrivia.caisse/work/ticket.txt.html"));
		assertTrue(new File(ticket.getPath()).isFile());
	}

	@Test
	public void smtpModeSendsTheTicketToTheAddressTyped() throws Exception {
		startServer("smtp");
		// Replaces the default port 25 that GMailSender sets for plain SMTP.
		System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
		cafeAndCroissant();
		start();
		mailSettings(R.id.buttonToSMTP, R.id.smtp_server_value, "127.0.0.1", R.id.smtp_sender_value, "caisse@zalrivia.test");
		// Saving the settings shows a message asking for a restart.
		assertEquals(activity.getString(R.string.restart_needed), text(shadowOf(alert()).getView()));
		CaissePrefs prefs = new CaissePrefs(activity);
		// Choosing SMTP turns both intent mode and Gmail mode off.
		assertEquals("127.0.0.1 caisse@zalrivia.test false false", prefs.getSmtpServer() + " " + prefs.getSmtpSender()
				+ " " + prefs.getMailIntentMode() + " " + prefs.getGmailMode());

		sellAndMail();
		// An empty address and a malformed one are each refused with a chime, so two alarms
		// follow.
		sendTo("");
		sendTo("pas une adresse");
		assertEquals(2, alarms());
		sendTo("client@exemple.test");
		// Sending happens on its own thread, so the test waits until the email_sent toast is the
		// latest one.
		assertEquals(activity.getString(R.string.email_sent), toast(R.string.email_sent));
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("client@exemple.test", received[0].getAllRecipients()[0].toString());
		// Part 0 is the text body and part 1 the first attachment, in the order GMailSender adds
		// them.
		BodyPart attached = ((MimeMultipart) received[0].getContent()).getBodyPart(1);
		assertEquals("ticket.html", attached.getFileName());
		assertTrue(new String(attached.getInputStream().readAllBytes(), "UTF-8").contains("Caf&eacute;"));

		// With the server stopped, a second send of the same ticket fails, shows email_problem and
		// adds a third chime.
		server.stop();
		server = null;
		tap(R.id.buttonMail);
		sendTo("client@exemple.test");
		assertEquals(activity.getString(R.string.email_problem), toast(R.string.email_problem));
		assertEquals(3, alarms());
	}

	@Test
	public void gmailModeSignsInWithTheSendersAccount() throws Exception {
		startServer("smtps");
		server.setUser("caisse@gmail.test", "caisse@gmail.test", "secret");
		// These override smtp.gmail.com and port 465, and the trust setting lets JavaMail accept
		// GreenMail's certificate.
		System.setProperty("mail.smtps.host", "127.0.0.1");
		System.setProperty("mail.smtps.port", String.valueOf(server.getSmtps().getPort()));
		System.setProperty("mail.smtps.ssl.trust", "*");
		cafeAndCroissant();
		start();
		mailSettings(R.id.buttonToGmail, R.id.gmail_sender_value, "caisse@gmail.test", R.id.gmail_password_value, "secret");
		sellAndMail();
		sendTo("client@exemple.test");
		assertEquals(activity.getString(R.string.email_sent), toast(R.string.email_sent));
		// The sender is the Gmail account typed in the settings, which is also the account used to
		// sign in.
		assertEquals("caisse@gmail.test", server.getReceivedMessages()[0].getFrom()[0].toString());
	}
}

package com.zalrivia.caisse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with its attachments through JavaMail. In Gmail mode it signs in to Gmail's SMTP
 * server over SSL (port 465) with the Gmail account of the settings; otherwise it sends through
 * the SMTP server of the settings on port 25, without signing in. JavaMail settings given to the
 * JVM (mail.smtps.host, mail.smtps.port, mail.smtp.port, ...) replace these defaults.
 */
public class GMailSender {
	private CaissePrefs mesPrefs;
	private ArrayList<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

	public GMailSender(Context context) {
		mesPrefs = new CaissePrefs(context);
	}

	public void addAttachment(String file, String description,
			String attachmentName) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(file)));
		part.setFileName(attachmentName);
		part.setDescription(description);
		attachments.add(part);
	}

	/**
	 * recipients is one address or several separated by commas.
	 */
	public void sendMail(String subject, String body, String recipients)
			throws Exception {
		Boolean gmailMode = mesPrefs.getGmailMode();
		String protocol = gmailMode ? "smtps" : "smtp";
		String sender = gmailMode ? mesPrefs.getGmailSender() : mesPrefs
				.getSmtpSender();

		Properties props = new Properties();
		props.setProperty("mail.smtps.host", "smtp.gmail.com");
		props.setProperty("mail.smtps.port", "465");
		props.setProperty("mail.smtps.auth", "true");
		props.setProperty("mail.smtp.port", "25");
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mail.")) {
				props.setProperty(name, System.getProperty(name));
			}
		}
		props.setProperty("mail.smtp.host", mesPrefs.getSmtpServer());

		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(recipients));
		message.setSubject(subject);

		Multipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		content.addBodyPart(text);
		for (MimeBodyPart part : attachments) {
			content.addBodyPart(part);
		}
		message.setContent(content);

		Transport transport = session.getTransport(protocol);
		if (gmailMode) {
			transport.connect(mesPrefs.getGmailSender(),
					mesPrefs.getGmailPasswd());
		} else {
			transport.connect();
		}
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}

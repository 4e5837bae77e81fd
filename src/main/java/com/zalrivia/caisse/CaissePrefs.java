/*
 * Keeps the printing, mail, scan-loop and access-code settings in memory, backed by the private
 * SharedPreferences file named in CaisseCommon. The constructor loads every key once. Each setter
 * updates its cached field and commits that single key at once, so no separate save step exists.
 * exportPrefsToCsv writes the cached values as key,"value" records. importPrefsFromCsv reads such
 * records back through the same setters, so each imported value is persisted as soon as its record
 * is parsed. Getters return the cache, except that local printing reads as off below KitKat.
 */
package com.zalrivia.caisse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class CaissePrefs {
	/**
	 * Opened in the constructor and used by every setter to write its key back.
	 */
	private SharedPreferences settings = null;

	private Boolean cloudPrintMode;
	private Boolean localPrintMode;
	private String printerAdress;
	private Integer printerPortNumber;
	private Integer printForceNumber;
	private Boolean mailIntentMode;
	private Boolean gmailMode;
	private Boolean loopOnScan;
	private String gmailSender;
	private String gmailPasswd;
	private String smtpServer;
	private String smtpSender;
	private String adminCode;
	private String maintenanceCode;
	private String headerPrintTicket;
	private String footerPrintTicket;

	/**
	 * Reads each key from the private preferences file into its field. The Context is needed only
	 * here, to open that file; later calls work on the cache and the stored editor.
	 */
	public CaissePrefs (Context monContexte) {
		// Restore preferences
		settings = monContexte.getSharedPreferences(CaisseCommon.PREFS_NAME,
				Context.MODE_PRIVATE);

		// Each default applies only when the key has never been
		// stored, so a fresh install starts with cloud printing on and both codes at "0000".
		cloudPrintMode = settings.getBoolean("cloudPrintMode", true);
		localPrintMode = settings.getBoolean("localPrintMode", false);
		printerAdress = settings.getString("printerAdress", "");
		// Port 9100 is used until another port has been stored.
		printerPortNumber = settings.getInt("printerPortNumber", 9100);
		printForceNumber = settings.getInt("printForceNumber", 0);
		mailIntentMode = settings.getBoolean("mailIntentMode", true);
		gmailMode = settings.getBoolean("gmailMode", false);
		loopOnScan = settings.getBoolean("loopOnScan", false);
		gmailSender = settings.getString("gmailSender", "");
		gmailPasswd = settings.getString("gmailPasswd", "");
		smtpServer = settings.getString("smtpServer", "");
		smtpSender = settings.getString("smtpSender", "");
		adminCode = settings.getString("adminCode", "0000");
		maintenanceCode = settings.getString("maintenanceCode", "0000");
		headerPrintTicket = settings.getString("headerPrintTicket", "");
		footerPrintTicket = settings.getString("footerPrintTicket", "");
	}

	/**
	 * 
	 * @param nomFichierCsv
	 *            a fichier csv a generer
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportPrefsToCsv(String nomFichierCsv) throws IOException {
		// Any existing file is logged with its size and deleted, so the export always starts from
		// an empty file rather than appending.
		File fichierCsv = new File(nomFichierCsv);
		// Si le fichier existe
		if (fichierCsv.exists()) {

			Log.d("AndroCash", "Le fichier 2CSV existe et fait "
					+ fichierCsv.length() + " caractères");
			fichierCsv.delete();
		}

		// FileOutputStream throws FileNotFoundException if the path cannot be opened for writing;
		// nothing has been written at that point.
		OutputStream outFile = new FileOutputStream(fichierCsv);

		BufferedOutputStream outFileBuffered = new BufferedOutputStream(outFile);
		// Each setting becomes one record: the key, a comma, then the value in double quotes, for
		// example printerPortNumber,"9100". Boolean and Integer toString give exactly the text
		// that importPrefsFromCsv parses back. A value holding a newline spans several physical
		// lines, which the importer joins again.
		outFileBuffered.write(("cloudPrintMode,\""
				+ cloudPrintMode.toString() + "\"\n").getBytes());
		outFileBuffered.write(("localPrintMode,\""
				+ localPrintMode.toString() + "\"\n").getBytes());
		outFileBuffered.write(("printerAdress,\"" + printerAdress + "\"\n")
				.getBytes());
		outFileBuffered.write(("printerPortNumber,\""
				+ printerPortNumber.toString() + "\"\n").getBytes());
		outFileBuffered.write(("printForceNumber,\""
				+ printForceNumber.toString() + "\"\n").getBytes());
		outFileBuffered.write(("mailIntentMode,\""
				+ mailIntentMode.toString() + "\"\n").getBytes());
		outFileBuffered.write(("gmailMode," + "\"" + gmailMode.toString()
				+ "\"" + "\n").getBytes());
		outFileBuffered.write(("loopOnScan," + "\"" + loopOnScan.toString()
				+ "\"" + "\n").getBytes());
		outFileBuffered.write(("gmailSender," + "\"" + gmailSender + "\""
				+ "\n").getBytes());
		outFileBuffered.write(("gmailPasswd," + "\"" + gmailPasswd + "\""
				+ "\n").getBytes());
		outFileBuffered
				.write(("smtpServer," + "\"" + smtpServer + "\"" + "\n")
						.getBytes());
		outFileBuffered
				.write(("smtpSender," + "\"" + smtpSender + "\"" + "\n")
						.getBytes());
		outFileBuffered.write(("adminCode," + "\"" + adminCode + "\"" + "\n")
				.getBytes());
		outFileBuffered.write(("maintenanceCode," + "\"" + maintenanceCode
				+ "\"" + "\n").getBytes());
		outFileBuffered
				.write(("headerPrintTicket," + "\"" + headerPrintTicket + "\""
						+ "\n").getBytes());
		outFileBuffered
				.write(("footerPrintTicket," + "\"" + footerPrintTicket + "\""
						+ "\n").getBytes());

		// Closing flushes the buffer; without it the last records could stay unwritten. Record
		// order does not matter to the import, which matches each record by its key.
		outFileBuffered.close();
	}

	/**
	 * 
	 * @param nomFichierCsv
	 *            fichier prefs csv a importer
	 * @return Nombre de preference ou Integer = 0 si pb de format ou autre
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public Integer importPrefsFromCsv(String nomFichierCsv) throws IOException {

		// Number of records applied, which is the method's result. An unknown key or a bad value
		// is logged and not counted.
		int nbLines = 0;

		// Physical lines gathered so far for the current record. While this is above zero, the
		// next line is appended after a newline.
		int lignesDeLaLigne = 0;
		File fichierCsv = new File(nomFichierCsv);

		// FileInputStream throws FileNotFoundException when the file is missing, before any
		// setting changes.
		BufferedReader csvFile = new BufferedReader(new InputStreamReader(
				new FileInputStream(fichierCsv)));
		String ligneEnCours;
		// Une valeur peut s'etendre sur plusieurs lignes physiques
		String uneLigneCsv = "";
		while ((ligneEnCours = csvFile.readLine()) != null) {
			// Only lengths are logged: a line may hold the mail password or an access code.
			Log.d("AndroCash", "ligneEnCours : " + ligneEnCours.length() + " char");

			if (lignesDeLaLigne > 0)
				uneLigneCsv += "\n"; // on remet le CR de la ligne precedente
			uneLigneCsv += ligneEnCours;
			lignesDeLaLigne++;

			Log.d("AndroCash", "uneLigneCsv : " + uneLigneCsv.length() + " char");

			// Si la ligne se termine par un guillemet double...
			if (ligneEnCours.endsWith("\"")) {

				// A record ends at a physical line ending in a double quote. Example: a header
				// exported as headerPrintTicket,"Shop followed by a line Open daily" is joined
				// into headerPrintTicket,"Shop\nOpen daily" and parsed here.
				lignesDeLaLigne = 0;
				// All quotes are removed before splitting on commas, so a record passes only with
				// exactly two fields. Because split drops trailing empty strings, an empty value
				// such as smtpServer,"" leaves one part and goes to the error branch, keeping the
				// stored value. A value holding a comma gives three or more parts and is rejected
				// the same way.
				String[] lineParts = uneLigneCsv.replaceAll("\"", "").split(",");

				Log.d("AndroCash", "NEW lineParts.length : " + lineParts.length);
				if (lineParts.length == 2) {

					Log.d("AndroCash", "lineParts[0] : >" + lineParts[0]
							+ "< => " + lineParts[0].length() + " char");
					Log.d("AndroCash", "lineParts[1] : " + lineParts[1].length() + " char");

					// Boolean keys accept true or false in any letter case. Any other text is
					// logged and not counted, and the stored value stays as it was.
					if (lineParts[0].contentEquals("cloudPrintMode")) {
						if (lineParts[1].equalsIgnoreCase("true")) {
							setCloudPrintMode(true);
							nbLines++;
						} else if (lineParts[1].equalsIgnoreCase("false")) {
							setCloudPrintMode(false);
							nbLines++;
						} else {
							Log.e("AndroCash",
									"Analyse prefs csv, ligne incorrecte : "
											+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("localPrintMode")) {
						if (lineParts[1].equalsIgnoreCase("true")) {
							setLocalPrintMode(true);
							nbLines++;
						} else if (lineParts[1].equalsIgnoreCase("false")) {
							setLocalPrintMode(false);
							nbLines++;
						} else {
							Log.e("AndroCash",
									"Analyse prefs csv, ligne incorrecte : "
											+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("printerAdress")) {
						// Text keys take the value as it stands, with its quotes already removed,
						// and commit it at once through the setter.
						setPrinterAdress(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("printerPortNumber")) {
						// A non-numeric value is rejected like a wrong true/false value.
						try {
							// Integer.parseInt accepts an optional sign, so a negative number is
							// stored without any range check here.
							setPrinterPortNumber(Integer.parseInt(lineParts[1]));
							nbLines++;
						} catch (NumberFormatException e) {
							Log.e("AndroCash", "Analyse prefs csv, ligne incorrecte : "
									+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("printForceNumber")) {
						try {
							setPrintForceNumber(Integer.parseInt(lineParts[1]));
							nbLines++;
						} catch (NumberFormatException e) {
							Log.e("AndroCash", "Analyse prefs csv, ligne incorrecte : "
									+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("mailIntentMode")) {
						if (lineParts[1].equalsIgnoreCase("true")) {
							setMailIntentMode(true);
							nbLines++;
						} else if (lineParts[1].equalsIgnoreCase("false")) {
							setMailIntentMode(false);
							nbLines++;
						} else {
							Log.e("AndroCash",
									"Analyse prefs csv, ligne incorrecte : "
											+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("gmailMode")) {
						if (lineParts[1].equalsIgnoreCase("true")) {
							setGmailMode(true);
							nbLines++;
						} else if (lineParts[1].equalsIgnoreCase("false")) {
							setGmailMode(false);
							nbLines++;
						} else {
							Log.e("AndroCash",
									"Analyse prefs csv, ligne incorrecte : "
											+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("loopOnScan")) {
						if (lineParts[1].equalsIgnoreCase("true")) {
							setLoopOnScan(true);
							nbLines++;
						} else if (lineParts[1].equalsIgnoreCase("false")) {
							setLoopOnScan(false);
							nbLines++;
						} else {
							Log.e("AndroCash",
									"Analyse prefs csv, ligne incorrecte : "
											+ uneLigneCsv);
						}
					} else if (lineParts[0].contentEquals("gmailSender")) {
						setGmailSender(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("gmailPasswd")) {
						setGmailPasswd(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("smtpServer")) {
						setSmtpServer(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("smtpSender")) {
						setSmtpSender(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("adminCode")) {
						setAdminCode(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("maintenanceCode")) {
						Log.d("AndroCash", "Demande de passer maintenanceCode");
						setMaintenanceCode(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("headerPrintTicket")) {
						Log.d("AndroCash",
								"Demande de passer headerPrintTicket à "
										+ lineParts[1]);
						setHeaderPrintTicket(lineParts[1]);
						nbLines++;
					} else if (lineParts[0].contentEquals("footerPrintTicket")) {
						Log.d("AndroCash",
								"Demande de passer footerPrintTicket à "
										+ lineParts[1]);
						setFooterPrintTicket(lineParts[1]);
						nbLines++;
					} else {

						// An unknown key is only logged, so a file with extra keys still imports
						// every key that is recognised.
						Log.e("AndroCash", lineParts[0] + " non reconnu");
					}

				} else {
					Log.e("AndroCash", "Analyse prefs csv, ligne incorrecte : "
							+ lineParts[0]);
				}

				// Reset only after a complete record. Lines after the last closing quote stay in
				// the buffer and are never parsed when the file ends.
				uneLigneCsv = "";
			}
		}

		csvFile.close();
		// 0 means no record was applied. Every setter called before this point has already
		// committed its value to the preferences file.
		return nbLines;

	}

	/**
	 * @return the cloudPrintMode
	 */
	public Boolean getCloudPrintMode() {
		return cloudPrintMode;
	}

	/**
	 * @return the localPrintMode
	 */
	public Boolean getLocalPrintMode() {

		// Below KitKat this reads as off whatever is stored, so callers need no version check of
		// their own.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return false;
		} else {
			return localPrintMode;
		}
	}

	/**
	 * @return the printerAdress
	 */
	public String getPrinterAdress() {
		return printerAdress;
	}

	/**
	 * @return the printerPortNumber
	 */
	public Integer getPrinterPortNumber() {
		return printerPortNumber;
	}

	/**
	 * @return the printForceNumber
	 */
	public Integer getPrintForceNumber() {
		return printForceNumber;
	}

	/**
	 * @return the mailIntentMode
	 */
	public Boolean getMailIntentMode() {
		return mailIntentMode;
	}

	/**
	 * @return the gmailMode
	 */
	public Boolean getGmailMode() {
		return gmailMode;
	}

	/**
	 * @return the loopOnScan
	 */
	public Boolean getLoopOnScan() {
		return loopOnScan;
	}

	/**
	 * @return the gmailSender
	 */
	public String getGmailSender() {
		return gmailSender;
	}

	/**
	 * @return the gmailPasswd
	 */
	public String getGmailPasswd() {
		return gmailPasswd;
	}

	/**
	 * @return the smtpServer
	 */
	public String getSmtpServer() {
		return smtpServer;
	}

	/**
	 * @return the smtpSender
	 */
	public String getSmtpSender() {
		return smtpSender;
	}

	/**
	 * @return the adminCode
	 */
	public String getAdminCode() {
		return adminCode;
	}

	/**
	 * @return the maintenanceCode
	 */
	public String getMaintenanceCode() {
		return maintenanceCode;
	}

	/**
	 * @return the headerPrintTicket
	 */
	public String getHeaderPrintTicket() {
		return headerPrintTicket;
	}

	/**
	 * @return the footerPrintTicket
	 */
	public String getFooterPrintTicket() {
		return footerPrintTicket;
	}

	/**
	 * @param cloudPrintMode
	 *            the cloudPrintMode to set
	 */
	public void setCloudPrintMode(Boolean cloudPrintMode) {
		this.cloudPrintMode = cloudPrintMode;

		// commit writes the change synchronously on the calling thread. Its boolean success result
		// is ignored.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("cloudPrintMode", cloudPrintMode);
		editor.commit();
	}

	/**
	 * @param localPrintMode
	 *            the localPrintMode to set
	 */
	public void setLocalPrintMode(Boolean localPrintMode) {
		this.localPrintMode = localPrintMode;

		// Below KitKat the cached field is forced off, matching what getLocalPrintMode reports on
		// those versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.localPrintMode = false;
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("localPrintMode", localPrintMode);
		editor.commit();
	}

	/**
	 * @param printerAdress
	 *            the printerAdress to set
	 */
	public void setPrinterAdress(String printerAdress) {
		this.printerAdress = printerAdress;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("printerAdress", printerAdress);
		editor.commit();
	}

	/**
	 * @param printerPortNumber
	 *            the printerPortNumber to set
	 */
	public void setPrinterPortNumber(int printerPortNumber) {
		// The int argument is boxed into the Integer field. putInt stores the same value under the
		// key that the constructor reads.
		this.printerPortNumber = printerPortNumber;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("printerPortNumber", printerPortNumber);
		editor.commit();
	}

	/**
	 * @param printForceNumber
	 *            the printForceNumber to set
	 */
	public void setPrintForceNumber(int printForceNumber) {
		this.printForceNumber = printForceNumber;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("printForceNumber", printForceNumber);
		editor.commit();
	}

	/**
	 * @param mailIntentMode
	 *            the mailIntentMode to set
	 */
	public void setMailIntentMode(Boolean mailIntentMode) {
		this.mailIntentMode = mailIntentMode;

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("mailIntentMode", mailIntentMode);
		editor.commit();
	}

	/**
	 * @param gmailMode
	 *            the gmailMode to set
	 */
	public void setGmailMode(Boolean gmailMode) {
		this.gmailMode = gmailMode;

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gmailMode", gmailMode);
		editor.commit();
	}

	/**
	 * @param loopOnScan
	 *            the loopOnScan to set
	 */
	public void setLoopOnScan(Boolean loopOnScan) {
		this.loopOnScan = loopOnScan;

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("loopOnScan", loopOnScan);
		editor.commit();
	}

	/**
	 * @param gmailSender
	 *            the gmailSender to set
	 */
	public void setGmailSender(String gmailSender) {

		this.gmailSender = gmailSender;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gmailSender", gmailSender);
		editor.commit();
	}

	/**
	 * @param gmailPasswd
	 *            the gmailPasswd to set
	 */
	public void setGmailPasswd(String gmailPasswd) {

		this.gmailPasswd = gmailPasswd;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gmailPasswd", gmailPasswd);
		editor.commit();
	}

	/**
	 * @param smtpServer
	 *            the smtpServer to set
	 */
	public void setSmtpServer(String smtpServer) {

		this.smtpServer = smtpServer;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("smtpServer", smtpServer);
		editor.commit();
	}

	/**
	 * @param smtpSender
	 *            the smtpSender to set
	 */
	public void setSmtpSender(String smtpSender) {

		this.smtpSender = smtpSender;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("smtpSender", smtpSender);
		editor.commit();
	}

	/**
	 * @param adminCode
	 *            the adminCode to set
	 */
	public void setAdminCode(String adminCode) {

		this.adminCode = adminCode;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("adminCode", adminCode);
		editor.commit();
	}

	/**
	 * @param maintenanceCode
	 *            the maintenanceCode to set
	 */
	public void setMaintenanceCode(String maintenanceCode) {

		this.maintenanceCode = maintenanceCode;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("maintenanceCode", maintenanceCode);
		editor.commit();
	}

	/**
	 * @param headerPrintTicket
	 *            the headerPrintTicket to set
	 */
	public void setHeaderPrintTicket(String headerPrintTicket) {

		// The header text may hold newlines. exportPrefsToCsv then writes it as a record spanning
		// several lines, which importPrefsFromCsv joins back with newline characters.
		this.headerPrintTicket = headerPrintTicket;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("headerPrintTicket", headerPrintTicket);
		editor.commit();
	}

	/**
	 * @param footerPrintTicket
	 *            the footerPrintTicket to set
	 */
	public void setFooterPrintTicket(String footerPrintTicket) {

		// Like the header, the footer may span several physical lines in an exported file. The
		// import restores it with its newlines in place.
		this.footerPrintTicket = footerPrintTicket;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("footerPrintTicket", footerPrintTicket);
		editor.commit();
	}

}

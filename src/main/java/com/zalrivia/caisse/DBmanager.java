/*
 * Owns the cash register's SQLite file: the one shared instance creates or upgrades the schema,
 * opens the database, then restores the ticket counter and the device identity from shared
 * preferences. Sale lines enter the control-tape table bandeDeControle through addOneItem and
 * voidOneItem; doSumTicket reads one ticket's lines back to write subtotal or closing total rows,
 * and computeXorZ sums every ticket since the last Z total into X or Z report rows. The counter
 * numTicketEnCours is shared by these writers, and each closing step moves it on through
 * incNumTicketEnCours. Tables can be dumped to and reloaded from comma-separated files, which
 * loadDemoData uses after wiping the base. clearAllData closes and replaces the database handle,
 * so a caller must not keep a handle taken earlier from getMaBase.
 */
package com.zalrivia.caisse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One process-wide instance, built by getInstance, holds the open database, the preferences and
 * the ticket counters; every public method works on that shared state.
 */
public class DBmanager {
	/**
	 * Set once by the first getInstance call and never reset, so the context passed to that first
	 * call is kept for the life of the process.
	 */
	private static DBmanager uniqueInstance = null;
	/**
	 * File name of the database inside repertoireBase; nomCompletBase joins the two.
	 */
	private static final String MABASE = "AndroCashDB";
	/**
	 * Marker file kept in the database directory whose modification time records the first run, so
	 * the date can be recovered if the preferences are lost while the directory survives.
	 */
	private static final String FICFIRST = "ZXingParam";
	/**
	 * Written to the preference "VersionBase" after a create or an upgrade; raising it needs a
	 * matching "versionBase < N" step in creeOuUpdateBase and the same schema in its from-scratch
	 * branch.
	 */
	private static final int VERSION_BASE = 11;
	private static final long NB_JOURS_FULL_IN_MS = 2592000000L; // 30 jours en ms
	/**
	 * Size of the per-rate arrays in doSumTicket and computeXorZ, which are indexed by codetva, so
	 * every codetva stored on a sale line must lie between 0 and 9 or the array access throws.
	 */
	private static final int MAXTVA = 10;
	/**
	 * Ticket number that new sale lines and report rows should use; its value is also stored in
	 * the preference "numTicketEnCours" so it survives restarts.
	 */
	private int numTicketEnCours;
	/**
	 * The number just before numTicketEnCours, as worked out by the latest incNumTicketEnCours
	 * call.
	 */
	private int numTicketPrecedent;

	/**
	 * Handle used by every query; opened read-write by the constructor, closed and reopened by
	 * clearAllData, and also opened and closed inside creeOuUpdateBase during an upgrade.
	 */
	private SQLiteDatabase maBase = null;
	private String repertoireBase = "";
	private String nomCompletBase = "";
	private Context monContexte = null;
	private SharedPreferences settings = null;
	/**
	 * Identifier stored under the preference "idUnique"; "firstAccess" is only the marker meaning
	 * none has been stored yet.
	 */
	private String monIdUnique = "";
	/**
	 * Milliseconds since the epoch, taken from the preferences, from FICFIRST's modification time,
	 * or from the clock on a real first run.
	 */
	private long datePremiereExecution = 0;

	/**
	 * The REF_ constants are the values of bandeDeControle.typeline: STD and VOID are sale lines,
	 * the others are total, payment, report and marker rows that the summing methods skip.
	 */
	public static final String REF_TOTVA = "TOTVA";
	public static final String REF_TOT = "TOT";
	public static final String REF_ST = "ST";
	public static final String REF_TVA = "TVA";
	public static final String REF_GET = "GET";
	public static final String REF_BACK = "BACK";
	public static final String REF_CUT = "CUT";
	public static final String REF_VOID = "VOID";
	public static final String REF_PWR_ON = "PWRON";
	public static final String REF_START_X = "STARTX";
	public static final String REF_START_Z = "STARTZ";
	public static final String REF_START_STD = "STARTSTD";
	public static final String REF_ART_X = "ARX";
	public static final String REF_ART_Z = "ARZ";
	public static final String REF_TVA_X = "TVX";
	public static final String REF_TVA_Z = "TVZ";
	public static final String REF_TOTVA_X = "TOTVX";
	public static final String REF_TOTVA_Z = "TOTVZ";
	public static final String REF_COP_X = "COPX";
	public static final String REF_COP_Z = "COPZ";
	public static final String REF_TOT_X = "TOX";
	public static final String REF_TOT_Z = "TOZ";
	public static final String REF_STD = "STD";
	public static final String REF_HEAD = "HEAD";
	public static final String REF_FOOT = "FOOT";

	/**
	 * Synchronized so two threads cannot both see null and build two instances with two open
	 * handles on the same file.
	 */
	public static synchronized DBmanager getInstance(Context ctx) {

		if (uniqueInstance == null) {
			uniqueInstance = new DBmanager(ctx);
		}

		return uniqueInstance;
	}

	/**
	 * The steps run in a fixed order: path, schema create or upgrade, open, preferences, ticket
	 * counter, identity, first-run date; the counter step queries the database, so it must come
	 * after the open.
	 */
	private DBmanager(Context ctx) {
		this.monContexte = ctx;

		// External storage is used when mounted, so the base lives at
		// "<external>/<package>/db/AndroCashDB"; otherwise it goes under the app's own data
		// directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			repertoireBase = Environment.getExternalStorageDirectory() + "/" + ctx.getPackageName() + "/db";
		} else {
			repertoireBase = "/data/data/" + ctx.getPackageName() + "/db";
		}
		nomCompletBase = repertoireBase + "/" + MABASE;
		Log.d("AndroCash", "nomCompletBase : " + nomCompletBase);

		// Builds or upgrades the file and closes its own handles before the read-write open below,
		// which needs the file to exist already.
		this.creeOuUpdateBase();

		// OPEN_READWRITE does not create the file.
		maBase = SQLiteDatabase.openDatabase(this.nomCompletBase, null, SQLiteDatabase.OPEN_READWRITE);

		// Mode 0 is MODE_PRIVATE; this must be assigned before incNumTicketEnCours, which reads
		// and writes this field.
		settings = monContexte.getSharedPreferences("AndroCashPrefsFile", 0);
		// Called on every construction, so each process start uses up one ticket number even if no
		// sale follows.
		this.incNumTicketEnCours();
		monIdUnique = settings.getString("idUnique", "firstAccess");
		// Only a first run, or cleared preferences, computes the identifier; afterwards the stored
		// one is reused so it stays stable across restarts.
		if (monIdUnique.contentEquals("firstAccess")) {
			monIdUnique = this.createIdUnique();
			Log.d("AndroCash", "Premier lancement, invocation de createIdUnique, retour : " + monIdUnique);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("idUnique", monIdUnique);
			editor.commit();
		} else {
			Log.d("AndroCash", "On avait déjà\u00a0 un IdUnique : " + monIdUnique);
		}

		// A stored value of 0 means no first-run date yet; any other value is kept as is.
		datePremiereExecution = settings.getLong("datePremiereExecution", 0);

		if (datePremiereExecution == 0) {
			datePremiereExecution = System.currentTimeMillis();
			File leFirstFichier = new File(repertoireBase + "/" + FICFIRST);
			// If the marker already exists the preferences were cleared but the directory was not,
			// so its older modification time replaces the clock value.
			if (leFirstFichier.exists()) {
				datePremiereExecution = leFirstFichier.lastModified();
				Log.d("AndroCash", "Fausse première exécution !");
			} else {
				try {
					// Creating the marker may fail, for example when the directory is not
					// writable; the date is still stored in the preferences below.
					leFirstFichier.createNewFile();
					leFirstFichier.setLastModified(datePremiereExecution);
				} catch (IOException e) {
					Log.d("AndroCash", "Impossible de créer FICFIRST ?");
				}
			}
			Log.d("AndroCash", "Premier lancement, enregistrement de la date");

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("datePremiereExecution", datePremiereExecution);
			editor.commit();
		}

	}

	/**
	 * Moves the counter on by one and persists it. The last used number is the larger of the
	 * stored preference and the highest NumTicket on the tape: with preference 41 and tape maximum
	 * 45, numTicketPrecedent becomes 45 and numTicketEnCours 46; with preference 50 and maximum 45
	 * the result is 50 and 51.
	 */
	private void incNumTicketEnCours() {
		Integer lastNumTicketUsed = this.getLastNumTicketUsed();

		numTicketPrecedent = settings.getInt("numTicketEnCours", 0);

		// The tape wins when it is ahead of the preference, which happens if the preference was
		// lost or not written after rows were added.
		if (numTicketPrecedent < lastNumTicketUsed) {
			Log.w("AndroCash", "PB dans incNumTicketEnCours : numTicketPrecedent = " + numTicketPrecedent
					+ " mais lastNumTicketUsed = " + lastNumTicketUsed);
			numTicketPrecedent = lastNumTicketUsed;
		}

		numTicketEnCours = numTicketPrecedent + 1;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("numTicketEnCours", numTicketEnCours);
		editor.commit();
	}

	/**
	 * Returns the highest NumTicket in bandeDeControle, or 0 for an empty table.
	 */
	private Integer getLastNumTicketUsed() {
		Integer lastNumTicket = 0;

		// Sorting descending and reading only the first row gives the maximum.
		String queryGetLastNumTicket = "SELECT NumTicket FROM bandeDeControle ORDER BY NumTicket DESC;";
		Cursor curseurGetLastNumTicket = maBase.rawQuery(queryGetLastNumTicket, null);

		if (curseurGetLastNumTicket.moveToFirst() == false) {
			lastNumTicket = 0;
		} else {
			lastNumTicket = curseurGetLastNumTicket.getInt(curseurGetLastNumTicket
					.getColumnIndex("NumTicket"));
		}
		curseurGetLastNumTicket.close();
		return lastNumTicket;
	}

	/**
	 * Brings the file up to VERSION_BASE. An existing file with a stored version above 0 is
	 * upgraded step by step and the method returns; a missing file, or one with stored version 0,
	 * is (re)built from scratch. Both branches record VERSION_BASE in the preferences.
	 */
	private void creeOuUpdateBase() {

		File leFichier = new File(nomCompletBase);

		// A local copy of the preferences, since the settings field is not assigned yet when the
		// constructor calls this.
		SharedPreferences settings = monContexte.getSharedPreferences("AndroCashPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// 0 when the preference is absent, which is what happens on a first install or after the
		// preferences were cleared.
		int versionBase = settings.getInt("VersionBase", 0);

		if (leFichier.exists()) {
			Log.d("AndroCash", "La base existe" + nomCompletBase);
			Log.d("AndroCash", "La version de la base est " + versionBase + " pour VERSION_BASE : " + VERSION_BASE);

			// A file with no recorded version is deleted, and control falls through to the full
			// creation below.
			if (versionBase == 0) {
				Log.d("AndroCash", "C'est une version zéro => réinstallation complète => DROP DATABASE !");
				File monFichier = new File(nomCompletBase);
				monFichier.delete();
			} else {
				// Opens into the field; it is closed again before return so the constructor can
				// open it afresh.
				maBase = SQLiteDatabase.openDatabase(nomCompletBase, null, SQLiteDatabase.OPEN_READWRITE);

				// The steps are cumulative and run in ascending order: a base at version 5 runs
				// only the steps for below 6, 7, 9, 10 and 11, each bringing the schema one stage
				// closer to the one created from scratch.
				if (versionBase < 2) {
					Log.d("AndroCash", "La version de la base est inférieure à\u00a0 2");
					maBase.execSQL("DROP TABLE IF EXISTS baseTypePrix;");
					maBase.execSQL("CREATE TABLE IF NOT EXISTS baseTypePrix (refType CHAR(1) PRIMARY KEY NOT NULL, valueType VARCHAR);");

					Log.d("AndroCash", "Table baseTypePrix AV ajout de l'index prix_ref_idx");
					maBase.execSQL("CREATE INDEX prix_ref_idx ON baseTypePrix (refType);");
					Log.d("AndroCash", "Table baseTypePrix AP ajout de l'index prix_ref_idx");

					maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('F', 'fixe');");
					maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('M', 'modifiable');");
					maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('O', 'obligatoire');");

					Log.d("AndroCash", "Table baseTypePrix remplie");

					maBase.execSQL("ALTER TABLE baseArticles ADD COLUMN typePrix CHAR(1) NOT NULL DEFAULT ('F') REFERENCES baseTypePrix(refType);");
					Log.d("AndroCash", "Table baseArticles modifiée");
				}

				if (versionBase < 3) {
					Log.d("AndroCash", "La version de la base est inférieure à\u00a0 3");
					maBase.execSQL("DROP TABLE IF EXISTS customButton;");
					maBase.execSQL("CREATE TABLE IF NOT EXISTS customButton (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, line INTEGER, col INTEGER, text VARCHAR, refArticle VARCHAR, picture BLOB);");
					Log.d("AndroCash", "Table customButton crée");

				}

				if (versionBase < 4) {
					Log.d("AndroCash", "La version de la base est inférieure à\u00a0 4");
					maBase.execSQL("CREATE INDEX custom_line_col_idx ON customButton (line, col);");
					Log.d("AndroCash", "Table customButton AP ajout index custom_line_col_idx");
					maBase.execSQL("DROP TABLE IF EXISTS pluCodes;");
					maBase.execSQL("CREATE TABLE IF NOT EXISTS pluCodes (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, code INTEGER, refArticle VARCHAR);");
					Log.d("AndroCash", "Table pluCodes crée");
					maBase.execSQL("CREATE INDEX plu_code_idx ON pluCodes (code);");
					Log.d("AndroCash", "Table pluCodes AP ajout index plu_code_idx");
				}

				if (versionBase < 5) {
					// Existing tape rows get typeline STD through the column default, so older
					// sales still count in totals.
					maBase.execSQL("ALTER TABLE bandeDeControle ADD COLUMN typeline VARCHAR DEFAULT '" + REF_STD + "';");
					Log.d("AndroCash", "Table bandeDeControle modifiée");
				}

				if (versionBase < 6) {
					// Row 0 is the "not applicable" rate with taux 0, the same row the fresh
					// schema inserts.
					maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (0, 'n/a', 'TVA non applicable', 0);");
				}

				if (versionBase < 7) {
					maBase.execSQL("ALTER TABLE baseArticles ADD COLUMN barcode VARCHAR;");
					maBase.execSQL("CREATE INDEX article_barcode_idx ON baseArticles (barcode);");
					Log.d("AndroCash", "Table baseArticles AP ajout de l'index article_barcode_idx");
				}

				if (versionBase < 9) {
					maBase.execSQL("ALTER TABLE bandeDeControle ADD COLUMN cancelled BOOLEAN DEFAULT 0;");
					Log.d("AndroCash", "Table bandeDeControle modifiée");
				}

				if (versionBase < 10) {
					// Existing buttons get "Black" as their colour, matching the fallback in
					// gettextColorOfCustomButton.
					maBase.execSQL("ALTER TABLE customButton ADD COLUMN couleurDesc VARCHAR DEFAULT \"Black\";");
					maBase.execSQL("ALTER TABLE customButton ADD COLUMN image VARCHAR;");
					Log.d("AndroCash", "Table customButton modifiée");
				}

				if (versionBase < 11) {
					// The index is dropped first because CREATE INDEX without IF NOT EXISTS fails
					// on a name that is already present.
					maBase.execSQL("DROP INDEX IF EXISTS article_barcode_idx");
					maBase.execSQL("CREATE INDEX article_barcode_idx ON baseArticles (barcode);");
					Log.d("AndroCash", "Table baseArticles AP modification de l'index article_barcode_idx");
				}

				// mettre à jour si version inférieure

				editor.putInt("VersionBase", VERSION_BASE);
				editor.commit();
				// The upgrade handle is closed here; the constructor or clearAllData opens its own
				// right afterwards.
				maBase.close();

				return;
			}
		} // on va faire à partir de zéro

		// Reached when the file is missing or was just deleted because its version was 0.
		Log.d("AndroCash", "La base n'existe pas" + nomCompletBase);

		File leRepertoire = new File(repertoireBase);

		Log.d("AndroCash", "On crée les répertoires pour " + repertoireBase);
		// Creates every missing parent directory; openOrCreateDatabase below cannot create them.
		leRepertoire.mkdirs();

		// The version is stored before the tables exist, so a failure in the statements below
		// still leaves the base marked as current.
		editor.putInt("VersionBase", VERSION_BASE);
		editor.commit();

		// A local handle hiding the field: the fresh base is built and closed here without
		// touching the field.
		SQLiteDatabase maBase = SQLiteDatabase.openOrCreateDatabase(nomCompletBase, null);

		maBase.execSQL("DROP TABLE IF EXISTS baseTypePrix;");
		maBase.execSQL("CREATE TABLE IF NOT EXISTS baseTypePrix (refType CHAR(1) PRIMARY KEY NOT NULL, valueType VARCHAR);");

		Log.d("AndroCash", "Table baseTypePrix AV ajout de l'index prix_ref_idx");
		maBase.execSQL("CREATE INDEX prix_ref_idx ON baseTypePrix (refType);");
		Log.d("AndroCash", "Table baseTypePrix AP ajout de l'index prix_ref_idx");

		maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('F', 'fixe');");
		maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('M', 'modifiable');");
		maBase.execSQL("INSERT INTO baseTypePrix (refType, valueType) VALUES ('O', 'obligatoire');");
		Log.d("AndroCash", "Table baseTypePrix remplie");

		maBase.execSQL("DROP TABLE IF EXISTS baseArticles;");
		// ref is UNIQUE, so two articles cannot share a reference; barcode is not, and addOneItem
		// takes the first article a barcode matches.
		maBase.execSQL("CREATE TABLE IF NOT EXISTS baseArticles (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, ref VARCHAR UNIQUE, barcode VARCHAR, screendesc VARCHAR, printdesc VARCHAR, typePrix CHAR(1) NOT NULL DEFAULT ('F') REFERENCES baseTypePrix(refType), pu INTEGER, tva INTEGER, reduc INTEGER, datecreation INTEGER, datelastmod INTEGER);");
		Log.d("AndroCash", "Table baseArticles AV ajout de l'index article_ref_idx");
		maBase.execSQL("CREATE INDEX article_ref_idx ON baseArticles (ref);");
		Log.d("AndroCash", "Table baseArticles AP ajout de l'index article_ref_idx");

		maBase.execSQL("CREATE INDEX article_barcode_idx ON baseArticles (barcode);");
		Log.d("AndroCash", "Table baseArticles AP ajout de l'index article_barcode_idx");

		maBase.execSQL("DROP TABLE IF EXISTS codesTVA;");
		maBase.execSQL("CREATE TABLE IF NOT EXISTS codesTVA (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, screendesc VARCHAR, printdesc VARCHAR, taux INTEGER);");
		Log.d("AndroCash", "Table codesTVA crée");

		// Rate code 0 carries taux 0 for lines without tax; codes 1 to 4 below fill the other
		// slots that addOneItem looks up by NumUnique.
		maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (0, 'n/a', 'TVA non applicable', 0);");

		// taux is in hundredths of a percent: 2000 is 20%, 550 is 5.5%, which is the scale the tax
		// formula in doSumTicket expects.
		maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (1, '20%', 'Taux normal 20%', 2000);");
		maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (2, '7%', 'Taux réduit 7%', 700);");
		maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (3, '5,5%', 'Taux réduit 5,5%', 550);");
		maBase.execSQL("INSERT INTO codesTVA (NumUnique, screendesc, printdesc, taux) VALUES (4, '2,1%', 'Taux particulier 2,1%', 210);");
		Log.d("AndroCash", "Table codesTVA remplie (valeurs France)");

		maBase.execSQL("DROP TABLE IF EXISTS bandeDeControle;");
		// Each sale or report line copies the article and rate descriptions at the time it is
		// written, so later edits to baseArticles or codesTVA leave old tickets unchanged.
		// datesaisie is filled with SQLite's datetime('now'), a UTC text value.
		maBase.execSQL("CREATE TABLE IF NOT EXISTS bandeDeControle (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, NumTicket INTEGER, ref VARCHAR, typeline VARCHAR DEFAULT '"
				+ REF_STD + "', articlescreendesc VARCHAR, articleprintdesc VARCHAR, pu INTEGER, qte INTEGER, codetva INTEGER, tauxtva INTEGER, tvascreendesc VARCHAR, tvaprintdesc VARCHAR, codereduc INTEGER, tauxreduc INTEGER, reducscreendesc VARCHAR, reducprintdesc VARCHAR, cancelled BOOLEAN DEFAULT 0, datesaisie INTEGER);");
		Log.d("AndroCash", "Table bandeDeControle AV ajout de l'index bande_date_idx");
		// The indexes on datesaisie and ref serve lookups by date or by article reference; the
		// ticket queries filter on NumTicket, which has no index.
		maBase.execSQL("CREATE INDEX bande_date_idx ON bandeDeControle (datesaisie);");
		Log.d("AndroCash", "Table bandeDeControle AV ajout de l'index bande_ref_idx");
		maBase.execSQL("CREATE INDEX bande_ref_idx ON bandeDeControle (ref);");
		Log.d("AndroCash", "Table bandeDeControle AP ajout des index");

		maBase.execSQL("DROP TABLE IF EXISTS customButton;");
		maBase.execSQL("CREATE TABLE IF NOT EXISTS customButton (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, line INTEGER, col INTEGER, text VARCHAR, refArticle VARCHAR, couleurDesc VARCHAR, image VARCHAR);");
		Log.d("AndroCash", "Table customButton crée");
		// Speeds up the line-and-column lookups done by the customButton getters.
		maBase.execSQL("CREATE INDEX custom_line_col_idx ON customButton (line, col);");
		Log.d("AndroCash", "Table customButton AP ajout index custom_line_col_idx");

		maBase.execSQL("DROP TABLE IF EXISTS pluCodes;");
		maBase.execSQL("CREATE TABLE IF NOT EXISTS pluCodes (NumUnique INTEGER PRIMARY KEY ASC AUTOINCREMENT, code INTEGER, refArticle VARCHAR);");
		Log.d("AndroCash", "Table pluCodes crée");
		// Speeds up getRefOfPluCode, which searches by code.
		maBase.execSQL("CREATE INDEX plu_code_idx ON pluCodes (code);");
		Log.d("AndroCash", "Table pluCodes AP ajout index plu_code_idx");

		maBase.close();

	}

	// Export d'une table en CSV (séparateur ,) ; première ligne : noms des colonnes
	public void exportTableToCsv(String tableName, String nomFichierCsv) throws IOException {

		// Wraps the path in a File and hands over to the File version.
		File leFichier = new File(nomFichierCsv);

		this.exportTableToCsv(tableName, leFichier);
	}

	/**
	 * Writes a header of column names, then one line per row. Values are sorted by a type read
	 * from the declared type: text is quoted, real is written from a float, and everything else is
	 * written as the stored text, with null written as 0.
	 */
	public void exportTableToCsv(String tableName, File fichierCsv) throws IOException {

		int i = 0;
		int colName, colType;
		String describeTable, queryExtractData;
		ArrayList<String> colNameList = new ArrayList<String>();
		ArrayList<String> colTypeList = new ArrayList<String>();
		ArrayList<String> colAffinityList = new ArrayList<String>();
		String oneCsvLine = "";

		queryExtractData = "SELECT ";
		oneCsvLine = "";

		describeTable = "PRAGMA table_info(" + tableName + ");";

		Cursor curseurDescribeTable = maBase.rawQuery(describeTable, null);
		colName = curseurDescribeTable.getColumnIndex("name");
		colType = curseurDescribeTable.getColumnIndex("type");
		if (curseurDescribeTable.moveToFirst() == false) {
			curseurDescribeTable.close();
		} else {
			do {
				i++;
				String myName = curseurDescribeTable.getString(colName);
				String myType = curseurDescribeTable.getString(colType);

				colNameList.add(myName);
				colTypeList.add(myType);

				// The first match wins: "INTEGER" gives INTEGER, "CHAR(1)" and "VARCHAR" give
				// TEXT, "BLOB" gives NONE, and "BOOLEAN", which contains none of the tested words,
				// falls to NUMERIC.
				if (myType.toUpperCase().contains("INT"))
					colAffinityList.add("INTEGER");
				else if (myType.toUpperCase().contains("CHAR"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("CLOB"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("TEXT"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("BLOB"))
					colAffinityList.add("NONE");
				else if (myType.toUpperCase().contains("REAL"))
					colAffinityList.add("REAL");
				else if (myType.toUpperCase().contains("FLOAT"))
					colAffinityList.add("REAL");
				else if (myType.toUpperCase().contains("DOUBLE"))
					colAffinityList.add("REAL");
				else
					colAffinityList.add("NUMERIC");

				// The column list and header are built together, so the dump's columns come in the
				// same order as the header names.
				if (i > 1) {
					queryExtractData = queryExtractData + ", ";
					oneCsvLine = oneCsvLine + ",";
				}
				queryExtractData = queryExtractData + myName;
				oneCsvLine = oneCsvLine + myName;
			} while (curseurDescribeTable.moveToNext() != false);
			curseurDescribeTable.close();

			queryExtractData = queryExtractData + " FROM " + tableName + ";";
			oneCsvLine = oneCsvLine + "\n";

			// On remplace le fichier s'il existe déjà
			if (fichierCsv.exists()) {
				Log.d("AndroCash", "Le fichier 2CSV existe et fait " + fichierCsv.length() + " caractères");
				// Deleting first means a shorter dump never leaves bytes from an older, longer
				// file at its end.
				fichierCsv.delete();
			}

			OutputStream outFile = new FileOutputStream(fichierCsv);
			OutputStream outFileBuffered = new BufferedOutputStream(outFile);
			// getBytes() encodes with the platform's default charset, so the reader must decode
			// with the same one.
			outFileBuffered.write(oneCsvLine.getBytes());

			Cursor curseurDumpTable = maBase.rawQuery(queryExtractData, null);

			// An empty table still gives a file with just the header line.
			if (curseurDumpTable.moveToFirst() == false) {
				curseurDumpTable.close();
				outFileBuffered.close();
				return;
			} else {
				do {
					oneCsvLine = "";
					// Columns are read by name through getColumnIndex, so the order matches the
					// header built above.
					for (i = 0; i < colNameList.size(); i++) {
						if (i > 0) {
							oneCsvLine = oneCsvLine + ",";
						}
						if ((colAffinityList.get(i)).contains("TEXT")) {
							String valString;
							valString = curseurDumpTable.getString(curseurDumpTable
									.getColumnIndex(colNameList.get(i)));
							if (valString == null)
								valString = "";
							// A null text value becomes a pair of empty quotes; the value itself
							// is written as is between the quotes.
							oneCsvLine = oneCsvLine + "\"" + valString + "\"";
						} else if ((colAffinityList.get(i)).contains("REAL")) {
							Float valFloat;
							// Read through getFloat, so a REAL value is written with float
							// precision.
							valFloat = curseurDumpTable.getFloat(curseurDumpTable.getColumnIndex(colNameList.get(i)));
							oneCsvLine = oneCsvLine + valFloat.toString();
						} else {
							// Read as stored, since datesaisie holds datetime text under INTEGER. An
							// empty value is still written 0: the app reads it as 0, and the import
							// drops a row whose last fields are empty.
							String valInt;
							valInt = curseurDumpTable.getString(curseurDumpTable.getColumnIndex(colNameList.get(i)));
							if (valInt == null)
								valInt = "0";
							oneCsvLine = oneCsvLine + valInt;
						}
					}

					outFileBuffered.write((oneCsvLine + "\n").getBytes());
				} while (curseurDumpTable.moveToNext() != false);
				curseurDumpTable.close();
				outFileBuffered.close();
			}
		}
	}

	// Ajout si false, remplacement si true
	public Integer importTableFromCsv(String tableName, String nomFichierCsv, Boolean emptyTableBefore)
			throws IOException {

		// Wraps the path in a File and hands over to the File version.
		File leFichier = new File(nomFichierCsv);

		return this.importTableFromCsv(tableName, leFichier, emptyTableBefore);
	}

	/**
	 * Adds rows, or replaces them when emptyTableBefore is true, from a CSV whose header names a
	 * subset of the table's columns. Returns the number of rows inserted. Throws
	 * FileNotFoundException if the file is missing, and IOException if the table has no columns,
	 * the file is empty, a header name is unknown or SQLite refuses a row.
	 */
	@SuppressLint("DefaultLocale")
	// Remplacer uniquement les colonnes existantes dans le fichier CSV
	public Integer importTableFromCsv(String tableName, File fichierCsv, Boolean emptyTableBefore) throws IOException {

		Integer nbInsert = 0;
		String describeTable;
		String uneLigneCsv = "";
		String uneLigneInsert = "";
		String insertIntoStartOfLine = "";
		ArrayList<String> colNameList = new ArrayList<String>();
		ArrayList<String> colTypeList = new ArrayList<String>();
		ArrayList<String> colAffinityList = new ArrayList<String>();
		int colName, colType;

		// The table is described before anything is read, so each header name can be checked
		// against the real column names.
		describeTable = "PRAGMA table_info(" + tableName + ");";

		Cursor curseurDescribeTable = maBase.rawQuery(describeTable, null);
		colName = curseurDescribeTable.getColumnIndex("name");
		colType = curseurDescribeTable.getColumnIndex("type");

		// The cursor is already open here, so it is closed before the throw.
		if (fichierCsv.exists() == false) {
			Log.e("AndroCash", "Le fichier CSV " + fichierCsv.getAbsolutePath() + " n'existe pas");
			curseurDescribeTable.close();
			throw new FileNotFoundException();
		}

		if (curseurDescribeTable.moveToFirst() == false) {
			Log.e("AndroCash", "Aucune colonne dans la table " + tableName);
			curseurDescribeTable.close();
			throw new IOException();
		} else {
			do {

				colNameList.add(curseurDescribeTable.getString(colName));

				String myType = curseurDescribeTable.getString(colType);
				colTypeList.add(myType);

				// Same type test as in exportTableToCsv, so a file written there has its quotes
				// taken off in the same columns when read back here.
				if (myType.toUpperCase().contains("INT"))
					colAffinityList.add("INTEGER");
				else if (myType.toUpperCase().contains("CHAR"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("CLOB"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("TEXT"))
					colAffinityList.add("TEXT");
				else if (myType.toUpperCase().contains("BLOB"))
					colAffinityList.add("NONE");
				else if (myType.toUpperCase().contains("REAL"))
					colAffinityList.add("REAL");
				else if (myType.toUpperCase().contains("FLOAT"))
					colAffinityList.add("REAL");
				else if (myType.toUpperCase().contains("DOUBLE"))
					colAffinityList.add("REAL");
				else
					colAffinityList.add("NUMERIC");

			} while (curseurDescribeTable.moveToNext() != false);
		}
		curseurDescribeTable.close();

		// The file is decoded with the platform's default charset, the same one exportTableToCsv
		// writes with.
		BufferedReader csvFile = new BufferedReader(new InputStreamReader(new FileInputStream(fichierCsv)));

		// Get header line
		uneLigneCsv = csvFile.readLine();
		// An empty file has no header and is refused like an unknown column.
		if (uneLigneCsv == null) {
			csvFile.close();
			throw new IOException();
		}

		insertIntoStartOfLine = "INSERT INTO " + tableName + " (";

		// Header names must match column names exactly, with no spaces or quotes around them; a
		// header "ref,pu" builds "INSERT INTO t (ref, pu) VALUES (".
		String[] colNames = uneLigneCsv.split(",");
		int nbCols = colNames.length;

		// A single unknown name refuses the whole file before any row is touched.
		for (int i = 0; i < nbCols; i++) {
			if (colNameList.contains(colNames[i]) == false) {
				csvFile.close();
				throw new IOException();
			}
			if (i != 0) {
				insertIntoStartOfLine = insertIntoStartOfLine + ", ";
			}
			insertIntoStartOfLine = insertIntoStartOfLine + colNames[i];
		}

		insertIntoStartOfLine = insertIntoStartOfLine + ") VALUES (";

		// The table is emptied only after the header is validated, so a rejected file leaves it
		// unchanged. An empty where clause deletes every row. Emptying and inserting are one
		// transaction: a row that SQLite refuses (a duplicate unique ref, for example) undoes
		// them all, and the failure is passed on as an IOException.
		maBase.beginTransaction();
		try {
			if (emptyTableBefore) {
				// SQLiteDatabase.delete with an empty where clause removes every row, so with
				// emptyTableBefore true the file replaces the table's content.
				maBase.delete(tableName, "", null);
			}

			// Boucle sur les données du CSV
			while ((uneLigneCsv = csvFile.readLine()) != null) {
				// String.split drops trailing empty strings, so "a,b," gives two fields and fails
				// the count test below when three are expected.
				String[] colContent = uneLigneCsv.split(",");
				// A row whose field count differs from the header is skipped and logged, and is
				// not counted in the returned total.
				if (colContent.length == nbCols) {
					uneLigneInsert = insertIntoStartOfLine;
					Object[] valeursLigne = new Object[nbCols];
					for (int i = 0; i < nbCols; i++) {
						if (i != 0) {
							uneLigneInsert = uneLigneInsert + ", ";
						}
						uneLigneInsert = uneLigneInsert + "?";
						// The header position is mapped to the table's column list to find that
						// column's type, because the file may list columns in a different order or
						// only some of them.
						if (colAffinityList.get(colNameList.indexOf(colNames[i])).contains("TEXT")) {
							if ((colContent[i].length() >= 2) && (colContent[i].startsWith("\""))
									&& (colContent[i].endsWith("\""))) {
								// Only one pair of surrounding quotes is taken off; "\"Coffee\""
								// is stored as Coffee, while an unquoted value is stored as
								// written.
								valeursLigne[i] = colContent[i].substring(1, colContent[i].length() - 1);
							} else {
								valeursLigne[i] = colContent[i];
							}
						} else {
							// Non-text values are bound as strings and left to SQLite's column
							// affinity, so "350" is stored in an INTEGER column as a number.
							valeursLigne[i] = colContent[i];
						}
					}
					uneLigneInsert = uneLigneInsert + ");";
					maBase.execSQL(uneLigneInsert, valeursLigne);
					nbInsert = nbInsert + 1;
				} else {
					Log.d("AndroCash", "Ligne CSV #" + uneLigneCsv + "# mal formatée");
				}
			}
			maBase.setTransactionSuccessful();
		} catch (SQLException e) {
			// Wrapping in IOException gives callers one exception type; endTransaction in finally
			// rolls back, since setTransactionSuccessful was not reached.
			throw new IOException(e);
		} finally {
			maBase.endTransaction();
			csvFile.close();
		}

		return nbInsert;
	}

	/**
	 * Builds a UUID from device properties: Android ID, Wi-Fi MAC and build fields form one
	 * string, and the telephony device ID and SIM serial form the other half.
	 */
	private String createIdUnique() {
		String myMacAddress = "NoMAC";
		TelephonyManager tm = (TelephonyManager) monContexte.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) monContexte.getSystemService(Context.WIFI_SERVICE);

		// Test si on est sur émulateur :
		if (Build.MANUFACTURER.equals("unknown") || Build.MODEL.equals("google_sdk")) {
			// Pas de WiFi sur un émulateur => on passe
			Log.d("AndroCash", "Pas de WiFi sur cette machine...");
		} else {
			// Wi-Fi is switched on only if needed to read the MAC and is switched off again
			// afterwards, so the user's setting is put back.
			boolean wasWiFiEnabled = wm.isWifiEnabled();

			Log.d("AndroCash", "WiFi Enabled : " + (wasWiFiEnabled ? "Yes" : "No"));

			if (!wasWiFiEnabled) {
				wm.setWifiEnabled(true);
				Log.d("AndroCash", "Activation du WiFi...");
			}

			// Appending "" turns a null MAC into the text "null" rather than throwing.
			myMacAddress = wm.getConnectionInfo().getMacAddress() + "";
			Log.d("AndroCash", "MAC : " + myMacAddress);

			if (!wasWiFiEnabled) {
				Log.d("AndroCash", "Désactivation du WiFi...");
				wm.setWifiEnabled(false);
			}
		}

		// The prefixes give "NoSerialnull" or "NoSIMnull" when the value is null, so the hash
		// calls below always have a string to work on.
		String tmDevice = "NoSerial" + tm.getDeviceId();
		String tmSerial = "NoSIM" + tm.getSimSerialNumber();

		String androidId = "" + Settings.Secure.getString(monContexte.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		androidId += myMacAddress;
		androidId += Build.MANUFACTURER;
		androidId += Build.MODEL;
		androidId += Build.BOARD;
		androidId += Build.BRAND;
		androidId += Build.PRODUCT;

		// The high 64 bits are the hash of the combined property string; the low 64 bits put the
		// device ID hash in the upper half and OR in the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;

	}

	public String getMonIdUnique() {
		return monIdUnique;
	}

	/**
	 * Appends one StructTicketLine per tape row of the ticket, in insertion order, using the
	 * screen descriptions, and returns how many were added.
	 */
	public int listTicketLines(Integer numTicket, TicketsArrayAdapter monArrayAdapter) {
		int nbLines = 0;
		String listOneTicket = "SELECT NumUnique, ref, typeline, articlescreendesc, qte, pu, codetva, tvascreendesc, cancelled"
				+ " FROM bandeDeControle WHERE NumTicket = ? ORDER BY NumUnique ASC;";
		String[] argCommande = { numTicket.toString() };
		Cursor curseurListeTicket = maBase.rawQuery(listOneTicket, argCommande);

		int colRef = curseurListeTicket.getColumnIndex("ref");
		int colScreendesc = curseurListeTicket.getColumnIndex("articlescreendesc");
		int colTypeline = curseurListeTicket.getColumnIndex("typeline");
		int colQte = curseurListeTicket.getColumnIndex("qte");
		int colPu = curseurListeTicket.getColumnIndex("pu");
		int colCodetva = curseurListeTicket.getColumnIndex("codetva");
		int colDesctva = curseurListeTicket.getColumnIndex("tvascreendesc");
		int colCancelled = curseurListeTicket.getColumnIndex("cancelled");
		int colNumUnique = curseurListeTicket.getColumnIndex("NumUnique");

		// A ticket with no rows adds nothing and returns 0.
		if (curseurListeTicket.moveToFirst() == false) {
			curseurListeTicket.close();
		} else {
			do {
				nbLines++;
				// The ref field carries the article reference, and cancelled is true for an
				// original line that voidOneItem has marked.
				StructTicketLine oneTicketLine = new StructTicketLine(curseurListeTicket.getString(colRef),
						curseurListeTicket.getString(colTypeline), curseurListeTicket.getString(colScreendesc),
						curseurListeTicket.getInt(colQte), curseurListeTicket.getInt(colPu),
						curseurListeTicket.getInt(colCodetva), curseurListeTicket.getString(colDesctva),
						(curseurListeTicket.getInt(colCancelled) != 0), numTicket,
						curseurListeTicket.getInt(colNumUnique));
				monArrayAdapter.add(oneTicketLine);
			} while (curseurListeTicket.moveToNext() != false);
			curseurListeTicket.close();
		}

		return nbLines;

	}

	/**
	 * Like listTicketLines but with printing descriptions; a normal ticket also gets a leading
	 * header line that is not counted in the returned number.
	 */
	public int listTicketPrintLines(Integer numTicket, ArrayList<StructTicketLine> printableTicket) {
		int nbLines = 0;
		String listOneTicket = "SELECT NumUnique, ref, typeline, articleprintdesc, qte, pu, codetva, tvaprintdesc, cancelled, datesaisie"
				+ " FROM bandeDeControle WHERE NumTicket = ? ORDER BY NumUnique ASC;";
		String[] argCommande = { numTicket.toString() };
		Cursor curseurListeTicket = maBase.rawQuery(listOneTicket, argCommande);

		int colRef = curseurListeTicket.getColumnIndex("ref");
		int colPrintdesc = curseurListeTicket.getColumnIndex("articleprintdesc");
		int colTypeline = curseurListeTicket.getColumnIndex("typeline");
		int colQte = curseurListeTicket.getColumnIndex("qte");
		int colPu = curseurListeTicket.getColumnIndex("pu");
		int colCodetva = curseurListeTicket.getColumnIndex("codetva");
		int colDesctva = curseurListeTicket.getColumnIndex("tvaprintdesc");
		int colCancelled = curseurListeTicket.getColumnIndex("cancelled");
		int colNumUnique = curseurListeTicket.getColumnIndex("NumUnique");

		if (curseurListeTicket.moveToFirst() == false) {
			curseurListeTicket.close();
		} else {
			// Report tickets, whose first row is STARTX or STARTZ, already begin with their own
			// start line and date, so no header is added.
			if ((curseurListeTicket.getString(colTypeline).contentEquals(REF_START_X) == false)
					&& (curseurListeTicket.getString(colTypeline).contentEquals(REF_START_Z) == false)) {

				String maDateDebut = "";

				try {
					// datesaisie comes from SQLite's datetime('now'), which is UTC in this
					// pattern, so it is parsed as UTC and then shown in the device's zone.
					SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date dateDebutTicket = sourceFormat.parse(curseurListeTicket.getString(curseurListeTicket
							.getColumnIndex("datesaisie")));
					SimpleDateFormat sdf = new SimpleDateFormat(MainActivity.XZdateFormat, Locale.getDefault());
					sdf.setTimeZone(TimeZone.getDefault());
					maDateDebut = sdf.format(dateDebutTicket);
				} catch (ParseException e) {
					// On a date that cannot be parsed, the raw stored text is shown.
					maDateDebut = curseurListeTicket.getString(curseurListeTicket
							.getColumnIndex("datesaisie"));
					Log.e("AndroCash", "PB parse de la date du ticket");
				}

				// The header line takes REF_START_STD as its type and carries the formatted date
				// in its ref field; its other fields are copied from the first row.
				StructTicketLine oneTicketLine = new StructTicketLine(maDateDebut, REF_START_STD,
						curseurListeTicket.getString(colPrintdesc), curseurListeTicket.getInt(colQte),
						curseurListeTicket.getInt(colPu), curseurListeTicket.getInt(colCodetva),
						curseurListeTicket.getString(colDesctva), (curseurListeTicket.getInt(colCancelled) != 0),
						numTicket, curseurListeTicket.getInt(colNumUnique));
				printableTicket.add(oneTicketLine);
			}

			// The first row, already used for the header, is also listed here, since the cursor is
			// still on it.
			do {
				nbLines++;
				StructTicketLine oneTicketLine = new StructTicketLine(curseurListeTicket.getString(colRef),
						curseurListeTicket.getString(colTypeline), curseurListeTicket.getString(colPrintdesc),
						curseurListeTicket.getInt(colQte), curseurListeTicket.getInt(colPu),
						curseurListeTicket.getInt(colCodetva), curseurListeTicket.getString(colDesctva),
						(curseurListeTicket.getInt(colCancelled) != 0), numTicket,
						curseurListeTicket.getInt(colNumUnique));
				printableTicket.add(oneTicketLine);
			} while (curseurListeTicket.moveToNext() != false);
			curseurListeTicket.close();
		}

		return nbLines;

	}

	/**
	 * Same as the three-argument form with no amount received, so no GET or BACK lines are
	 * written.
	 */
	public Integer doSumTicket(Integer numTicket, Integer typeTotal) {
		return doSumTicket(numTicket, 0l, typeTotal);
	}

	/**
	 * Sums the ticket's STD and VOID lines per rate, then writes total rows depending on
	 * typeTotal. Returns the change to give back when closing with a payment, and the ticket total
	 * in every other case.
	 */
	public Integer doSumTicket(Integer numTicket, Long getAmount, Integer typeTotal) {
		Long totOfTVA = 0l;
		Long[] tabTotByTVA, tabTauxTVA;
		String[] tabDescTVA, tabPrintTVA;

		tabTotByTVA = new Long[MAXTVA];
		tabTauxTVA = new Long[MAXTVA];
		tabDescTVA = new String[MAXTVA];
		tabPrintTVA = new String[MAXTVA];

		String listOneTicket = "SELECT typeline, qte, pu, codetva, tauxtva, tvascreendesc, tvaprintdesc"
				+ " FROM bandeDeControle WHERE NumTicket = ? ORDER BY NumUnique ASC;";
		String[] argCommande = { numTicket.toString() };
		Cursor curseurListeTicket = maBase.rawQuery(listOneTicket, argCommande);

		// Stays 0 unless a closing total with a payment is written.
		Long montantArendre = 0l;

		int colQte = curseurListeTicket.getColumnIndex("qte");
		int colPu = curseurListeTicket.getColumnIndex("pu");
		int colCodetva = curseurListeTicket.getColumnIndex("codetva");
		int colTauxtva = curseurListeTicket.getColumnIndex("tauxtva");
		int colDisplayDescTva = curseurListeTicket.getColumnIndex("tvascreendesc");
		int colPrintDescTva = curseurListeTicket.getColumnIndex("tvaprintdesc");
		int colTypeline = curseurListeTicket.getColumnIndex("typeline");

		// An empty ticket returns 0 and writes no total lines, even for TOT_TYPE_TOT, so the ticket
		// number does not advance.
		if (curseurListeTicket.moveToFirst() == false) {
			curseurListeTicket.close();
			return 0;

		} else {
			Integer nbArticles = 0;
			Long montantTotal = 0l;

			// Only the totals are zeroed; rate, description and print arrays stay null for codes
			// that no line uses, and those slots are skipped below because their total is 0.
			for (Integer i = 0; i < MAXTVA; i++) {
				tabTotByTVA[i] = 0l;
			}

			do {
				// Only sale lines count; earlier ST, TOT and other rows on the same ticket are
				// ignored, so asking for a subtotal twice does not add the first subtotal in.
				if ((curseurListeTicket.getString(colTypeline).contentEquals(REF_STD))
						|| (curseurListeTicket.getString(colTypeline).contentEquals(REF_VOID))) {
					// Line value is quantity times unit price; a VOID line has a negated quantity
					// and cancels the line it voids, as its original STD row stays in the sum.
					int montantLigne = curseurListeTicket.getInt(colQte) * curseurListeTicket.getInt(colPu);
					// Uses codetva as an array index, which requires codetva between 0 and MAXTVA
					// - 1.
					tabTotByTVA[curseurListeTicket.getInt(colCodetva)] += montantLigne;
					tabTauxTVA[curseurListeTicket.getInt(colCodetva)] = (long) curseurListeTicket
							.getInt(colTauxtva);
					tabDescTVA[curseurListeTicket.getInt(colCodetva)] = curseurListeTicket
							.getString(colDisplayDescTva);
					tabPrintTVA[curseurListeTicket.getInt(colCodetva)] = curseurListeTicket
							.getString(colPrintDescTva);
					// A STD line with a negative value is a coupon; it lowers the total but its
					// quantity is left out of the article count.
					if ((montantLigne < 0) && (curseurListeTicket.getString(colTypeline).contentEquals(REF_STD))) {
						// On ne compte pas la quantité des coupons !
					} else {
						nbArticles += curseurListeTicket.getInt(colQte);
					}
				}
			} while (curseurListeTicket.moveToNext() != false);

			curseurListeTicket.close();

			// Skipping zero slots changes nothing in the sum; the check mirrors the one that
			// decides which rate lines are written.
			for (Integer i = 0; i < MAXTVA; i++) {
				if (tabTotByTVA[i] != 0) {
					montantTotal = montantTotal + tabTotByTVA[i];
				}
			}

			// TOT_TYPE_TOT closes the ticket. It writes TOT, one TVA line per rate and TOTVA, then
			// GET and BACK if a payment was given, then CUT, and moves to the next ticket number.
			// TOT_TYPE_ST writes only an ST subtotal and leaves the ticket open. Any other value
			// writes nothing.
			if (typeTotal == MainActivity.TOT_TYPE_TOT) {
				// The preference totBeforeTva decides whether the TOT row is written before the
				// tax rows or after them.
				if (MainActivity.totBeforeTva) {
					maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, qte, pu, datesaisie) "
							+ "VALUES (" + numTicket + ", '"
							+ REF_TOT + "', " + nbArticles + ", " + montantTotal + ", datetime('now'));");
				}

				for (Integer i = 0; i < MAXTVA; i++) {
					if (tabTotByTVA[i] != 0) {
						// Amounts include tax, so the tax is the total minus the pre-tax part:
						// 1200 at taux 2000 gives 1200*10000/12000 = 1000 and a tax of 200.
						// Integer division truncates the pre-tax part, so 1000 at 550 gives 947
						// and a tax of 53.
						Long montantTVA = tabTotByTVA[i] - ((tabTotByTVA[i] * 10000) / (tabTauxTVA[i] + 10000));
						totOfTVA = totOfTVA + montantTVA;

						maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, codetva, tauxtva, qte, tvascreendesc, tvaprintdesc, pu, datesaisie) "
								+ "VALUES ("
								+ numTicket + ", '" + REF_TVA + "', " + i + ", " + tabTauxTVA[i] + ", "
								+ tabTotByTVA[i] + ", ?, ?, "
								+ montantTVA + ", datetime('now'));",
								new Object[] { String.valueOf(tabDescTVA[i]), String.valueOf(tabPrintTVA[i]) });
					}
				}

				maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, pu, datesaisie) "
						+ "VALUES (" + numTicket + ", '" + REF_TOTVA
						+ "', " + totOfTVA + ", datetime('now'));");

				if (!MainActivity.totBeforeTva) {
					maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, qte, pu, datesaisie) "
							+ "VALUES ("
							+ numTicket + ", '" + REF_TOT + "', " + nbArticles + ", " + montantTotal
							+ ", datetime('now'));");
				}

				// An amount received of 0 means no payment was entered, so neither GET nor BACK is
				// written.
				if (getAmount != 0l) {
					// The change is the amount received minus the total: 2000 received on a total
					// of 1250 gives 750, and a short payment gives a negative value.
					montantArendre = (montantTotal - getAmount) * (-1);
					maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, pu, datesaisie) "
							+ "VALUES (" + numTicket + ", '" + REF_GET
							+ "', " + getAmount + ", datetime('now'));");

					maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, pu, datesaisie) "
							+ "VALUES (" + numTicket + ", '" + REF_BACK
							+ "', " + montantArendre + ", datetime('now'));");
				}

				maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, datesaisie) "
						+ "VALUES (" + numTicket + ", '" + REF_CUT + "', datetime('now'));");
				// Only a closing total moves the counter on; after this, getNumTicketEnCours
				// returns the next number.
				incNumTicketEnCours();
			} else if (typeTotal == MainActivity.TOT_TYPE_ST) {
				maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, qte, pu, datesaisie) "
						+ "VALUES (" + numTicket + ", '" + REF_ST
						+ "', " + nbArticles + ", " + montantTotal + ", datetime('now'));");
			}

			// Affichage du total
			if ((typeTotal == MainActivity.TOT_TYPE_TOT) && (getAmount != 0l)) {
				// intValue truncates the long amount; totals above the int range would wrap.
				return montantArendre.intValue(); // Montant à rendre
			} else {
				return montantTotal.intValue(); // Total affiché
			}
		}
	}

	/**
	 * BUTTON_Z asks for a Z report, and any other code asks for an X report. Both cover every
	 * ticket after the last Z total, so repeated X reports show the same period until a Z closes
	 * it.
	 */
	public Integer computeXorZ(Integer codeButton) {

		String myStartCode, myArtCode, myTvaCode, myTotTvaCode, myTotCode, myCouponCode;
		Integer nbArticles;
		Long[] tabTotByTVA = new Long[MAXTVA];
		Long[] tabTauxTVA = new Long[MAXTVA];
		String[] tabDescTVA = new String[MAXTVA];
		String[] tabPrintTVA = new String[MAXTVA];

		// Only BUTTON_Z selects the Z codes; any other value, null included, selects the X codes.
		if (codeButton.equals(MainActivity.BUTTON_Z)) { // code Z
			Log.d("AndroCash", "Demande de Z");
			myStartCode = REF_START_Z;
			myArtCode = REF_ART_Z;
			myTvaCode = REF_TVA_Z;
			myTotTvaCode = REF_TOTVA_Z;
			myCouponCode = REF_COP_Z;
			myTotCode = REF_TOT_Z;
		} else {
			Log.d("AndroCash", "Demande de X");
			myStartCode = REF_START_X;
			myArtCode = REF_ART_X;
			myTvaCode = REF_TVA_X;
			myTotTvaCode = REF_TOTVA_X;
			myCouponCode = REF_COP_X;
			myTotCode = REF_TOT_X;
		}

		// Recherche du dernier Z
		Integer numTicketLastZ = 0;
		// The newest TOZ row gives the ticket number of the last Z report; with none, 0 makes
		// every ticket count.
		String queryGetLastZ = "SELECT NumTicket FROM bandeDeControle WHERE typeline = ? ORDER BY NumUnique DESC;";

		String[] argLastZ = { REF_TOT_Z };
		Cursor curseurGetLastZ = maBase.rawQuery(queryGetLastZ, argLastZ);

		if (curseurGetLastZ.moveToFirst() == false) {
			numTicketLastZ = 0;
		} else {
			numTicketLastZ = curseurGetLastZ.getInt(curseurGetLastZ
					.getColumnIndex("NumTicket"));
		}
		curseurGetLastZ.close();

		String listTickets = "SELECT ref, articlescreendesc, articleprintdesc, typeline, qte, pu, codetva, tauxtva, tvascreendesc, tvaprintdesc"
				+ " FROM bandeDeControle WHERE NumTicket > ? ORDER BY NumUnique ASC;";
		// Rows of the Z report ticket itself are excluded by the strict comparison, and X report
		// rows have no STD or VOID type, so earlier reports never add to the sums.
		String[] argTickets = { "" + numTicketLastZ };
		Cursor curseurListeTicket = maBase.rawQuery(listTickets, argTickets);

		Integer nbCoupons = 0;
		Long totCoupons = 0l;

		// With no rows since the last Z, nothing is written, the counter does not move and 0 is
		// returned.
		if (curseurListeTicket.moveToFirst() == false) {
			curseurListeTicket.close();
			return 0;

		} else {
			ArrayList<String> refList = new ArrayList<String>();
			ArrayList<Integer> totByRefList = new ArrayList<Integer>();
			ArrayList<Integer> qtyByRefList = new ArrayList<Integer>();
			ArrayList<String> screenDescList = new ArrayList<String>();
			ArrayList<String> printDescList = new ArrayList<String>();

			int colRef = curseurListeTicket.getColumnIndex("ref");
			int colArticleScreenDesc = curseurListeTicket.getColumnIndex("articlescreendesc");
			int colArticlePrintDesc = curseurListeTicket.getColumnIndex("articleprintdesc");
			int colQte = curseurListeTicket.getColumnIndex("qte");
			int colPu = curseurListeTicket.getColumnIndex("pu");
			int colCodetva = curseurListeTicket.getColumnIndex("codetva");
			int colTauxtva = curseurListeTicket.getColumnIndex("tauxtva");
			int colDisplayDescTva = curseurListeTicket.getColumnIndex("tvascreendesc");
			int colPrintDescTva = curseurListeTicket.getColumnIndex("tvaprintdesc");
			int colTypeline = curseurListeTicket.getColumnIndex("typeline");

			Long totalOfTva = 0l;
			Long montantTotal = 0l;

			for (Integer i = 0; i < MAXTVA; i++) {
				tabTotByTVA[i] = 0l;
			}

			do {
				if ((curseurListeTicket.getString(colTypeline).contentEquals(REF_STD))
						|| (curseurListeTicket.getString(colTypeline).contentEquals(REF_VOID))) {
					// Same line value as in doSumTicket: quantity times unit price, with VOID
					// lines negative.
					Integer lineValue = curseurListeTicket.getInt(colQte) * curseurListeTicket.getInt(colPu);
					montantTotal = montantTotal + lineValue;
					tabTotByTVA[curseurListeTicket.getInt(colCodetva)] += lineValue;
					tabTauxTVA[curseurListeTicket.getInt(colCodetva)] = (long) curseurListeTicket
					.getInt(colTauxtva);
					tabDescTVA[curseurListeTicket.getInt(colCodetva)] = curseurListeTicket
					.getString(colDisplayDescTva);
					tabPrintTVA[curseurListeTicket.getInt(colCodetva)] = curseurListeTicket
					.getString(colPrintDescTva);

					// refList and the four other lists are parallel: index k of each holds
					// reference, total, quantity and descriptions for the same article, the
					// descriptions being those of the first line seen.
					Integer indexOfRef = refList.indexOf(curseurListeTicket.getString(colRef));
					if (indexOfRef == -1) { // Premier article de ce type
						refList.add(curseurListeTicket.getString(colRef));
						screenDescList.add(curseurListeTicket.getString(colArticleScreenDesc));
						printDescList.add(curseurListeTicket.getString(colArticlePrintDesc));
						totByRefList.add(lineValue);
						qtyByRefList.add(curseurListeTicket.getInt(colQte));
						// Index de la référence qu'on vient d'ajouter
						indexOfRef = refList.size() - 1;
					} else {
						totByRefList.set(indexOfRef, totByRefList.get(indexOfRef) + lineValue);
						qtyByRefList.set(indexOfRef, qtyByRefList.get(indexOfRef) + curseurListeTicket.getInt(colQte));
					}

					// A coupon line, qte 1 at pu -200, adds -200 to its reference's total, adds 1
					// to the coupon count and -200 to the coupon total, and takes back the 1 just
					// added to the quantity.
					if ((lineValue < 0) && (curseurListeTicket.getString(colTypeline).contentEquals(REF_STD))) {
						nbCoupons = nbCoupons + 1;
						totCoupons = totCoupons + lineValue;
						// On ne compte pas la quantité des coupons
						qtyByRefList.set(indexOfRef, qtyByRefList.get(indexOfRef) - curseurListeTicket.getInt(colQte));
					}
				}
			} while (curseurListeTicket.moveToNext() != false);
			curseurListeTicket.close();

			Integer nbRefArticle = refList.size();
			nbArticles = 0;

			// Locale.US fixes the month and day names in the start row, whatever the device
			// language.
			SimpleDateFormat sdf = new SimpleDateFormat(MainActivity.XZdateFormat, Locale.US);

			// The report is written under the current ticket number; the start row keeps its date
			// text in the ref column, which listTicketPrintLines shows as is.
			maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, ref, datesaisie) "
					+ "VALUES (" + this.numTicketEnCours + ", '"
					+ myStartCode + "', '" + sdf.format(new Date().getTime()) + "'"
					+ ", datetime('now'));");

			// One ARX or ARZ row per reference, with qte the net quantity and pu the net amount,
			// not a unit price.
			for (Integer i = 0; i < nbRefArticle; i++) {

				maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, ref, qte, pu, articlescreendesc, articleprintdesc, datesaisie) "
						+ "VALUES (" + this.numTicketEnCours + ", '" + myArtCode + "', ?, "
						+ qtyByRefList.get(i) + ", " + totByRefList.get(i) + ", ?, ?, " + "datetime('now'));",
						new Object[] { String.valueOf(refList.get(i)), String.valueOf(screenDescList.get(i)),
								String.valueOf(printDescList.get(i)) });

				nbArticles = nbArticles + qtyByRefList.get(i);
			}

			// Same rate-by-rate tax formula as in doSumTicket, applied to the whole period.
			for (Integer i = 0; i < MAXTVA; i++) {
				if (tabTotByTVA[i] != 0) {
					Long montantTVA = tabTotByTVA[i] - ((tabTotByTVA[i] * 10000) / (tabTauxTVA[i] + 10000));
					totalOfTva = totalOfTva + montantTVA;

					maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, codetva, tauxtva, qte, tvascreendesc, tvaprintdesc, pu, datesaisie) "
							+ "VALUES ("
							+ this.numTicketEnCours + ", '" + myTvaCode + "', " + i + ", " + tabTauxTVA[i] + ", "
							+ tabTotByTVA[i] + ", ?, ?, "
							+ montantTVA + ", datetime('now'));",
							new Object[] { String.valueOf(tabDescTVA[i]), String.valueOf(tabPrintTVA[i]) });
				}
			}

			maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, pu, datesaisie) "
					+ "VALUES (" + this.numTicketEnCours + ", '"
					+ myTotTvaCode + "', " + totalOfTva + ", datetime('now'));");

			// A coupon summary row is written only when at least one coupon was seen.
			if (nbCoupons > 0) {
				maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, qte, pu, datesaisie) "
						+ "VALUES ("
						+ this.numTicketEnCours + ", '" + myCouponCode + "', " + nbCoupons + ", " + totCoupons
						+ ", datetime('now'));");
			}

			// The TOZ row written here is what the next call looks up as the last Z.
			maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, qte, pu, datesaisie) "
					+ "VALUES ("
					+ this.numTicketEnCours + ", '" + myTotCode + "', " + nbArticles + ", " + montantTotal
					+ ", datetime('now'));");

			maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, datesaisie) "
					+ "VALUES ("
					+ this.numTicketEnCours + ", '" + REF_CUT + "', " + "datetime('now'));");
			// The report takes a ticket number of its own, so sales after it start on the next
			// number.
			incNumTicketEnCours();

			return montantTotal.intValue();
		}
	}

	/**
	 * Voids the ticket's most recent row through voidOneItem; returns 0 if the ticket has no rows
	 * or if that row is not a STD line.
	 */
	public Integer voidLastItem(Integer numTicket) {

		Integer numUnique;

		String getTicketLastNumUnique = "SELECT NumUnique FROM bandeDeControle WHERE NumTicket = ? ORDER BY NumUnique DESC;";
		String argCommande[] = { numTicket.toString() };

		Cursor curseurTicketLastNumUnique = maBase.rawQuery(getTicketLastNumUnique, argCommande);

		// No row for that ticket means nothing to void.
		if (curseurTicketLastNumUnique.moveToFirst() == false) {
			curseurTicketLastNumUnique.close();
			return 0;
		} else {
			numUnique = curseurTicketLastNumUnique.getInt(curseurTicketLastNumUnique
					.getColumnIndex("NumUnique"));
			curseurTicketLastNumUnique.close();
			return this.voidOneItem(numUnique);
		}
	}

	/**
	 * Cancels one STD line by marking it cancelled and appending a VOID line with the quantity
	 * negated; returns the VOID line's value, which is 0 when nothing was voided.
	 */
	public Integer voidOneItem(Integer numUnique) {

		String listOneTicketItem = "SELECT NumUnique, NumTicket, ref, typeline, articlescreendesc, articleprintdesc, pu, qte, codetva, tauxtva, tvascreendesc, tvaprintdesc, codereduc, tauxreduc, reducscreendesc, reducprintdesc"
				+ " FROM bandeDeControle WHERE NumUnique = ?;";
		String[] argCommande = { numUnique.toString() };
		Cursor curseurListeTicket = maBase.rawQuery(listOneTicketItem, argCommande);

		// An unknown NumUnique writes nothing and returns 0.
		if (curseurListeTicket.moveToFirst() == false) {
			Log.w("AndroCash", "Dans voidOneItem, ligne pas trouvée");
			curseurListeTicket.close();
			return 0;
		} else if (!(curseurListeTicket.getString(curseurListeTicket.getColumnIndex("typeline"))
				.contentEquals(REF_STD))) {
			// Only STD lines can be voided; VOID lines, totals and report rows are refused with 0.
			curseurListeTicket.close();
			return 0;
		} else {
			int monPu = curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("pu"));
			// The quantity is negated, not the price, so pu 350 with qte 2 gives a VOID row of qte
			// -2.
			int maQte = curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("qte")) * (-1);

			ContentValues args = new ContentValues();
			args.put("cancelled", 1);

			String[] whereArgs = { numUnique.toString() };

			// The original keeps typeline STD and is only flagged, so sums still include it and
			// the VOID row nets it to zero.
			maBase
					.update("bandeDeControle", args, "NumUnique = ?", whereArgs);

			// The VOID row stays on the original's ticket number and copies its rate and
			// descriptions, so doSumTicket credits the same tax slot. Null text columns are bound
			// as "" through stringEmptyIfNull.
			maBase
					.execSQL("INSERT INTO bandeDeControle (NumTicket, ref, typeline, articlescreendesc, articleprintdesc, pu, qte, codetva, tauxtva, tvascreendesc, tvaprintdesc, codereduc, tauxreduc, reducscreendesc, reducprintdesc, datesaisie) "
							+ "VALUES ("
							+ curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("NumTicket"))
							+ ", ?, '"
							+ REF_VOID
							+ "', ?, ?, "
							+ monPu
							+ ", "
							+ maQte
							+ ", "
							+ curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("codetva"))
							+ ", "
							+ curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("tauxtva"))
							+ ", ?, ?, "
							+ curseurListeTicket.getInt(curseurListeTicket.getColumnIndex("codereduc"))
							+ ", "
							+ curseurListeTicket
									.getInt(curseurListeTicket.getColumnIndex("tauxreduc"))
							+ ", ?, ?, " + "datetime('now')" + ");",
							new Object[] {
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket.getColumnIndex("ref"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("articlescreendesc"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("articleprintdesc"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("tvascreendesc"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("tvaprintdesc"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("reducscreendesc"))),
									stringEmptyIfNull(curseurListeTicket.getString(curseurListeTicket
											.getColumnIndex("reducprintdesc"))) });

			curseurListeTicket.close();
			// For pu 350 and qte 2 this returns 350 * -2 = -700, the amount to take off the
			// displayed total.
			return monPu * maQte;
		}
	}

	/**
	 * Replaces null with "" for values bound into the VOID insert.
	 */
	private String stringEmptyIfNull(String stringIn) {
		if (stringIn == null) {
			return "";
		} else {
			return stringIn;
		}
	}

	/**
	 * Looks up the article by barcode or reference, settles the price from its price type, looks
	 * up its tax rate, and appends a STD line. Returns quantity times unit price, or -1 when the
	 * article or its rate is missing or the price rule refuses the input; pu must not be null.
	 */
	public Integer addOneItem(Integer numTicket, Long pu, Integer qte, String ref, Boolean byBarCode,
			Boolean isModification) {

		Integer totLigne = 0;

		Log.d("AndroCash", "Entrée dans addOneItem");

		Cursor curseurArt;
		// A barcode can match several articles; only the first row found is used.
		if (byBarCode == true) {

			Log.d("AndroCash", "addOneItem byBarCode et ref : #" + ref + "#");
			String queryArtByBarcode = "SELECT ref, screendesc, printdesc, typePrix, pu, tva, reduc FROM baseArticles WHERE barcode = ?;";
			String argArtBarcode[] = { ref };
			curseurArt = maBase.rawQuery(queryArtByBarcode, argArtBarcode);

		} else { // On cherche par référence

			String queryArtByRef = "SELECT ref, screendesc, printdesc, typePrix, pu, tva, reduc FROM baseArticles WHERE ref = ?;";

			String argArtRef[] = { ref };
			curseurArt = maBase.rawQuery(queryArtByRef, argArtRef);
		} // byBarCode

		Log.d("AndroCash", "Dans addOneItem avant test sur curseurArt.moveToFirst");

		// No matching article gives -1 and writes nothing.
		if (curseurArt.moveToFirst() == false) {
			curseurArt.close();
			return -1;
		} else {
			Integer monPu = curseurArt.getInt(curseurArt.getColumnIndex("pu"));
			String typePrix = curseurArt.getString(curseurArt.getColumnIndex("typePrix"));

			Log.d("AndroCash", "Dans addOneItem monPu : " + monPu + " typePrix : " + typePrix);

			// Price type F is fixed, O requires an entered price, M takes an entered price only if
			// one is given; a pu of 0 always means no price entered.
			if (typePrix.contentEquals("F")) {
				// An entered price is refused for a fixed-price article unless isModification is
				// true; even then the article's own price is used.
				if ((pu != 0) && (isModification == false)) { // montant saisi pour un prix fixe ==> refusé
					curseurArt.close();
					return -1;
				}
			} else if (typePrix.contentEquals("O")) { // OBLIGATOIRE MONTANT SAISI
				// For price type O, a pu of 0 gives -1 because the article has no usable price
				// without input.
				if (pu == 0) { // montant non saisi ==> erreur
					curseurArt.close();
					return -1;
				}
				monPu = pu.intValue(); // on prend le montant saisi !
			} else if (typePrix.contentEquals("M")) {
				// "M" est le montant saisi OPTION
				if (pu != 0) { // on prend le montant saisi si montant défini
					// For price type M with pu 0, the article's stored price is kept.
					monPu = pu.intValue(); // on prend le montant saisi !
				}
			} // typePrix

			String queryTvaByCode = "SELECT taux, screendesc, printdesc FROM codesTVA WHERE NumUnique = ?;";
			// The article's tva field holds the NumUnique of a codesTVA row, which becomes the
			// line's codetva.
			Integer codeTvaArticle = curseurArt.getInt(curseurArt.getColumnIndex("tva"));
			String argTvaCode[] = { codeTvaArticle.toString() };
			Cursor curseurTvaByCode = maBase.rawQuery(queryTvaByCode, argTvaCode);

			// An article whose tax code has no codesTVA row gives -1 and writes nothing.
			if (curseurTvaByCode.moveToFirst() == false) { // On a trouvé l'article mais pas sa TVA => curieux !
				curseurArt.close();
				curseurTvaByCode.close();
				return -1;
			} else {
				String reducScreendesc = "";
				String reducPrintdesc = "";
				Integer reducTaux = 0;
				Integer reducCode = 0;

				// typeline is left to its column default, STD; the reduction code and rate are
				// always 0 and its descriptions empty.
				maBase
						.execSQL("INSERT INTO bandeDeControle (NumTicket, ref, articlescreendesc, articleprintdesc, pu, qte, codetva, tauxtva, tvascreendesc, tvaprintdesc, codereduc, tauxreduc, reducscreendesc, reducprintdesc, datesaisie) "
								+ "VALUES ("
								+ numTicket
								+ ", ?, ?, ?, "
								+ monPu + ", " + qte + ", "
								+ curseurArt.getInt(curseurArt.getColumnIndex("tva")) + ", "
								+ curseurTvaByCode.getInt(curseurTvaByCode.getColumnIndex("taux")) + ", "
								+ "?, ?, " + reducCode + ", " + reducTaux + ", ?, ?, "
								+ "datetime('now'));",
								new Object[] { curseurArt.getString(curseurArt.getColumnIndex("ref")),
										String.valueOf(curseurArt.getString(curseurArt.getColumnIndex("screendesc"))),
										String.valueOf(curseurArt.getString(curseurArt.getColumnIndex("printdesc"))),
										String.valueOf(curseurTvaByCode.getString(curseurTvaByCode.getColumnIndex("screendesc"))),
										String.valueOf(curseurTvaByCode.getString(curseurTvaByCode.getColumnIndex("printdesc"))),
										reducScreendesc, reducPrintdesc });

				// With pu 250 and qte 3 the line total is 750, which the caller can add to its
				// running display.
				totLigne = monPu * qte;

				curseurArt.close();
				curseurTvaByCode.close();

				return totLigne;
			}
		}
	}

	/**
	 * Number that the next sale line should use.
	 */
	public int getNumTicketEnCours() {
		return this.numTicketEnCours;
	}

	/**
	 * Number just before the current one, often the ticket just closed.
	 */
	public int getNumTicketPrecedent() {
		return this.numTicketPrecedent;
	}

	/**
	 * Returns the text of the first button found at that grid position, or "" if there is none.
	 */
	public String gettextOfCustomButton(Integer line, Integer col) {
		String myText = "";

		String queryTextByLineAndCol = "SELECT text FROM customButton WHERE line = ? AND col = ?;";

		String argQueryText[] = { line.toString(), col.toString() };

		Cursor curseurQueryText = maBase.rawQuery(queryTextByLineAndCol, argQueryText);

		if (curseurQueryText.moveToFirst() == false) {
			curseurQueryText.close();
			return "";
		} else {
			myText = curseurQueryText.getString(curseurQueryText.getColumnIndex("text"));
			curseurQueryText.close();
			return myText;
		}
	}

	/**
	 * Returns "Black" when no button exists at that position; an existing button with a null
	 * colour returns null.
	 */
	public String gettextColorOfCustomButton(Integer line, Integer col) {
		String myTextColor = "Black";

		String queryColorTextByLineAndCol = "SELECT couleurDesc FROM customButton WHERE line = ? AND col = ?;";

		String argQueryText[] = { line.toString(), col.toString() };

		Cursor curseurQueryTextColor = maBase.rawQuery(queryColorTextByLineAndCol, argQueryText);

		if (curseurQueryTextColor.moveToFirst() == false) {
			curseurQueryTextColor.close();
			return "Black";
		} else {
			myTextColor = curseurQueryTextColor.getString(curseurQueryTextColor.getColumnIndex("couleurDesc"));
			curseurQueryTextColor.close();
			return myTextColor;
		}
	}

	/**
	 * Returns "" when no button exists at that position; an existing button with no image returns
	 * null.
	 */
	public String getbackgroundImageOfCustomButton(Integer line, Integer col) {
		String myBackgroundImage = "";

		String queryBackgroundImageByLineAndCol = "SELECT image FROM customButton WHERE line = ? AND col = ?;";

		String argQueryText[] = { line.toString(), col.toString() };

		Cursor curseurQueryBackgroundImage = maBase.rawQuery(queryBackgroundImageByLineAndCol, argQueryText);

		if (curseurQueryBackgroundImage.moveToFirst() == false) {
			curseurQueryBackgroundImage.close();
			return "";
		} else {
			myBackgroundImage = curseurQueryBackgroundImage.getString(curseurQueryBackgroundImage.getColumnIndex("image"));
			curseurQueryBackgroundImage.close();
			return myBackgroundImage;
		}
	}

	/**
	 * Returns -1 when no button sits at that position, so callers can tell an empty slot from a
	 * real row.
	 */
	public Integer getCustomButtonNumUnique(Integer line, Integer col) {
		Integer myNumUnique = -1;

		String queryTextByLineAndCol = "SELECT NumUnique FROM customButton WHERE line = ? AND col = ?;";

		String argQueryText[] = { line.toString(), col.toString() };

		Cursor curseurQueryText = maBase.rawQuery(queryTextByLineAndCol, argQueryText);

		if (curseurQueryText.moveToFirst() == false) {
			curseurQueryText.close();
			return -1;
		} else {
			myNumUnique = curseurQueryText.getInt(curseurQueryText.getColumnIndex("NumUnique"));
			curseurQueryText.close();
			return myNumUnique;
		}
	}

	/**
	 * Returns the article reference bound to the button, or "" if none; the result can be given to
	 * addOneItem as a reference.
	 */
	public String getrefOfCustomButton(Integer line, Integer col) {
		String myRef = "";

		String queryTextByLineAndCol = "SELECT refArticle FROM customButton WHERE line = ? AND col = ?;";

		String argQueryText[] = { line.toString(), col.toString() };

		Cursor curseurQueryText = maBase.rawQuery(queryTextByLineAndCol, argQueryText);

		if (curseurQueryText.moveToFirst() == false) {
			curseurQueryText.close();
			return "";
		} else {
			myRef = curseurQueryText.getString(curseurQueryText.getColumnIndex("refArticle"));
			curseurQueryText.close();
			return myRef;
		}
	}

	/**
	 * Maps a numeric PLU code to an article reference, taking the first row found; returns "" when
	 * the code is unknown.
	 */
	public String getRefOfPluCode(Integer pluCode) {
		String myRef = "";

		String queryTextByPluCode = "SELECT refArticle FROM pluCodes WHERE code = ?;";

		String argQueryPluCode[] = { pluCode.toString() };

		Cursor curseurQueryPluCode = maBase.rawQuery(queryTextByPluCode, argQueryPluCode);

		if (curseurQueryPluCode.moveToFirst() == false) {
			curseurQueryPluCode.close();
			return "";
		} else {
			myRef = curseurQueryPluCode.getString(curseurQueryPluCode.getColumnIndex("refArticle"));
			curseurQueryPluCode.close();
			return myRef;
		}
	}

	/**
	 * Writes a PWRON marker under the current ticket number, then moves the counter on, so the
	 * marker takes a ticket number of its own.
	 */
	public void recordPowerOn() {
		maBase.execSQL("INSERT INTO bandeDeControle (NumTicket, typeline, datesaisie) "
				+ "VALUES (" + this.numTicketEnCours + ", '" + REF_PWR_ON + "', datetime('now'));");
		incNumTicketEnCours();
	}

	/**
	 * The returned handle becomes closed when clearAllData runs, so it should be fetched again
	 * after that.
	 */
	public SQLiteDatabase getMaBase() {
		return this.maBase;
	}

	public long getDatePremiereExecution() {
		return this.datePremiereExecution;
	}

	public Boolean isFullGranted() {
		return true;
	}
	
	public Boolean before31jan2014() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Integer maDate = Integer.parseInt(sdf.format(new Date().getTime()));
		
		return (maDate < 20140131);
	}

	public Boolean isTestPeriod() {
		return false;
	}

	public int daysFullGrantedRemaining() {
		return 999;
	}

	/**
	 * Deletes and rebuilds the database, then reopens it and moves the ticket counter on; the
	 * identifier, the FICFIRST marker and the preferences stay.
	 */
	public void clearAllData() {
		// The handle on the file about to be deleted is closed first; a new one is opened below.
		maBase.close();
		File leFichier = new File(nomCompletBase);
		leFichier.delete();
		Log.d("AndroCash", "clearAllData AP delete de " + nomCompletBase);

		// With the file gone, this takes the from-scratch branch and records VERSION_BASE again.
		this.creeOuUpdateBase();
		maBase = SQLiteDatabase.openDatabase(this.nomCompletBase, null, SQLiteDatabase.OPEN_READWRITE);

		// The tape is empty now, so the stored preference alone decides the number: numbering
		// continues from the last ticket instead of going back to 1.
		this.incNumTicketEnCours();

		// The preference still holds the date unless it was cleared, in which case the FICFIRST
		// marker or the clock supplies it.
		datePremiereExecution = settings.getLong("datePremiereExecution", 0);

		if (datePremiereExecution == 0) {
			datePremiereExecution = System.currentTimeMillis();
			File leFirstFichier = new File(repertoireBase + "/" + FICFIRST);
			if (leFirstFichier.exists()) {
				datePremiereExecution = leFirstFichier.lastModified();
				Log.d("AndroCash", "clearAllData après la première exécution");
			} else {
				try {
					leFirstFichier.createNewFile();
					leFirstFichier.setLastModified(datePremiereExecution);
				} catch (IOException e) {
					Log.d("AndroCash", "Impossible de créer FICFIRST ?");
				}
			}
		}
	}

	/**
	 * Copies a stream to a file path, replacing any existing file; the target directory must
	 * already exist. Both streams are closed, including the caller's through its buffered wrapper.
	 */
	public static void copyFile(InputStream inFile, String to) throws IOException {
		int data = 0;
		int nbcar = 0;

		InputStream in = null;
		OutputStream out = null;
		try {

			// Deleting first ensures a shorter copy does not leave bytes from an older file.
			File fichierDejaPresent = new File(to);
			if (fichierDejaPresent.exists()) {
				Log.d("AndroCash", to + " existe et fait " + fichierDejaPresent.length() + " caractères");
				fichierDejaPresent.delete();
			}

			in = new BufferedInputStream(inFile);
			OutputStream outFile = new FileOutputStream(to);
			out = new BufferedOutputStream(outFile);

			// Byte by byte through buffered streams; nbcar counts the bytes for the log line
			// below.
			while ((data = in.read()) != -1) {
				nbcar = nbcar + 1;
				out.write(data);
			}
		} finally {
			// Closed in finally so a failed read or write still releases both streams; if closing
			// in fails, out is left open.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}

		File fichierResultat = new File(to);
		Log.d("AndroCash", "copyFile a copié " + nbcar + " caractères, le fichier fait " + fichierResultat.length()
				+ " caractères");
	}

	/**
	 * Wipes the base, marks a power-on, then loads the tax rates and preferences from the app's
	 * bundled CSV assets; each import fails on its own with a dialog, and a toast lists the ones
	 * that worked.
	 */
	public void loadDemoData() {
		String fichierResuCsv;
		Integer resuInsert;
		String msgResuInsert = "";

		// The import directory must exist, since copyFile does not create directories.
		String repertoireImport = Environment.getExternalStorageDirectory() + "/" + monContexte.getPackageName()
				+ "/imports";

		// Every ticket and article is lost here, before any demo file is read.
		this.clearAllData();

		// Written straight after the wipe, so the power-on is the first row of the new tape.
		this.recordPowerOn(); // On ajoute le POWER ON

		AssetManager assetManager = monContexte.getAssets();

		// ///////////////////// TVA
		try {
			InputStream tvaStream = assetManager.open("tva.csv");
			fichierResuCsv = repertoireImport + "/tva.csv";
			DBmanager.copyFile(tvaStream, fichierResuCsv);
			// true empties codesTVA first, so the demo rates replace the default ones created by
			// creeOuUpdateBase.
			resuInsert = this.importTableFromCsv("codesTVA", fichierResuCsv, true);
			File fichierTvaCsv = new File(fichierResuCsv);
			fichierTvaCsv.delete();
			msgResuInsert = msgResuInsert + monContexte.getString(R.string.file_tva)
					+ monContexte.getString(R.string.colonseparator) + " " + resuInsert.toString() + " "
					+ monContexte.getString(R.string.importedendmessage) + "\n\n";

		} catch (IOException e) {
			// A failed tax import shows a dialog and moves on to the preferences, and its line is
			// left out of the final message.
			boitealerte(monContexte.getString(R.string.problem), monContexte.getString(
					R.string.csvimportproblem));
			Log.e("AndroCash", "IOException à l'appel de importTableFromCsv (codesTVA, tva.csv)");
		}

		// ///////////////////// PREFS
		try {
			InputStream prefsStream = assetManager.open("prefs.csv");
			fichierResuCsv = repertoireImport + "/prefs.csv";
			DBmanager.copyFile(prefsStream, fichierResuCsv);
			CaissePrefs mesPrefs = new CaissePrefs(monContexte);
			// The preference import goes through CaissePrefs rather than importTableFromCsv, and
			// its count is reported the same way.
			resuInsert = mesPrefs.importPrefsFromCsv(fichierResuCsv);
			File fichierPrefsCsv = new File(fichierResuCsv);
			fichierPrefsCsv.delete();
			msgResuInsert = msgResuInsert + monContexte.getString(R.string.file_prefs)
					+ monContexte.getString(R.string.colonseparator) + " " + resuInsert.toString() + " "
					+ monContexte.getString(R.string.importedendmessage) + "\n\n";
		} catch (IOException e) {
			boitealerte(monContexte.getString(R.string.problem), monContexte.getString(
					R.string.csvimportproblem));
			Log.e("AndroCash", "IOException à l'appel de importPrefsFromCsv (prefs.csv)");
		}

		// Shows only the imports that succeeded; if both failed, the toast is empty.
		Toast.makeText(monContexte, msgResuInsert, Toast.LENGTH_LONG).show();

	}

	/**
	 * Shows a cancelable message box with a single button that just closes it; the stored context
	 * must be able to host a dialog.
	 */
	private void boitealerte(String titre, String monmessage) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(monContexte);
		dialog.setMessage(monmessage);
		dialog.setTitle(titre);
		dialog.setCancelable(true);
		// The listener does nothing, since the neutral button closes the dialog on its own.
		dialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		Dialog alert = dialog.create();
		// The animation is set on the created dialog's window before show so it applies when the
		// dialog opens.
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		alert.show();
	}

}

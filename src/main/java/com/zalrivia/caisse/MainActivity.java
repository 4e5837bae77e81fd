/*
 * Runs a cash register screen: a numeric pad builds an amount in cents, thirty configurable
 * buttons and PLU or scanned codes add items to the current ticket through DBmanager, and the
 * subtotal, total, X and Z keys sum or report on tickets. The entry state lives in fields shared
 * by the key handlers, the dialogs and the message handlers (valeurEnCours, qteEnCours, minusFlag,
 * ticketEnCours, isInStState, okForTimeout), and most key paths end by redrawing the total display
 * and the ticket list. A one-second clock thread counts idle ticks and swaps the amount for a
 * blinking time. Code-protected dialogs lead to a maintenance menu for tables, print and mail
 * settings, codes, CSV import and export, and an item admin mode that turns the custom buttons
 * into editors. Tickets to print or mail are first written to a text file, then sent as HTML to
 * the platform print service, to a print activity or by mail, or as text to a network printer over
 * a socket.
 */
package com.zalrivia.caisse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalrivia.myotherapps.DisplayMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the whole sales screen and its maintenance dialogs in one activity. The entry in progress
 * is held in plain fields that the key handlers, the dialogs and the message handlers read and
 * reset; they are touched on the UI thread, apart from valeurEnCours, which the X/Z worker thread
 * writes.
 */
public class MainActivity extends Activity {

	/**
	 * displayQtyValue shows DISPLAY_QTY_1, an empty text, for a quantity of 1 and DISPLAY_QTY_SIGN
	 * followed by the number for any other, so a quantity of 3 reads "x 3".
	 */
	private static final String DISPLAY_QTY_SIGN = "x";
	private static final String DISPLAY_QTY_1 = "";

	// Liste des définitions des boutons pour la transmission de events
	private static final int BUTTON_0 = 0;
	private static final int BUTTON_1 = 1;
	private static final int BUTTON_2 = 2;
	private static final int BUTTON_3 = 3;
	private static final int BUTTON_4 = 4;
	private static final int BUTTON_5 = 5;
	private static final int BUTTON_6 = 6;
	private static final int BUTTON_7 = 7;
	private static final int BUTTON_8 = 8;
	private static final int BUTTON_9 = 9;
	/**
	 * Codes 0 to 9 equal the digit they stand for: numButtonPressed adds any code below 10
	 * straight into the entry, so 00 and every other key code must stay at 10 or above.
	 */
	private static final int BUTTON_00 = 10;
	private static final int BUTTON_C = 11;
	/**
	 * Sent by the long-press listener of the C key; numButtonPressed then clears the amount, the
	 * quantity and the minus sign instead of dropping one digit.
	 */
	private static final int BUTTON_C_LONG = 12;
	private static final int BUTTON_SCAN = 13;
	private static final int BUTTON_QTY = 14;
	private static final int BUTTON_PLU = 15;
	private static final int BUTTON_MINUS = 16;
	private static final int BUTTON_VOID = 17;
	private static final int BUTTON_SOUST = 19;
	private static final int BUTTON_TOTAL = 20;
	/**
	 * The X or Z code itself is what centralButtonPressed hands to DBmanager.computeXorZ on its
	 * worker thread.
	 */
	public static final int BUTTON_X = 21;
	public static final int BUTTON_Z = 22;
	public static final int BUTTON_PRINT = 23;
	public static final int BUTTON_MAIL = 24;
	private static final int BUTTON_QUITMAINTENANCE = 25;

	// Types de total transmis à doSumTicket
	public static final int TOT_TYPE_TOT = 0;
	public static final int TOT_TYPE_ST = 1;

	public static Boolean totBeforeTva = true; // gestion de l'ordre d'impression
												// dans le ticket de Total / TVA
	public static String XZdateFormat = "dd MMM yyyy HH:mm"; // format pour la
																// date dans X/Z
	public static String ticDateFormat = "dd/MM HH:mm"; // format pour la date
														// dans Tic Tac
	public static String tacDateFormat = "dd/MM HH mm"; // format pour la date
														// dans Tic Tac
	public static int printNumLength = 6;

	/**
	 * Sleep of the clockTick thread between two ticks, so timeOutToTimeDisplayValue is a count of
	 * roughly one-second ticks.
	 */
	private static final int SLEEP_ONE_SECOND = 1000;
	/**
	 * Identifier under which onCreate registers the chime in SoundManager; soundAlarm plays it for
	 * refused keys and inputs.
	 */
	private static final int chimeSound = 1;

	/**
	 * Being the application context, any activity started through it needs FLAG_ACTIVITY_NEW_TASK,
	 * as in boitealerte and the mail intent of centralButtonPressed.
	 */
	private Context context; // permettra de retourner différentes valeurs à
								// propos de la config de la machine
	private Context contextForDialog; // context pour faire apparaître la
										// deuxième partie des dialogs de gestion
										// des tables

	private SoundManager mSoundManager;

	private Button button0;
	private Button button00;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button buttonC;
	private Button buttonX;
	private Button buttonZ;
	private Button buttonPrint;
	private Button buttonMail;
	private Button buttonScan;
	private Button buttonQty;
	private Button buttonPlu;
	private Button buttonMinus;
	private Button buttonVoid;
	private Button buttonSousTotal;
	private Button buttonTotal;
	private Button buttonQuitMaintenance;
	/**
	 * The thirty custom buttons are named by row then column, rows 1 to 5 and columns 1 to 6;
	 * setAllCustomButtons passes the same (line, col) pairs that setOneCustomButton and
	 * customButtonPressed use to read the customButton table.
	 */
	private Button customButton11;
	private Button customButton12;
	private Button customButton13;
	private Button customButton14;
	private Button customButton15;
	private Button customButton16;
	private Button customButton21;
	private Button customButton22;
	private Button customButton23;
	private Button customButton24;
	private Button customButton25;
	private Button customButton26;
	private Button customButton31;
	private Button customButton32;
	private Button customButton33;
	private Button customButton34;
	private Button customButton35;
	private Button customButton36;
	private Button customButton41;
	private Button customButton42;
	private Button customButton43;
	private Button customButton44;
	private Button customButton45;
	private Button customButton46;
	private Button customButton51;
	private Button customButton52;
	private Button customButton53;
	private Button customButton54;
	private Button customButton55;
	private Button customButton56;
	private TextView totalDisplay;
	private TextView qtyDisplay;

	/**
	 * Overlay layouts shown only while itemAdminMode is true; the item table manager fills
	 * layoutDessusGauche with the item list, and both are hidden again when that mode ends.
	 */
	LinearLayout layoutDessusGauche;
	LinearLayout layoutDessusMilieu;
	/**
	 * Settings store; this code calls its getters at each use rather than copying the values into
	 * fields.
	 */
	CaissePrefs mesPrefs;

	// les 4 variables ci-après servent à la gestion de l'onglet email /
	// impression dans le gestionnaire maintenance
	private Boolean tempMailIntentMode;
	private Boolean tempGmailMode;
	private Boolean tempCloudPrintMode;
	private Boolean tempLocalPrintMode;

	int lastDisplayedTicket = -1; // valeur negative si pas de ticket affiché

	/**
	 * Toggled by the MINUS key, applied by custom buttons to the amount they send, and cleared
	 * after each added item, by long C and when C empties the entry.
	 */
	private Boolean minusFlag = false; // vaut vrai si le total est multiplié par
										// -1
	private Boolean ticketEnCours = false; // vaut vrai si on n'a pas encore fait
											// de total après la saisie d'
											// articles

	private Boolean isInStState = false; // vaut vrai si on vient de faire un
											// sous-total
	private Boolean itemAdminMode = false; // vaut vrai en mode gestion des
											// articles à partir du clavier
	private Boolean okForTimeout = true; // devient faux à la saisie d'un
											// premier item dans le ticket courant
											// pour ne déclencher le timeout qu'à
											// l'état initial
	private Boolean isInTimeoutState = false; // vaut vrai quand on affiche
												// l'heure sur l'affichage
												// principal en sortie de
												// timeout
	private int timeOutToTimeDisplayValue = 300;
	/**
	 * Counts down one per clock tick from timeOutToTimeDisplayValue (300); with a tick about each
	 * second, the clock replaces the amount some five minutes after the last text shown, and any
	 * new text restarts the count.
	 */
	private int timeOutToTimeDisplay = timeOutToTimeDisplayValue;

	/**
	 * These handlers are created on the UI thread in onCreate, so their handleMessage bodies run
	 * there even when the message comes from a worker thread, as with waitXZHandler.
	 */
	private Handler waitXZHandler = null;
	private Handler codeDialogHandler = null;
	private Handler backFromTableManagerHandler = null;
	/**
	 * Shown while the X or Z report is computed and dismissed by waitXZHandler once the worker
	 * thread reports back.
	 */
	private ProgressDialog waitXZspinner;

	/**
	 * Database access for tickets, items, buttons and reports; the full-access and test-period
	 * checks that gate several keys and menu entries also come from it.
	 */
	private DBmanager myDBmanager = null;
	/**
	 * Amount typed on the pad, counted in cents as displayTotValue shows it, so typing 1, 2, 5
	 * gives 125 shown as "1,25". It also briefly holds a subtotal, a total or an X/Z result for
	 * display and is set back to 0 after each use.
	 */
	private long valeurEnCours = 0;
	/**
	 * Quantity applied to the next item added; it goes back to 1 after every item, on long C and
	 * in clearQtyAndTotal.
	 */
	private int qteEnCours = 1;
	/**
	 * Last code accepted from boiteCodeAdmin; codeDialogHandler compares it with the admin code to
	 * show or hide X and Z, and the quit button sets it back to empty.
	 */
	private String codeAdminRecu = "";
	/**
	 * The WebView of the last local print, kept until its page is loaded and handed to the
	 * printer.
	 */
	private WebView printWebView;
	/**
	 * Sends the clock ticks from onCreate until onDestroy.
	 */
	private Thread clockTick;

	/**
	 * True while the keep-screen-on flag is off; onStart sets the flag only when this is true, so
	 * its toast shows once per change, and onStop clears both.
	 */
	private boolean isScreenSaverActive = true;

	/**
	 * Pictures folder, set by createDirectories; setOneCustomButton and the picture list of
	 * customButtonPressed read from it, so it must be set before any custom button is drawn.
	 */
	private String repertoireImages = null;
	

	/**
	 * Builds the screen in a fixed order: preferences and database first, since the displays and
	 * listeners use them, then the pad and central keys, sounds, folders, custom buttons, handlers
	 * and finally the clock thread. Print, mail and scan keys get a listener only when the
	 * database reports full access; otherwise they are made invisible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("AndroCash", "OK, on demarre");

		// The action bar feature has to be requested before setContentView, as the platform
		// requires for window features.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_main);

		// récupération du context pour accéder aux préférences
		context = getApplicationContext();
		// on conserve le contexte pour les dialog, plus design
		contextForDialog = this;
		// puis l'accès aux préférences :
		mesPrefs = new CaissePrefs(context);
		// init de la DB
		myDBmanager = DBmanager.getInstance(context);
		// This check only logs the state; the same isFullGranted call gates the print, mail and
		// scan keys below and several maintenance entries.
		if (myDBmanager.isFullGranted()) {
			Log.d("AndroCash",
					"OK, toujours dans le délai de 30 jours en full, reste "
							+ myDBmanager.daysFullGrantedRemaining() + " jours");
		} else {
			Log.d("AndroCash", "Délai de 30 jours en full dépassé");
		}

		// affichage du total
		totalDisplay = (TextView) findViewById(R.id.totalDisplay);
		// Starting at 0 with a quantity of 1 shows "0,00" and an empty quantity field.
		valeurEnCours = 0;
		displayTotValue(valeurEnCours);

		// affichage de la quantité par article
		qtyDisplay = (TextView) findViewById(R.id.qtyDisplay);
		qteEnCours = 1;
		displayQtyValue(qteEnCours);

		// initialisation des boutons :
		Log.d("AndroCash", "Init des boutons du pavé numérique");
		buttonC = (Button) findViewById(R.id.buttonC);
		buttonC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_C);
			}
		});
		// Returning true consumes the long press, so the ordinary click that would drop one digit
		// is not delivered as well.
		buttonC.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				numButtonPressed(BUTTON_C_LONG);
				return true;
			}
		});

		button00 = (Button) findViewById(R.id.button00);
		button00.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_00);
			}
		});

		button0 = (Button) findViewById(R.id.button0);
		button0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_0);
			}
		});

		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_1);
			}
		});

		button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_2);
			}
		});

		button3 = (Button) findViewById(R.id.button3);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_3);
			}
		});

		button4 = (Button) findViewById(R.id.button4);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_4);
			}
		});

		button5 = (Button) findViewById(R.id.button5);
		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_5);
			}
		});

		button6 = (Button) findViewById(R.id.button6);
		button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_6);
			}
		});

		button7 = (Button) findViewById(R.id.button7);
		button7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_7);
			}
		});

		button8 = (Button) findViewById(R.id.button8);
		button8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_8);
			}
		});

		button9 = (Button) findViewById(R.id.button9);
		button9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				numButtonPressed(BUTTON_9);
			}

		});

		Log.d("AndroCash", "Init des boutons du pavé central");
		buttonX = (Button) findViewById(R.id.buttonX);
		buttonX.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_X);
			}
		});

		buttonZ = (Button) findViewById(R.id.buttonZ);
		buttonZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_Z);
			}
		});

		buttonPrint = (Button) findViewById(R.id.buttonPrint);
		if (myDBmanager.isFullGranted()) {
			buttonPrint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					centralButtonPressed(BUTTON_PRINT);
				}
			});
		} else {
			buttonPrint.setVisibility(View.INVISIBLE);
		}

		buttonMail = (Button) findViewById(R.id.buttonMail);
		if (myDBmanager.isFullGranted()) {
			buttonMail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					centralButtonPressed(BUTTON_MAIL);
				}
			});
		} else {
			buttonMail.setVisibility(View.INVISIBLE);
		}

		buttonScan = (Button) findViewById(R.id.buttonScan);
		if (myDBmanager.isFullGranted()) {
			buttonScan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					centralButtonPressed(BUTTON_SCAN);
				}
			});
		} else {
			buttonScan.setVisibility(View.INVISIBLE);
		}

		buttonQty = (Button) findViewById(R.id.buttonQty);
		buttonQty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_QTY);
			}
		});

		buttonPlu = (Button) findViewById(R.id.buttonPlu);
		buttonPlu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_PLU);
			}
		});

		buttonMinus = (Button) findViewById(R.id.buttonMinus);
		buttonMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_MINUS);
			}
		});

		buttonVoid = (Button) findViewById(R.id.buttonVoid);
		buttonVoid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_VOID);
			}
		});

		buttonSousTotal = (Button) findViewById(R.id.buttonSt);
		buttonSousTotal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_SOUST);
			}
		});

		buttonTotal = (Button) findViewById(R.id.buttonTotal);
		buttonTotal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_TOTAL);
			}
		});

		buttonQuitMaintenance = (Button) findViewById(R.id.buttonQuitMaintenance);
		buttonQuitMaintenance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centralButtonPressed(BUTTON_QUITMAINTENANCE);
			}
		});

		Log.d("AndroCash", "Init des boutons du pavé customisable");
		customButton11 = (Button) findViewById(R.id.custom11);
		customButton12 = (Button) findViewById(R.id.custom12);
		customButton13 = (Button) findViewById(R.id.custom13);
		customButton14 = (Button) findViewById(R.id.custom14);
		customButton15 = (Button) findViewById(R.id.custom15);
		customButton16 = (Button) findViewById(R.id.custom16);
		customButton21 = (Button) findViewById(R.id.custom21);
		customButton22 = (Button) findViewById(R.id.custom22);
		customButton23 = (Button) findViewById(R.id.custom23);
		customButton24 = (Button) findViewById(R.id.custom24);
		customButton25 = (Button) findViewById(R.id.custom25);
		customButton26 = (Button) findViewById(R.id.custom26);
		customButton31 = (Button) findViewById(R.id.custom31);
		customButton32 = (Button) findViewById(R.id.custom32);
		customButton33 = (Button) findViewById(R.id.custom33);
		customButton34 = (Button) findViewById(R.id.custom34);
		customButton35 = (Button) findViewById(R.id.custom35);
		customButton36 = (Button) findViewById(R.id.custom36);
		customButton41 = (Button) findViewById(R.id.custom41);
		customButton42 = (Button) findViewById(R.id.custom42);
		customButton43 = (Button) findViewById(R.id.custom43);
		customButton44 = (Button) findViewById(R.id.custom44);
		customButton45 = (Button) findViewById(R.id.custom45);
		customButton46 = (Button) findViewById(R.id.custom46);
		customButton51 = (Button) findViewById(R.id.custom51);
		customButton52 = (Button) findViewById(R.id.custom52);
		customButton53 = (Button) findViewById(R.id.custom53);
		customButton54 = (Button) findViewById(R.id.custom54);
		customButton55 = (Button) findViewById(R.id.custom55);
		customButton56 = (Button) findViewById(R.id.custom56);

		Log.d("AndroCash", "Init des sons");
		// gestion des sons
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		// The sound has to be registered before any soundAlarm call. Next, createDirectories must
		// run before setAllCustomButtons, because it sets repertoireImages, which the button
		// pictures are read from; setAllCustomButtons(true) here is the one call that attaches the
		// custom buttons' click listeners.
		mSoundManager.addSound(chimeSound, R.raw.chime);

		// création des répertoires s'ils n'existent pas :
		createDirectories();

		// on update le contenu des boutons
		setAllCustomButtons(true);

		Log.d("AndroCash",
				"Création du handler appellé à la fermeture du dialog de demande de code");
		// Runs after each admin code dialog: X and Z become visible only when codeAdminRecu equals
		// the stored admin code. An empty codeAdminRecu, as set by the quit button, hides them
		// without the wrong-code toast or alarm.
		codeDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msgRecu) {
				if (codeAdminRecu.contentEquals(mesPrefs.getAdminCode())) {
					buttonX.setVisibility(View.VISIBLE);
					buttonZ.setVisibility(View.VISIBLE);
				} else {
					buttonX.setVisibility(View.INVISIBLE);
					buttonZ.setVisibility(View.INVISIBLE);
					if (!codeAdminRecu.contentEquals("")) {
						Toast.makeText(context, R.string.admin_code_wrong,
								Toast.LENGTH_LONG).show();
						soundAlarm();
					}
				}
			}
		};

		Log.d("AndroCash",
				"Création du handler appellé en retour d'appel à SqliteTableManager");
		// Given to the VAT and PLU table managers as their cancel handler, so closing those lists
		// reopens the maintenance menu.
		backFromTableManagerHandler = new Handler() {
			@Override
			public void handleMessage(Message msgRecu) {
				boiteMaintenance(true);
			}
		};

		Log.d("AndroCash", "Création du spinner pour les attentes de X ou de Z");
		// One spinner dialog is built here and reused for every X and Z report.
		waitXZspinner = new ProgressDialog(this);
		waitXZspinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitXZspinner.setTitle(context.getString(R.string.computing));
		waitXZspinner.setMessage(context.getString(R.string.pleasewait));

		// Finishes an X or Z on the UI thread. The order matters: the result computed by the
		// worker thread is shown first, then the ticket from getNumTicketPrecedent, and only then
		// is valeurEnCours cleared; clearing it first would show 0.
		waitXZHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				waitXZspinner.dismiss();
				okForTimeout = true;
				ticketEnCours = false;
				displayTotValue(valeurEnCours);
				displayTicket(myDBmanager.getNumTicketPrecedent());
				valeurEnCours = 0;
				isInStState = false;
			}
		};

		Log.d("AndroCash", "Création du handler appellé par le thread clockTick");
		// Each tick passes an empty text, which displayTextIntotalDisplay takes as a clock tick
		// rather than something to show.
		Handler clockTickHandler = new Handler() {
			@Override
			public void handleMessage(Message msgRecu) {
				displayTextIntotalDisplay("");
			}
		};

		Log.d("AndroCash",
				"Initialisations terminées, on lance le thread clockTick");
		// Posts one message about every second until interrupted; the views are only touched by
		// the handler on the UI thread, never by this thread.
		clockTick = new Thread() {
			@Override
			public void run() {
				// onDestroy interrupts the thread, which ends the loop.
				while (!isInterrupted()) {
					try {
						Thread.sleep(SLEEP_ONE_SECOND); // 1 seconde
					} catch (InterruptedException e) {
						// Sleep clears the interrupt flag when it throws, so it is set again for
						// the while test to see; one last tick message is still sent before the
						// loop ends.
						Thread.currentThread().interrupt();
					}
					clockTickHandler.sendEmptyMessage(0);
				}
			}
		};

		layoutDessusGauche = (LinearLayout) findViewById(R.id.layoutDessusGauche);
		layoutDessusMilieu = (LinearLayout) findViewById(R.id.layoutDessusMilieu);

		Log.d("AndroCash", "clockTick.start()");
		// Started last, once totalDisplay and everything the tick handler reaches exist.
		clockTick.start();

		Log.d("AndroCash", "Init terminé, recordPowerOn()");
		// Recorded after the initialisation, and again after a full data clear in
		// boiteClearAllConfirm.
		myDBmanager.recordPowerOn();
		
		// Shows the news dialog once for each new version name, since iAmNewVersion stores the
		// name it compares against.
		if (iAmNewVersion()) {
			new DisplayMessage(this, R.string.news, R.string.textNews,
					"En savoir plus", "http://www.caisse-appli.example/AndroCash")
					.show(false);
		}

		Log.d("AndroCash", "Sortie de onCreate()");
	}

	/**
	 * Keeps the screen on while the register is visible and tells the user so, once per change of
	 * state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (isScreenSaverActive) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Toast.makeText(this,
					context.getText(R.string.screen_saver_off), Toast.LENGTH_SHORT).show();
			isScreenSaverActive = false;
			Log.d("AndroCash", "Screen timeout passé à 0");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the clock thread so it no longer posts ticks once the activity is gone.
		clockTick.interrupt();
	}

	/**
	 * Restores the normal screen timeout whenever the activity stops and marks the state so that
	 * the next onStart turns it off again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Toast.makeText(this,
				context.getText(R.string.screen_saver_on), Toast.LENGTH_SHORT).show();
		isScreenSaverActive = true;
		Log.d("AndroCash", "Screen timeout réactivé");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d("AndroCash", "keyCode : " + keyCode);

		// Back opens the quit confirmation; the event is then still handed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("AndroCash", "Touche back");
			boiteConfirme(getString(R.string.alert),
					getString(R.string.really_quit_question));
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Asks before leaving: the positive button finishes the activity, the neutral one only closes
	 * the dialog.
	 */
	private void boiteConfirme(String titre, String monmessage) {

		new AlertDialog.Builder(this)
				.setMessage(monmessage)
				.setTitle(titre)
				.setCancelable(true)
				.setPositiveButton(R.string.quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.d("AndroCash", "OK pour quitter !");
								finish();
							}
						}
				) 
			.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								
							}
						}
				)
				.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// en gestion des articles, le menu est bloqué
		if (itemAdminMode) {
			// While item admin mode is on, every menu entry is refused with the alarm and the
			// selection is not consumed.
			soundAlarm();
			return false;
		}
		// Handle item selection.
		switch (item.getItemId()) {
		case R.id.menu_admin:
			boiteCodeAdmin();
			return true;
		// Both the admin and the maintenance entries first ask for a code; nothing behind them
		// opens without it.
		case R.id.menu_maintenance:
			boiteCodeMaintenance();
			return true;
		case R.id.menu_about:
			PackageManager manager = this.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
				String texteApropos = getString(R.string.texteApropos)
						+ "\nv" + info.versionName;
				// During the test period the About text adds the number of days of full access
				// left.
				if (myDBmanager.isTestPeriod()) {
					texteApropos = texteApropos + "\n\n"
							+ getString(R.string.test_days_remaining) + " "
							+ myDBmanager.daysFullGrantedRemaining();
				}
				boitealerte(getString(R.string.info), texteApropos, "OK",
						"En savoir plus", "http://www.caisse-appli.example/AndroCash");
			} catch (NameNotFoundException e) {
				boitealerte(getString(R.string.info),
						getString(R.string.pbPackageManager));
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Plain message box with a single close button, labelled with the platform Cancel text, and no
	 * link.
	 */
	private void boitealerte(String titre, String monmessage) {
		boitealerte(titre, monmessage, null, null, null);

	}

	/**
	 * Shows a message with a close button and, only when both texteUrl and lienUrl are given, a
	 * second button that opens lienUrl through ACTION_VIEW. A null texteBouttonOK falls back to
	 * the platform Cancel label.
	 */
	private void boitealerte(String titre, String monmessage,
			String texteBouttonOK, final String texteUrl, final String lienUrl) {
		String monTexteBoutonOK;
		if (texteBouttonOK == null) {
			monTexteBoutonOK = context.getString(android.R.string.cancel);
		} else {
			monTexteBoutonOK = texteBouttonOK;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(monmessage);
		dialog.setTitle(titre);
		dialog.setCancelable(true);
		dialog.setNeutralButton(monTexteBoutonOK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		if (texteUrl != null && lienUrl != null) {
			dialog.setNegativeButton(texteUrl,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(lienUrl));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					});
		}
		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();

	}

	/**
	 * Asks for the admin code. OK stores a non-empty entry in codeAdminRecu and lets
	 * codeDialogHandler decide on X and Z; an empty entry keeps the previous code, so the check
	 * simply runs again on it. The quit button empties codeAdminRecu, which hides X and Z quietly.
	 */
	private void boiteCodeAdmin() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.admincode, null);
		final EditText codeText = (EditText) view.findViewById(R.id.admin_code);
		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up when the dialog opens; each button hides it again, which is
		// why every such dialog keeps an EditText to take the window token from.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.admin_mode);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String texteRecu = codeText.getText().toString();

						if (!texteRecu.contentEquals("")) {
							codeAdminRecu = texteRecu;
						}

						if (codeDialogHandler != null) {
							codeDialogHandler.sendEmptyMessage(0);
						}

						imm.hideSoftInputFromWindow(codeText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									codeText.getWindowToken(), 0);
							dialog.cancel();
						}
					}
				});
		dialog.setNegativeButton(R.string.quitadmin,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							codeAdminRecu = "";
							if (codeDialogHandler != null) {
								codeDialogHandler.sendEmptyMessage(0);
							}

							imm.hideSoftInputFromWindow(
									codeText.getWindowToken(), 0);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();
	}

	/**
	 * Asks for the maintenance code; only an exact match opens boiteMaintenance, anything else
	 * gives a toast and the alarm.
	 */
	private void boiteCodeMaintenance() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.admincode, null);

		final EditText codeText = (EditText) view.findViewById(R.id.admin_code);
		TextView myText = (TextView) view.findViewById(R.id.description);
		myText.setText(R.string.enter_maintenance_code);

		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.admin_mode);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String texteRecu = codeText.getText().toString();
						if (texteRecu.contentEquals(mesPrefs
								.getMaintenanceCode())) {
							boiteMaintenance(true);
						} else {
							Toast.makeText(context,
									R.string.maintenance_code_wrong,
									Toast.LENGTH_LONG).show();
							soundAlarm();
						}

						imm.hideSoftInputFromWindow(codeText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									codeText.getWindowToken(), 0);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();
	}

	/**
	 * Changes the admin code: the old code must match the stored one and both new fields must be
	 * equal, else a toast and the alarm and nothing is saved. Cancel goes back to the maintenance
	 * menu, OK does not.
	 */
	private void boiteCodeAdminManager() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.admincode_manager, null);

		final EditText oldCodeText = (EditText) view
				.findViewById(R.id.old_admin_code);
		final EditText newCodeText = (EditText) view
				.findViewById(R.id.new_admin_code);
		final EditText newCodeTextVerification = (EditText) view
				.findViewById(R.id.new_admin_code_verification);

		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.admin_pw_management);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String oldCodeRecu = oldCodeText.getText().toString();
						if (oldCodeRecu.contentEquals(mesPrefs.getAdminCode())) {
							String newCodeRecu = newCodeText.getText()
									.toString();
							String newCodeVerification = newCodeTextVerification
									.getText().toString();
							if (newCodeRecu.contentEquals(newCodeVerification)) {
								mesPrefs.setAdminCode(newCodeRecu);
								Log.d("AndroCash", "Nouveau code admin enregistré");
								Toast.makeText(context,
										R.string.admin_code_updated,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context,
										R.string.admin_new_no_match,
										Toast.LENGTH_LONG).show();
								soundAlarm();
							}
						} else {
							Toast.makeText(context, R.string.admin_code_wrong,
									Toast.LENGTH_LONG).show();
							soundAlarm();
						}
						imm.hideSoftInputFromWindow(oldCodeText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									oldCodeText.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();
	}

	/**
	 * Same flow as boiteCodeAdminManager applied to the maintenance code, reusing the admin-code
	 * layout with its three labels replaced.
	 */
	private void boiteCodeMaintenanceManager() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.admincode_manager, null);

		TextView oldCodeValue = (TextView) view
				.findViewById(R.id.old_admin_code_text);
		oldCodeValue.setText(R.string.old_maintenance_code);
		TextView newCodeValue = (TextView) view
				.findViewById(R.id.new_admin_code_text);
		newCodeValue.setText(R.string.new_maintenance_code);
		TextView newCodeVerifValue = (TextView) view
				.findViewById(R.id.new_verif_code_text);
		newCodeVerifValue.setText(R.string.new_maintenance_code_verification);

		final EditText oldCodeText = (EditText) view
				.findViewById(R.id.old_admin_code);
		final EditText newCodeText = (EditText) view
				.findViewById(R.id.new_admin_code);
		final EditText newCodeTextVerification = (EditText) view
				.findViewById(R.id.new_admin_code_verification);

		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.maintenance_pw_management);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String oldCodeRecu = oldCodeText.getText().toString();
						if (oldCodeRecu.contentEquals(mesPrefs
								.getMaintenanceCode())) {
							String newCodeRecu = newCodeText.getText()
									.toString();
							String newCodeVerification = newCodeTextVerification
									.getText().toString();
							if (newCodeRecu.contentEquals(newCodeVerification)) {
								mesPrefs.setMaintenanceCode(newCodeRecu);
								Log.d("AndroCash",
										"Nouveau code maintenance enregistré");
								Toast.makeText(context,
										R.string.maintenance_code_updated,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context,
										R.string.maintenance_new_no_match,
										Toast.LENGTH_LONG).show();
								soundAlarm();
							}
						} else {
							Toast.makeText(context,
									R.string.maintenance_code_wrong,
									Toast.LENGTH_LONG).show();
							soundAlarm();
						}
						imm.hideSoftInputFromWindow(oldCodeText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									oldCodeText.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();
	}

	/**
	 * Edits the mail settings. The four text fields are saved on OK whatever mode is chosen, while
	 * the mode itself stays in tempMailIntentMode and tempGmailMode until then; OK ends by
	 * offering a restart through boiteRestartNow.
	 */
	private void boiteEmailAdmin() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.email_manager, null);

		// Same field as smtpServerValue below; here it only supplies the window token for hiding
		// the keyboard.
		final EditText codeText = (EditText) view
				.findViewById(R.id.smtp_server_value);
		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);

		final EditText smtpServerValue = (EditText) view
				.findViewById(R.id.smtp_server_value);
		final EditText smtpSenderValue = (EditText) view
				.findViewById(R.id.smtp_sender_value);
		final EditText gmailSenderValue = (EditText) view
				.findViewById(R.id.gmail_sender_value);
		final EditText gmailPasswordValue = (EditText) view
				.findViewById(R.id.gmail_password_value);

		gmailSenderValue.setText(mesPrefs.getGmailSender());
		gmailPasswordValue.setText(mesPrefs.getGmailPasswd());
		smtpServerValue.setText(mesPrefs.getSmtpServer());
		smtpSenderValue.setText(mesPrefs.getSmtpSender());

		dialog.setTitle(R.string.email_param);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						imm.hideSoftInputFromWindow(codeText.getWindowToken(),
								0);

						mesPrefs.setGmailSender(gmailSenderValue.getText()
								.toString());
						mesPrefs.setGmailPasswd(gmailPasswordValue.getText()
								.toString());
						mesPrefs.setSmtpSender(smtpSenderValue.getText()
								.toString());
						mesPrefs.setSmtpServer(smtpServerValue.getText()
								.toString());
						// The mode is saved from the temporary flags, not read from the buttons,
						// so a mode clicked and then cancelled is never stored.
						mesPrefs.setGmailMode(tempGmailMode);
						mesPrefs.setMailIntentMode(tempMailIntentMode);

						boiteRestartNow(true);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									codeText.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;

		// The buttons and panes are looked up after show, inside the view inflated above, so they
		// are found either way; the temporary modes are loaded here, before any click can read
		// them.
		alert.show();
		final Button buttonToMailIntent = (Button) view
				.findViewById(R.id.buttonToMailIntent);
		final Button buttonToGmail = (Button) view
				.findViewById(R.id.buttonToGmail);
		final Button buttonToSMTP = (Button) view.findViewById(R.id.buttonToSMTP);
		final LinearLayout intentModeLayout = (LinearLayout) view
				.findViewById(R.id.intent_mode_layout);
		final LinearLayout gmailModeLayout = (LinearLayout) view
				.findViewById(R.id.gmail_mode_layout);
		final LinearLayout smtpModeLayout = (LinearLayout) view
				.findViewById(R.id.smtp_mode_layout);

		tempMailIntentMode = mesPrefs.getMailIntentMode();
		tempGmailMode = mesPrefs.getGmailMode();

		// Three modes live in two booleans: intent mode wins when set, the second flag comes next,
		// and both false means SMTP, so stored values with both true show the intent pane.
		if (tempMailIntentMode) {
			// mode intent sélectionné
			buttonToMailIntent.setBackgroundColor(Color.parseColor("#AAAAAA"));
			buttonToGmail.setBackgroundColor(Color.parseColor("#777777"));
			buttonToSMTP.setBackgroundColor(Color.parseColor("#777777"));
			intentModeLayout.setVisibility(View.VISIBLE);
			smtpModeLayout.setVisibility(View.GONE);
			gmailModeLayout.setVisibility(View.GONE);
		} else if (tempGmailMode) {
			// mode Gmail sélectionné
			buttonToMailIntent.setBackgroundColor(Color.parseColor("#777777"));
			buttonToGmail.setBackgroundColor(Color.parseColor("#AAAAAA"));
			buttonToSMTP.setBackgroundColor(Color.parseColor("#777777"));
			intentModeLayout.setVisibility(View.GONE);
			gmailModeLayout.setVisibility(View.VISIBLE);
			smtpModeLayout.setVisibility(View.GONE);
		} else {
			// mode SMTP sélectionné
			buttonToMailIntent.setBackgroundColor(Color.parseColor("#777777"));
			buttonToGmail.setBackgroundColor(Color.parseColor("#777777"));
			buttonToSMTP.setBackgroundColor(Color.parseColor("#AAAAAA"));
			intentModeLayout.setVisibility(View.GONE);
			gmailModeLayout.setVisibility(View.GONE);
			smtpModeLayout.setVisibility(View.VISIBLE);
		}

		// listeners des 3 boutons :
		buttonToMailIntent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				buttonToMailIntent.setBackgroundColor(Color.parseColor("#AAAAAA"));
				buttonToGmail.setBackgroundColor(Color.parseColor("#777777"));
				buttonToSMTP.setBackgroundColor(Color.parseColor("#777777"));
				intentModeLayout.setVisibility(View.VISIBLE);
				smtpModeLayout.setVisibility(View.GONE);
				gmailModeLayout.setVisibility(View.GONE);

				// Each of the three listeners sets both flags, so at most one is true when OK
				// stores them.
				tempMailIntentMode = true;
				tempGmailMode = false;

			}
		});

		buttonToGmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonToMailIntent.setBackgroundColor(Color.parseColor("#777777"));
				buttonToGmail.setBackgroundColor(Color.parseColor("#AAAAAA"));
				buttonToSMTP.setBackgroundColor(Color.parseColor("#777777"));
				intentModeLayout.setVisibility(View.GONE);
				gmailModeLayout.setVisibility(View.VISIBLE);
				smtpModeLayout.setVisibility(View.GONE);

				tempMailIntentMode = false;
				tempGmailMode = true;
			}
		});

		buttonToSMTP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonToMailIntent.setBackgroundColor(Color.parseColor("#777777"));
				buttonToGmail.setBackgroundColor(Color.parseColor("#777777"));
				buttonToSMTP.setBackgroundColor(Color.parseColor("#AAAAAA"));
				intentModeLayout.setVisibility(View.GONE);
				gmailModeLayout.setVisibility(View.GONE);
				smtpModeLayout.setVisibility(View.VISIBLE);

				tempMailIntentMode = false;
				tempGmailMode = false;
			}
		});
	}

	/**
	 * Edits printing: printer address and port for the direct mode, the number of automatic prints
	 * after a total, and the mode, kept in tempCloudPrintMode and tempLocalPrintMode until OK.
	 */
	private void boitePrintAdmin() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.print_manager, null);

		final EditText printerAdressValue = (EditText) view
				.findViewById(R.id.printer_ip_value);
		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		final Spinner printForceSpinner = (Spinner) view
				.findViewById(R.id.force_print_mode_spinner);
		Log.d("AndroCash", "boitePrintAdmin AV setSelection(" + mesPrefs
				.getPrintForceNumber() + ")");
		// The spinner position is the stored count; after each total centralButtonPressed passes
		// it to doPrintLastTicket when it is above 0.
		printForceSpinner.setSelection(mesPrefs.getPrintForceNumber());

		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		final EditText printerPortValue = (EditText) view
				.findViewById(R.id.printer_port_value);

		printerAdressValue.setText(mesPrefs.getPrinterAdress());
		printerPortValue.setText(mesPrefs.getPrinterPortNumber().toString());

		dialog.setTitle(R.string.print_param);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("AndroCash",
								"printForceSpinner.getSelectedItemPosition() = "
										+ printForceSpinner
												.getSelectedItemPosition());

						String printerAdress = printerAdressValue.getText()
								.toString();
						String printerPort = printerPortValue.getText()
								.toString();

						imm.hideSoftInputFromWindow(
								printerAdressValue.getWindowToken(), 0);

						mesPrefs.setPrinterAdress(printerAdress);
						// The selected spinner position is stored back as that automatic print
						// count.
						mesPrefs.setPrintForceNumber(printForceSpinner
								.getSelectedItemPosition());
						// An empty or non-numeric port keeps the saved one and sounds the alarm.
						try {
							mesPrefs.setPrinterPortNumber(Integer
									.parseInt(printerPort));
						} catch (NumberFormatException e) {
							soundAlarm();
						}

						// If local mode was chosen but the store reads back false for it, cloud
						// mode is switched on instead.
						mesPrefs.setCloudPrintMode(tempCloudPrintMode);
						mesPrefs.setLocalPrintMode(tempLocalPrintMode);
						// forçage du mode cloud si le mode local n'a pas été
						// retenu
						if (tempLocalPrintMode
								&& !mesPrefs.getLocalPrintMode()) {
							mesPrefs.setCloudPrintMode(true);
						}
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									printerAdressValue.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;

		alert.show();
		final Button buttonToLocalPrint = (Button) view
				.findViewById(R.id.buttonToLocalPrint);
		// Local printing uses PrintManager and a WebView print adapter, which need KitKat, so its
		// button and pane are hidden on older systems.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			buttonToLocalPrint.setVisibility(View.GONE);
		}
		final Button buttonToCloudPrint = (Button) view
				.findViewById(R.id.buttonToCloudPrint);
		final Button buttonToDirectPrint = (Button) view
				.findViewById(R.id.buttonToDirectPrint);
		final LinearLayout localPrintModeLayout = (LinearLayout) view
				.findViewById(R.id.local_print_mode_layout);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			localPrintModeLayout.setVisibility(View.GONE);
		}
		final LinearLayout cloudPrintModeLayout = (LinearLayout) view
				.findViewById(R.id.cloud_print_mode_layout);
		final LinearLayout directPrintModeLayout = (LinearLayout) view
				.findViewById(R.id.direct_print_mode_layout);

		tempCloudPrintMode = mesPrefs.getCloudPrintMode();
		tempLocalPrintMode = mesPrefs.getLocalPrintMode();

		// Same two-flag scheme as the mail modes: cloud wins over local, and both false means
		// direct printing over the network socket.
		if (tempCloudPrintMode) {
			// mode cloud sélectionné
			buttonToCloudPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
			buttonToLocalPrint.setBackgroundColor(Color.parseColor("#777777"));
			buttonToDirectPrint.setBackgroundColor(Color.parseColor("#777777"));
			cloudPrintModeLayout.setVisibility(View.VISIBLE);
			localPrintModeLayout.setVisibility(View.GONE);
			directPrintModeLayout.setVisibility(View.GONE);
		} else if (tempLocalPrintMode) {
			// mode local sélectionné
			buttonToLocalPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
			buttonToDirectPrint.setBackgroundColor(Color.parseColor("#777777"));
			buttonToCloudPrint.setBackgroundColor(Color.parseColor("#777777"));
			localPrintModeLayout.setVisibility(View.VISIBLE);
			cloudPrintModeLayout.setVisibility(View.GONE);
			directPrintModeLayout.setVisibility(View.GONE);
		} else {
			// mode direct sélectionné
			buttonToDirectPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
			buttonToCloudPrint.setBackgroundColor(Color.parseColor("#777777"));
			buttonToLocalPrint.setBackgroundColor(Color.parseColor("#777777"));
			directPrintModeLayout.setVisibility(View.VISIBLE);
			localPrintModeLayout.setVisibility(View.GONE);
			cloudPrintModeLayout.setVisibility(View.GONE);
		}

		// listeners des 3 boutons :
		buttonToLocalPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				buttonToLocalPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
				buttonToCloudPrint.setBackgroundColor(Color.parseColor("#777777"));
				buttonToDirectPrint.setBackgroundColor(Color.parseColor("#777777"));
				localPrintModeLayout.setVisibility(View.VISIBLE);
				cloudPrintModeLayout.setVisibility(View.GONE);
				directPrintModeLayout.setVisibility(View.GONE);

				// As in the mail dialog, each listener sets both flags, so at most one mode is on
				// when OK stores them.
				tempCloudPrintMode = false;
				tempLocalPrintMode = true;

			}
		});

		buttonToCloudPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonToCloudPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
				buttonToLocalPrint.setBackgroundColor(Color.parseColor("#777777"));
				buttonToDirectPrint.setBackgroundColor(Color.parseColor("#777777"));
				cloudPrintModeLayout.setVisibility(View.VISIBLE);
				localPrintModeLayout.setVisibility(View.GONE);
				directPrintModeLayout.setVisibility(View.GONE);

				tempCloudPrintMode = true;
				tempLocalPrintMode = false;
			}
		});

		buttonToDirectPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonToDirectPrint.setBackgroundColor(Color.parseColor("#AAAAAA"));
				buttonToCloudPrint.setBackgroundColor(Color.parseColor("#777777"));
				buttonToLocalPrint.setBackgroundColor(Color.parseColor("#777777"));
				directPrintModeLayout.setVisibility(View.VISIBLE);
				cloudPrintModeLayout.setVisibility(View.GONE);
				localPrintModeLayout.setVisibility(View.GONE);

				tempCloudPrintMode = false;
				tempLocalPrintMode = false;
			}
		});
	}

	/**
	 * Shows one STD ticket line and its quantity. While a ticket is open, the user can add more of
	 * the same item at the line's unit price or void the line; on a closed ticket both actions are
	 * hidden and only Cancel remains.
	 */
	private void boiteTicketLineAdmin(final StructTicketLine maLigne) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.ticket_line_manager, null);
		final TextView itemNumber = (TextView) view
				.findViewById(R.id.item_number_value);
		final EditText addMoreItem = (EditText) view
				.findViewById(R.id.add_item_number_value);

		itemNumber.setText(maLigne.getQty().toString());

		// Affichage automatique de la soft keyboard
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		final TextView itemDescription = (TextView) view
				.findViewById(R.id.item_description);
		itemDescription.setText(maLigne.getArtDesc());
		dialog.setTitle(R.string.ticket_line_manager);

		// The OK button only exists while a ticket is open, so adding to a closed ticket is never
		// offered.
		if (ticketEnCours) {
			dialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int nbItemToAdd;
							try {
								nbItemToAdd = Integer.parseInt(addMoreItem
										.getText().toString());
							} catch (NumberFormatException e) {
								// saisie vide ou invalide : rien à ajouter
								nbItemToAdd = 0;
							}
							Log.d("AndroCash", "nbItemToAdd : " + nbItemToAdd);

							// An empty, non-numeric, zero or negative count adds nothing.
							// Otherwise the item goes into the line's own ticket at the line's
							// unit price, widened to long, e.g. 3 more of a 250-cent line passes
							// 250 and 3.
							if (nbItemToAdd > 0) {
								myDBmanager.addOneItem(maLigne.getNumTicket(),
										1L * maLigne.getPu(),
										nbItemToAdd, maLigne.getRef(), false,
										true);
								displayTicket() ;
							}
							
							imm.hideSoftInputFromWindow(
									itemNumber.getWindowToken(), 0);
						}
					});
		}
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									itemNumber.getWindowToken(), 0);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();

		alert.getWindow().getAttributes().windowAnimations = R.style.TicketLineManagerAnim;

		alert.show();
		final Button buttonVoidThisItem = (Button) view
				.findViewById(R.id.buttonVoidThisItem);

		if (!ticketEnCours) {
			LinearLayout layoutAdd = (LinearLayout) view
					.findViewById(R.id.layout_add);
			layoutAdd.setVisibility(View.GONE);
		}
		if (!ticketEnCours) {
			buttonVoidThisItem.setVisibility(View.GONE);
		}
		// A cancelled line gets its quantity struck through and no void button, whatever the
		// ticket state.
		if (maLigne.isCancelled()) {
			buttonVoidThisItem.setVisibility(View.GONE);
			TextView itemNumberText = (TextView) view
					.findViewById(R.id.item_number_text);
			itemNumberText.getPaint().setStrikeThruText(true);
			itemNumber.getPaint().setStrikeThruText(true);
		} else {
			buttonVoidThisItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Voids by the line's unique number rather than its position, then redraws the
					// current ticket and closes the dialog.
					myDBmanager.voidOneItem(maLigne.getNumUnique());
					displayTicket();
					imm.hideSoftInputFromWindow(itemNumber.getWindowToken(), 0);
					alert.cancel();
				}
			});
		}
	}

	/**
	 * Clears the data only after the admin code is typed again; recordPowerOn then logs a fresh
	 * start and the custom buttons are redrawn from what remains after the clear.
	 */
	private void boiteClearAllConfirm(Boolean flagReplace) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.clearallconfirm, null);

		final EditText confirmCodeText = (EditText) view
				.findViewById(R.id.admin_code_confirm);
		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.admin_pw_management);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String codeRecu = confirmCodeText.getText().toString();
						if (codeRecu.contentEquals(mesPrefs.getAdminCode())) {
							Log.i("AndroCash", "Avant appel de clearAllData() !");
							myDBmanager.clearAllData();
							myDBmanager.recordPowerOn();
							setAllCustomButtons(false);
							Log.i("AndroCash", "Fin du nettoyage des bases");
						} else {
							Toast.makeText(context, R.string.admin_code_wrong,
									Toast.LENGTH_LONG).show();
							soundAlarm();
						}
						imm.hideSoftInputFromWindow(confirmCodeText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									confirmCodeText.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		alert.show();
	}
	/**
	 * Asks for the recipient of the ticket whose text file is ticketFile; the HTML copy next to
	 * it, ticketFile plus ".html", is what gets attached.
	 */
	private void boiteEmailDest(final String ticketFile) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.emaildest, null);

		final EditText codeText = (EditText) view.findViewById(R.id.email_dest_value);
		// Affichage automatique de la soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setView(view);
		dialog.setTitle(R.string.admin_mode);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String texteRecu = codeText.getText().toString();
						Log.d("AndroCash", "texteRecu : " + texteRecu);
						// An empty or malformed address sounds the alarm and opens a fresh copy of
						// this dialog with the same file, as many times as needed.
						if (texteRecu.contentEquals("")) {
							soundAlarm();
							// je reviens à la boîte de saisie de l'email
							boiteEmailDest(ticketFile);
						} else {
							if (!Patterns.EMAIL_ADDRESS.matcher(texteRecu)
									.matches()) {
								soundAlarm();
								// je reviens à la boîte de saisie de
								// l'email
								boiteEmailDest(ticketFile);
							} else {
								// envoi du ticket HTML par mail via l'API, sur un thread à part
								// comme l'impression directe
								new Thread() {
									@Override
									public void run() {
										try {
											// Success and any exception reach the user through
											// showSendResult, which moves the toast and alarm back
											// to the UI thread.
											GMailSender sender = new GMailSender(context);
											sender.addAttachment(ticketFile + ".html",
													"Votre ticket attaché", "ticket.html");
											sender.sendMail("Votre ticket de caisse",
													"Votre ticket :\n\n", texteRecu);
											showSendResult(R.string.email_sent, false);
										} catch (Exception e) {
											Log.e("AndroCash", e.getMessage(), e);
											showSendResult(R.string.email_problem, true);
										}
									}
								}.start();
							}
						}
						imm.hideSoftInputFromWindow(codeText.getWindowToken(), 0);
					}
				});
		// The quitadmin label here cancels the mail: a toast, the keyboard hidden, the dialog
		// closed.
		dialog.setNegativeButton(R.string.quitadmin,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							Toast.makeText(context, R.string.email_cancelled,
									Toast.LENGTH_LONG).show();
							imm.hideSoftInputFromWindow(codeText.getWindowToken(),
									0);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		alert.show();
	}

	/**
	 * Offers a restart: Yes asks for a new MainActivity and then kills the current process; Later
	 * only closes the dialog.
	 */
	private void boiteRestartNow(Boolean flagReplace) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.restart_request, null);

		dialog.setView(view);
		dialog.setTitle(R.string.info);
		dialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent startAgainIntent = new Intent(context,
								MainActivity.class);
						startActivity(startAgainIntent);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		dialog.setNeutralButton(R.string.i_restart_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		alert.show();
	}

	/**
	 * Central maintenance menu, reached with the maintenance code or by Cancel in most of the
	 * dialogs it opens. OK only stores the loop-on-scan checkbox. Every other button opens its own
	 * dialog and cancels this one; entries needing full access are removed when it is missing.
	 * flagReplace picks the replacement animation when it follows another dialog.
	 */
	private void boiteMaintenance(Boolean flagReplace) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.maintenance, null);

		dialog.setView(view);
		dialog.setTitle(R.string.menu_maintenance);

		final CheckBox checkBoxScanMultiple = (CheckBox) view
				.findViewById(R.id.checkBoxScanMultiple);
		// The checkbox starts from the stored loop-on-scan setting and is written back only by OK.
		checkBoxScanMultiple.setChecked(mesPrefs.getLoopOnScan());

		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						if (checkBoxScanMultiple.isChecked()) {
							mesPrefs.setLoopOnScan(true);
						} else {
							mesPrefs.setLoopOnScan(false);
						}
						
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		// The buttons are wired after show; each handler uses the final alert to close this menu
		// once its own dialog is up.
		alert.show();
		final Button buttonEmailManager = (Button) view.findViewById(R.id.buttonEmailManager);
		if (myDBmanager.isFullGranted()) {
			buttonEmailManager.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toastOnTestPeriod();
					boiteEmailAdmin();
					alert.cancel();
				}
			});
		} else {
			buttonEmailManager.setVisibility(View.GONE);
		}

		final Button buttonPrintManager = (Button) view
				.findViewById(R.id.buttonPrintManager);
		if (myDBmanager.isFullGranted()) {
			buttonPrintManager.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toastOnTestPeriod();
					boitePrintAdmin();
					alert.cancel();
				}
			});
		} else {
			buttonPrintManager.setVisibility(View.GONE);
		}

		final Button buttonAdminPasswordManager = (Button) view
				.findViewById(R.id.buttonAdminPasswordManager);
		buttonAdminPasswordManager.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boiteCodeAdminManager();
				alert.cancel();
			}
		});

		final Button buttonMaintenancePwManager = (Button) view
				.findViewById(R.id.buttonMaintenancePwManager);
		buttonMaintenancePwManager
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boiteCodeMaintenanceManager();
						alert.cancel();
					}
				});

		final Button buttonItemManagement = (Button) view.findViewById(R.id.buttonItemManagement);
		buttonItemManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles item admin mode. Leaving hides the overlays and restores the normal
				// background; entering opens the item table in layoutDessusGauche, shows the
				// overlays, turns the custom buttons red and redraws them, after which a click
				// edits a button instead of selling it.
				if (itemAdminMode) {
					// on quitte
					itemAdminMode = false;
					layoutDessusGauche.setVisibility(View.INVISIBLE);
					layoutDessusMilieu.setVisibility(View.INVISIBLE);
					ChangeCustomButtonsBackGround(R.drawable.layout_custom_btn);
				} else {
					// on passe en administration des articles
					SqliteTableManager maTable = new SqliteTableManager(
							contextForDialog, myDBmanager.getMaBase(),
							"baseArticles", "NumUnique");
					itemAdminMode = true;
					// Labels, column names and spinner lists are matched by position: index 4
					// (tva) offers the VAT codes and index 5 (typePrix) the price types, while the
					// null entries get no list.
					ArrayList<String> myColList = new ArrayList<String>();
					myColList.add("ref");
					myColList.add("screendesc");
					myColList.add("printdesc");
					myColList.add("pu");
					myColList.add("tva");
					myColList.add("typePrix");
					myColList.add("barcode");

					ArrayList<String> describeList = new ArrayList<String>();
					describeList.add("Référence");
					describeList.add("Ecran");
					describeList.add("Ticket");
					describeList.add("Prix");
					describeList.add("TVA");
					describeList.add("Type prix");
					describeList.add("Code barre");

					ArrayList<ArrayList<ArrayList<String>>> colSpinners = new ArrayList<ArrayList<ArrayList<String>>>();
					colSpinners.add(null);
					colSpinners.add(null);
					colSpinners.add(null);
					colSpinners.add(null);
					// champs de la table des codes TVA
					colSpinners.add(maTable.fillValAff("codesTVA", "NumUnique",
							"printdesc"));
					colSpinners
							.add(maTable.fillValAff("baseTypePrix", "refType",
									"valueType"));
					colSpinners.add(null);
					maTable.setLibellesLignes(describeList)
							.setColMyNameList(myColList)
							.setColSpinners(colSpinners)
							.setLayoutToFillWithList(layoutDessusGauche)
							.setListBackgroundDrawableRessource(
									R.drawable.layout_grey_item_list)
							.setTableListTitle(R.string.item_list)
							.setTableAddText(R.string.add_item)
							.setSpecialAnimation(R.style.DialogReplace)
							.displayTableList("screendesc");
					// rendre visible les layouts dessus
					layoutDessusGauche.setVisibility(View.VISIBLE);
					layoutDessusMilieu.setVisibility(View.VISIBLE);
					ChangeCustomButtonsBackGround(R.drawable.layout_red_btn);
					// passe tous les boutons customisables du pavé principal
					// en rouge
					setAllCustomButtons(false);

				}
				alert.cancel();
			}
		});

		final Button buttonVatManagement = (Button) view
				.findViewById(R.id.buttonVatManagement);
		buttonVatManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// VAT code editor with three columns and no lists; its cancel handler reopens this
				// menu.
				SqliteTableManager maTable = new SqliteTableManager(
						contextForDialog, myDBmanager.getMaBase(),
						"codesTVA", "NumUnique");
				ArrayList<String> myColList = new ArrayList<String>();
				myColList.add("screendesc");
				myColList.add("printdesc");
				myColList.add("taux");
				ArrayList<String> describeList = new ArrayList<String>();
				describeList.add("Ecran");
				describeList.add("Ticket");
				describeList.add("Taux");
				maTable.setLibellesLignes(describeList)
						.setColMyNameList(myColList)
						.setListBackgroundDrawableRessource(R.drawable.layout_grey_item_list)
						.setTableListTitle(R.string.vat_codes_list)
						.setTableAddText(R.string.add_vat_code)
						.setCancelHandler(backFromTableManagerHandler)
						.setSpecialAnimation(R.style.DialogReplace)
						.displayTableList("printdesc");
				alert.cancel();
			}
		});

		final Button buttonPluManagement = (Button) view
				.findViewById(R.id.buttonPluManagement);
		buttonPluManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// PLU editor: each code is tied to an item reference picked from the items' ref
				// and screendesc; the PLU key looks these codes up through getRefOfPluCode.
				SqliteTableManager maTable = new SqliteTableManager(
						contextForDialog, myDBmanager.getMaBase(),
						"pluCodes", "NumUnique");
				ArrayList<String> myColList = new ArrayList<String>();
				myColList.add("code");
				myColList.add("refArticle");
				ArrayList<String> describeList = new ArrayList<String>();
				describeList.add("Code");
				describeList.add("Item");
				ArrayList<ArrayList<ArrayList<String>>> colSpinners = new ArrayList<ArrayList<ArrayList<String>>>();
				colSpinners.add(null);
				colSpinners.add(maTable.fillValAff("baseArticles", "ref",
						"screendesc"));
				maTable.setLibellesLignes(describeList)
						.setColMyNameList(myColList)
						.setColSpinners(colSpinners)
						.setListBackgroundDrawableRessource(R.drawable.layout_grey_item_list)
						.setTableListTitle(R.string.plu_management)
						.setTableAddText(R.string.add_plu_code)
						.setCancelHandler(backFromTableManagerHandler)
						.setSpecialAnimation(R.style.DialogReplace)
						.displayTableList("code");
				alert.cancel();
			}
		});

		final Button buttonHeaderFooterManagement = (Button) view.findViewById(R.id.buttonHeaderFooterManagement);
		if (myDBmanager.isFullGranted()) {
			buttonHeaderFooterManagement.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toastOnTestPeriod();
					boiteHeaderFooterManagement(true);
					alert.cancel();
				}
			});
		} else {
			buttonHeaderFooterManagement.setVisibility(View.GONE);
		}

		final Button buttonExportToCsv = (Button) view
				.findViewById(R.id.buttonExportToCsv);
		if (myDBmanager.isFullGranted()) {
			buttonExportToCsv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toastOnTestPeriod();
					boiteListeExportToCsv(true);
					alert.cancel();
				}
			});
		} else {
			buttonExportToCsv.setVisibility(View.GONE);
		}

		final Button buttonImportFromCsv = (Button) view
				.findViewById(R.id.buttonImportFromCsv);
		if (myDBmanager.isFullGranted()) {
			buttonImportFromCsv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toastOnTestPeriod();
					boiteListeImportFromCsv(true);
					alert.cancel();
				}
			});
		} else {
			buttonImportFromCsv.setVisibility(View.GONE);
		}

		final Button buttonClearAll = (Button) view.findViewById(R.id.buttonClearAll);
		// Clearing all data goes through boiteClearAllConfirm, which asks for the admin code
		// again.
		buttonClearAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boiteClearAllConfirm(true);
				alert.cancel();
			}
		});
	}

	// Les header et footer de ticket
	private void boiteHeaderFooterManagement(Boolean flagReplace) {
		// Edits the header and footer that doPrintableTicket writes at the top and bottom of every
		// printed or mailed ticket; OK saves both, Cancel returns to the maintenance menu.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.header_footer_manager, null);

		dialog.setView(view);

		EditText headerText = (EditText) view.findViewById(R.id.header_text_value);
		EditText footerText = (EditText) view.findViewById(R.id.footer_text_value);
		headerText.setText(mesPrefs.getHeaderPrintTicket());
		footerText.setText(mesPrefs.getFooterPrintTicket());

		// Affichage automatique de la soft keyboard
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mesPrefs.setHeaderPrintTicket(headerText.getText()
								.toString());
						mesPrefs.setFooterPrintTicket(footerText.getText()
								.toString());

						imm.hideSoftInputFromWindow(headerText.getWindowToken(),
								0);
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							imm.hideSoftInputFromWindow(
									headerText.getWindowToken(), 0);
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();

		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		alert.show();
	}

	/**
	 * Exports each checked table, and optionally the settings, to a fixed file name in the exports
	 * folder. The names match those boiteListeImportFromCsv looks for in the imports folder, so an
	 * exported file copied there can be read back. Each file gets its own success toast or error
	 * box, and one failure does not stop the others.
	 */
	private void boiteListeExportToCsv(Boolean flagReplace) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.listfilestoexport, null);

		dialog.setView(view);
		dialog.setTitle(R.string.menu_exportcsv);

		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CheckBox checkBoxArticles = (CheckBox) view
								.findViewById(R.id.checkBoxArticles);
						CheckBox checkBoxButtons = (CheckBox) view
								.findViewById(R.id.checkBoxButtons);
						CheckBox checkBoxControle = (CheckBox) view
								.findViewById(R.id.checkBoxControle);
						CheckBox checkBoxPlu = (CheckBox) view
								.findViewById(R.id.checkBoxPlu);
						CheckBox checkBoxTva = (CheckBox) view
								.findViewById(R.id.checkBoxTva);
						CheckBox checkBoxPrefs = (CheckBox) view
								.findViewById(R.id.checkBoxPrefs);
						String repertoireExport = Environment
								.getExternalStorageDirectory()
								+ "/"
								+ context.getPackageName() + "/exports";

						File leRepertoire = new File(repertoireExport);
						// Created again here in case the folder was removed since start-up; mkdirs
						// leaves an existing folder as it is.
						leRepertoire.mkdirs();

						String fichierResuCsv = "";
						if (checkBoxArticles.isChecked()) {
							fichierResuCsv = repertoireExport + "/table.csv";
							try {
								myDBmanager.exportTableToCsv("baseArticles",
										fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportTableToCsv (baseArticles, table.csv)");
							}
						}
						if (checkBoxButtons.isChecked()) {
							fichierResuCsv = repertoireExport + "/buttons.csv";
							try {
								myDBmanager.exportTableToCsv("customButton",
										fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportTableToCsv (customButton, buttons.csv)");
							}
						}
						if (checkBoxControle.isChecked()) {
							fichierResuCsv = repertoireExport
									+ "/bandecontrole.csv";
							try {
								myDBmanager.exportTableToCsv(
										"bandeDeControle", fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportTableToCsv (bandeDeControle, bandecontrole.csv)");
							}
						}

						if (checkBoxPlu.isChecked()) {
							fichierResuCsv = repertoireExport + "/plu.csv";
							try {
								myDBmanager.exportTableToCsv("pluCodes",
										fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportTableToCsv (pluCodes, plu.csv)");
							}
						}
						if (checkBoxTva.isChecked()) {
							fichierResuCsv = repertoireExport + "/tva.csv";
							try {
								myDBmanager.exportTableToCsv("codesTVA",
										fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportTableToCsv (codesTVA, tva.csv)");
							}
						}
						if (checkBoxPrefs.isChecked()) {
							fichierResuCsv = repertoireExport + "/prefs.csv";
							try {
								mesPrefs.exportPrefsToCsv(fichierResuCsv);
								Toast.makeText(context,
										fichierResuCsv + " OK",
										Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvexportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de exportPrefsToCsv (prefs.csv)");
							}
						}
					}
				});
		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		alert.show();
	}

	/**
	 * Imports the chosen files from the imports folder. Before the dialog shows, each box is
	 * ticked when its file exists and unticked and disabled otherwise. OK imports each ticked
	 * file, collects one line per success with the count returned, and shows them in a single
	 * toast; each failure gets its own error box.
	 */
	private void boiteListeImportFromCsv(Boolean flagReplace) {
		String repertoireImport = Environment.getExternalStorageDirectory()
				+ "/" + context.getPackageName() + "/imports";
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.listfilestoexport, null);

		dialog.setView(view);
		dialog.setTitle(R.string.menu_importcsv);

		CheckBox checkBoxArticles = (CheckBox) view
				.findViewById(R.id.checkBoxArticles);
		CheckBox checkBoxButtons = (CheckBox) view
				.findViewById(R.id.checkBoxButtons);
		CheckBox checkBoxControle = (CheckBox) view
				.findViewById(R.id.checkBoxControle);
		CheckBox checkBoxPlu = (CheckBox) view.findViewById(R.id.checkBoxPlu);
		CheckBox checkBoxTva = (CheckBox) view.findViewById(R.id.checkBoxTva);
		CheckBox checkBoxPrefs = (CheckBox) view
				.findViewById(R.id.checkBoxPrefs);

		// Si on n'a pas de fichier d'import, on grise et on décoche la case à
		// cocher
		setOrUnsetImportCheckBox(repertoireImport, "table.csv", checkBoxArticles);
		setOrUnsetImportCheckBox(repertoireImport, "buttons.csv",
				checkBoxButtons);
		setOrUnsetImportCheckBox(repertoireImport, "bandecontrole.csv",
				checkBoxControle);
		setOrUnsetImportCheckBox(repertoireImport, "plu.csv", checkBoxPlu);
		setOrUnsetImportCheckBox(repertoireImport, "tva.csv", checkBoxTva);
		setOrUnsetImportCheckBox(repertoireImport, "prefs.csv", checkBoxPrefs);

		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String msgResuInsert = "";
						// Built again inside the listener with the same value as repertoireImport
						// above.
						String repertoireImport = Environment
								.getExternalStorageDirectory()
								+ "/"
								+ context.getPackageName()
								+ "/imports";
						String fichierResuCsv = "";
						Integer resuInsert;

						if (checkBoxArticles.isChecked()) {
							fichierResuCsv = repertoireImport + "/table.csv";
							try {
								resuInsert = myDBmanager.importTableFromCsv(
										"baseArticles", fichierResuCsv, true);
								msgResuInsert = msgResuInsert
										+ context
												.getString(R.string.file_articles)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importTableFromCsv (codesTVA, table.csv)");
							}
						}
						if (checkBoxButtons.isChecked()) {
							fichierResuCsv = repertoireImport + "/buttons.csv";
							try {
								// After the buttons table is imported the pad is redrawn at once,
								// keeping the listeners attached in onCreate.
								resuInsert = myDBmanager.importTableFromCsv(
										"customButton", fichierResuCsv, true);

								// ICI on recharge les boutons !
								setAllCustomButtons(false);

								msgResuInsert = msgResuInsert
										+ context
												.getString(R.string.file_buttons)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importTableFromCsv (codesTVA, buttons.csv)");

							}
						}
						if (checkBoxControle.isChecked()) {
							fichierResuCsv = repertoireImport
									+ "/bandecontrole.csv";
							try {
								resuInsert = myDBmanager.importTableFromCsv(
										"bandeDeControle", fichierResuCsv, true);
								msgResuInsert = msgResuInsert
										+ context
												.getString(R.string.file_controle)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importTableFromCsv (codesTVA, bandecontrole.csv)");
							}
						}
						if (checkBoxPlu.isChecked()) {
							fichierResuCsv = repertoireImport + "/plu.csv";
							try {
								resuInsert = myDBmanager.importTableFromCsv(
										"pluCodes", fichierResuCsv, true);
								msgResuInsert = msgResuInsert
										+ context.getString(R.string.file_plu)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importTableFromCsv (codesTVA, plu.csv)");
							}
						}
						if (checkBoxTva.isChecked()) {
							fichierResuCsv = repertoireImport + "/tva.csv";
							try {
								resuInsert = myDBmanager.importTableFromCsv(
										"codesTVA", fichierResuCsv, true);
								msgResuInsert = msgResuInsert
										+ context.getString(R.string.file_tva)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importTableFromCsv (codesTVA, tva.csv)");
							}
						}
						if (checkBoxPrefs.isChecked()) {
							fichierResuCsv = repertoireImport + "/prefs.csv";
							try {
								resuInsert = mesPrefs
										.importPrefsFromCsv(fichierResuCsv);
								msgResuInsert = msgResuInsert
										+ context
												.getString(R.string.file_prefs)
										+ context
												.getString(R.string.colonseparator)
										+ " "
										+ resuInsert.toString()
										+ " "
										+ context
												.getString(R.string.importedendmessage)
										+ "\n\n";
							} catch (IOException e) {
								boitealerte(
										context.getString(R.string.problem),
										context.getString(R.string.csvimportproblem));
								Log.e("AndroCash",
										"IOException à l'appel de importPrefsFromCsv (prefs.csv)");
							}
						}
						Toast.makeText(context, msgResuInsert, Toast.LENGTH_LONG)
								.show();
					}
				});

		dialog.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							boiteMaintenance(true);
							dialog.cancel();
						}
					}
				});

		Dialog alert = dialog.create();
		if (flagReplace) {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogReplace;
		} else {
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		alert.show();
	}

	/**
	 * Ticks the box when the file exists; otherwise unticks and disables it so a missing file
	 * cannot be chosen. The view is inflated anew each time the dialog opens, so no state carries
	 * over.
	 */
	private void setOrUnsetImportCheckBox(String repertoireImport,
			String nomFichier, CheckBox myCheckBox) {
		File fileItems = new File(repertoireImport + "/" + nomFichier);
		if (fileItems.exists()) {
			myCheckBox.setChecked(true);
		} else {
			myCheckBox.setChecked(false);
			myCheckBox.setEnabled(false);
		}
	}

	/**
	 * Builds the amount digit by digit: a digit d turns v into v*10+d, 00 multiplies by 100, C
	 * drops the last digit and long C clears amount, quantity and sign. Ignored in item admin
	 * mode. Every accepted key ends by redrawing the amount, which also restarts the idle
	 * countdown.
	 */
	private void numButtonPressed(Integer buttonCode) {
		if (!itemAdminMode) {
			// Any pad key stops the clock from coming back until a total, an X/Z or a long C sets
			// okForTimeout again.
			okForTimeout = false;
			// on ne dépasse pas la capacité de l'affichage
			if (String.valueOf(valeurEnCours).length() > 18
					&& buttonCode != BUTTON_C && buttonCode != BUTTON_C_LONG) {
				// An entry longer than 18 characters refuses every key but C and long C with the
				// alarm, so it can still be shortened.
				soundAlarm();
			} else {
				// Example: entry 12 then 3 gives 123, shown "1,23"; then 00 gives 12300, shown
				// "123,00".
				if (buttonCode < 10) {
					valeurEnCours = valeurEnCours * 10 + buttonCode;
				} else if (buttonCode == BUTTON_00) {
					valeurEnCours *= 100;
				} else if (!isInTimeoutState && buttonCode == BUTTON_C) {
					// While the clock is shown, C and long C do nothing but redraw the amount,
					// which brings the display back. Otherwise integer division drops the last
					// digit, 1230 giving 123, and reaching 0 also clears the minus sign.
					valeurEnCours /= 10;
					if (valeurEnCours == 0) {
						minusFlag = false;
					}
					// Redrawing the current ticket also makes it lastDisplayedTicket again.
					displayTicket();
				} else if (!isInTimeoutState && buttonCode == BUTTON_C_LONG) {
					// clearQtyAndTotal also sets okForTimeout, so the clock can come back after a
					// long C.
					clearQtyAndTotal();
					displayQtyValue(qteEnCours);
					displayTicket();
				}
				displayTotValue(valeurEnCours);
			}
		}
	}

	private void clearQtyAndTotal() {
		valeurEnCours = 0;
		qteEnCours = 1;
		minusFlag = false;
		okForTimeout = true;
	}

	/**
	 * Handles the central keys. In item admin mode only the quit key does anything. Otherwise
	 * scan, PLU with an entry, subtotal and total during a ticket, and X/Z outside one draw their
	 * own result and return; the other branches, refusals included, fall through to the shared
	 * tail.
	 */
	private void centralButtonPressed(Integer buttonCode) {
		if (itemAdminMode) {
			// Leaving item admin mode from the pad mirrors the maintenance menu toggle: overlays
			// hidden, normal background, buttons redrawn.
			if (buttonCode == BUTTON_QUITMAINTENANCE) {
				itemAdminMode = false;
				layoutDessusGauche.setVisibility(View.INVISIBLE);
				layoutDessusMilieu.setVisibility(View.INVISIBLE);
				ChangeCustomButtonsBackGround(R.drawable.layout_custom_btn);
				setAllCustomButtons(false);
			}
		} else {
			// on traite le cas du bouton qui imprime
			if (buttonCode == BUTTON_PRINT) {
				Log.d("AndroCash",
						"BUTTON_PRINT : Appel de doPrintableTicket("
								+ lastDisplayedTicket + ")");
				toastOnTestPeriod();
				// Printing needs a ticket on screen outside a sale: lastDisplayedTicket is -1 only
				// before any ticket has been displayed, and ticketEnCours stays true from the
				// first item until a total or an X/Z.
				if (!ticketEnCours && lastDisplayedTicket != -1) {
					doPrintLastTicket(1);
				} else {
					soundAlarm();
				}

				// on traite le cas du bouton qui envoie par mail
			} else if (buttonCode == BUTTON_MAIL) {
				toastOnTestPeriod();
				if (!ticketEnCours && lastDisplayedTicket != -1) {
					// Mail reuses the printable text file, converted to HTML with a count of 1;
					// the stored mode then picks between a mail app intent and the direct send of
					// boiteEmailDest.
					String ticketFile = doPrintableTicket(lastDisplayedTicket);
					if (ticketFile != null) {
						// on ajoute la version HTML du fichier
						StringUtils.convertFileToHTML(ticketFile, ticketFile
								+ ".html", 1);

						if (mesPrefs.getMailIntentMode()) {
							String uriString = "file://" + ticketFile + ".html";
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.putExtra(Intent.EXTRA_SUBJECT,
									"Votre ticket de caisse");
							String textToSend = "Votre ticket :" + "\n\n";
							emailIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
							emailIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.parse(uriString));
							emailIntent.setType("text/html");
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[] { "destinataire@caisse-appli.example" });
							// démarrage depuis le contexte application
							emailIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(emailIntent);
						} else {
							// on demande l'adresse destination à l'utilisateur
							boiteEmailDest(ticketFile);
						}
					}
				} else {
					// si on se trouve en cours de ticket
					soundAlarm();
				}

			} else if (buttonCode == BUTTON_SCAN) {
				toastOnTestPeriod();
				// The scanned code comes back through onActivityResult, which adds the item; this
				// branch returns without the shared tail.
				IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.initiateScan();
				// le retour est géré par onActivityResult...
				return;
			} else if (buttonCode == BUTTON_QTY) {
				// QTY turns the typed number into the quantity of the next item, read as a plain
				// count: typing 3 shows "0,03" but gives a quantity of 3, shown "x 3", and the
				// amount goes back to 0. With the entry at 0 the key is refused.
				if (valeurEnCours == 0) {
					soundAlarm();
				} else {
					qteEnCours = (int) valeurEnCours;
					// on ramène le total à 0 pour la saisie de l'article
					valeurEnCours = 0;

					// The int cast can give 0 or a negative number for very long entries; such
					// quantities fall back to 1.
					if (qteEnCours <= 0) {
						qteEnCours = 1;
					}
					displayQtyValue(qteEnCours);
					displayTotValue(valeurEnCours);
				}

			} else if (buttonCode == BUTTON_PLU) {
				// PLU adds an item from the typed code with quantity qteEnCours and a 0 price
				// argument. The code is first looked up as a PLU code; if that add returns -1, the
				// same number is tried as an item reference with the fifth argument true, as in
				// the scan path. A final -1 shows the error text.
				if (valeurEnCours == 0) {
					soundAlarm();
				} else {
					ticketEnCours = true;
					// recherche par code PLU, puis à défaut par code article
					Integer valeurAffichee = myDBmanager.addOneItem(myDBmanager
							.getNumTicketEnCours(), 0L, qteEnCours, myDBmanager
							.getRefOfPluCode((int) valeurEnCours), false, false);
					if (valeurAffichee == -1) {
						valeurAffichee = myDBmanager.addOneItem(myDBmanager
								.getNumTicketEnCours(), 0L, qteEnCours,
								String.valueOf(valeurEnCours), true, false);
					}
					valeurEnCours = 0;
					// on repasse à une qté de 1
					qteEnCours = 1;
					minusFlag = false;

					displayQtyValue(qteEnCours);
					if (valeurAffichee == -1) {
						displayErrorValue();
					} else {
						displayTotValue(valeurAffichee);
					}
					displayTicket();
					// Returns so that the shared display at the end of the method does not
					// replace the item amount or the error text with the cleared entry.
					isInStState = false;
					return;
				}
			} else if (buttonCode == BUTTON_MINUS) {
				// MINUS only flips the sign flag; the shared tail then redraws the amount with or
				// without the "-".
				minusFlag = !minusFlag;
			} else if (buttonCode == BUTTON_VOID) {
				int valeurVoid = 0;
				// voidLastItem returns 0 when the current ticket has nothing to void.
				valeurVoid = DBmanager.getInstance(context).voidLastItem(
						myDBmanager.getNumTicketEnCours());
				// si on a 0, c'est qu'on n'a rien à voider
				if (valeurVoid == 0) {
					soundAlarm();
				} else {
					// par contre si ça a voidé on rafraîchit le ticket :
					displayTicket();
				}
			} else if (buttonCode == BUTTON_SOUST) {
				if (ticketEnCours) {

					// The subtotal is shown, then valeurEnCours goes back to 0 so the next digits
					// start a fresh amount; the early return keeps isInStState true, which TOTAL
					// checks.
					valeurEnCours = myDBmanager.doSumTicket(
							myDBmanager.getNumTicketEnCours(), TOT_TYPE_ST);
					displayTicket();
					displayTotValue(valeurEnCours);
					valeurEnCours = 0;
					isInStState = true;
					return;
				} else {
					soundAlarm();
				}
			} else if (buttonCode == BUTTON_TOTAL) {
				if (ticketEnCours) {
					// After a subtotal, a non-zero amount typed before TOTAL goes to the
					// three-argument doSumTicket; otherwise the plain total is taken. E.g.
					// subtotal, then 2000 typed, then TOTAL calls doSumTicket(ticket, 2000,
					// TOT_TYPE_TOT).
					if (isInStState && valeurEnCours != 0) {
						valeurEnCours = myDBmanager.doSumTicket(
								myDBmanager.getNumTicketEnCours(),
								valeurEnCours, TOT_TYPE_TOT);
					} else {
						valeurEnCours = myDBmanager.doSumTicket(
								myDBmanager.getNumTicketEnCours(), TOT_TYPE_TOT);
					}
					// The list now shows getNumTicketPrecedent(), and lastDisplayedTicket takes
					// that number, which the automatic print below and the PRINT and MAIL keys
					// use.
					displayTicket(myDBmanager.getNumTicketPrecedent());
					// redémarre le timer de retour sur l'heure
					okForTimeout = true;
					ticketEnCours = false;
					displayTotValue(valeurEnCours);
					valeurEnCours = 0;
					isInStState = false;
					// With a stored print count above 0, the ticket just shown is printed at once,
					// the count passed on to doPrintLastTicket.
					if (mesPrefs.getPrintForceNumber() > 0) {
						doPrintLastTicket(mesPrefs.getPrintForceNumber());
					}
					return;
				} else {
					soundAlarm();
				}
			} else if ((buttonCode == BUTTON_X) || (buttonCode == BUTTON_Z)) {
				// X and Z are refused during a ticket. The report runs on a worker thread behind
				// the spinner, and waitXZHandler finishes on the UI thread.
				if (!ticketEnCours) {
					waitXZspinner.show();
					// on range ça dans un thread pour ne pas bloquer l'IHM
					Thread doComputeXZ = new Thread() {
						@Override
						public void run() {
							// Written from the worker thread and read by waitXZHandler after the
							// message arrives.
							valeurEnCours = myDBmanager.computeXorZ(buttonCode);
							Message msg = new Message();
							msg.what = 0;
							waitXZHandler.sendMessage(msg);
						}
					};
					doComputeXZ.start();
					return;
				} else {
					soundAlarm();
				}
			}
			// Every branch that did not return ends here. Any key other than PLU, subtotal, total
			// or X/Z redisplays the entry and ends the subtotal state.
			displayTotValue(valeurEnCours);
			isInStState = false;
		}
	}

	/**
	 * Prints the last displayed ticket by the stored mode: local mode through the platform print
	 * service, on KitKat and later only, cloud mode through PrintDialogActivity, otherwise
	 * straight to a network printer. nbPrint only reaches the HTML conversion of the first two
	 * modes; the direct mode sends the text file once. Nothing happens when the text file cannot
	 * be written.
	 */
	@SuppressLint("NewApi")
	private void doPrintLastTicket(int nbPrint) {
		String ticketFile = doPrintableTicket(lastDisplayedTicket);
		if (ticketFile != null) {

			if (mesPrefs.getLocalPrintMode()) { // API KitKat
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					StringUtils.convertFileToHTML(ticketFile,
							ticketFile + ".html", nbPrint);

					// The WebView is only a source for the print adapter and is never attached to
					// a layout. printWebView keeps it until the page is loaded, and only then is
					// the adapter made, so that it holds the whole ticket.
					WebView webView = new WebView(this);
					printWebView = webView;
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView webView, String url) {
							PrintManager printManager = (PrintManager) MainActivity.this
									.getSystemService(Context.PRINT_SERVICE);
							PrintDocumentAdapter printAdapter = webView
									.createPrintDocumentAdapter();
							String jobName = getString(R.string.app_name) + " Ticket";
							printManager.print(jobName, printAdapter,
									new PrintAttributes.Builder().build());
						}
					});
					webView.loadUrl("file://" + ticketFile + ".html");
				}
			} else if (mesPrefs.getCloudPrintMode()) {
				// Cloud mode hands the HTML file to PrintDialogActivity as its data, with a
				// text/html type and a title.
				StringUtils.convertFileToHTML(ticketFile,
						ticketFile + ".html", nbPrint);
				
                String uriString = "file://" + ticketFile + ".html" ;
                String docMimeType = "text/html" ;
				String docTitle = "Ticket :";

				Intent printIntent  ;
				printIntent = new Intent( this, PrintDialogActivity.class ) ;
				printIntent.setDataAndType( Uri.parse( uriString ), docMimeType ) ;
				printIntent.putExtra( Intent.EXTRA_TITLE, docTitle ) ;
				startActivity( printIntent ) ;
				
			} else {
				// mise en place de la connexion TCP/IP avec l'imprimante
				// sur un thread à part : Android refuse le réseau sur le thread de l'IHM, et
				// showSendResult y renvoie le résultat.
				new Thread() {
					@Override
					public void run() {
						try {
							// Direct mode reads the text file back line by line in the encoding
							// StringUtils detects, converts each line with transCode8859to437, and
							// writes it through an ISO-8859-1 writer.
							Socket sock = new Socket(mesPrefs.getPrinterAdress(),
									mesPrefs.getPrinterPortNumber());
							OutputStreamWriter oStream = new OutputStreamWriter(
									sock.getOutputStream(), "iso-8859-1");
	
							// j'envoie ligne par ligne
							Log.d("AndroCash", "BUTTON_PRINT codage ticket "
									+ StringUtils.getFileEncoding(ticketFile));
							BufferedReader entree = new BufferedReader(
									new InputStreamReader(new FileInputStream(ticketFile),
											StringUtils.getFileEncoding(ticketFile)));
							String maLigne;
							while ((maLigne = entree.readLine()) != null) {
	
								byte[] lineToPrint = StringUtils
										.transCode8859to437(maLigne);
								// les octets négatifs sont masqués avant envoi
								for (int i = 0; i < lineToPrint.length; i++) {
									int myCharValue;
									// Java bytes are signed, so values above 127 arrive negative
									// and are masked back into 128..255, e.g. -126 becomes 130;
									// the ISO-8859-1 writer turns each such char into that same
									// single byte.
									if (lineToPrint[i] < 0) {
										myCharValue = lineToPrint[i] & 0xFF;
									} else {
										myCharValue = lineToPrint[i];
									}
									oStream.write(myCharValue);
								}
								oStream.write("\n");
							}
							oStream.write("\f"); // Form feed en fin de ticket
							entree.close();
							oStream.close();
							sock.close();
							// Success and each kind of failure reach the user through
							// showSendResult, with the alarm on failure.
							showSendResult(R.string.print_data_sent, false);
						} catch (UnknownHostException e) {
							showSendResult(R.string.printer_incorrect_adress, true);
						} catch (IOException e) {
							showSendResult(R.string.printer_communication_problem, true);
						}
						Log.d("AndroCash",
								"Mode direct print : Fermeture connexion imprimante");
					}
				}.start();
			}

		}

	}

	/**
	 * Shows the outcome of a direct print or a mail on the UI thread, with the alarm when it
	 * failed.
	 */
	private void showSendResult(final int message, final boolean alarm) {
		// Toasts and sounds are posted here from the mail and direct-print worker threads because
		// they have to run on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				if (alarm) {
					soundAlarm();
				}
			}
		});
	}

	/**
	 * Plays the chime registered in onCreate.
	 */
	private void soundAlarm() {
		mSoundManager.playSound(chimeSound);
	}

	/**
	 * Shows an amount held in cents as units and two decimals separated by a comma. For example,
	 * 1234 gives "12,34" and 5 gives "0,05". A "-" comes first when minusFlag is set or curValue
	 * is negative, as after a coupon or when too little was received.
	 */
	private void displayTotValue(long curValue) {
		// curValue / 100 pour la partie entière, le reste pour les centimes
		String valeurAffichee;

		// The sign comes from either source, then the digits are built from the absolute value.
		if (minusFlag || curValue < 0) {
			valeurAffichee = "-";
		} else {
			valeurAffichee = "";
		}
		curValue = Math.abs(curValue);
		long partieEntiere = curValue / 100;
		// Cents are what remains after the whole units, and a value under 10 gets a leading 0: 805
		// gives 8 and 5, shown "8,05".
		long partieDecimale = curValue - 100 * partieEntiere;
		if (partieDecimale < 10) {
			valeurAffichee = valeurAffichee + partieEntiere + ",0"
					+ partieDecimale;
		} else {
			valeurAffichee = valeurAffichee + partieEntiere + ","
					+ partieDecimale;
		}
		// on l'affiche
		displayTextIntotalDisplay(valeurAffichee);
	}

	/**
	 * Shows the localized error text with the alarm; used whenever addOneItem returns -1.
	 */
	private void displayErrorValue() {
		displayTextIntotalDisplay(getString(R.string.error));
		soundAlarm();
	}

	// appelée avec "" par le thread clockTick pour l'affichage de l'heure
	private synchronized void displayTextIntotalDisplay(String textToDisplay) {
		// une chaîne vide demande de remplacer l'affichage par l'heure
		// une fois le compteur écoulé
		String formatDate;
		// An empty text is a clock tick: while okForTimeout holds, each tick lowers the counter
		// and, once it is below 0, shows the time. Any other text is shown at once and restarts
		// the counter.
		if (textToDisplay.contentEquals("")) {
			if (okForTimeout) {
				// on décrémente jusqu'à passer sous 0
				timeOutToTimeDisplay--;
				if (timeOutToTimeDisplay < 0) {
					// on fait clignoter entre H:M et H M
					isInTimeoutState = true;
					// The format alternates with the parity of the counter, which keeps falling by
					// one per tick: -1 uses tacDateFormat, -2 ticDateFormat and so on, so the
					// separator blinks every second.
					if (timeOutToTimeDisplay % 2 == 0) {
						formatDate = ticDateFormat;
					} else {
						formatDate = tacDateFormat;
					}

					SimpleDateFormat sdf = new SimpleDateFormat(formatDate,
							Locale.US);

					// The time always uses the large size, and isInTimeoutState makes C and long C
					// only redraw the amount instead of editing it.
					totalDisplay.setTextSize(34);
					totalDisplay.setText(sdf
							.format(new Date().getTime()));

				} else {
					// décompte pas encore terminé, je n'affiche pas la date
					isInTimeoutState = false;

				}
			}
		} else {
			isInTimeoutState = false;
			// il y a qqch à afficher, c'est pas l'heure
			// par contre on reset les compteurs :
			timeOutToTimeDisplay = timeOutToTimeDisplayValue;
			// et on affiche ce qui fut demandé
			if (textToDisplay.length() < 12) {
				// Font size follows length: under 12 characters 34, from 12 to 16 characters 25,
				// from 17 on 20; "-1234567,89" has 11 and keeps 34.
				totalDisplay.setTextSize(34);
			} else {
				if (textToDisplay.length() < 17) {
					totalDisplay.setTextSize(25);
				} else {
					totalDisplay.setTextSize(20);
				}
			}
			totalDisplay.setText(textToDisplay);
		}
	}

	private void displayQtyValue(Integer curValue) {
		if (curValue == 1) {
			qtyDisplay.setText(DISPLAY_QTY_1);
		} else {
			String qtyAffichee = DISPLAY_QTY_SIGN + " " + String.valueOf(curValue);
			qtyDisplay.setText(qtyAffichee);
		}
	}

	/**
	 * In item admin mode, opens the editor for the button at (lig, col), creating a record when
	 * none exists, with line and col given as forced values and refreshHandler redrawing the pad
	 * afterwards. Otherwise sells the button's item with the typed amount, signed by minusFlag,
	 * and the current quantity.
	 */
	private void customButtonPressed(Integer lig, Integer col) {
		String refOfItem = myDBmanager.getrefOfCustomButton(lig, col);

		if (itemAdminMode) {
			// on crée le handler de retour de fenêtre
			Handler refreshHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// rechargement du pavé customisable
					setAllCustomButtons(false);
				}
			};

			// -1 means no record exists for this position, handled below by editing a null
			// element.
			Integer customNumUnique = myDBmanager.getCustomButtonNumUnique(lig,
					col);
			SqliteTableManager maTable = new SqliteTableManager(
					contextForDialog, myDBmanager.getMaBase(), "customButton",
					"NumUnique");
			ArrayList<String> myColList = new ArrayList<String>();
			myColList.add("text");
			myColList.add("couleurDesc");
			myColList.add("refArticle");
			myColList.add("image");
			ArrayList<String> describeList = new ArrayList<String>();
			describeList.add(context.getString(R.string.text));
			describeList.add(context.getString(R.string.text_color));
			describeList.add(context.getString(R.string.item));
			describeList.add(context.getString(R.string.picture));

			ArrayList<ArrayList<String>> listeCouleurs = new ArrayList<ArrayList<String>>();
			ArrayList<String> val = new ArrayList<String>();
			ArrayList<String> aff = new ArrayList<String>();

			// The stored values must match the names setOneCustomButton compares: White, Yellow,
			// Red, Blue and Green; Black and any other value show as black.
			val.add("Black");
			aff.add(context.getString(R.string.black));
			val.add("White");
			aff.add(context.getString(R.string.white));
			val.add("Yellow");
			aff.add(context.getString(R.string.yellow));
			val.add("Red");
			aff.add(context.getString(R.string.red));
			val.add("Blue");
			aff.add(context.getString(R.string.blue));
			val.add("Green");
			aff.add(context.getString(R.string.green));

			listeCouleurs.add(val);
			listeCouleurs.add(aff);

			ArrayList<ArrayList<ArrayList<String>>> colSpinners = new ArrayList<ArrayList<ArrayList<String>>>();
			colSpinners.add(null);
			colSpinners.add(listeCouleurs);
			colSpinners.add(maTable.fillValAff("baseArticles", "ref",
					"screendesc"));
			// The picture list comes from repertoireImages, set by createDirectories at start-up.
			colSpinners.add(maTable.fillValImages(repertoireImages));

			// on rajoute la ligne et la colonne à maTable
			ArrayList<String[]> colForceValue = new ArrayList<String[]>();
			String[] force;
			force = new String[] { "line", lig.toString() };
			colForceValue.add(force);
			force = new String[] { "col", col.toString() };
			colForceValue.add(force);

			if (customNumUnique == -1) {
				// ajout d'un nouvel enregistrement
				maTable.setLibellesLignes(describeList)
						.setColMyNameList(myColList).setColSpinners(colSpinners)
						.setColForceValue(colForceValue)
						.setRefreshHandler(refreshHandler)
						.setListBackgroundDrawableRessource(R.drawable.layout_grey_item_list)
						.setSpecialAnimation(R.style.DialogReplace)
						.editTableElement(null);
			} else {
				// édition classique d'un enregistrement
				maTable.setLibellesLignes(describeList)
						.setColMyNameList(myColList).setColSpinners(colSpinners)
						.setColForceValue(colForceValue)
						.setRefreshHandler(refreshHandler)
						.setListBackgroundDrawableRessource(R.drawable.layout_grey_item_list)
						.setSpecialAnimation(R.style.DialogReplace)
						.editTableElement(customNumUnique.toString());
			}
		} else {
			// on utise les boutons pour constituer le ticket
			long valeurTransmise = valeurEnCours;
			// The typed amount is sent as is, negated when MINUS was pressed, e.g. 150 with the
			// flag gives -150; entry, quantity and flag are then reset whatever addOneItem
			// returns.
			if (minusFlag) {
				valeurTransmise *= (-1L);
			}
			ticketEnCours = true;
			isInStState = false;

			// The result is shown as an amount, or as the error text when it is -1.
			Integer valeurAffichee = myDBmanager.addOneItem(myDBmanager
					.getNumTicketEnCours(), valeurTransmise, qteEnCours,
					refOfItem, false, false);
			valeurEnCours = 0;
			qteEnCours = 1;
			minusFlag = false;
			displayQtyValue(qteEnCours);
			if (valeurAffichee == -1) {
				displayErrorValue();
			} else {
				displayTotValue(valeurAffichee);
			}
			displayTicket();
		}
	}

	/**
	 * Redraws the ticket in progress.
	 */
	private void displayTicket() {
		displayTicket(myDBmanager.getNumTicketEnCours());
	}

	/**
	 * Rebuilds the ticket list from the database and records numTicket as lastDisplayedTicket,
	 * which PRINT, MAIL and the automatic print use. Tapping a line opens boiteTicketLineAdmin for
	 * STD lines and sounds the alarm for other types; taps are ignored in item admin mode.
	 */
	private void displayTicket(int numTicket) {
		lastDisplayedTicket = numTicket;
		TicketsArrayAdapter ticketLinesArrayAdapter = new TicketsArrayAdapter(
				this, android.R.layout.simple_list_item_1);
		myDBmanager.listTicketLines(numTicket, ticketLinesArrayAdapter);
		final ListView list = (ListView) findViewById(R.id.displayTicket);
		list.setAdapter(ticketLinesArrayAdapter);

		// Posted so that the scroll happens after the list has taken the new adapter, keeping the
		// last line in view.
		list.post(new Runnable() {
			@Override
			public void run() {
				// scroll to the last element
				list.setSelection(list.getCount() - 1);
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!itemAdminMode) {
					StructTicketLine monElement = (StructTicketLine) list
							.getItemAtPosition(position);
					if (!monElement.getTypeLine().contentEquals("STD")) {
						soundAlarm();
					} else {
						boiteTicketLineAdmin(monElement);
					}
				}
			}
		});
	}

	/**
	 * Writes ticket numTicket in printable form to work/ticket.txt: header, the printable lines
	 * with one blank line before the first TVA, TVX or TVZ line, then footer. Returns the path, or
	 * null when writing fails, which print and mail both check. The same file is overwritten at
	 * each call.
	 */
	private String doPrintableTicket(int numTicket) {
		FileOutputStream outFile;
		BufferedOutputStream outFileBuffered;

		Boolean wait4Separator = true;
		String repertoireTravail = Environment.getExternalStorageDirectory()
				+ "/" + context.getPackageName() + "/work";
		File leRepertoire = new File(repertoireTravail);
		leRepertoire.mkdirs();

		// le fichier ticket.txt est détruit préalablement
		String fichierTicketTxt = repertoireTravail + "/ticket.txt";
		File leFichier = new File(fichierTicketTxt);
		if (leFichier.exists()) {
			leFichier.delete();
		}

		try {
			outFile = new FileOutputStream(fichierTicketTxt);
			outFileBuffered = new BufferedOutputStream(outFile);

			ArrayList<StructTicketLine> printableTicket = new ArrayList<StructTicketLine>();
			myDBmanager.listTicketPrintLines(numTicket, printableTicket);

			// getBytes uses the platform default charset; the direct print mode reads the file
			// back through StringUtils.getFileEncoding.
			outFileBuffered.write(mesPrefs.getHeaderPrintTicket().getBytes());
			outFileBuffered.write("\n".getBytes());

			for (StructTicketLine onePrintLine : printableTicket) {
				// saut de ligne unique avant la première ligne de TVA
				if (wait4Separator
						& (onePrintLine.getTypeLine().contentEquals("TVA")
								| onePrintLine.getTypeLine().contentEquals("TVX") 
								| onePrintLine.getTypeLine().contentEquals("TVZ"))) {
					outFileBuffered.write("\n".getBytes());
					wait4Separator = false;
				}
	
				outFileBuffered.write(onePrintLine.toPrinter(context).getBytes());
			}
			
			outFileBuffered.write(mesPrefs.getFooterPrintTicket().getBytes());
			outFileBuffered.write("\n".getBytes());

			// Closing the buffered stream flushes it into outFile before outFile itself is flushed
			// and closed.
			outFileBuffered.close();
			outFile.flush();
			outFile.close();
			return fichierTicketTxt;
		} catch (IOException e) {
			Log.e("AndroCash", "Problème avec le fichier fichierTicketTxt");
			fichierTicketTxt = null;
		}

		return fichierTicketTxt;
	}

	/**
	 * Draws one custom button from its record: text or a not-set label, text colour by name, and a
	 * background picture scaled by decodeMyFile when one is named and the file exists. Without a
	 * picture the background follows itemAdminMode, red or normal. The listener, attached only
	 * when setListener is true, captures line and col, so it stays valid across redraws.
	 */
	private void setOneCustomButton(Integer line, Integer col, Button myButton,
			Boolean setListener) {
		String bufTextCustomButton = myDBmanager
				.gettextOfCustomButton(line, col);
		String bufTextColorCustomButton = myDBmanager.gettextColorOfCustomButton(
				line, col);
		String backgroundImageName = myDBmanager.getbackgroundImageOfCustomButton(
				line, col);
		if (!bufTextCustomButton.contentEquals("")) {
			myButton.setText(bufTextCustomButton);
		} else {
			myButton.setText(context.getString(R.string.notset));
		}
		if (bufTextColorCustomButton.contentEquals("White")) {
			myButton.setTextColor(Color.WHITE);
		} else if (bufTextColorCustomButton.contentEquals("Yellow")) {
			myButton.setTextColor(Color.YELLOW);
		} else if (bufTextColorCustomButton.contentEquals("Red")) {
			myButton.setTextColor(Color.RED);
		} else if (bufTextColorCustomButton.contentEquals("Blue")) {
			myButton.setTextColor(Color.BLUE);
		} else if (bufTextColorCustomButton.contentEquals("Green")) {
			myButton.setTextColor(Color.GREEN);
		} else {
			myButton.setTextColor(Color.BLACK);
		}

		// image de fond si définie, sinon fond standard
		if (backgroundImageName != null
				&& !backgroundImageName.contentEquals("")) {
			String monImage = repertoireImages + "/" + backgroundImageName;
			File imageFile = new File(monImage);

			// A named picture that is missing or not a plain file leaves the current background
			// unchanged.
			if (imageFile.exists()) {
				if (imageFile.isFile()) {
					Bitmap nouveau = decodeMyFile(imageFile);
					Drawable d = new BitmapDrawable(context.getResources(),
							nouveau);
					myButton.setBackgroundDrawable(d);
				}
			}
		} else {
			myButton.setBackgroundDrawable(null);
			if (itemAdminMode) {
				myButton.setBackgroundResource(R.drawable.layout_red_btn);
			} else {
				myButton.setBackgroundResource(R.drawable.layout_custom_btn);
			}
		}

		// on n'affecte les listeners que si demandé
		if (setListener) {
			myButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					customButtonPressed(line, col);
				}
			});
		}
	}

	/**
	 * Charger une image depuis un fichier et la redimensionner. Prend un objet
	 * de type File en argument et retourne l'image sous forme de Bitmap.
	 */
	private Bitmap decodeMyFile(File f) {
		// Reads the image size first, then doubles scale as long as halving once more keeps both
		// sides at least IMAGE_MAX_SIZE (70) pixels: a 300 x 200 image gets scale 2 and is decoded
		// at 150 x 100.
		Bitmap b = null;
		// dimension cible en pixels
		final int IMAGE_MAX_SIZE = 70;

		try {
			// Décodage de la taille de l'image
			BitmapFactory.Options o = new BitmapFactory.Options();
		
			// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
			// loaded; the file is opened again for the real decode because this stream has been
			// consumed.
			o.inJustDecodeBounds = true;
			FileInputStream imageStream = new FileInputStream(f);
			BitmapFactory.decodeStream(imageStream, null, o);
			imageStream.close();

			// Une fois les tailles de l'image connues, on calcule la valeur à
			// donner à inSampleSize
			int scale = 1;
			while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE
					&& o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
				scale *= 2;
			}
			// Decodage final
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			imageStream = new FileInputStream(f);
			b = BitmapFactory.decodeStream(imageStream, null, o2);
			imageStream.close();

		} catch (IOException e) {
		}
		// Returns null when the file cannot be opened or read.
		return b;
	}

	/**
	 * Creates the db, exports, imports, work and pictures folders under the app's folder and sets
	 * repertoireImages. Only the db folder falls back to an internal path when external storage is
	 * not mounted; the others are built on external storage in any case.
	 */
	private void createDirectories() {
		String repertoireBase;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			repertoireBase = Environment.getExternalStorageDirectory() + "/"
					+ context.getPackageName() + "/db";
		} else {
			repertoireBase = "/data/data/" + context.getPackageName()
					+ "/db";
		}
		File leRepertoireDB = new File(repertoireBase);
		Log.d("AndroCash", "On crée le répertoire de la DB : " + repertoireBase);
		leRepertoireDB.mkdirs();

		String repertoireExport = Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName() + "/exports";
		File leRepertoireExport = new File(repertoireExport);
		Log.d("AndroCash", "On crée le répertoire des exports : "
				+ repertoireExport);
		leRepertoireExport.mkdirs();

		String repertoireImport = Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName() + "/imports";
		File leRepertoireImport = new File(repertoireImport);
		Log.d("AndroCash", "On crée le répertoire des imports : "
				+ repertoireImport);
		leRepertoireImport.mkdirs();

		String repertoireTravail = Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName() + "/work";
		File leRepertoireWork = new File(repertoireTravail);
		Log.d("AndroCash", "On crée le répertoire de travail : "
				+ leRepertoireWork);
		leRepertoireWork.mkdirs();

		repertoireImages = Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName() + "/pictures";
		File leRepertoireImages = new File(repertoireImages);
		Log.d("AndroCash", "On crée le répertoire des images : "
				+ repertoireImages);
		leRepertoireImages.mkdirs();

	}

	/**
	 * Redraws all thirty custom buttons row by row; onCreate passes true to attach the listeners
	 * once, and every later redraw passes false and keeps them.
	 */
	private void setAllCustomButtons(Boolean setListener) {

		setOneCustomButton(1, 1, customButton11, setListener);
		setOneCustomButton(1, 2, customButton12, setListener);
		setOneCustomButton(1, 3, customButton13, setListener);
		setOneCustomButton(1, 4, customButton14, setListener);
		setOneCustomButton(1, 5, customButton15, setListener);
		setOneCustomButton(1, 6, customButton16, setListener);

		setOneCustomButton(2, 1, customButton21, setListener);
		setOneCustomButton(2, 2, customButton22, setListener);
		setOneCustomButton(2, 3, customButton23, setListener);
		setOneCustomButton(2, 4, customButton24, setListener);
		setOneCustomButton(2, 5, customButton25, setListener);
		setOneCustomButton(2, 6, customButton26, setListener);

		setOneCustomButton(3, 1, customButton31, setListener);
		setOneCustomButton(3, 2, customButton32, setListener);
		setOneCustomButton(3, 3, customButton33, setListener);
		setOneCustomButton(3, 4, customButton34, setListener);
		setOneCustomButton(3, 5, customButton35, setListener);
		setOneCustomButton(3, 6, customButton36, setListener);

		setOneCustomButton(4, 1, customButton41, setListener);
		setOneCustomButton(4, 2, customButton42, setListener);
		setOneCustomButton(4, 3, customButton43, setListener);
		setOneCustomButton(4, 4, customButton44, setListener);
		setOneCustomButton(4, 5, customButton45, setListener);
		setOneCustomButton(4, 6, customButton46, setListener);

		setOneCustomButton(5, 1, customButton51, setListener);
		setOneCustomButton(5, 2, customButton52, setListener);
		setOneCustomButton(5, 3, customButton53, setListener);
		setOneCustomButton(5, 4, customButton54, setListener);
		setOneCustomButton(5, 5, customButton55, setListener);
		setOneCustomButton(5, 6, customButton56, setListener);
	}

	/**
	 * Sets one background resource on all thirty buttons when entering or leaving item admin mode,
	 * replacing any button picture until the buttons are redrawn.
	 */
	private void ChangeCustomButtonsBackGround(int monBackground) {
		customButton11.setBackgroundResource(monBackground);
		customButton12.setBackgroundResource(monBackground);
		customButton13.setBackgroundResource(monBackground);
		customButton14.setBackgroundResource(monBackground);
		customButton15.setBackgroundResource(monBackground);
		customButton16.setBackgroundResource(monBackground);

		customButton21.setBackgroundResource(monBackground);
		customButton22.setBackgroundResource(monBackground);
		customButton23.setBackgroundResource(monBackground);
		customButton24.setBackgroundResource(monBackground);
		customButton25.setBackgroundResource(monBackground);
		customButton26.setBackgroundResource(monBackground);

		customButton31.setBackgroundResource(monBackground);
		customButton32.setBackgroundResource(monBackground);
		customButton33.setBackgroundResource(monBackground);
		customButton34.setBackgroundResource(monBackground);
		customButton35.setBackgroundResource(monBackground);
		customButton36.setBackgroundResource(monBackground);

		customButton41.setBackgroundResource(monBackground);
		customButton42.setBackgroundResource(monBackground);
		customButton43.setBackgroundResource(monBackground);
		customButton44.setBackgroundResource(monBackground);
		customButton45.setBackgroundResource(monBackground);
		customButton46.setBackgroundResource(monBackground);

		customButton51.setBackgroundResource(monBackground);
		customButton52.setBackgroundResource(monBackground);
		customButton53.setBackgroundResource(monBackground);
		customButton54.setBackgroundResource(monBackground);
		customButton55.setBackgroundResource(monBackground);
		customButton56.setBackgroundResource(monBackground);
	}

	// traite le retour de ZXing
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// parseActivityResult gives null for results that do not come from a scan request, and
		// those are only logged.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		Log.d("AndroCash", "Retour de ZXing : " + scanResult);
		if (scanResult != null) {
			// handle scan result
			if (scanResult.getContents() == null) {
				// A scan closed without a code only redraws the current ticket.
				Log.d("AndroCash", "Retour de ZXing sans avoir scanné");
				displayTicket();
			} else {
				// A scanned code is added with the typed amount and quantity and the fifth
				// argument true, then the entry is reset as for a custom button.
				ticketEnCours = true;
				isInStState = false;
				// ajout de l'article scanné dans le ticket
				int valeurAffichee = myDBmanager.addOneItem(myDBmanager
						.getNumTicketEnCours(), valeurEnCours, qteEnCours,
						scanResult.getContents(), true, false);
				valeurEnCours = 0;
				// on repasse à une qté de 1
				qteEnCours = 1;
				minusFlag = false;

				displayQtyValue(qteEnCours);
				if (valeurAffichee == -1) {
					displayErrorValue();
				} else {
					displayTotValue(valeurAffichee);
					// With loop-on-scan set in the maintenance menu, each successful add starts
					// the next scan at once, and the ticket list is redrawn only when a scan ends
					// without a code; a failed add shows the error and stops the loop.
					if (mesPrefs.getLoopOnScan()){
						IntentIntegrator integrator = new IntentIntegrator(this);
						integrator.initiateScan();
					}else{
						displayTicket();
					}
				}
			}
		} else {
			Log.w("AndroCash", "Retour invalide de ZXing");
		}

	}

	/**
	 * Warns with the number of days left when the database reports a test period; the print, mail
	 * and scan keys and several maintenance entries call it before doing their work.
	 */
	public void toastOnTestPeriod() {
		if (myDBmanager.isTestPeriod()) {
			int nbRemain = myDBmanager.daysFullGrantedRemaining();
			String textAlert = context
					.getString(R.string.warningremainingdays) + nbRemain;
			Toast.makeText(context, textAlert, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares the running version name with the one saved in the localNumVersion preferences and
	 * stores the new one when they differ. It returns true on the first run, since the default
	 * "none" differs, and when package info cannot be read, in which case nothing is stored.
	 */
	private Boolean iAmNewVersion() {
		// dernière version lancée, mémorisée dans les préférences
		SharedPreferences settings = context.getSharedPreferences(
				"localNumVersion", Context.MODE_PRIVATE);
		String lastVersionLaunched = settings.getString(
				"lastVersionLaunched", "none");
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		String versionName;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
			return true;
		}
		if (lastVersionLaunched.contentEquals(versionName)) {
			return false;
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastVersionLaunched", versionName);
			editor.commit();
			return true;
		}

	}
}

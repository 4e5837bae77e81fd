/*
 * Drives the maintenance dialog and its tools as a user would: code changes, article, VAT and PLU
 * tables, CSV export and import, clear all, the scan option and the demo data. Each test starts
 * from freshly inserted rows, works through dialogs and keys, then checks the stored rows, the
 * prefs, toasts and chimes. Files for CSV import and export sit in the app's folder on external
 * storage.
 */
package com.zalrivia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The maintenance dialog and its tools. */
public class MaintenanceTest extends CaisseTestBase {

	/**
	 * The app's own folder on external storage, where the exports and imports folders live.
	 */
	private File appFolder(String name) {
		return new File(Environment.getExternalStorageDirectory(), "com.zalrivia.caisse/" + name);
	}

	/**
	 * A new CaissePrefs reads what the activity saved, so values are checked from storage and not
	 * from the activity's state.
	 */
	private CaissePrefs prefs() {
		return new CaissePrefs(RuntimeEnvironment.getApplication());
	}

	@Test
	public void wrongMaintenanceCodeIsRefused() {
		start();
		// 9999 is not the maintenance code: the code dialog closes with a toast and one chime.
		enterCode(R.id.menu_maintenance, "9999");
		assertEquals(activity.getString(R.string.maintenance_code_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarms());
		assertFalse(alert().isShowing());
	}

	/**
	 * Used for both the admin and the maintenance code managers; each takes the old code, the new
	 * code and its repeat.
	 */
	private void changeCode(int managerButton, String oldCode, String newCode, String verification) {
		openMaintenance();
		clickInDialog(managerButton);
		type(R.id.old_admin_code, oldCode);
		type(R.id.new_admin_code, newCode);
		type(R.id.new_admin_code_verification, verification);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void adminCodeChangesOnlyWithTheOldCodeAndTwoEqualNewOnes() {
		start();
		// A wrong old code and a repeat that differs are both refused with a chime, and the admin
		// code stays 0000.
		changeCode(R.id.buttonAdminPasswordManager, "1111", "1234", "1234");
		assertEquals(activity.getString(R.string.admin_code_wrong), ShadowToast.getTextOfLatestToast());
		changeCode(R.id.buttonAdminPasswordManager, "0000", "1234", "4321");
		assertEquals(activity.getString(R.string.admin_new_no_match), ShadowToast.getTextOfLatestToast());
		assertEquals(2, alarms());
		assertEquals("0000", prefs().getAdminCode());

		changeCode(R.id.buttonAdminPasswordManager, "0000", "1234", "1234");
		openAdmin("1234");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonX).getVisibility());
	}

	@Test
	public void maintenanceCodeChangesTheSameWay() {
		start();
		changeCode(R.id.buttonMaintenancePwManager, "0000", "5678", "5679");
		assertEquals(activity.getString(R.string.maintenance_new_no_match), ShadowToast.getTextOfLatestToast());
		changeCode(R.id.buttonMaintenancePwManager, "0000", "5678", "5678");
		enterCode(R.id.menu_maintenance, "5678");
		// The clear-all button being found in the dialog on top shows that the maintenance dialog
		// opened with the new code.
		assertTrue(topDialog().findViewById(R.id.buttonClearAll) != null && topDialog().isShowing());
	}

	@Test
	public void itemManagementAddsAnArticleAndBindsACustomButton() {
		article("CAFE", null, "Café", "F", 250, 1);
		start();
		openMaintenance();
		clickInDialog(R.id.buttonItemManagement);
		// Item management shows the left panel and gives the custom buttons a red background while
		// it lasts.
		View left = activity.findViewById(R.id.layoutDessusGauche);
		assertEquals(View.VISIBLE, left.getVisibility());
		Button custom11 = (Button) activity.findViewById(R.id.custom11);
		assertEquals(R.drawable.layout_red_btn, shadowOf(custom11.getBackground()).getCreatedFromResId());

		assertTrue(clickRow(left, activity.getString(R.string.add_item)));
		// The add dialog's fields have view ids 0 to 5: ref, screen text, print text, price in
		// cents, then the VAT and price-type spinners.
		type(0, "THE");
		type(1, "Thé");
		type(2, "Thé vert");
		type(3, "300");
		((Spinner) topDialog().findViewById(4)).setSelection(3);
		((Spinner) topDialog().findViewById(5)).setSelection(1);
		press(AlertDialog.BUTTON_POSITIVE);
		// The spinner choices are stored as VAT code 3 and price type M.
		assertEquals("[THE:Thé vert:300:3:M]", column(
				"SELECT ref || ':' || printdesc || ':' || pu || ':' || tva || ':' || typePrix FROM baseArticles WHERE ref = 'THE'").toString());
		assertTrue(clickRow(left, "Thé"));
		press(AlertDialog.BUTTON_NEUTRAL);

		// In this mode a custom button opens its editor instead of selling; field 0 is its text,
		// and the spinners choose its article and its colour, here THE and Red.
		tap(R.id.custom11);
		type(0, "Thé");
		((Spinner) topDialog().findViewById(1)).setSelection(3);
		((Spinner) topDialog().findViewById(2)).setSelection(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Thé", custom11.getText().toString());
		assertEquals(Color.RED, custom11.getCurrentTextColor());
		assertEquals("[1:1:THE:Red]", column("SELECT line || ':' || col || ':' || refArticle || ':' || couleurDesc FROM customButton").toString());

		// Quitting hides the panel and restores the normal background, after which custom11 sells
		// the tea at 3,00.
		tap(R.id.buttonQuitMaintenance);
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(R.drawable.layout_custom_btn, shadowOf(custom11.getBackground()).getCreatedFromResId());
		tap(R.id.custom11);
		assertEquals("3,00", display());
	}

	@Test
	public void vatCodesAreAddedEditedAndDeletedAfterConfirmation() {
		start();
		openMaintenance();
		clickInDialog(R.id.buttonVatManagement);
		// The dialog starts with five VAT codes, so one addition makes six.
		assertTrue(clickRow(alert().getWindow().getDecorView(), activity.getString(R.string.add_vat_code)));
		type(0, "10%");
		type(1, "Taux intermédiaire 10%");
		type(2, "1000");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(6, column("SELECT NumUnique FROM codesTVA").size());

		// Editing the row shown as "Taux réduit 7%" changes the code with NumUnique 2, whose rate
		// field is id 2.
		assertTrue(clickRow(alert().getWindow().getDecorView(), "Taux réduit 7%"));
		type(2, "1000");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[1000]", column("SELECT taux FROM codesTVA WHERE NumUnique = 2").toString());

		assertTrue(clickRow(alert().getWindow().getDecorView(), "Taux intermédiaire 10%"));
		// The negative button only asks for confirmation; the code is deleted after the
		// delete_warning dialog is accepted.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.delete_warning), shadowOf(alert()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[0, 1, 2, 3, 4]", column("SELECT NumUnique FROM codesTVA").toString());
	}

	@Test
	public void pluCodesAreAddedAndDeleted() {
		cafeAndCroissant();
		start();
		openMaintenance();
		clickInDialog(R.id.buttonPluManagement);
		assertTrue(clickRow(alert().getWindow().getDecorView(), activity.getString(R.string.add_plu_code)));
		// Code 42 is bound to the second article of the spinner, CROI, so keying 4, 2 and PLU
		// sells a croissant.
		type(0, "42");
		((Spinner) topDialog().findViewById(1)).setSelection(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[42:CROI]", column("SELECT code || ':' || refArticle FROM pluCodes").toString());
		tap(R.id.button4, R.id.button2, R.id.buttonPlu);
		assertEquals("1,20", display());

		assertTrue(clickRow(alert().getWindow().getDecorView(), "42"));
		press(AlertDialog.BUTTON_NEGATIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[]", column("SELECT code FROM pluCodes").toString());

		assertTrue(clickRow(alert().getWindow().getDecorView(), activity.getString(R.string.add_plu_code)));
		// With the spinner left as it is, the new code is bound to CAFE.
		type(0, "3760000000017");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[3760000000017:CAFE]", column("SELECT code || ':' || refArticle FROM pluCodes").toString());
	}

	@Test
	public void csvExportThenImportBringsTheRowsBack() throws Exception {
		cafeAndCroissant();
		base().execSQL("INSERT INTO pluCodes (code, refArticle) VALUES (?, ?)", new Object[] { 12, "CROI" });
		start();
		tap(R.id.custom11, R.id.buttonTotal);
		openMaintenance();
		clickInDialog(R.id.buttonExportToCsv);
		press(AlertDialog.BUTTON_POSITIVE);
		String[] files = { "bandecontrole.csv", "buttons.csv", "plu.csv", "prefs.csv", "table.csv", "tva.csv" };
		String[] exported = appFolder("exports").list();
		Arrays.sort(exported);
		assertEquals(Arrays.toString(files), Arrays.toString(exported));
		// The toast names the last file written, prefs.csv, followed by OK.
		assertEquals(appFolder("exports/prefs.csv").getPath() + " OK", ShadowToast.getTextOfLatestToast());
		String tape = new String(Files.readAllBytes(appFolder("exports/bandecontrole.csv").toPath()), "UTF-8");
		// The control tape is exported with dates written as yyyy-MM-dd HH:mm:ss.
		assertTrue(tape, tape.matches("(?s).*,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));

		for (String f : files) {
			Files.copy(new File(appFolder("exports"), f).toPath(), new File(appFolder("imports"), f).toPath());
		}
		// Articles and buttons are emptied so that the import has to bring them back.
		base().execSQL("DELETE FROM baseArticles");
		base().execSQL("DELETE FROM customButton");
		openMaintenance();
		clickInDialog(R.id.buttonImportFromCsv);
		// The VAT box starts checked because tva.csv is among the imports.
		assertTrue(((CheckBox) topDialog().findViewById(R.id.checkBoxTva)).isChecked());
		press(AlertDialog.BUTTON_POSITIVE);
		// The summary counts the two articles and the two buttons read back.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith("Articles : 2 ligne(s) importée(s)\n\nBoutons : 2 ligne(s) importée(s)"));
		assertEquals("[CAFE, CROI]", column("SELECT ref FROM baseArticles").toString());
		assertEquals("Café", text(activity.findViewById(R.id.custom11)));
	}

	@Test
	public void csvImportWithAnUnknownColumnOrARefusedRowIsRefusedAndLeavesTheTable() throws Exception {
		cafeAndCroissant();
		start();
		try (FileWriter w = new FileWriter(new File(appFolder("imports"), "table.csv"))) {
			w.write("ref,couleur\n\"THE\",\"vert\"\n");
		}
		openMaintenance();
		clickInDialog(R.id.buttonImportFromCsv);
		// The VAT box is disabled because only table.csv is in the imports.
		assertFalse(((CheckBox) topDialog().findViewById(R.id.checkBoxTva)).isEnabled());
		press(AlertDialog.BUTTON_POSITIVE);
		// A column the table does not have refuses the import, and the articles stay as they were.
		assertEquals(activity.getString(R.string.csvimportproblem), shadowOf(alert()).getMessage().toString());
		assertEquals("[CAFE, CROI]", column("SELECT ref FROM baseArticles").toString());

		try (FileWriter w = new FileWriter(new File(appFolder("imports"), "table.csv"))) {
			// Two rows with the same ref also refuse the whole file: the first THE row is not kept
			// either.
			w.write("ref,pu\n\"THE\",300\n\"THE\",350\n");
		}
		// The problem alert is dismissed so the next dialogs are the ones on top.
		alert().dismiss();
		openMaintenance();
		clickInDialog(R.id.buttonImportFromCsv);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.csvimportproblem), shadowOf(alert()).getMessage().toString());
		assertEquals("[CAFE, CROI]", column("SELECT ref FROM baseArticles").toString());
	}

	@Test
	public void clearAllNeedsTheAdminCodeThenRebuildsTheBase() {
		cafeAndCroissant();
		start();
		openMaintenance();
		clickInDialog(R.id.buttonClearAll);
		// A wrong admin code sounds the chime and keeps the two articles.
		type(R.id.admin_code_confirm, "1111");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, alarms());
		assertEquals(2, column("SELECT ref FROM baseArticles").size());

		openMaintenance();
		clickInDialog(R.id.buttonClearAll);
		type(R.id.admin_code_confirm, "0000");
		// With the right code the base is rebuilt empty: no articles, only PWRON on the tape, and
		// the buttons show the notset text.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, column("SELECT ref FROM baseArticles").size());
		assertEquals("[PWRON]", rows().toString());
		assertEquals(activity.getString(R.string.notset), text(activity.findViewById(R.id.custom11)));
	}

	@Test
	public void scanMultipleIsSavedOnOk() {
		start();
		openMaintenance();
		((CheckBox) topDialog().findViewById(R.id.checkBoxScanMultiple)).setChecked(true);
		// The checkbox takes effect only when the maintenance dialog is confirmed with OK.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getLoopOnScan());
	}

	@Test
	public void demoDataComeFromTheBundledAssets() {
		start();
		// Loading the demo data resets the admin code to 0000, fills the VAT rates from the
		// bundled assets and leaves only PWRON on the tape.
		prefs().setAdminCode("9999");
		DBmanager.getInstance(activity).loadDemoData();
		assertEquals("[0, 2000, 1000, 550, 210]", column("SELECT taux FROM codesTVA").toString());
		assertEquals("0000", prefs().getAdminCode());
		assertEquals("[PWRON]", rows().toString());
	}
}

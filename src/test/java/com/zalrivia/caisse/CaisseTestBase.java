package com.zalrivia.caisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrivia.myotherapps.GestAffichage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as a cashier would: keys, menu, dialog fields and buttons. Articles and
 * buttons are put in the app's own base before the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CaisseTestBase {
	protected MainActivity activity;

	@Before
	public void freshDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The process singletons outlive a test in Robolectric; a new device starts without them.
		setField(DBmanager.class, null, "uniqueInstance", null);
		setField(GestAffichage.class, null, "uniqueInstance", null);
	}

	protected static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void setField(Class<?> type, Object owner, String name, Object value)
			throws ReflectiveOperationException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	protected SQLiteDatabase base() {
		return DBmanager.getInstance(RuntimeEnvironment.getApplication()).getMaBase();
	}

	/** Article in baseArticles; tva is a codesTVA number (1 = 20 %, 3 = 5,5 %). */
	protected void article(String ref, String barcode, String desc, String typePrix, int pu, int tva) {
		base().execSQL("INSERT INTO baseArticles (ref, barcode, screendesc, printdesc, typePrix, pu, tva) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { ref, barcode, desc, desc, typePrix, pu, tva });
	}

	protected void button(int line, int col, String text, String ref) {
		base().execSQL("INSERT INTO customButton (line, col, text, refArticle, couleurDesc) VALUES (?, ?, ?, ?, 'Black')",
				new Object[] { line, col, text, ref });
	}

	/** A café (2,50, 20 %) on custom11 and a croissant (1,20, 5,5 %) on custom12. */
	protected void cafeAndCroissant() {
		article("CAFE", "3760000000017", "Café", "F", 250, 1);
		article("CROI", "3760000000024", "Croissant", "F", 120, 3);
		button(1, 1, "Café", "CAFE");
		button(1, 2, "Croissant", "CROI");
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Printing and mail answer from their own thread: waits until their toast is the latest. */
	protected String toast(int expected) throws InterruptedException {
		for (int i = 0; i < 250 && !activity.getString(expected).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	protected void tap(int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
			idle();
		}
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected String display() {
		return text(activity.findViewById(R.id.totalDisplay));
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** How often the alarm chime has played. */
	protected int alarms() {
		SoundPool pool = (SoundPool) field(field(activity, "mSoundManager"), "mSoundPool");
		return shadowOf(pool).getResourcePlaybacks(R.raw.chime).size();
	}

	protected AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected Dialog topDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into a field of the dialog on top. */
	protected void type(int id, String value) {
		((TextView) topDialog().findViewById(id)).setText(value);
	}

	protected void press(int whichButton) {
		alert().getButton(whichButton).performClick();
		idle();
	}

	protected void clickInDialog(int id) {
		topDialog().findViewById(id).performClick();
		idle();
	}

	/** Clicks the row (the parent) of the text shown under root, as in the table lists. */
	protected boolean clickRow(View root, String shown) {
		if (root instanceof TextView && text(root).equals(shown)) {
			((View) root.getParent()).performClick();
			idle();
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (clickRow(((ViewGroup) root).getChildAt(i), shown)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Chooses the menu item, then types the code into its code dialog and presses OK. */
	protected void enterCode(int menuId, String code) {
		menu(menuId);
		type(R.id.admin_code, code);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Menu Maintenance with the default code: the maintenance dialog is on top. */
	protected void openMaintenance() {
		enterCode(R.id.menu_maintenance, "0000");
	}

	protected void openAdmin(String code) {
		enterCode(R.id.menu_admin, code);
	}

	/** The typeline of each row of bandeDeControle, oldest first. */
	protected List<String> rows() {
		return column("SELECT typeline FROM bandeDeControle ORDER BY NumUnique");
	}

	protected List<String> column(String query, String... args) {
		List<String> values = new ArrayList<String>();
		Cursor c = base().rawQuery(query, args);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}
}

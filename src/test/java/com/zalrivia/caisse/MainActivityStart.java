package com.zalrivia.caisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: Robolectric stands in for the device. External storage is mounted, with the
 * files of -Dimports (a folder) placed in the app's imports folder on it, as a user would copy
 * them there. MainActivity is started, then each entry of -Dtaps is done in order: an R.id name
 * is clicked in the dialog on top or else in the activity, or chosen in the menu;
 * "android:button1" (OK), "android:button2" and "android:button3" are the dialog buttons;
 * "name=text" types text into that field. The display and the ticket are printed and the window
 * is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String imports = System.getProperty("imports", "");
		if (!imports.isEmpty()) {
			File target = new File(Environment.getExternalStorageDirectory(),
					"com.zalrivia.caisse/imports");
			target.mkdirs();
			for (File f : new File(imports).listFiles()) {
				Files.copy(f.toPath(), new File(target, f.getName()).toPath());
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			String[] nameAndText = tap.split("=", 2);
			String[] packageAndName = nameAndText[0].split(":");
			int id = activity.getResources().getIdentifier(
					packageAndName[packageAndName.length - 1], "id",
					packageAndName.length > 1 ? packageAndName[0] : activity.getPackageName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
			if (view == null) {
				view = activity.findViewById(id);
			}
			if (nameAndText.length > 1) {
				((TextView) view).setText(nameAndText[1]);
			} else if (view != null) {
				view.performClick();
			} else {
				shadowOf(activity).clickMenuItem(id);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Display: " + ((TextView) activity.findViewById(R.id.totalDisplay)).getText()
				+ " " + ((TextView) activity.findViewById(R.id.qtyDisplay)).getText());
		ListView ticket = (ListView) activity.findViewById(R.id.displayTicket);
		for (int i = 0; i < ticket.getCount(); i++) {
			View row = ticket.getAdapter().getView(i, null, ticket);
			System.out.println("Ticket: " + ((StructTicketLine) ticket.getItemAtPosition(i)).getTypeLine()
					+ " | " + ((TextView) row.findViewById(R.id.TicketArtDesc)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.TicketQty)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.TicketTotline)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.TicketTVAcode)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}

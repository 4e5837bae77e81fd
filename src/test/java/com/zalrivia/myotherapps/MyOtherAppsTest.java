/*
 * Drives the myotherapps dialogs and screen on a bare Activity host. Whether a screen shows
 * depends on two kinds of state. One is the GestAffichage singleton, which lasts for the process.
 * The other is the ListMyAppsPrefsFile preferences, which hold the launch count, the first launch
 * time and the remind flags. freshProcess clears the singleton before each test, and the last test
 * calls it between cases to stand for a new process. The store is simulated by registering an
 * activity for market details URIs.
 */
package com.zalrivia.myotherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's dialogs and screen, used as an app would use them. */
@RunWith(RobolectricTestRunner.class)
public class MyOtherAppsTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private Activity app;

	@Before
	public void freshProcess() throws Exception {
		// Clears the static uniqueInstance so that one test's or simulated process's display state
		// does not carry over.
		Field instance = GestAffichage.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void launches(long count, long firstLaunch) {
		// Stores the launch count and first launch time whose values decide whether show()
		// displays a screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("ListMyAppsPrefsFile", 0).edit()
				.putLong("nb_lancements", count).putLong("date_premier_lancement", firstLaunch).commit();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ListMyAppsPrefsFile", Context.MODE_PRIVATE);
	}

	private void marketHandlesDetailsOf(String pkg) {
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.android.vending";
		market.activityInfo.name = "Store";
		// Registers a store activity for this package's details URI, so starting that URI
		// resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), market);
	}

	@Test
	public void displayMessageShowsPlainTextLinkAndReportsTheRemindToggle() {
		final List<Integer> answers = new ArrayList<Integer>();
		Handler remind = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		};
		// Text from resources is shown without its HTML tags, and with no link the URL button is
		// gone.
		DisplayMessage message = new DisplayMessage(app, com.zalrivia.caisse.R.string.news,
				com.zalrivia.caisse.R.string.textNews, remind);
		message.show();
		String shown = ((TextView) message.findViewById(R.id.DisplaytextToDisplay)).getText().toString();
		assertTrue(shown, shown.startsWith("Bienvenue dans cette version") && !shown.contains("<"));
		assertEquals(View.GONE, message.findViewById(R.id.buttonURL).getVisibility());
		message.findViewById(R.id.buttonOK).performClick();
		idle();
		assertFalse(message.isShowing());

		// The handler gets 1 for the first dialog, whose toggle was left as built, and 0 for this
		// one with the toggle unchecked.
		message = new DisplayMessage(app, "Titre", "<i>Texte</i>", remind);
		((ToggleButton) message.findViewById(R.id.DisplaytoggleButtonRemindMeLater)).setChecked(false);
		message.findViewById(R.id.buttonOK).performClick();
		idle();
		assertEquals("[1, 0]", answers.toString());

		// With a link, the remind toggle is hidden and the URL button opens the link.
		message = new DisplayMessage(app, "Titre", "Texte", "En savoir plus", "https://exemple.test/");
		assertEquals(View.GONE, message.findViewById(R.id.DisplaytoggleButtonRemindMeLater).getVisibility());
		message.findViewById(R.id.buttonURL).performClick();
		assertEquals("https://exemple.test/", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void listMyAppsListsThreeAppsOpensTheStoreAndRecordsTheRemindChoice() {
		ListMyApps list = new ListMyApps(app);
		list.show(true);
		ListView apps = (ListView) list.findViewById(R.id.myAppsList);
		assertEquals(3, apps.getCount());
		View first = apps.getAdapter().getView(0, null, apps);
		assertEquals("Please Call Me", ((TextView) first.findViewById(R.id.ItemText)).getText().toString());
		assertEquals(R.drawable.pleasecallmeicon,
				shadowOf(((ImageView) first.findViewById(R.id.app_logo)).getDrawable()).getCreatedFromResId());

		// With activity checks on, starting an intent nothing handles fails. The second app has no
		// store registered, so clicking it gives the install problem toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		apps.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.install_pb), ShadowToast.getTextOfLatestToast());
		marketHandlesDetailsOf("com.zalrivia.pleasecallme");
		apps.performItemClick(null, 0, 0);
		assertEquals("market://details?id=com.zalrivia.pleasecallme", shadowOf(app).getNextStartedActivity().getDataString());

		((ToggleButton) list.findViewById(R.id.toggleButtonRemindMeLater)).setChecked(false);
		// OK with the toggle off stores remindListAppsLater as false and closes the list. A list
		// built with the second argument true still shows 3 apps.
		list.findViewById(R.id.buttonOK).performClick();
		assertFalse(prefs().getBoolean("remindListAppsLater", true));
		assertFalse(list.isShowing());
		assertEquals(3, ((ListView) new ListMyApps(app, true).findViewById(R.id.myAppsList)).getCount());
	}

	@Test
	public void rateThisAppOpensTheStorePageAndStopsReminding() {
		RateThisApp rate = new RateThisApp(app, "com.zalrivia.caisse");
		rate.show(true);
		// OK keeps the reminder on.
		rate.findViewById(R.id.buttonOK).performClick();
		assertTrue(prefs().getBoolean("remindRateThisAppLater", false));
		rate = new RateThisApp(app, "com.zalrivia.caisse");
		rate.show(true);
		// Going to rate opens the store page of the given package, turns the reminder off and
		// closes the dialog.
		rate.findViewById(R.id.buttonGoRate).performClick();
		assertEquals("market://details?id=com.zalrivia.caisse", shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(prefs().getBoolean("remindRateThisAppLater", true));
		assertFalse(rate.isShowing());
	}

	@Test
	public void myOtherAppsActivityListsTheAppsClosesOnOkAndShowsAbout() {
		MyOtherAppsActivity screen = Robolectric.buildActivity(MyOtherAppsActivity.class).setup().get();
		assertEquals(3, ((ListView) screen.findViewById(R.id.myAppsList)).getCount());
		// The about box shows the title and version, and OK finishes the screen.
		shadowOf(screen).clickMenuItem(R.id.MyAppsAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.myOtherAppsTitle) + "\nv1.0", shadowOf(about).getMessage().toString());
		screen.findViewById(R.id.buttonOK).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screensWaitSevenLaunchesAndThreeDaysAndOnlyOneShowsPerProcess() throws Exception {
		launches(5, System.currentTimeMillis() - 4 * DAY);
		ListMyApps tooFewLaunches = new ListMyApps(app);
		// show() without the flag follows the launch rules, unlike show(true) in the other tests,
		// which store no launch history; 5 launches are too few even 4 days after the first
		// launch.
		tooFewLaunches.show();
		assertFalse(tooFewLaunches.isShowing());

		freshProcess();
		// With 6 launches, a first launch 2 days back is too recent.
		launches(6, System.currentTimeMillis() - 2 * DAY);
		assertFalse(GestAffichage.getInstance(app).IsListAppsToDisplay());

		freshProcess();
		launches(6, System.currentTimeMillis() - 4 * DAY);
		ListMyApps list = new ListMyApps(app);
		// With 6 launches 4 days back the list shows. The rating dialog then stays hidden in the
		// same process, so only one screen shows per process.
		list.show();
		assertTrue(list.isShowing());
		RateThisApp rate = new RateThisApp(app, "com.zalrivia.caisse");
		rate.show();
		assertFalse(rate.isShowing());
	}
}

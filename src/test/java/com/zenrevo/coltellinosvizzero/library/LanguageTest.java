/*
 * Checks the language choice. The options menu lists Italian and English. Choosing the current
 * language does nothing, while choosing the other asks for confirmation and, once confirmed,
 * stores the code under "language" in the abbprefs preferences. The running app keeps English
 * until AppDelegate.onCreate runs again and reloads strings, captions and step pages in the stored
 * language. Robolectric qualifiers set the device language when nothing is stored.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	/**
	 * A freshly set up NavController shows the starting step's caption, so the caption's text
	 * tells which language the wizard loaded.
	 */
	private static String startingCaption() {
		NavController nav = Robolectric.buildActivity(NavController.class).setup().get();
		return ((TextView) nav.findViewById(R.id.tvInfo)).getText().toString();
	}

	/**
	 * Reads the preference directly; null means no language has been saved.
	 */
	private static String storedLanguage() {
		return AppDelegate.getAppDelegate().getSharedPreferences("abbprefs", 0).getString("language", null);
	}

	@Test
	public void menuChangesTheLanguageAfterConfirmationFromTheNextStart() {
		NavController nav = Robolectric.buildActivity(NavController.class).setup().get();
		Menu menu = new RoboMenu(nav);
		nav.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 follow the list's order, with Italian first.
		assertEquals(2, menu.size());
		assertEquals("Italiano", menu.findItem(1).getTitle().toString());
		assertEquals("English", menu.findItem(2).getTitle().toString());

		// English is already current, so choosing it opens no dialog.
		nav.onOptionsItemSelected(menu.findItem(2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		nav.onOptionsItemSelected(menu.findItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.confirmLanguage), shadowOf(dialog).getMessage().toString());
		// The negative button leaves the preferences untouched. Idling the main looper lets the
		// dialog's click handling finish before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(storedLanguage());
		nav.onOptionsItemSelected(menu.findItem(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored code changes at once, but getLanguage still answers en, so the switch waits
		// for the next start.
		assertEquals("it", storedLanguage());
		assertEquals("en", AppDelegate.getAppDelegate().getLanguage());

		// Running onCreate again, as a restart would, gives Italian strings and captions and step
		// pages loaded from the it/ asset folder.
		AppDelegate.getAppDelegate().onCreate();
		assertEquals("it", AppDelegate.getAppDelegate().getLanguage());
		assertEquals("Sì", AppDelegate.getAppDelegate().getString(R.string.yes));
		assertEquals("Uso", startingCaption());
		StepController step = AppDelegate.getAppDelegate().getNavController().currentStepController();
		assertEquals("file:///android_asset/it/", shadowOf(step).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(step).getLastLoadDataWithBaseURL().data.contains("<html lang=\"it\">"));
		assertEquals("it", AppDelegate.getAppDelegate().getSetting("language"));
	}

	@Test
	public void storedSwedishIsTakenByItsLanguageCode() {
		// Only the language code is compared, not the whole locale.
		AppDelegate.getAppDelegate().setConfigLanguage("sv");
		assertEquals("sv", AppDelegate.getAppDelegate().getConfigLanguage().getLanguage());
	}

	@Test
	@Config(qualifiers = "it")
	public void deviceLanguageInTheListIsTaken() {
		assertEquals("it", AppDelegate.getAppDelegate().getLanguage());
		assertEquals("Uso", startingCaption());
	}

	@Test
	@Config(qualifiers = "de")
	public void deviceLanguageNotInTheListFallsBackToTheFirstEntry() {
		assertEquals("en", AppDelegate.getAppDelegate().getLanguage());
		assertEquals("en", AppDelegate.getAppDelegate().getSetting("language"));
	}
}

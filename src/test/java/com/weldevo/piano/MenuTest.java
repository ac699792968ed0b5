/*
 * Checks Piano's menu items, banner and back key. Items are picked through PianoTestBase.menu, and
 * the resulting dialogs, intents and toasts are read from Robolectric's shadows. Exit from the
 * menu ends the app and clears Starter.bAlive, while the back key only finishes Piano and leaves
 * bAlive set.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.pianopro.R;

public class MenuTest extends PianoTestBase
{
	@Before
	public void start() throws Exception
	{
		startPiano();
	}

	/** Checks that a browser is asked for the link, and that the toast says so when there is none. */
	private void assertOpensInBrowser(Runnable touch, String url)
	{
		// The first run only records the started intent, because no activity needs to match it.
		touch.run();
		Intent intent = shadowOf(piano).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());

		// With checking on, startActivity throws when no activity resolves the intent, so the
		// second run reaches the "browser not found" toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		touch.run();
		assertEquals(piano.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ourApplicationsOpensTheLink()
	{
		assertOpensInBrowser(new Runnable() { public void run() { menu(PianoConst.MENU_OUR_APPLICATIONS); } }, piano.getString(R.string.apps_url));
	}

	@Test
	public void bannerOpensItsLink()
	{
		assertOpensInBrowser(new Runnable() { public void run() { tap(R.id.piano_banner); } }, piano.getString(R.string.banner_url));
	}

	@Test
	public void aboutShowsItsMessage()
	{
		menu(PianoConst.MENU_ABOUT);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(piano.getString(R.string.msg_abouttitle), shadowOf(about).getTitle());
		assertEquals(piano.getString(R.string.msg_about), shadowOf(about).getMessage());
		// The positive button closes the about dialog.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(about.isShowing());
	}

	@Test
	public void exitAsksThenEndsTheApp()
	{
		menu(PianoConst.MENU_EXIT);
		assertEquals(piano.getString(R.string.msg_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Answering no keeps Piano running.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(piano.isFinishing());

		menu(PianoConst.MENU_EXIT);
		click(AlertDialog.BUTTON_POSITIVE);
		// Exiting from the menu marks the app as no longer alive before Piano finishes.
		assertFalse(Starter.bAlive);
		assertTrue(piano.isFinishing());
		try
		{
			controller.destroy();
			// Reached only if destroy returned without reaching the exit path.
			fail();
		}
		catch(NoSuchMethodError e)
		{
			// System.runFinalizersOnExit, on the way to System.exit; the JVM here lacks it
		}
	}

	@Test
	public void backKeyAsksTheSameQuestion()
	{
		piano.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both halves of the key press are sent, so the question appears on the up event.
		piano.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(piano.isFinishing());
		assertEquals(piano.getString(R.string.msg_exittitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(piano.isFinishing());

		piano.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(piano.isFinishing());
		// Unlike the menu's exit, the back key leaves Starter.bAlive set.
		assertTrue(Starter.bAlive);
	}
}

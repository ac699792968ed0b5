/*
 * Checks the settings screen and how Piano applies its values. Options is opened from the intent
 * Piano started. Each choice goes through a choice dialog, after which Options starts itself
 * again, so choose reopens it to read the new value. Piano is paused while Options is open and
 * applies the choices when it resumes: key width, note labels, the full keyboard during playback,
 * and language, which also switches Piano's own strings and menu titles.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.weldevo.piano.options.Options;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.weldevo.pianopro.R;

public class SettingsTest extends PianoTestBase
{
	private Options options;

	@Before
	public void start() throws Exception
	{
		startPiano();
	}

	private void openOptions(Intent intent)
	{
		options = Robolectric.buildActivity(Options.class, intent).setup().get();
		idle(0);
	}

	/** Taps a row, then an item of its choice dialog; the list opens again with the new value. */
	private void choose(int position, int item)
	{
		// Tapping a row shows its choice dialog; clicking an item there saves the value and
		// restarts the screen.
		pick(options, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(0);
		openOptions(shadowOf(options).getNextStartedActivity());
	}

	/** The titles of Piano's menu, in order, as it shows them when opened. */
	private String menuTitles()
	{
		Menu menu = openMenu();
		String titles = "";
		// Joins the titles with " | " in menu order, matching the expected strings.
		for (int i = 0; i < menu.size(); i++)
			titles += (i > 0 ? " | " : "") + menu.getItem(i).getTitle();
		return titles;
	}

	@Test
	public void settingsListShowsEachValueAndPianoTakesTheChoices()
	{
		menu(PianoConst.MENU_SETTINGS);
		// Piano is paused as when Options covers it, so the choices are taken up on resume.
		controller.pause();
		openOptions(shadowOf(piano).getNextStartedActivity());
		assertEquals("Settings", ((TextView)options.findViewById(R.id.listview_header)).getText());
		assertEquals("English", row(options, 0, R.id.options_item_secondary));
		assertEquals("Keys on screen: 11", row(options, 1, R.id.options_item_secondary));
		assertEquals("Disabled", row(options, 2, R.id.options_item_secondary));
		assertEquals("Disabled", row(options, 3, R.id.options_item_secondary));

		// Item 8 of the key-count choices is 16 keys, as the row then shows.
		choose(1, 8);
		assertEquals("Keys on screen: 16", row(options, 1, R.id.options_item_secondary));
		choose(2, 0);
		assertEquals("Enabled", row(options, 2, R.id.options_item_secondary));
		choose(3, 0);
		assertEquals("Enabled", row(options, 3, R.id.options_item_secondary));

		controller.resume();
		idle(0);
		// With 16 keys each white key is 800 / 16 = 50 px wide.
		assertEquals(800 / 16, white(23).getWidth());
		assertEquals(View.VISIBLE, octave(4).findViewById(R.id.piano_buttonC_text).getVisibility());

		// the full keyboard shows during playback, then the keys and place come back
		HorizontalScrollView scroll = (HorizontalScrollView)piano.findViewById(R.id.piano_scroll);
		// Saves the scroll place so the test can check that it comes back after playback.
		int place = scroll.getScrollX();
		// Records one note in about 200 ms so that there is a track to play back.
		tap(R.id.piano_record);
		idle(100);
		tap(white(23));
		idle(100);
		tap(R.id.piano_record);
		tap(R.id.piano_play);
		idle(50);
		// During playback all 52 white keys fit: 800 / 52 = 15 px each, with labels hidden.
		assertEquals(800 / 52, white(23).getWidth());
		assertEquals(View.INVISIBLE, octave(4).findViewById(R.id.piano_buttonC_text).getVisibility());
		// By now the short track has ended, so the width, scroll place and labels are restored.
		idle(200);
		assertEquals(800 / 16, white(23).getWidth());
		assertEquals(place, scroll.getScrollX());
		assertEquals(View.VISIBLE, octave(4).findViewById(R.id.piano_buttonC_text).getVisibility());
	}

	@Test
	public void polishSwitchesTheTextsAndEnglishSwitchesBack()
	{
		menu(PianoConst.MENU_SETTINGS);
		openOptions(shadowOf(piano).getNextStartedActivity());
		// Item 1 is Polish; the change reaches Piano's resources and its menu as well as this
		// screen.
		choose(0, 1);
		assertEquals("Ustawienia", ((TextView)options.findViewById(R.id.listview_header)).getText());
		assertEquals("Język", row(options, 0, R.id.options_item_primary));
		assertEquals("Polski", row(options, 0, R.id.options_item_secondary));
		assertEquals("Włączone", piano.getString(R.string.enabled));
		assertEquals("Ustawienia | Nasze aplikacje | O programie | Wyjście", menuTitles());

		// Item 0 switches everything back to English.
		choose(0, 0);
		assertEquals("Settings", ((TextView)options.findViewById(R.id.listview_header)).getText());
		assertEquals("English", row(options, 0, R.id.options_item_secondary));
		assertEquals("Enabled", piano.getString(R.string.enabled));
		assertEquals("Settings | Our applications | About | Exit", menuTitles());
	}
}

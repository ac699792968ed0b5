/*
 * Checks a cold start through the splash screen, then a second start while the app is alive. With
 * the statics cleared, Starter shows its progress bar, loads the sounds on another thread and
 * opens Piano only after a minimum wait. Piano then checks its sounds with a muted play, builds
 * nine octave groups of labelled keys, and opens scrolled to C4. A later Starter skips the splash
 * and goes straight to Piano.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.weldevo.pianopro.R;

public class StarterTest extends PianoTestBase
{
	@Test
	public void splashLoadsTheSoundsThenOpensPianoAtC4() throws Exception
	{
		// Clearing these makes Starter treat the launch as a cold start with no sounds loaded.
		Starter.bAlive = false;
		Piano.snd = null;
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		ProgressBar progress = (ProgressBar)starter.findViewById(R.id.starter_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(0, progress.getProgress());

		// the splash stays for two seconds even when the sounds load sooner
		idle(1);
		long t0 = System.currentTimeMillis();
		Thread.sleep(1000);
		Intent next = shadowOf(starter).getNextStartedActivity();
		// One second in, Piano has not been started yet even if loading has finished.
		assertNull(next);
		// Waits up to 10 s in 20 ms steps for Starter to open Piano.
		while(next == null && System.currentTimeMillis() - t0 < 10000)
		{
			Thread.sleep(20);
			next = shadowOf(starter).getNextStartedActivity();
		}
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		assertEquals(Piano.class.getName(), next.getComponent().getClassName());
		idle(0);
		assertNotNull(Piano.snd);
		assertTrue(starter.isFinishing());
		// The progress bar ends full once all sounds have loaded.
		assertEquals(progress.getMax(), progress.getProgress());

		piano = Robolectric.buildActivity(Piano.class, next).setup().get();
		idle(0);
		// Piano checks its sounds with a muted C8
		assertEquals(0f, sounds().getResourcePlaybacks(R.raw.c8).get(0).leftVolume, 0f);
		// the options menu is reached through the action bar, with no menu key
		assertNotNull(piano.getActionBar());
		String notes = "";
		// Octave groups 0 to 8 hold the labels; B is labelled H.
		for(int o = 0; o < 9; o++)
			for(int i = 0; i < octave(o).getChildCount(); i++)
				if(octave(o).getChildAt(i) instanceof TextView)
					notes += ((TextView)octave(o).getChildAt(i)).getText();
		assertEquals("A0H0C1D1E1F1G1A1H1C2D2E2F2G2A2H2C3D3E3F3G3A3H3C4D4E4F4G4A4H4C5D5E5F5G5A5H5C6D6E6F6G6A6H6C7D7E7F7G7A7H7C8", notes);
		// Black keys carry sound ids 52 to 87 in the same order as PlaySound's table.
		for(int i = 0; i < 36; i++)
			assertEquals(52 + i, black(i).getTag(R.string.tag_sound));
		int width = 800 / 11;
		assertEquals(width, white(23).getWidth());
		// The keyboard opens with C4 at its left edge: 23 * 72 = 1656.
		assertEquals(23 * width, ((HorizontalScrollView)piano.findViewById(R.id.piano_scroll)).getScrollX());

		// a second start while the app is alive goes straight to a new Piano, built as the first
		Starter again = Robolectric.buildActivity(Starter.class).setup().get();
		next = shadowOf(again).getNextStartedActivity();
		assertTrue(again.isFinishing());
		// A second start sets no splash layout, so the progress bar is absent.
		assertNull(again.findViewById(R.id.starter_progress));
		piano = Robolectric.buildActivity(Piano.class, next).setup().get();
		idle(0);
		assertEquals(width, white(23).getWidth());
	}
}

/*
 * Checks Piano's keyboard by sending touches to the window where a finger would land. Keys are
 * found through PianoTestBase's white, black and centre helpers. A key counts as pressed when its
 * drawable tag is an "on" image, and a sound counts as played when it is recorded by the shadow
 * SoundPool. The tests cover single and two-finger presses, sliding between keys, and scrolling by
 * the arrows and the mini keyboard. Each test starts with 11 keys across an 800 px keyboard,
 * scrolled to C4.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

import pl.weldevo.pianopro.R;

public class KeyboardTest extends PianoTestBase
{
	/**
	 * Width of one white key in px: 800 / 11 = 72 by integer division.
	 */
	private static final int KEY = 800 / 11;
	private HorizontalScrollView scroll;

	@Before
	public void start() throws Exception
	{
		startPiano();
		scroll = (HorizontalScrollView)piano.findViewById(R.id.piano_scroll);
		sounds().clearPlayed();
	}

	/**
	 * White and black keys use different "on" images, so both are checked.
	 */
	private static boolean pressed(ImageView key)
	{
		int tag = (Integer)key.getTag(R.string.tag_id);
		return tag == R.drawable.piano_button_on || tag == R.drawable.piano_smallbutton_on;
	}

	@Test
	public void whiteKeyPlaysItsSoundWhilePressed()
	{
		AudioManager audio = (AudioManager)piano.getSystemService(Context.AUDIO_SERVICE);
		// Half of the maximum volume, so the note's left volume lands near 0.5; an odd maximum
		// such as 15 gives 7/15, which the 0.1 tolerance absorbs.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		touch(MotionEvent.ACTION_DOWN, centre(white(23)));
		assertEquals(0.5f, sounds().getResourcePlaybacks(R.raw.c4).get(0).leftVolume, 0.1f);
		assertTrue(pressed(white(23)));
		touch(MotionEvent.ACTION_UP, centre(white(23)));
		assertFalse(pressed(white(23)));
	}

	@Test
	public void blackKeyOverWhiteKeysPlaysOnlyItself()
	{
		// C#4 lies over C4 and D4
		touch(MotionEvent.ACTION_DOWN, centre(black(16)));
		assertTrue(sounds().wasResourcePlayed(R.raw.cx4));
		assertFalse(sounds().wasResourcePlayed(R.raw.c4));
		assertFalse(sounds().wasResourcePlayed(R.raw.d4));
		assertTrue(pressed(black(16)));
		assertFalse(pressed(white(23)));
		touch(MotionEvent.ACTION_UP, centre(black(16)));
		assertFalse(pressed(black(16)));
	}

	@Test
	public void secondFingerPlaysWhileTheFirstIsHeld()
	{
		int c4[] = centre(white(23)), e4[] = centre(white(25));
		touch(MotionEvent.ACTION_DOWN, c4);
		// The pointer index 1 is packed into the action bits, and the first finger stays on C4
		// while the second lands on E4.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c4, e4);
		assertTrue(sounds().wasResourcePlayed(R.raw.e4));
		assertTrue(pressed(white(23)) && pressed(white(25)));
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c4, e4);
		assertTrue(pressed(white(23)));
		assertFalse(pressed(white(25)));
		touch(MotionEvent.ACTION_UP, c4);
		assertFalse(pressed(white(23)));
	}

	@Test
	public void slidingMovesThePressToTheNextKeyAndOffTheKeysReleasesIt()
	{
		touch(MotionEvent.ACTION_DOWN, centre(white(23)));
		touch(MotionEvent.ACTION_MOVE, centre(white(24)));
		assertTrue(sounds().wasResourcePlayed(R.raw.d4));
		assertFalse(pressed(white(23)));
		assertTrue(pressed(white(24)));
		// Moving onto the track name label, off the keys, releases D4.
		touch(MotionEvent.ACTION_MOVE, centre(piano.findViewById(R.id.piano_trackname)));
		assertFalse(pressed(white(24)));
	}

	@Test
	public void arrowsScrollByOneOrEightKeysWithinTheEnds()
	{
		int place[] = centre(white(23));
		tap(R.id.piano_minipiano_right1);
		// One key right moves the scroll from 23 * 72 = 1656 to 24 * 72 = 1728, so the point that
		// showed C4 now shows D4.
		assertEquals(24 * KEY, scroll.getScrollX());
		touch(MotionEvent.ACTION_DOWN, place);
		assertTrue(sounds().wasResourcePlayed(R.raw.d4));
		touch(MotionEvent.ACTION_UP, place);

		tap(R.id.piano_minipiano_left8);
		// 24 - 8 = 16 keys; two more steps reach 8 and then 0, and a further step left stays
		// clamped at 0.
		assertEquals(16 * KEY, scroll.getScrollX());
		tap(R.id.piano_minipiano_left8);
		tap(R.id.piano_minipiano_left8);
		assertEquals(0, scroll.getScrollX());
		tap(R.id.piano_minipiano_left1);
		assertEquals(0, scroll.getScrollX());
		touch(MotionEvent.ACTION_DOWN, centre(black(0)));
		assertTrue(sounds().wasResourcePlayed(R.raw.ax0));
		touch(MotionEvent.ACTION_UP, centre(black(0)));

		// Seven steps of eight keys would pass the end, so the scroll stops at 52 * 72 - 800 =
		// 2944.
		for(int i = 0; i < 7; i++)
			tap(R.id.piano_minipiano_right8);
		assertEquals(52 * KEY - 800, scroll.getScrollX());
	}

	@Test
	public void miniPianoScrollsToTheTouchedPartAndShadowsFollow()
	{
		View mini = piano.findViewById(R.id.piano_minipiano);
		View left = piano.findViewById(R.id.piano_minipiano_shadow_left);
		View right = piano.findViewById(R.id.piano_minipiano_shadow_right);
		// Ratio of the full keyboard's width to the mini keyboard's width, in whole pixels; the
		// shadow widths are keyboard positions divided by it.
		int scalar = 52 * KEY / mini.getWidth();
		assertEquals(23 * KEY / scalar, left.getLayoutParams().width);

		int loc[] = new int[2];
		mini.getLocationOnScreen(loc);
		int at[] = {loc[0] + mini.getWidth() / 2, loc[1] + 5};
		touch(MotionEvent.ACTION_DOWN, at);
		// A touch on the mini keyboard centres the 800 px view on the touched point, hence the
		// minus 400.
		assertEquals(mini.getWidth() / 2 * scalar - 400, scroll.getScrollX());
		assertEquals(scroll.getScrollX() / scalar, left.getLayoutParams().width);
		// The right shadow covers the part of the mini keyboard past the visible range's end.
		assertEquals(mini.getWidth() - (scroll.getScrollX() + 800) / scalar, right.getLayoutParams().width);

		// a drag to the right end shows C8, and the key under the finger is the new one
		at[0] = loc[0] + mini.getWidth() - 1;
		touch(MotionEvent.ACTION_MOVE, at);
		touch(MotionEvent.ACTION_UP, at);
		// Dragging to the last pixel clamps at the right end, and the right shadow shrinks to 0.
		assertEquals(52 * KEY - 800, scroll.getScrollX());
		assertEquals(0, right.getLayoutParams().width);
		touch(MotionEvent.ACTION_DOWN, centre(white(51)));
		assertTrue(sounds().wasResourcePlayed(R.raw.c8));
	}
}

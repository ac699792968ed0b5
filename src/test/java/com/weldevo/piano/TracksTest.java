/*
 * Checks recording, playback, saving and loading of tracks on Piano. Recording stores each key
 * with its time in ms and adds a -1 marker at the stop. Playback presses each key at its time and
 * can be paused. Saving writes a numbered .snd file and clears the track. Loading picks a file
 * from the LoadTrack list, which Piano plays on resume. The tests drive time with the main
 * looper's idle, so note times are exact.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.weldevo.piano.filemanage.RecordItem;
import com.weldevo.piano.tracks.LoadTrack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.weldevo.pianopro.R;

public class TracksTest extends PianoTestBase
{
	@Before
	public void start() throws Exception
	{
		startPiano();
	}

	private String trackName()
	{
		return ((TextView)piano.findViewById(R.id.piano_trackname)).getText().toString();
	}

	/**
	 * The drawable tag shows whether the button is in its play or pause state.
	 */
	private int playButton()
	{
		return (Integer)piano.findViewById(R.id.piano_play).getTag(R.string.tag_id);
	}

	@Test
	public void recordStoresEveryKeyWithItsTime()
	{
		tap(R.id.piano_record);
		TextView timer = (TextView)piano.findViewById(R.id.piano_timer);
		View light = piano.findViewById(R.id.piano_recorder);
		assertEquals(View.VISIBLE, timer.getVisibility());
		assertEquals(Color.RED, timer.getCurrentTextColor());
		// The timer view's start flag is read by reflection to see that it is running.
		assertTrue((Boolean)ReflectionHelpers.getField(timer, "mStarted"));
		idle(250);
		assertEquals(View.VISIBLE, light.getVisibility());
		tap(white(23));
		idle(250);
		assertEquals(View.INVISIBLE, light.getVisibility());
		idle(750);
		tap(white(25));
		idle(250);
		tap(R.id.piano_record);

		// 1.5 s of recording shows as 00:01.
		assertEquals("New track (00:01)", trackName());
		assertEquals(piano.getString(R.string.tracksaved), ShadowToast.getTextOfLatestToast());
		// Times come from the idle calls: C4 at 250 ms, E4 at 250 + 250 + 750 = 1250 ms, and the
		// stop marker at 1500 ms.
		Vector<RecordItem> notes = ReflectionHelpers.getField(piano, "m_vectRecords");
		assertEquals(3, notes.size());
		assertEquals(23, notes.get(0).id);
		assertEquals(250, notes.get(0).time);
		assertEquals(25, notes.get(1).id);
		assertEquals(1250, notes.get(1).time);
		assertEquals(-1, notes.get(2).id);
		assertEquals(1500, notes.get(2).time);
	}

	/** Records A0 at 100 ms in a 500 ms track, then scrolls A0 out of view. */
	private void recordA0()
	{
		// Three steps left of eight keys from 23 clamp at 0, so A0 is on screen.
		for(int i = 0; i < 3; i++)
			tap(R.id.piano_minipiano_left8);
		tap(R.id.piano_record);
		idle(100);
		tap(white(0));
		idle(400);
		tap(R.id.piano_record);
		// Three steps right leave the view at key 24, with A0 off screen.
		for(int i = 0; i < 3; i++)
			tap(R.id.piano_minipiano_right8);
		idle(100);
		// Later checks then see only sounds played by playback.
		sounds().clearPlayed();
	}

	@Test
	public void playBackPressesEachNoteAtItsTimeAndPauseStopsIt()
	{
		recordA0();
		HorizontalScrollView scroll = (HorizontalScrollView)piano.findViewById(R.id.piano_scroll);
		assertEquals(24 * (800 / 11), scroll.getScrollX());
		tap(R.id.piano_play);
		assertEquals(R.drawable.piano_pause_off, playButton());
		assertEquals(View.VISIBLE, piano.findViewById(R.id.piano_timer).getVisibility());
		idle(1);
		// Playback scrolls to show the note's key before playing it.
		assertEquals(0, scroll.getScrollX());
		// At 99 ms the note due at 100 ms has not played; one more ms plays it.
		idle(98);
		assertFalse(sounds().wasResourcePlayed(R.raw.a0));
		idle(1);
		assertTrue(sounds().wasResourcePlayed(R.raw.a0));
		assertEquals(R.drawable.piano_button_on, white(0).getTag(R.string.tag_id));
		// The key shows as pressed for a short time after the note and is released by 180 ms.
		idle(80);
		assertEquals(R.drawable.piano_button_off, white(0).getTag(R.string.tag_id));
		idle(320);
		// By 500 ms the end marker is reached and the button shows play again.
		assertEquals(R.drawable.piano_play_off, playButton());

		sounds().clearPlayed();
		tap(R.id.piano_play);
		idle(50);
		// Pausing at 50 ms cancels the note that was due at 100 ms.
		tap(R.id.piano_play);
		assertEquals(R.drawable.piano_play_off, playButton());
		idle(200);
		assertFalse(sounds().wasResourcePlayed(R.raw.a0));

		// paused and played again before the note: only the new run plays it, 100 ms on
		tap(R.id.piano_play);
		idle(50);
		// Pause, then play again: timing restarts from the new play.
		tap(R.id.piano_play);
		tap(R.id.piano_play);
		idle(99);
		assertFalse(sounds().wasResourcePlayed(R.raw.a0));
		idle(1);
		assertTrue(sounds().wasResourcePlayed(R.raw.a0));
	}

	@Test
	public void chordPlayedBackLeavesNoKeyPressed()
	{
		int c4[] = centre(white(23)), e4[] = centre(white(25));
		tap(R.id.piano_record);
		idle(100);
		touch(MotionEvent.ACTION_DOWN, c4);
		idle(20);
		// C4 is held while E4 is added and released, forming a chord in the track.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c4, e4);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c4, e4);
		touch(MotionEvent.ACTION_UP, c4);
		idle(200);
		tap(R.id.piano_record);
		idle(100);

		tap(R.id.piano_play);
		idle(400);
		assertTrue(sounds().wasResourcePlayed(R.raw.c4) && sounds().wasResourcePlayed(R.raw.e4));
		assertEquals(R.drawable.piano_button_off, white(23).getTag(R.string.tag_id));
		// After playback both chord keys are shown as released.
		assertEquals(R.drawable.piano_button_off, white(25).getTag(R.string.tag_id));
	}

	@Test
	public void leavingWhileRecordingKeepsTheMutedCheckOutOfTheTrack()
	{
		tap(R.id.piano_record);
		idle(100);
		tap(white(23));
		idle(100);
		// A full leave and return while recording; on return Piano plays its muted C8 check.
		controller.pause().stop().restart().start().resume();
		idle(0);
		sounds().clearPlayed();
		tap(R.id.piano_play);
		idle(1000);
		assertTrue(sounds().wasResourcePlayed(R.raw.c4));
		// The track holds C4 but not the muted C8 played on return.
		assertFalse(sounds().wasResourcePlayed(R.raw.c8));
	}

	@Test
	public void playWithoutTrackOpensTheListAndWhileRecordingRefuses()
	{
		tap(R.id.piano_play);
		// With no track, play opens the saved-track list.
		assertEquals(LoadTrack.class.getName(), shadowOf(piano).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.piano_record);
		tap(R.id.piano_play);
		// While recording, play is refused with a toast.
		assertEquals(piano.getString(R.string.msg_cannotduringrecord), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheTrackUnderTheNameGivenAndDropsIt()
	{
		tap(R.id.piano_save);
		// Saving with nothing recorded shows a toast instead of a dialog.
		assertEquals(piano.getString(R.string.notrackloaded), ShadowToast.getTextOfLatestToast());

		recordA0();
		tap(R.id.piano_save);
		EditText name = dialogText();
		// The default name is the date and time in dd-MM-yyyy HH:mm form.
		assertTrue(name.getText().toString().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
		name.setText("A name that is longer than twenty-five");
		// The name field keeps at most 25 characters.
		assertEquals("A name that is longer tha", name.getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		assertEquals(piano.getString(R.string.msg_successsave), ShadowToast.getTextOfLatestToast());
		File files[] = new File(piano.getFilesDir(), "tracks").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d+\\.snd"));
		// After saving, the track name is cleared and the recorded notes are dropped.
		assertEquals("", trackName());
		assertNull(ReflectionHelpers.getField(piano, "m_vectRecords"));
	}

	@Test
	public void defaultNameShowsTheHourOfTheDay()
	{
		TimeZone zone = TimeZone.getDefault();
		try
		{
			// a zone where it is now 15:xx
			int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
			TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
			recordA0();
			tap(R.id.piano_save);
			String name = dialogText().getText().toString();
			assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()), name);
			assertEquals("15", name.substring(11, 13));
		}
		finally
		{
			// Restores the default zone so later tests see the usual time.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void loadOpensTheListAndPlaysThePickedTrack()
	{
		recordA0();
		tap(R.id.piano_save);
		dialogText().setText("Song");
		click(AlertDialog.BUTTON_POSITIVE);

		tap(R.id.piano_load);
		controller.pause();
		LoadTrack list = LoadTrackTest.open(shadowOf(piano).getNextStartedActivity());
		assertEquals("Song", row(list, 0, R.id.loadtrack_item_primary));
		// A 500 ms track lists as 00:00.
		assertEquals("Duration: 00:00", row(list, 0, R.id.loadtrack_item_secondary));
		pick(list, 0);
		assertTrue(list.isFinishing());

		sounds().clearPlayed();
		controller.resume();
		assertEquals("Song (00:00)", trackName());
		// The picked track starts playing at once on resume.
		assertEquals(R.drawable.piano_pause_off, playButton());
		idle(200);
		assertTrue(sounds().wasResourcePlayed(R.raw.a0));
	}

	@Test
	public void unreadableTrackGivesTheLoadError()
	{
		controller.pause();
		LoadTrack.fTrack = new File(piano.getFilesDir(), "tracks/missing.snd");
		// A pending load of a missing file makes the resume show the load error.
		LoadTrack.bFileLoading = true;
		controller.resume();
		assertEquals(piano.getString(R.string.msg_errorload), ShadowToast.getTextOfLatestToast());
	}
}

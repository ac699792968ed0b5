/*
 * Checks track files end to end. TracksTools saves, lists and loads them under the app's "tracks"
 * folder, while the LoadTrack screen renames, deletes and picks them. Loading goes through the
 * static LoadTrack.fTrack, which has to be set before TracksTools.LoadTrack is called. After a
 * rename or delete, the screen finishes and starts itself again, so the tests reopen it from the
 * started intent to see the new list. One test writes an old-format file by hand and checks that
 * it lists without a duration and still plays in Piano.
 */
package com.weldevo.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevo.piano.filemanage.RecordItem;
import com.weldevo.piano.filemanage.TracksTools;
import com.weldevo.piano.tracks.LoadTrack;
import com.weldevo.piano.tracks.LoadTrackItem;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.weldevo.pianopro.R;

public class LoadTrackTest extends PianoTestBase
{
	private TracksTools tools;

	@Before
	public void create()
	{
		tools = new TracksTools(RuntimeEnvironment.getApplication());
	}

	/**
	 * idle(0) runs the tasks the screen posted, so its list rows exist before a test reads them.
	 */
	static LoadTrack open(Intent intent)
	{
		LoadTrack list = Robolectric.buildActivity(LoadTrack.class, intent).setup().get();
		idle(0);
		return list;
	}

	/** Clicks the rename or remove bar of the first row. */
	private static void clickBar(LoadTrack list, int id)
	{
		// Reads the first visible child, so the list must already be laid out.
		list(list).getChildAt(0).findViewById(id).performClick();
	}

	/**
	 * Arguments are read in pairs (id, time); an odd count throws on the last pair.
	 */
	private static Vector<RecordItem> notes(int... idsAndTimes)
	{
		Vector<RecordItem> v = new Vector<RecordItem>();
		for(int i = 0; i < idsAndTimes.length; i += 2)
			v.add(new RecordItem(idsAndTimes[i], idsAndTimes[i + 1]));
		return v;
	}

	/** Loads a track file as Piano does, through LoadTrack.fTrack. */
	private TracksTools load(String path)
	{
		LoadTrack.fTrack = new File(path);
		TracksTools tt = new TracksTools(RuntimeEnvironment.getApplication());
		assertTrue(tt.LoadTrack());
		return tt;
	}

	private static void assertNotes(Vector<RecordItem> expected, Vector<RecordItem> actual)
	{
		assertEquals(expected.size(), actual.size());
		for(int i = 0; i < expected.size(); i++)
		{
			assertEquals(expected.get(i).id, actual.get(i).id);
			assertEquals(expected.get(i).time, actual.get(i).time);
		}
	}

	@Test
	public void savedTrackIsListedAndLoadedWithItsNotesAndDuration() throws Exception
	{
		// Ids 23, 87 and 52 at 0, 150 and 40000 ms cover the lowest and highest black-key ids and
		// a long time.
		Vector<RecordItem> song = notes(23, 0, 87, 150, 52, 40000);
		// an empty file, as an interrupted save leaves, is passed over
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tracks");
		// mkdirs returns false when the folder already exists, so this also asserts that no tracks
		// folder existed yet.
		assertTrue(folder.mkdirs());
		assertTrue(new File(folder, "empty").createNewFile());
		assertTrue(tools.SaveTrackToFile("Song", "00:41", song));
		Vector<LoadTrackItem> listed = tools.LoadTracksList();
		// Only the saved song is listed; the empty file adds no row.
		assertEquals(1, listed.size());
		assertEquals("Song", listed.get(0).name);
		assertEquals("00:41", listed.get(0).duration);
		TracksTools tt = load(listed.get(0).path);
		assertEquals("Song", tt.g_loadedTrackName);
		assertEquals("00:41", tt.g_loadedTrackDuration);
		assertNotes(song, tt.g_loadedTrackData);
	}

	@Test
	public void takenNameGetsANumber() throws InterruptedException
	{
		// files are named by the time of saving, in ms
		for(int i = 0; i < 3; i++, Thread.sleep(2))
			assertTrue(tools.SaveTrackToFile("Song", "00:01", notes(1, 0)));
		Vector<String> names = new Vector<String>();
		for(LoadTrackItem t : tools.LoadTracksList())
			names.add(t.name);
		// The second and third saves under the same name get " (1)" and " (2)".
		assertTrue(names.contains("Song") && names.contains("Song (1)") && names.contains("Song (2)"));
	}

	@Test
	public void renameWritesTheNewNameAndKeepsTheNotes()
	{
		Vector<RecordItem> song = notes(23, 10, 30, 500);
		tools.SaveTrackToFile("Song", "00:01", song);
		LoadTrack list = open(null);

		clickBar(list, R.id.loadtrack_item_changebar);
		EditText name = dialogText();
		assertEquals("Song", name.getText().toString());
		name.setText("Other");
		// Cancelling the dialog leaves the name in the file unchanged.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Song", tools.LoadTracksList().get(0).name);

		clickBar(list, R.id.loadtrack_item_changebar);
		dialogText().setText("Tune");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		// The positive button finished this screen, so the renamed row is read from the screen it
		// started.
		list = open(shadowOf(list).getNextStartedActivity());
		assertEquals("Tune", row(list, 0, R.id.loadtrack_item_primary));
		TracksTools tt = load(tools.LoadTracksList().get(0).path);
		assertEquals("00:01", tt.g_loadedTrackDuration);
		assertNotes(song, tt.g_loadedTrackData);
	}

	@Test
	public void deleteAsksFirstThenRemovesTheFile()
	{
		tools.SaveTrackToFile("Song", "00:01", notes(23, 10));
		String path = tools.LoadTracksList().get(0).path;
		LoadTrack list = open(null);

		clickBar(list, R.id.loadtrack_item_removebar);
		// Cancelling the question keeps the file.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(path).exists());

		clickBar(list, R.id.loadtrack_item_removebar);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(path).exists());
		list = open(shadowOf(list).getNextStartedActivity());
		assertEquals(0, list(list).getCount());
	}

	@Test
	public void oldFormatTrackIsListedWithoutDurationAndPlays() throws Exception
	{
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tracks");
		folder.mkdirs();
		// Written by hand in the old format: the tag line, the name line, then raw note data.
		FileWriter out = new FileWriter(new File(folder, "1.snd"));
		out.write(TracksTools.OLD_TRACK_TAG + "\nOld song\n");
		out.write(new char[] {2, 23, 100, (char)-1, 300, (char)-1});
		out.close();

		startPiano();
		// Piano is paused, as when the list covers it, so the pick takes effect when it resumes.
		controller.pause();
		LoadTrack list = open(null);
		assertEquals("Old song", row(list, 0, R.id.loadtrack_item_primary));
		// An old-format file has no duration, so its second line is empty.
		assertEquals("", row(list, 0, R.id.loadtrack_item_secondary));
		pick(list, 0);

		sounds().clearPlayed();
		controller.resume();
		assertEquals("Old song", ((TextView)piano.findViewById(R.id.piano_trackname)).getText().toString());
		// Gives playback time to reach the recorded note.
		idle(200);
		assertTrue(sounds().wasResourcePlayed(R.raw.c4));
		assertNull(load(new File(folder, "1.snd").getPath()).g_loadedTrackDuration);
	}
}

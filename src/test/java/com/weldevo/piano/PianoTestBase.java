package com.weldevo.piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevo.piano.Common.StarterThread;
import com.weldevo.piano.options.Options;
import com.weldevo.piano.tracks.LoadTrack;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import pl.weldevo.pianopro.R;

/** Starts Piano as the app does and touches its views where a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PianoTestBase
{
	protected ActivityController<Piano> controller;
	protected Piano piano;

	/** Loads the key sounds through the app's own StarterThread, as Starter does. */
	protected static void loadSounds() throws InterruptedException
	{
		Starter.context = RuntimeEnvironment.getApplication();
		new StarterThread().execute();
		for(int i = 0; i < 200 && !Starter.bLoaded; i++)
			Thread.sleep(10);
	}

	/** Piano opened by a running app, with its sounds loaded. */
	protected Piano startPiano() throws InterruptedException
	{
		Starter.bAlive = true;
		LoadTrack.bFileLoading = false;
		Options.nOptionsKeysCount = 11;
		Options.bOptionsSubtitles = false;
		Options.bShowFullKeyboard = false;
		loadSounds();
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		controller = Robolectric.buildActivity(Piano.class).setup();
		piano = controller.get();
		idle(0);
		return piano;
	}

	protected static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static ShadowSoundPool sounds()
	{
		return shadowOf((SoundPool)ReflectionHelpers.getField(Piano.snd, "m_SoundPool"));
	}

	/** White key n (0 = A0 ... 51 = C8). */
	protected ImageView white(int n)
	{
		int ids[] = {R.id.piano_buttonC, R.id.piano_buttonD, R.id.piano_buttonE, R.id.piano_buttonF, R.id.piano_buttonG, R.id.piano_buttonA, R.id.piano_buttonH};
		if(n < 2)
			return (ImageView)octave(0).findViewById(ids[5 + n]);
		return (ImageView)octave((n - 2) / 7 + 1).findViewById(ids[(n - 2) % 7]);
	}

	/** Black key n (0 = A#0, then C#, D#, F#, G#, A# of octaves 1 to 7). */
	protected ImageView black(int n)
	{
		int ids[] = {R.id.piano_buttonCx, R.id.piano_buttonDx, R.id.piano_buttonFx, R.id.piano_buttonGx, R.id.piano_buttonAx};
		if(n == 0)
			return (ImageView)octave(0).findViewById(R.id.piano_buttonAx);
		return (ImageView)octave((n - 1) / 5 + 1).findViewById(ids[(n - 1) % 5]);
	}

	protected ViewGroup octave(int n)
	{
		return (ViewGroup)((ViewGroup)((ViewGroup)piano.findViewById(R.id.piano_scroll)).getChildAt(0)).getChildAt(n);
	}

	protected static int[] centre(View v)
	{
		int loc[] = new int[2];
		v.getLocationOnScreen(loc);
		return new int[] {loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
	}

	/** One finger: down, move or up at a screen point, dispatched to the window as a touch. */
	protected void touch(int action, int[] p)
	{
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		piano.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Two fingers, the second one's action given with its index. */
	protected void touch(int action, int[] p0, int[] p1)
	{
		MotionEvent.PointerProperties props[] = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords coords[] = new MotionEvent.PointerCoords[2];
		for(int i = 0; i < 2; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = (i == 0 ? p0 : p1)[0];
			coords[i].y = (i == 0 ? p0 : p1)[1];
		}
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		piano.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses and releases a view at its centre, as a tap. */
	protected void tap(View v)
	{
		touch(MotionEvent.ACTION_DOWN, centre(v));
		touch(MotionEvent.ACTION_UP, centre(v));
	}

	protected void tap(int id)
	{
		tap(piano.findViewById(id));
	}

	/** Opens the menu that Piano builds, as a person does; Android prepares it each time. */
	protected Menu openMenu()
	{
		Menu menu = shadowOf(piano).getOptionsMenu();
		piano.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks a menu item as a person does. */
	protected void menu(int item)
	{
		openMenu().performIdentifierAction(item, 0);
		idle(0);
	}

	/** The list of a LoadTrack or Options screen. */
	protected static ListView list(Activity screen)
	{
		return (ListView)screen.findViewById(R.id.listview_list);
	}

	/** A text of one row of that list. */
	protected static String row(Activity screen, int position, int id)
	{
		return ((TextView)list(screen).getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Taps one row of that list. */
	protected static void pick(Activity screen, int position)
	{
		list(screen).performItemClick(list(screen).getChildAt(position), position, position);
	}

	/** The name field of the dialog shown last. */
	protected static EditText dialogText()
	{
		return (EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Clicks a button of the dialog shown last. */
	protected static void click(int which)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(0);
	}
}

/*
 * Runs an on-screen 88-key piano with a recorder. Touches on the keyboard are matched against
 * cached screen rectangles of the key views. A pressed key swaps to its lit bitmap and plays a
 * sound through the shared static PlaySound. While recording, each note is stored with its time
 * since recording began. Playback replays those notes through a chain of delayed runnables and
 * scrolls the keyboard to follow them. m_nCurrentState (IDLE, RECORDING or PLAYING) decides what
 * the play, record, save and load buttons do, and onResume rebuilds the whole layout in a fixed
 * order: InitBackground, then InitPianoButtons, then InitConfiguration.
 */
package com.weldevo.piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.weldevo.piano.Common.LockedScrollView;
import com.weldevo.piano.Common.PlaySound;
import com.weldevo.piano.filemanage.RecordItem;
import com.weldevo.piano.filemanage.TracksTools;
import com.weldevo.piano.options.Options;
import com.weldevo.piano.tracks.LoadTrack;

import java.util.Calendar;
import java.util.Vector;

import pl.weldevo.pianopro.R;

/**
 * The desk controls and the mini piano send their touches to onTouch, because InitBackground
 * registers this object as their listener. Key presses arrive through onTouchEvent instead and are
 * hit-tested against m_KeysArea.
 */
public class Piano extends Activity implements View.OnTouchListener, PianoConst {
	private static final String PREFERENCES_NAME = "myPreferences";
	/**
	 * Unscaled key bitmaps, decoded once in GetBitmapsSize; SetScaledBitmaps builds every
	 * size-specific copy from these four.
	 */
	private Bitmap bitmapButtonOff;
	private Bitmap bitmapButtonOn;
	private Bitmap bitmapSmallButtonOff;
	private Bitmap bitmapSmallButtonOn;
	private boolean interstitialOpened = false;

	/**
	 * Key views in note order from the left; an overall key index below PIANOWHITEKEYSCOUNT
	 * selects m_Buttons, and higher indices select m_SmallButtons at index minus
	 * PIANOWHITEKEYSCOUNT.
	 */
	private ImageView [] m_Buttons;
	private ImageView [] m_SmallButtons;
	/**
	 * Holds four bitmaps (white off/on, black off/on), indexed by the SCALED_* constants and
	 * rebuilt whenever the visible key count changes.
	 */
	private Bitmap [] m_scaledButtons;
	/**
	 * Screen rectangle per overall key index; null means stale, and onTouchEvent rebuilds it on
	 * the next touch. Entries for keys judged off screen stay null, so m_KeysVisible must be
	 * checked before use.
	 */
	private Rect [] m_KeysArea;
	private boolean [] m_KeysVisible;
	/**
	 * One slot per pointer, holding the key index that pointer lit, or -1 when free. Touch
	 * pointers use their pointer index as the slot, and playback cycles through slots 5 to 9.
	 */
	private int [] m_nLastClicked;
	private Context m_Context;
	private RelativeLayout m_Layout;
	private RelativeLayout [] m_Octaves;
	private View [] m_DeskItems;
	private LockedScrollView m_svScroll;
	/**
	 * Null means no track in memory; otherwise it holds the notes of a fresh recording or a loaded
	 * file, in time order.
	 */
	private Vector <RecordItem> m_vectRecords;
	// IDLE (stopped), RECORDING or PLAYING
	private int m_nCurrentState;
	private boolean screenSated;
	/**
	 * Index in m_vectRecords of the next note playback will sound; stopPlay and stopRecord reset
	 * it to 0.
	 */
	private int m_nCurrentPlayPos;
	/**
	 * SystemClock.elapsedRealtime() at the start of recording; each recorded note stores its time
	 * as an offset from this.
	 */
	private long m_lRecStartTime;
	/**
	 * Key id handed from the playback chain to changePianoPos, which may rewrite it while
	 * converting it to a white-key position.
	 */
	protected int m_nChangePos;
	/**
	 * Blink phase of the recorder indicator: 1 shown, 0 hidden.
	 */
	private int m_nTick;
	/**
	 * When true, InitScreen trims the keyboard height and pushes the upper part down by amounts
	 * chosen by screen width.
	 */
	private static boolean received;
	
	private int screenWidth;
	private int screenHeight;
	LinearLayout pasek;
	RelativeLayout gornaCzesc;
	private int nPlayerKey;
	private static boolean addClicked = false;
	private String m_sTrackName;
	private String m_sTrackDuration;
	private int m_nDeviceWidth;
	private int m_nDeviceHeight;
	private int blackKeyHeight;
	private int blackKeyWidth;
	private int whiteKeyHeight;
	private int whiteKeyWidth;
	private double blackKeysHeightScalar;
	private double whiteKeysHeightScalar;
	private double keysWidthScalar;
	/**
	 * Number of white keys that fit across the device width at the current scale; the Old copy
	 * keeps the user's count while the full keyboard is shown.
	 */
	private int m_nVisibleKeysCount;
	private int m_nVisibleKeysCountOld;
	/**
	 * Scroll offset saved before switching to the full keyboard, so it can be restored afterwards.
	 */
	private int m_nPianoPosition; 
	/**
	 * Current scaled white key width in pixels; it is the unit for arrow scrolling, the mini piano
	 * ratio and changePianoPos.
	 */
	private int m_nWhiteKeyWidth;
	/**
	 * Record time of the note just played; the next delay is the following note's time minus this.
	 */
	private long m_lCurrentPlayTime;
	/**
	 * How many white keys fit across the device at their native bitmap width; above this count
	 * SetScaledBitmaps also scales key heights.
	 */
	private int nMaxKeysPerScreen;
	
	/**
	 * Only the playback chain is posted on this handler, so stopPlay's removeCallbacks cancels it.
	 * Runnables posted on the separate Handlers created elsewhere are not cancelled by it.
	 */
	private Handler mHandler;
	
	private Vibrator vib;
	
	/**
	 * Static and assigned outside this class; onResume probes it before anything else runs.
	 */
	public static PlaySound snd;
	/**
	 * Lets GetBitmapsSize run only on the first InitConfiguration of this instance.
	 */
	public boolean m_bFirstTimeResize = true;
	LockedScrollView klawisze;
	
    RelativeLayout.LayoutParams keysParams;
    RelativeLayout.LayoutParams upperPartParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Context = this;
		mHandler = new Handler();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); //sets volume buttons to control game sounds
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		//play a muted note; the app exits if the sound player is missing
		try {
			snd.playMutedSound(this, 51);
		} catch (NullPointerException ex) {
			System.runFinalizersOnExit(true);
			System.exit(0);
		}

		// Each resume inflates a new layout and rebinds all key views, so every reference from a
		// previous resume is replaced. InitPianoButtons needs m_Octaves from InitBackground, and
		// InitConfiguration needs the bound key views.
		m_nTick = 0;
		InitBackground();
		InitPianoButtons();
		InitConfiguration();

		// Besides clearing any playback, this sets the state to IDLE, hides the new timer and
		// restores the normal keyboard if the full one was shown.
		stopPlay();

		Options.bConfigurationChanged = false;
		// Key positions change after the new layout is laid out, so the touch rectangles are
		// dropped and recomputed lazily on the next touch.
		m_KeysArea = null;
		
		//load track if file loading was requested
		if (LoadTrack.bFileLoading)
		{
			// Runs after stopPlay, so setTrack sees IDLE and its setPlay call starts playing the
			// loaded track immediately.
			setTrack();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Recomputed on every focus change; InitScreen first resets the keyboard height to half
		// the screen, so its trims do not accumulate.
		InitScreen();
	}

	private void InitScreen() {
		// pobranie wymiarów ekranu
		DisplayMetrics display = getResources().getDisplayMetrics();
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;
		// pobranie obiektów niezbędnych do dokonania zmian
		klawisze = (LockedScrollView) findViewById(R.id.piano_scroll);
		pasek = (LinearLayout) findViewById(R.id.pasekLinearLayout);
		gornaCzesc = (RelativeLayout) findViewById(R.id.gornyRelativeLayout);
		// pobranie parametrow
		keysParams = (RelativeLayout.LayoutParams) klawisze.getLayoutParams();
		upperPartParams = (RelativeLayout.LayoutParams) gornaCzesc.getLayoutParams();
		// Setting half the screen height first means repeated focus changes do not add up the
		// reductions below.
		// ustawienie parametrów (wysokość klawiatury dopasowana do rozdzielczości)
		keysParams.height = screenHeight / 2;
		klawisze.setLayoutParams(keysParams);
		
		// Example: a 720 px wide, 1280 px high screen takes the first branch, so the keyboard
		// becomes 640 px minus dpToPx(20) and the upper part gets a dpToPx(40) top margin.
		if (received) {
			if (screenWidth < 800) {
				keysParams.height = keysParams.height - dpToPx(20); // zmniejszenie wysokości klawiatury
				upperPartParams.topMargin = dpToPx(40); // odsunięcie górnej części od góry ekranu
				gornaCzesc.setLayoutParams(upperPartParams);
				klawisze.setLayoutParams(keysParams);
				}
			else if (screenWidth < 1200) { // tablet i trochę większy smartfon
				keysParams.height = keysParams.height - dpToPx(25); // zmniejszenie wysokości klawiatury
				upperPartParams.topMargin = dpToPx(50); // odsunięcie górnej części od góry ekranu
				gornaCzesc.setLayoutParams(upperPartParams);
				klawisze.setLayoutParams(keysParams);
				}
			else {
				keysParams.height = keysParams.height - dpToPx(40); // zmniejszenie wysokości klawiatury
				upperPartParams.topMargin = dpToPx(80); // odsunięcie górnej części od góry ekranu
				gornaCzesc.setLayoutParams(upperPartParams);
				klawisze.setLayoutParams(keysParams);
				}
			}
	}
	
    

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// MENU_EXIT clears Starter.bAlive before finish(), so that path releases the sound player
		// and ends the process. The back-key dialog only calls finish() and leaves the flag as it
		// was.
		if (Starter.bAlive)
		{
			moveTaskToBack(true);
		}
		else
		{
			snd.release();
			
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
	}

	@Override
	protected void onPause() {
		// Leaving while playing stops playback, which removes its posted next step.
		if (m_nCurrentState == PLAYING)
		{
			stopPlay();
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;

		// All four items share group 1; the fourth argument fixes their display order.
		item = menu.add(1, MENU_SETTINGS, 1, getString(R.string.menu_settings));
		item.setIcon (android.R.drawable.ic_menu_manage);

		item = menu.add(1, MENU_OUR_APPLICATIONS, 2, getString(R.string.menu_our_applications));
		item.setIcon (android.R.drawable.ic_menu_directions);

		item = menu.add(1, MENU_ABOUT, 3, getString(R.string.menu_about));
		item.setIcon (android.R.drawable.ic_menu_help);

		item = menu.add(1, MENU_EXIT, 4, getString(R.string.menu_exit));
		item.setIcon (android.R.drawable.ic_menu_revert);




		// onPrepareOptionsMenu looks these items up by their MENU_* ids, so the ids used here must
		// match.
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Built for every selection but used only by the About and Exit branches.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		switch (item.getItemId()) {
			case MENU_SETTINGS:
			{
				startActivity(new Intent(this, Options.class));
			}
			break;

			case MENU_OUR_APPLICATIONS:
			{
				String url = getString(R.string.apps_url);
				Intent pianoBanner = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(url);
				pianoBanner.setData(u);
				Tracker myTracker = EasyTracker.getTracker();
				// Reports the apps link click to analytics before the browser is opened.
				myTracker.sendEvent("Link", "Kliknieto \"nasze aplikacje\"", getString(R.string.banner_url), 1L);
				try {
					startActivity (pianoBanner);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
				}
			}
			break;

			case MENU_ABOUT:
			{
				dlg.setTitle(getString(R.string.msg_abouttitle));
				dlg.setMessage(getString(R.string.msg_about));
				dlg.setPositiveButton(getString(R.string.ok), null);
				Dialog d = dlg.create();
				d.show();
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.sendEvent("Save", "kliknieto w about", "About", 1L);
			}
			break;

			case MENU_EXIT:
			{
				dlg.setTitle(getString(R.string.msg_exittitle));
				dlg.setMessage(getString(R.string.msg_exit));
				dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag before finish() makes onDestroy release the sound
						// player and exit instead of moving the task to the back.
						Starter.bAlive = false;
						finish();
					}
				});
				dlg.setNegativeButton(getString(R.string.cancel), null);
				Dialog d = dlg.create();
				d.show();
			}
			break;
		}

		// Passed to the superclass after handling, whichever item was chosen.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
   protected void onStart() {
	     super.onStart();
	     // Starts and stops analytics activity tracking together with the activity's visible
	     // lifetime.
	     EasyTracker.getInstance().activityStart(this);
	   }

	 @Override
	   protected void onStop() {
	     super.onStop();
	     EasyTracker.getInstance().activityStop(this);
	   }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Titles are reloaded from resources every time the menu opens, so they follow the current
		// locale.
		item = menu.findItem(MENU_SETTINGS);
		item.setTitle(getString(R.string.menu_settings));

		item = menu.findItem(MENU_OUR_APPLICATIONS);
		item.setTitle(getString(R.string.menu_our_applications));

		item = menu.findItem(MENU_ABOUT);
		item.setTitle(getString(R.string.menu_about));

		item = menu.findItem(MENU_EXIT);
		item.setTitle(getString(R.string.menu_exit));

		return super.onPrepareOptionsMenu(menu);
	}
	//Inflate main layout and octave layouts
	private void InitBackground() {
		// Inflated without a parent; setContentView at the end of this method attaches it and
		// replaces the previous layout.
		m_Layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.piano, null);
		m_DeskItems = new View[LIST_DESKITEMS.length];

		int count = 0;

		// LIST_DESKITEMS and LIST_DESKDRAWABLES are parallel arrays and need the same length. Each
		// view's tag_id holds its current drawable id, which onTouch switches on.
		for (int itemid : LIST_DESKITEMS) {
			m_DeskItems[count] = m_Layout.findViewById(itemid);
			m_DeskItems[count].setOnTouchListener(this);
			m_DeskItems[count].setTag(R.string.tag_id, LIST_DESKDRAWABLES[count]);
			count++;
		}
		TextView trackname = (TextView)m_Layout.findViewById(R.id.piano_trackname);
		if (trackname != null) {
			trackname.setText(m_sTrackName);
			trackname.setTextColor(Color.GRAY);
		}

		Chronometer timer = (Chronometer)m_Layout.findViewById(R.id.piano_timer);
		if (timer != null) {
			timer.setTextColor(Color.GRAY);
			// Hidden until recording or playback makes it visible.
			timer.setVisibility(View.INVISIBLE);
		}

		View recorder = m_Layout.findViewById(R.id.piano_recorder);
		if (recorder != null) recorder.setVisibility(View.INVISIBLE);

		m_svScroll = (LockedScrollView)m_Layout.findViewById(R.id.piano_scroll);
		// Finger drags therefore never scroll the keyboard; it moves only through scrollBy calls
		// made in code, so sliding across keys plays them.
		m_svScroll.setScrollingEnabled(false);

		//Now inflate all octaves..
		LinearLayout ll = new LinearLayout(this);
		ll.setGravity(Gravity.TOP);

		m_Octaves = new RelativeLayout[LIST_OCTAVES.length];
		count = 0;

		for (int octaveID : LIST_OCTAVES) {
			m_Octaves[count++] = (RelativeLayout)getLayoutInflater().inflate(octaveID, null);
			ll.addView(m_Octaves[count - 1]);
		}

		m_svScroll.addView(ll);
		setContentView(m_Layout);
	}
	//Bind key views, their note labels and sound ids
	private void InitPianoButtons() {
		// Labels for the 52 white keys, indexed by the same running whiteKey counter as m_Buttons.
		String [] notes = {"A0", "H0", "C1", "D1", "E1", "F1", "G1", "A1", "H1", "C2", "D2", "E2", "F2", "G2", "A2", "H2", "C3", "D3", "E3", "F3", "G3", "A3", "H3", "C4", "D4", "E4", "F4", "G4", "A4", "H4", "C5", "D5", "E5", "F5", "G5", "A5", "H5", "C6", "D6", "E6", "F6", "G6", "A6", "H6", "C7", "D7", "E7", "F7", "G7", "A7", "H7", "C8"};

		m_Buttons = new ImageView [PIANOWHITEKEYSCOUNT];
		m_SmallButtons = new ImageView [PIANOBLACKKEYSCOUNT];

		int whiteKey = 0;
		int blackKey = 0;
		try {
			// Octave 0 holds only two white keys and one black key. Each key gets two tags: tag_id
			// with its current drawable, and tag_sound with its sound id, which equals its overall
			// key index.
			int [] Octave0Keys = {R.id.piano_buttonA, R.id.piano_buttonH};
			int [] Octave0Text = {R.id.piano_buttonA_text, R.id.piano_buttonH_text};

			for (int keyid : Octave0Keys) {
				m_Buttons[whiteKey] = (ImageView)m_Octaves[0].findViewById(keyid);
				m_Buttons[whiteKey].setTag(R.string.tag_id, R.drawable.piano_button_off);
				m_Buttons[whiteKey].setTag(R.string.tag_sound, whiteKey);

				((TextView)m_Octaves[0].findViewById(Octave0Text[whiteKey])).setText(notes[whiteKey]);

				whiteKey++;
			}

			m_SmallButtons[blackKey] = (ImageView)m_Octaves[0].findViewById(R.id.piano_buttonAx);
			m_SmallButtons[blackKey].setTag(R.string.tag_id, R.drawable.piano_smallbutton_off);
			// The first black key's sound id is PIANOWHITEKEYSCOUNT + 0, which matches its index
			// in m_KeysArea.
			m_SmallButtons[blackKey].setTag(R.string.tag_sound, PIANOWHITEKEYSCOUNT);

			blackKey++;

			int [] whiteButtons = {R.id.piano_buttonC, R.id.piano_buttonD, R.id.piano_buttonE, R.id.piano_buttonF, R.id.piano_buttonG, R.id.piano_buttonA, R.id.piano_buttonH};
			int [] blackButtons = {R.id.piano_buttonCx, R.id.piano_buttonDx, R.id.piano_buttonFx, R.id.piano_buttonGx, R.id.piano_buttonAx};
			int [] whiteButtonsText = {R.id.piano_buttonC_text, R.id.piano_buttonD_text, R.id.piano_buttonE_text, R.id.piano_buttonF_text, R.id.piano_buttonG_text, R.id.piano_buttonA_text, R.id.piano_buttonH_text};

			// Octaves 1 to 7 add seven white and five black keys each. Counting octave 0 and
			// octave 8 gives 2 + 49 + 1 = 52 white and 1 + 35 = 36 black keys.
			for (int i = 1 ; i < 8 ; i++) {
				int txtcount = 0;

				for (int keyid : whiteButtons) {
					m_Buttons[whiteKey] = (ImageView)m_Octaves[i].findViewById(keyid);
					m_Buttons[whiteKey].setTag(R.string.tag_id, R.drawable.piano_button_off);
					m_Buttons[whiteKey].setTag(R.string.tag_sound, whiteKey);

					((TextView)m_Octaves[i].findViewById(whiteButtonsText[txtcount++])).setText(notes[whiteKey]);

					whiteKey++;
				}

				for (int keyid : blackButtons) {
					m_SmallButtons[blackKey] = (ImageView)m_Octaves[i].findViewById(keyid);
					m_SmallButtons[blackKey].setTag(R.string.tag_id, R.drawable.piano_smallbutton_off);
					m_SmallButtons[blackKey].setTag(R.string.tag_sound, blackKey + PIANOWHITEKEYSCOUNT);

					blackKey++;
				}
			}

			// Octave 8 holds a single white C, the last white key.
			m_Buttons[whiteKey] = (ImageView)m_Octaves[8].findViewById(R.id.piano_buttonC);
			m_Buttons[whiteKey].setTag(R.string.tag_id, R.drawable.piano_button_off);
			m_Buttons[whiteKey].setTag(R.string.tag_sound, whiteKey);

			((TextView)m_Octaves[8].findViewById(R.id.piano_buttonC_text)).setText(notes[whiteKey]);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}
	//And now configure and finish it
	private void InitConfiguration() {
		SetKeySubtitles(Options.bOptionsSubtitles );

		// Source bitmap sizes are measured once per Piano, from the drawables as loaded; a new
		// Piano in the same process measures them again.
		if (m_bFirstTimeResize)
		{
			m_bFirstTimeResize = false;
			GetBitmapsSize();
		}

		// Scales the keys so that Options.nOptionsKeysCount white keys span the device width.
		SetScaledBitmaps(Options.nOptionsKeysCount);
		SetMiniPiano();
		SetNewPianoSize();


		// Posted so it runs after layout, when scrolling has effect. It resets to 0 and then moves
		// right by 23 white keys; with 80 px keys the scroll X ends at 1840.
		m_svScroll.post(new Runnable() {public void run(){
			m_svScroll.scrollBy(-m_svScroll.getScrollX(), 0);
			m_svScroll.scrollBy(m_nWhiteKeyWidth * 23, 0);
			SetMiniPiano();
		}});

		// Ten slots: touch pointers use slots from 0 upward, playback uses 5 to 9.
		m_nLastClicked = new int [10];
		for (int i = 0 ; i < m_nLastClicked.length ; i++) {
			m_nLastClicked[i] = -1;
		}
		// Playback increments this before use, so its first note takes slot 6.
		nPlayerKey = 5;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and replaced by a confirmation dialog; cancelling keeps the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getString(R.string.msg_exittitle));
			dlg.setMessage(getString(R.string.msg_exit));
			dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dlg.setNegativeButton(getString(R.string.cancel), null);
			Dialog d = dlg.create();
			d.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean consumed = false;
		// Only views with a tag_id reach the switch. Key views also carry one, but this listener
		// is registered only on the desk items.
		Object obj = view.getTag(R.string.tag_id);

		if (obj != null) {
			int tagvalue = (Integer)obj;

			// A press swaps the view to its _on drawable and tag, and the release switch matches
			// those _on values. A control acts only when both halves of the gesture reach it.
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					switch (tagvalue)
					{
						case R.drawable.piano_banner:
							setBanner();
							break;

						case R.drawable.piano_play_off:
							setItemResource(view, R.drawable.piano_play_on);
							break;

						case R.drawable.piano_load_off:
							setItemResource(view, R.drawable.piano_load_on);
							break;

						case R.drawable.piano_record_off:
							setItemResource(view, R.drawable.piano_record_on);
							break;

						case R.drawable.piano_pause_off:
							setItemResource(view, R.drawable.piano_pause_on);
							break;

						case R.drawable.piano_save_off:
							setItemResource(view, R.drawable.piano_save_on);
							break;

						case R.drawable.piano_minipiano_left1_off:
							setItemResource(view, R.drawable.piano_minipiano_left1_on);
							break;

						case R.drawable.piano_minipiano_left8_off:
							setItemResource(view, R.drawable.piano_minipiano_left8_on);
							break;

						case R.drawable.piano_minipiano_right1_off:
							setItemResource(view, R.drawable.piano_minipiano_right1_on);
							break;

						case R.drawable.piano_minipiano_right8_off:
							setItemResource(view, R.drawable.piano_minipiano_right8_on);
							break;

						case R.drawable.piano_minipiano :
							onTouchMiniPiano(event);
							break;
					}
					// Any tagged view consumes the event, even if its tag matches no case.
					consumed = true;
					break;

				case MotionEvent.ACTION_MOVE:
					switch (tagvalue)
					{
						case R.drawable.piano_minipiano:
							onTouchMiniPiano(event);
							break;
					}
					consumed = true;
					break;

				case MotionEvent.ACTION_UP :
					switch (tagvalue)
					{
						case R.drawable.piano_play_on :
							setItemResource(view, R.drawable.piano_play_off);
							// Play and pause both go to setPlay, which decides between starting
							// and stopping from the current state.
							setPlay();
							break;

						case R.drawable.piano_pause_on :
							setItemResource(view, R.drawable.piano_pause_off);
							setPlay();
							break;

						case R.drawable.piano_load_on:
							setItemResource(view, R.drawable.piano_load_off);
							setLoad();
							break;

						case R.drawable.piano_save_on:
							setItemResource(view, R.drawable.piano_save_off);
							setSave();
							break;

						case R.drawable.piano_record_on:
							setItemResource(view, R.drawable.piano_record_off);
							setRecord();
							break;

						case R.drawable.piano_minipiano_left1_on:
							setItemResource(view, R.drawable.piano_minipiano_left1_off);
							// Each arrow scrolls by one or eight white key widths; SetMiniPiano
							// then redraws the shadows and recomputes the touch rectangles.
							m_svScroll.scrollBy(-m_nWhiteKeyWidth, 0);
							SetMiniPiano();
							break;

						case R.drawable.piano_minipiano_left8_on:
							setItemResource(view, R.drawable.piano_minipiano_left8_off);
							m_svScroll.scrollBy(-m_nWhiteKeyWidth*8, 0);
							SetMiniPiano();
							break;

						case R.drawable.piano_minipiano_right1_on:
							setItemResource(view, R.drawable.piano_minipiano_right1_off);
							m_svScroll.scrollBy(m_nWhiteKeyWidth, 0);
							SetMiniPiano();
							break;

						case R.drawable.piano_minipiano_right8_on:
							setItemResource(view, R.drawable.piano_minipiano_right8_off);
							m_svScroll.scrollBy(m_nWhiteKeyWidth*8, 0);
							SetMiniPiano();
							break;
					}

					consumed = true;
					break;
			}
		}

		return consumed;
	}

	private void onTouchMiniPiano(MotionEvent e)
	{
		// Maps a finger on the mini piano to a centred scroll position. Example with 52 keys of 80
		// px and a 400 px wide image: maxscroll 4160 and scalar 10.4. A touch 100 px into the
		// image targets 1040, so on an 800 px device the scroll X becomes 640.
		ImageView mp = (ImageView) m_Layout.findViewById(R.id.piano_minipiano);
		LockedScrollView scroll = (LockedScrollView) m_Layout.findViewById(R.id.piano_scroll);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mp.getLayoutParams();
		int width = ((BitmapDrawable)mp.getDrawable()).getBitmap().getWidth();
		int totalx = (int)e.getX(e.getActionIndex()) - lp.leftMargin;
		int maxscroll = m_nWhiteKeyWidth * PIANOWHITEKEYSCOUNT;
		double pianoscalar = maxscroll * 1.0 / width;
		int positiontoset = (int)(totalx * pianoscalar);
		int trimpos = positiontoset - (m_nDeviceWidth / 2) - scroll.getScrollX();
		scroll.scrollBy(trimpos, 0);
		SetMiniPiano();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		int pointer = event.getActionIndex();
		int pointx = (int)event.getX(pointer);
		int pointy = (int)event.getY(pointer);
		int buttonhit;

		// Rebuilt after onResume or a scroll step has invalidated it.
		if (m_KeysArea == null)
		{
			CalculateTouchArea();
		}

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// The first finger always uses slot 0.
				buttonhit = LookForHit(pointx, pointy);
				if (buttonhit > -1)
				{
					onTouchButtonsDown(buttonhit, 0, event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				buttonhit = LookForHit(pointx, pointy);
				
				if (buttonhit > -1)
				{
					// Slot 0 follows the primary pointer. The loop then covers pointer indices 1
					// to pc - 1 and uses each index as its slot; with three pointers it visits 1
					// and 2.
					onTouchButtonsMove(buttonhit, 0, event);

					int pc = event.getPointerCount();

					if (pc > 1)
					{
						for (int i = 2 ; i < pc + 1 ; i++)
						{
							int px = (int)event.getX(i - 1);
							int py =(int)event.getY(i - 1);
							int bhit = LookForHit(px, py);

							if (bhit > -1)
							{
								onTouchButtonsMove(bhit, i - 1, event);
							}
						}
					}
				}
				else
				{
					// The primary pointer left every key, so whatever key slot 0 holds is
					// released; other pointers that are off keys release their own slots.
					SetClick(-1, 0, false);

					int pc = event.getPointerCount();

					if (pc > 1)
					{
						for (int i = 2 ; i < pc + 1 ; i++)
						{
							int px = (int)event.getX(i - 1);
							int py =(int)event.getY(i - 1);

							if (LookForHit(px, py) == -1)
							{
								SetClick(-1, i - 1, false);
							}
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				buttonhit = LookForHit(pointx, pointy);
				
				if (buttonhit > -1)
				{
					// Lifting the last finger also runs UnclickAll through this two-argument
					// overload.
					onTouchButtonsUp(buttonhit, event);
				}

				break;
				
			case MotionEvent.ACTION_POINTER_DOWN: 
				buttonhit = LookForHit(pointx, pointy);

				if (buttonhit > -1)
				{
					// An extra finger's action index becomes its slot in m_nLastClicked.
					onTouchButtonsDown(buttonhit, pointer, event);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP: 
				buttonhit = LookForHit(pointx, pointy);

				if (buttonhit > -1)
				{
					onTouchButtonsUp(buttonhit, pointer, event);
				}

				break;

			default:
				// Other actions, such as cancel, go to the superclass, and their result is
				// returned.
				return super.onTouchEvent(event);
		}

		return true;
	}
	
	private void onTouchButtonsDown(int btn, int pointer, MotionEvent e)
	{

			// Only a key that is currently unlit is pressed, so a key already held by another
			// finger does not sound again.
			if (((btn < PIANOWHITEKEYSCOUNT) ? (Integer) m_Buttons[btn].getTag(R.string.tag_id) == R.drawable.piano_button_off :
							(Integer) m_SmallButtons[btn - PIANOWHITEKEYSCOUNT].getTag(R.string.tag_id) == R.drawable.piano_smallbutton_off))
			{
				SetClick(btn, pointer, true);
			}
	}

	private void onTouchButtonsUp(int btn, MotionEvent e)
	{
		onTouchButtonsUp(btn, 0, e);
		UnclickAll();
	}

	private void onTouchButtonsUp(int btn, int pointer, MotionEvent e)
	{
		// A slot that holds nothing ignores the release. Otherwise the key under the finger is
		// released if it is lit, and the slot is freed.
		if (m_nLastClicked[pointer] != -1)
		{
			if (btn < PIANOWHITEKEYSCOUNT)
			{
				if (((Integer)m_Buttons[btn].getTag(R.string.tag_id)) == R.drawable.piano_button_on)
				{
					SetClick(btn, pointer, false);
				}
			}
			else
			{
				if (((Integer)m_SmallButtons[btn - PIANOWHITEKEYSCOUNT].getTag(R.string.tag_id)) == R.drawable.piano_smallbutton_on)
				{
					SetClick(btn, pointer, false);
				}
			}
		}
	}

	private void onTouchButtonsMove(int btn, int pointer, MotionEvent e)
	{
			// Sliding into an unlit key releases the slot's previous key and presses the new one,
			// so a glissando sounds each key once. Moving within a lit key changes nothing.
			if (((btn < PIANOWHITEKEYSCOUNT) ? (Integer) m_Buttons[btn].getTag(R.string.tag_id) == R.drawable.piano_button_off :
				(Integer) m_SmallButtons[btn - PIANOWHITEKEYSCOUNT].getTag(R.string.tag_id) == R.drawable.piano_smallbutton_off))
			{
				SetClick(-1, pointer, false);
				SetClick(btn, pointer, true);
			}
	}

	private void playSound (int soundID) {
		if (m_nCurrentState == RECORDING)
		{
			// The note's time is its offset in milliseconds from m_lRecStartTime, which is what
			// playback later uses as delays.
			RecordItem recordObject = new RecordItem(soundID, SystemClock.elapsedRealtime() - m_lRecStartTime);
			m_vectRecords.add (recordObject);
			
			  // google analytics
			Tracker myTracker = EasyTracker.getTracker();
						// Sends an analytics event for each recorded note, labelled with the text
						// of the whole record list.
						myTracker.sendEvent("Play","Odtwarzanie utworu", m_vectRecords.toString(), 1L);
						}

		// A failed play is only logged; the note stays recorded.
		if (!snd.playSound( this, soundID)) {		
			Log.d("soundPlay error", "sound  not played");
		}
	}
	
	private void playMutedSound (int soundID) {
		
		if (m_nCurrentState == RECORDING)
		{
			// Records exactly like playSound, but the sound is played muted.
			RecordItem recordObject = new RecordItem(soundID, SystemClock.elapsedRealtime() - m_lRecStartTime);
			m_vectRecords.add (recordObject);
		}
			
		if (!snd.playMutedSound( this, soundID)) {		
			Log.d("soundPlay error", "sound  not played");
		}
	}

	private void setBanner() {
		String url = getString(R.string.banner_url);
		Intent pianoBanner = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		pianoBanner.setData(u);

		try {
			startActivity (pianoBanner);

			// The analytics event is sent only when an activity was found to open the link.
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendEvent("Link", "Kliknieto w baner", getString(R.string.banner_url), 1L);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
		}
	}

	private void setPlay() {
		switch (m_nCurrentState)
		{
			case IDLE:
				// With no track in memory, the user is sent to pick one. On return, onResume sees
				// LoadTrack.bFileLoading and setTrack starts playback.
				if (m_vectRecords == null)
				{
					startActivity(new Intent(this, LoadTrack.class));
				}
				else
				{
					if (m_nCurrentPlayPos == 0)
					{
						// Resets position and timer; the state is set to PLAYING only
						// afterwards, because stopPlay() sets it to IDLE.
						stopPlay();
						// PLAYING is set only after stopPlay has reset the position and set IDLE,
						// and before TurnFullKeyboard(true).
						m_nCurrentState = PLAYING;
						TurnFullKeyboard(true);
						((ImageView)m_DeskItems[1]).setImageResource(R.drawable.piano_pause_off);

						m_DeskItems[1].setTag(R.string.tag_id, R.drawable.piano_pause_off);
						Chronometer timer = (Chronometer)m_Layout.findViewById(R.id.piano_timer);

						if (timer != null) {
							timer.setBase(SystemClock.elapsedRealtime());
							timer.setTextColor(Color.GRAY);
							timer.setVisibility(View.VISIBLE);
							timer.start();
						}

						Handler h = new Handler();
						// The first note's recorded offset is its delay from now. Its key id goes
						// to changePianoPos, which runs after 1 ms so the keyboard scrolls first.
						mHandler.postDelayed(startPlaying, m_vectRecords.elementAt(m_nCurrentPlayPos).time);
						m_nChangePos = m_vectRecords.elementAt(m_nCurrentPlayPos).id;
						h.postDelayed(changePianoPos, 1);
					}
				}
				break;

			case RECORDING:
				Toast.makeText(this, getString(R.string.msg_cannotduringrecord), Toast.LENGTH_LONG).show();
				break;

			case PLAYING:
				stopPlay();
				break;
		}
	}

	private void setRecord() {
		switch (m_nCurrentState)
		{
			case IDLE:
				// Starting a recording replaces any track in memory with an empty vector and
				// clears the shown name.
				m_nCurrentState = RECORDING;
				m_sTrackName = "";

				TextView trackname = (TextView)m_Layout.findViewById(R.id.piano_trackname);

				if (trackname != null) {
					trackname.setText(m_sTrackName);
					trackname.invalidate();
				}

				m_vectRecords = new Vector <RecordItem>();
				m_lRecStartTime = SystemClock.elapsedRealtime();
				Chronometer timer = (Chronometer)m_Layout.findViewById(R.id.piano_timer);

				if (timer != null)
				{
					timer.setTextColor(Color.RED);
					timer.setVisibility(View.VISIBLE);
					timer.setBase(m_lRecStartTime);
					timer.start();
				}

				Handler h = new Handler();
				// Blinks every 250 ms; the chain stops once the state is no longer RECORDING.
				h.postDelayed(blinkRecorder, RECORDER_BLINKINGTIME);
				break;

			case RECORDING:
				stopRecord();
				// stopRecord always appends its end marker, so the vector is never empty,
				// m_sTrackName is set, and this toast appears.
				if (m_sTrackName.length() > 0) {
					Toast.makeText(this, getString(R.string.tracksaved), Toast.LENGTH_SHORT).show();
				}
				break;

			case PLAYING:
				stopPlay();
				// stopPlay leaves the state IDLE, so the recursive call takes the IDLE branch
				// exactly once; setSave and setLoad follow the same pattern.
				setRecord();
				break;
		}
	}

	private void setSave() {
		switch (m_nCurrentState)
		{
			case IDLE:
				// Null before any recording or load, and again after a successful save dialog.
				if (m_vectRecords == null)
				{
					Toast.makeText(this, getString(R.string.notrackloaded), Toast.LENGTH_LONG).show();
				}
				else
				{
					SaveDialog();
				}
				break;

			case RECORDING:
				stopRecord();
				setSave();
				break;

			case PLAYING:
				stopPlay();
				setSave();
				break;
		}
	}

	private void setLoad() {
		switch(m_nCurrentState)
		{
			case IDLE:
				startActivity (new Intent(this, LoadTrack.class));
				break;

			case RECORDING:
				stopRecord();
				setLoad();
				break;

			case PLAYING:
				stopPlay();
				setLoad();
				break;
		}
	}

	private void stopPlay() {
		// Only the pending playback step on mHandler is cancelled. Scroll and key-fading runnables
		// posted on other handlers still run.
		mHandler.removeCallbacks(startPlaying);
		m_lCurrentPlayTime = 0;
		m_nCurrentPlayPos = 0;

		Chronometer timer = (Chronometer)m_Layout.findViewById(R.id.piano_timer);

		if (timer != null) {
			timer.stop();
			timer.setBase(SystemClock.elapsedRealtime());
			timer.setVisibility(View.INVISIBLE);
		}

		if (m_nCurrentState == PLAYING)
		{
			// The play image is restored only when playback was running, because only then was the
			// button showing pause.
			setItemResource(m_DeskItems[1], R.drawable.piano_play_off);
		}

		// Does nothing unless the full keyboard is currently shown.
		TurnFullKeyboard(false);

		m_nCurrentState = IDLE;
	}

	private void stopRecord () {
		// The id of -1 marks the end of the track; its time is the total length, and playback
		// skips it when lighting keys.
		RecordItem recordObject = new RecordItem(-1, SystemClock.elapsedRealtime() - m_lRecStartTime);
		m_vectRecords.add (recordObject);

		// Example: 125300 ms gives 125 s, then 2 minutes and 5 seconds, formatted as "02:05".
		long seconds = recordObject.time / 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;

		String sMinutes;

		if (minutes < 10)
		{
			sMinutes = "0" + String.valueOf(minutes);

		}
		else
		{
			sMinutes = String.valueOf(minutes);
		}

		m_sTrackDuration = sMinutes + ":" + ((seconds < 10) ? "0" + String.valueOf(seconds) : String.valueOf(seconds));

		if (m_vectRecords.size() > 0) {
			m_sTrackName = getString(R.string.newtrack) + " (" + m_sTrackDuration + ")";

			TextView trackname = (TextView)m_Layout.findViewById(R.id.piano_trackname);

			if (trackname != null) {
				trackname.setText(m_sTrackName);
				trackname.setVisibility(View.VISIBLE);
			}
		}

		Chronometer timer = (Chronometer)m_Layout.findViewById(R.id.piano_timer);
		if (timer != null) {
			timer.setVisibility(View.INVISIBLE);
			timer.stop();
		}

		View recorder = m_Layout.findViewById(R.id.piano_recorder);
		if (recorder != null) recorder.setVisibility(View.INVISIBLE);

		m_nCurrentState = IDLE;
		m_lCurrentPlayTime = 0;
		m_nCurrentPlayPos = 0;
	}

	private void SaveDialog()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.save_title));
		dlg.setMessage(getString(R.string.save_message));
		final EditText saveInput = new EditText(this);
		// Suggests the current date and time as the name; the filter caps input at 25 characters.
		saveInput.setText(GetCurrentTime());
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(25);
		saveInput.setFilters(FilterArray);

		dlg.setView(saveInput);

		dlg.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{  

				Tracker myTracker = EasyTracker.getTracker();
				myTracker.sendEvent("Save", "Zapisano nagranie", saveInput.getText().toString(), 1L);
				// The analytics event above and the saved file both use the text as typed.
				m_sTrackName = saveInput.getText().toString();

				TracksTools tt = new TracksTools(m_Context);
				boolean result = tt.SaveTrackToFile(m_sTrackName,
						m_sTrackDuration, m_vectRecords);
				// TracksTools reports success as a boolean, which picks the toast message.
				String s1 = result ? getString(R.string.msg_successsave) : getString(R.string.msg_errorsave);

				Toast.makeText(m_Context, s1, Toast.LENGTH_SHORT).show();

				// After a save, the track is dropped from memory, so saving again needs a new
				// recording or a load.
				m_sTrackName = "";
				m_vectRecords = null;

				TextView trackname = (TextView)m_Layout.findViewById(R.id.piano_trackname);

				if (trackname != null)
				{
					trackname.setText("");
					trackname.invalidate();
				}

				stopPlay();
			}
		});
		dlg.setNegativeButton(getString(R.string.cancel), null);
		Dialog d = dlg.create();
		d.show();
	}


	private void TurnFullKeyboard(boolean state)
	{
		// With the option off, playback keeps the user's zoom and scroll.
		if (Options.bShowFullKeyboard)
		{
			// Entering: the scroll offset and key count are saved, labels are hidden, the view
			// scrolls to 0, and the keys are scaled so all white keys fit.
			if (m_nVisibleKeysCount != PIANOWHITEKEYSCOUNT && state == true)
			{

				m_nPianoPosition = m_svScroll.getScrollX();
				m_nVisibleKeysCountOld = m_nVisibleKeysCount;

				if (Options.bOptionsSubtitles)
				{
					SetKeySubtitles(false);
				}

				m_svScroll.scrollBy(-m_svScroll.getScrollX(), 0);
				SetScaledBitmaps(PIANOWHITEKEYSCOUNT);
				SetNewPianoSize();
				SetMiniPiano();
			}
			else if (m_nVisibleKeysCount == PIANOWHITEKEYSCOUNT && state == false)
			{
				if (Options.bOptionsSubtitles)
				{
					SetKeySubtitles(true);
				}

				SetScaledBitmaps(m_nVisibleKeysCountOld);
				SetNewPianoSize();

				m_svScroll.post(new Runnable() {public void run(){
					m_svScroll.scrollBy(-m_svScroll.getScrollX(), 0);
					m_svScroll.scrollBy(m_nPianoPosition, 0);
					SetMiniPiano();
				}});
			}
		}
	}

	private void SetKeySubtitles(boolean state) {
		// Each octave layout must contain every listed id, because a missing view throws
		// NullPointerException here.
		int visible = (state == true ? View.VISIBLE : View.INVISIBLE);
		int [] Octave0items = {R.id.piano_buttonA_sub, R.id.piano_buttonH_sub, R.id.piano_buttonA_text, R.id.piano_buttonH_text};
		for (int item : Octave0items) {
			m_Octaves[0].findViewById(item).setVisibility(visible);
		}

		int [] OctavesItems = {
				R.id.piano_buttonC_sub, R.id.piano_buttonD_sub, R.id.piano_buttonE_sub, R.id.piano_buttonF_sub, R.id.piano_buttonG_sub, R.id.piano_buttonA_sub, R.id.piano_buttonH_sub,
				R.id.piano_buttonC_text, R.id.piano_buttonD_text, R.id.piano_buttonE_text, R.id.piano_buttonF_text, R.id.piano_buttonG_text, R.id.piano_buttonA_text, R.id.piano_buttonH_text
		};

		for (int i = 1 ; i < 8 ; i++) {
			for (int item : OctavesItems) {
				m_Octaves[i].findViewById(item).setVisibility(visible);
			}
		}

		int [] Octave8items = {R.id.piano_buttonC_sub, R.id.piano_buttonC_text};
		for (int item : Octave8items) {
			m_Octaves[8].findViewById(item).setVisibility(visible);
		}
	}
	//run once, on the first configuration
	private void GetBitmapsSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		m_nDeviceHeight = displaymetrics.heightPixels;
		m_nDeviceWidth = displaymetrics.widthPixels;

		// Native sizes come from the first white and black key drawables, before any scaling.
		// Example: white 100×500 and black 60×300 give keysWidthScalar ≈ 1.667 and both height
		// ratios 5.0.
		Bitmap whiteKeyBitmap = ((BitmapDrawable)(m_Buttons[0].getDrawable())).getBitmap();

		whiteKeyHeight = whiteKeyBitmap.getHeight();
		whiteKeyWidth = whiteKeyBitmap.getWidth();

		Bitmap blackKeyBitmap = ((BitmapDrawable)(m_SmallButtons[0].getDrawable())).getBitmap();

		blackKeyHeight = blackKeyBitmap.getHeight();
		blackKeyWidth = blackKeyBitmap.getWidth();

		keysWidthScalar = whiteKeyWidth * 1.0 / blackKeyWidth;
		whiteKeysHeightScalar = whiteKeyHeight * 1.0 / whiteKeyWidth;
		blackKeysHeightScalar = blackKeyHeight * 1.0 / blackKeyWidth;

		// decoding is retried a few times in case it returns null
		int i = 0;
		// The counter i carries over between the four loops and is reset only when a loop gives up
		// after its attempts run out; a loop that gives up leaves its bitmap null.
		while (bitmapButtonOff == null)
		{
			bitmapButtonOff = BitmapFactory.decodeResource(getResources(), R.drawable.piano_button_off);
			i++;
			if(i > 10){ i = 0;break;}}
		while (bitmapButtonOn == null)
		{
			bitmapButtonOn = BitmapFactory.decodeResource(getResources(), R.drawable.piano_button_on);
			i++;
			if(i > 10){ i = 0; break;}
		}
		while (bitmapSmallButtonOff == null)
		{
			bitmapSmallButtonOff = BitmapFactory.decodeResource(getResources(), R.drawable.piano_smallbutton_off);
			i++;
			if(i > 10){ i = 0; break;}
		}

		while (bitmapSmallButtonOn == null)
		{
			bitmapSmallButtonOn = BitmapFactory.decodeResource(getResources(), R.drawable.piano_smallbutton_on);
			i++;
			if(i > 10){ i = 0; break;}
		}

		// Example: a 1280 px wide device with 100 px keys gives 12.
		nMaxKeysPerScreen = m_nDeviceWidth / whiteKeyWidth;
	}
	//call, keys width change
	private void SetScaledBitmaps(int visiblekeyscount) {
		// Example with the sizes above and 16 visible keys: white 80 px, black 80/1.667 = 48 px.
		// Since 16 > 12, heights scale to 400 and 240; otherwise they keep the native 500 and 300.
		int destWhiteKeyWidth = m_nDeviceWidth / visiblekeyscount;
		int destBlackKeyWidth = (int)(destWhiteKeyWidth / keysWidthScalar);

		int destWhiteKeyHeight;
		int destBlackKeyHeight;

		if (visiblekeyscount > nMaxKeysPerScreen)
		{    
			destWhiteKeyHeight = (int)(destWhiteKeyWidth * whiteKeysHeightScalar);
			destBlackKeyHeight = (int)(destBlackKeyWidth * blackKeysHeightScalar);
		}
		else
		{
			destWhiteKeyHeight = whiteKeyHeight;
			destBlackKeyHeight = blackKeyHeight;
		}

		m_scaledButtons = new Bitmap [4];
		//załatwienie problemu nieskalowanych bitmap
		int k = 0;
		Log.d("debug", "" + bitmapButtonOff);
		Bitmap b;
		// White bitmaps are scaled without filtering; black ones pass true and are filtered.
		while ((b = Bitmap.createScaledBitmap(bitmapButtonOff, destWhiteKeyWidth, destWhiteKeyHeight, false)) == null)
		{
			k++;
			if( k>10 ) { k = 0; break;}}
		m_scaledButtons[SCALED_BUTTON_OFF] = b;
		while ((b = Bitmap.createScaledBitmap(bitmapButtonOn, destWhiteKeyWidth, destWhiteKeyHeight, false)) == null)
		{
			k++;
			if( k>10 ) { k = 0; break;}}
		m_scaledButtons[SCALED_BUTTON_ON] = b;
		while ((b = Bitmap.createScaledBitmap(bitmapSmallButtonOff, destBlackKeyWidth, destBlackKeyHeight, true)) == null)
		{
			k++;
			if( k>10 ) { k = 0; break;}}
		m_scaledButtons[SCALED_SMALLBUTTON_OFF] = b;
		while ((b = Bitmap.createScaledBitmap(bitmapSmallButtonOn, destBlackKeyWidth, destBlackKeyHeight, true)) == null)
		{
			k++;
			if( k>10 ) { k = 0; break;}}
		m_scaledButtons[SCALED_SMALLBUTTON_ON] = b;

		// Stored last, so the scroll unit and visible count change together with the bitmaps.
		m_nWhiteKeyWidth = destWhiteKeyWidth;
		m_nVisibleKeysCount = visiblekeyscount;
	}


	private void SetNewPianoSize()
	{
		RelativeLayout.LayoutParams lp;

		for (int index = 0 ; index < PIANOWHITEKEYSCOUNT ; index++)
		{
			// Each white key's layout width is set to the scaled bitmap width, which narrows the
			// octaves. Black keys only receive the new image.
			m_Buttons[index].setAdjustViewBounds(false);
			m_Buttons[index].setImageBitmap(m_scaledButtons[SCALED_BUTTON_OFF]);
			lp = (RelativeLayout.LayoutParams)m_Buttons[index].getLayoutParams();
			lp.width = ((BitmapDrawable)m_Buttons[index].getDrawable()).getBitmap().getWidth(); 
			m_Buttons[index].setLayoutParams(lp);
		}

		for (int index = 0 ; index < PIANOBLACKKEYSCOUNT ; index++)
		{
			m_SmallButtons[index].setImageBitmap(m_scaledButtons[SCALED_SMALLBUTTON_OFF]);
		}
	}

	private void SetMiniPiano() {
		ImageView v = (ImageView)m_Layout.findViewById(R.id.piano_minipiano);

		// The shadows darken the parts of the mini piano outside the visible window. Example:
		// image width 400 and maxscroll 4160 give scalar 10.4; scroll X 1040 makes the left shadow
		// 100 px, and with an 800 px device the right shadow is 400 - 176 = 224 px.
		int minipianox = ((BitmapDrawable)v.getDrawable()).getBitmap().getWidth();
		int minipianoy = ((BitmapDrawable)v.getDrawable()).getBitmap().getHeight();
		int maxscroll = m_nWhiteKeyWidth * PIANOWHITEKEYSCOUNT;
		double scrollScalar = maxscroll * 1.0 / minipianox;

		ImageView shadowLeft = (ImageView)m_Layout.findViewById(R.id.piano_minipiano_shadow_left);
		RelativeLayout.LayoutParams leftLP = (RelativeLayout.LayoutParams)shadowLeft.getLayoutParams();
		leftLP.height = minipianoy;

		// With every white key on screen, nothing is hidden, so both shadows get zero width.
		if (m_nVisibleKeysCount == PIANOWHITEKEYSCOUNT) {
			leftLP.width = 0;
		} else {
			leftLP.width = (int)(m_svScroll.getScrollX() / scrollScalar);
		}

		shadowLeft.setLayoutParams(leftLP);

		ImageView shadowRight = (ImageView)m_Layout.findViewById(R.id.piano_minipiano_shadow_right);
		RelativeLayout.LayoutParams rightLP = (RelativeLayout.LayoutParams)shadowRight.getLayoutParams();
		rightLP.height = minipianoy;

		if (m_nVisibleKeysCount == PIANOWHITEKEYSCOUNT) {
			rightLP.width = 0;
		} else {
			rightLP.width = minipianox - (int)((m_svScroll.getScrollX() + m_nDeviceWidth) / scrollScalar);
		}

		shadowRight.setLayoutParams(rightLP);
		// Every caller has just scrolled or resized the keys, so the touch rectangles are rebuilt
		// here.
		CalculateTouchArea();
	}

	// default track name: DD-MM-YYYY HH:MM
	private String GetCurrentTime() {
		final Calendar cal = Calendar.getInstance();
		String defaultName = "";
		// Each field below 10 gets a leading zero, so day 5 yields "05"; the year is appended
		// without padding.
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) defaultName += "0" + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)); else defaultName += Integer.toString(cal.get(Calendar.DAY_OF_MONTH)); //Dzień
		defaultName += "-";
		if (cal.get(Calendar.MONTH) + 1 < 10) defaultName += "0" + Integer.toString(cal.get(Calendar.MONTH) + 1); else defaultName += Integer.toString(cal.get(Calendar.MONTH) + 1); //Miesiąc
		defaultName += "-";
		defaultName += Integer.toString(cal.get(Calendar.YEAR)); //Rok
		defaultName += " ";
		// Calendar.HOUR_OF_DAY is the 24-hour value 0-23. MONTH above is zero-based, hence the + 1.
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) defaultName += "0" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY)); else defaultName += Integer.toString(cal.get(Calendar.HOUR_OF_DAY)); //Godzina
		defaultName += ":";
		if (cal.get(Calendar.MINUTE) < 10) defaultName += "0" + Integer.toString(cal.get(Calendar.MINUTE)); else defaultName += Integer.toString(cal.get(Calendar.MINUTE)); //Minuta
		return defaultName;
	}

	private void setTrack()
	{
		// Cleared first, so a later resume does not load the same file again, even if loading
		// fails.
		LoadTrack.bFileLoading = false;
		m_sTrackName = "";

		TracksTools tt = new TracksTools(this);
		// On success, TracksTools exposes the notes, name and duration through its g_loaded*
		// fields.
		boolean result = tt.LoadTrack();

		if (result)
		{
			m_vectRecords = tt.g_loadedTrackData;
			m_sTrackDuration = tt.g_loadedTrackDuration;
			String texttoset = tt.g_loadedTrackName;

			// A null duration leaves the name shown on its own.
			if (m_sTrackDuration != null)
			{
				texttoset += " (" + m_sTrackDuration + ")";
			}

			TextView trackname = (TextView)m_Layout.findViewById(R.id.piano_trackname);
			if (trackname != null)
			{
				trackname.setText (texttoset);
			}

			// onResume has just run stopPlay, so the state is IDLE with a track in memory, and
			// this starts playback at once.
			setPlay();
		}
		else
		{
			Toast.makeText(m_Context, getString(R.string.msg_errorload), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the tag in step with the image, because onTouch decides what to do from the tag.
	 */
	private void setItemResource(View v, int res)
	{
		((ImageView)v).setImageResource(res);
		v.setTag(R.string.tag_id, res);
	}

	private void CalculateTouchArea()
	{
		// There are 88 slots, whites first and then blacks, so each index equals that key's sound
		// id and the ids in recorded notes.
		m_KeysArea = new Rect [88];
		m_KeysVisible = new boolean [88];
		Rect screen = new Rect(0, 0, m_nDeviceWidth, m_nDeviceHeight);

		for (int i = 0 ; i < PIANOWHITEKEYSCOUNT ; i++)
		{
			int [] loc = new int[] { 0, 0 };
			m_Buttons[i].getLocationOnScreen (loc);
			int width = m_Buttons[i].getWidth();
			int height = m_Buttons[i].getHeight();

			// A key is marked hidden when it has no size, or when neither its top-left nor its
			// bottom-right corner lies in the device rectangle; a key with one corner on screen is
			// kept.
			if ((width == 0 && height == 0) || (!screen.contains(loc[0], loc[1]) && !screen.contains(loc[0] + width, loc[1] + height)))
			{
				m_KeysVisible[i] = false;
			}
			else
			{
				m_KeysVisible[i] = true;

				m_KeysArea[i] = new Rect();
				m_KeysArea[i].left = loc[0];
				m_KeysArea[i].right = loc[0] + width;
				m_KeysArea[i].top = loc[1];
				m_KeysArea[i].bottom = loc[1] + height;
			}
		}

		for (int i = PIANOWHITEKEYSCOUNT ; i < 88 ; i++)
		{
			int [] loc = new int[] { 0, 0 };
			m_SmallButtons[i - PIANOWHITEKEYSCOUNT].getLocationOnScreen (loc);
			int width = m_SmallButtons[i - PIANOWHITEKEYSCOUNT].getWidth();
			int height = m_SmallButtons[i - PIANOWHITEKEYSCOUNT].getHeight();

			if ((width == 0 && height == 0) || (!screen.contains(loc[0], loc[1]) && !screen.contains(loc[0] + width, loc[1] + height)))
			{
				m_KeysVisible[i] = false;
			}
			else
			{
				m_KeysVisible[i] = true;

				m_KeysArea[i] = new Rect();
				m_KeysArea[i].left = loc[0];
				m_KeysArea[i].right = loc[0] + width;
				m_KeysArea[i].top = loc[1];
				m_KeysArea[i].bottom = loc[1] + height;


			}
		}
	}
	
	private int LookForHit(int x, int y)
	{
		// Black keys are tested first because they sit over the white keys, so a touch on a black
		// key's area picks the black key.
		for (int i = PIANOWHITEKEYSCOUNT ; i < 88 ; i++)
		{
			if (m_KeysVisible[i] == true && m_KeysArea[i].contains(x, y))
			{
				return i;
			}
		}

		for (int i = 0 ; i < PIANOWHITEKEYSCOUNT ; i++)
		{
			if (m_KeysVisible[i] == true && m_KeysArea[i].contains(x, y))
			{
				return i;
			}
		}

		// -1 means no visible key contains the point; callers then skip pressing or releasing.
		return -1;
	}

	private void SetClick(int button, int pointer, boolean state) {
		if (state == true)
		{
			// A press records the key in the slot, lights it, and plays the sound id stored in its
			// tag_sound.
			m_nLastClicked[pointer] = button;

			int sndid;

			if (button < PIANOWHITEKEYSCOUNT) {
				m_Buttons[button].setImageBitmap(m_scaledButtons[SCALED_BUTTON_ON]);
				m_Buttons[button].setTag(R.string.tag_id, R.drawable.piano_button_on);
				sndid = (Integer)m_Buttons[button].getTag(R.string.tag_sound);
			} else {
				m_SmallButtons[button - PIANOWHITEKEYSCOUNT].setImageBitmap(m_scaledButtons[SCALED_SMALLBUTTON_ON]);
				m_SmallButtons[button - PIANOWHITEKEYSCOUNT].setTag(R.string.tag_id, R.drawable.piano_smallbutton_on);
				sndid = (Integer)m_SmallButtons[button - PIANOWHITEKEYSCOUNT].getTag(R.string.tag_sound);
			}

			playSound(sndid);

		} else {
			// A release given -1 frees whatever the slot holds, and does nothing when the slot is
			// already empty.
			if (button == -1)
			{
				button = m_nLastClicked[pointer];

				if (button == -1)
				{
					return;
				}
			}

			m_nLastClicked[pointer] = -1;

			if (button < PIANOWHITEKEYSCOUNT) {
				m_Buttons[button].setImageBitmap(m_scaledButtons[SCALED_BUTTON_OFF]);
				m_Buttons[button].setTag(R.string.tag_id, R.drawable.piano_button_off);
			} else {
				m_SmallButtons[button - PIANOWHITEKEYSCOUNT].setImageBitmap(m_scaledButtons[SCALED_SMALLBUTTON_OFF]);
				m_SmallButtons[button - PIANOWHITEKEYSCOUNT].setTag(R.string.tag_id, R.drawable.piano_smallbutton_off);
			}
		}
	}

	private void UnclickAll() {
		// Lit key images and tags are reset at once, but m_nLastClicked is left untouched. The
		// delayed runnable later frees any slot still held, so those keys are reset once more.
		Handler h = new Handler();
		h.postDelayed(new Runnable() { public void run() {
			for (int i = 0 ; i < m_nLastClicked.length ; i++)
			{
				if (m_nLastClicked[i] != -1)
				{
					SetClick(-1, i, false);
				}
			}
		}}, PLAYER_KEYSFADINGTIME);
		for (int i = 0 ; i < PIANOWHITEKEYSCOUNT ; i++) {
			if ((Integer)m_Buttons[i].getTag(R.string.tag_id) == R.drawable.piano_button_on) {
				m_Buttons[i].setImageBitmap(m_scaledButtons[SCALED_BUTTON_OFF]);
				m_Buttons[i].setTag(R.string.tag_id, R.drawable.piano_button_off);
			}
		}

		for (int i = PIANOWHITEKEYSCOUNT ; i < 88 ; i++) {
			if ((Integer)m_SmallButtons[i - PIANOWHITEKEYSCOUNT].getTag(R.string.tag_id) == R.drawable.piano_smallbutton_on) {
				m_SmallButtons[i - PIANOWHITEKEYSCOUNT].setImageBitmap(m_scaledButtons[SCALED_SMALLBUTTON_OFF]);
				m_SmallButtons[i - PIANOWHITEKEYSCOUNT].setTag(R.string.tag_id, R.drawable.piano_smallbutton_off);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt for the new configuration by rerunning the resume sequence
		// directly.
		onResume();
	}

	/**
	 * Example with notes at 500, 800 and 2300 ms: the first step runs at 500 and posts the next
	 * after 300 ms; the second posts the last after 1500 ms; the last step finds no next note and
	 * calls stopPlay.
	 */
	private Runnable startPlaying = new Runnable() { public void run() {
		if (m_nCurrentState == PLAYING)
		{
			boolean nextPlay = false;
			m_lCurrentPlayTime = m_vectRecords.elementAt(m_nCurrentPlayPos).time;
			Handler h;
			m_nCurrentPlayPos++;

			if (m_nCurrentPlayPos < m_vectRecords.size()) {
				nextPlay = true;
				// Each note schedules the next one by the difference of their record times, so the
				// chain keeps going only while the state stays PLAYING. Any stopPlay() removes
				// the next step.
				mHandler.postDelayed(startPlaying, m_vectRecords.elementAt(m_nCurrentPlayPos).time - m_lCurrentPlayTime);
				h = new Handler();
				int time = (int)(m_vectRecords.elementAt(m_nCurrentPlayPos).time - m_lCurrentPlayTime);

				// The scroll step runs shortly before the note: gaps over 1000 ms lead by 100 ms,
				// over 100 by 40, over 40 by 20, and anything else waits only 1 ms.
				if (time > 1000) time = 100;
				else if(time > 100) time = 40;
				else if(time > 40) time = 20;
				else time = 1;

				m_nChangePos = m_vectRecords.elementAt(m_nCurrentPlayPos).id;
				h.postDelayed(changePianoPos, time);
			} 

			// The range check skips the end marker (-1), which advances time but lights no key.
			int curButton = m_vectRecords.elementAt(m_nCurrentPlayPos - 1).id;
			if(curButton > -1 && curButton < 88)
			{
				// The slot cycles 6, 7, 8, 9, then wraps to 5. UnclickAll runs on the wrap.
				nPlayerKey++;
				if (nPlayerKey == 10)
				{
					nPlayerKey = 5;
					UnclickAll();
				}
				SetClick(curButton, nPlayerKey, true);

				// Copied to a final local, because the fade runnable must release the slot this
				// note took, not the one in use when it fires.
				final int slot = nPlayerKey;
				h = new Handler();
				h.postDelayed(new Runnable() { public void run() {
					// Releases the slot that this note took, even when later notes have taken others.
					SetClick(-1, slot, false);
					}
				}, PLAYER_KEYSFADINGTIME);
			}

			if (!nextPlay)
			{
				stopPlay();
			}
		}
	}};
	

	/**
	 * Reposts itself only while recording; once the state changes it stops, and stopRecord hides
	 * the indicator.
	 */
	private Runnable blinkRecorder = new Runnable() { public void run() {
		View recorder = m_Layout.findViewById(R.id.piano_recorder);

		if (recorder != null)
		{
			if (m_nCurrentState == RECORDING)
			{
				if (m_nTick == 1)
				{
					m_nTick = 0;
					recorder.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_nTick = 1;
					recorder.setVisibility(View.VISIBLE);
				}

				Handler h = new Handler();
				h.postDelayed(blinkRecorder, RECORDER_BLINKINGTIME);
			}
		}
	}};

	// scrolls the keyboard so the key being played is visible
	private Runnable changePianoPos = new Runnable() { public void run() {
		// Ids outside 0 to 88 are ignored. Ids above 51 are converted by subtracting
		// PIANOWHITEKEYSCOUNT and scaling, so they can be compared with white-key positions.
		if(m_nChangePos < 0 || m_nChangePos > 88)
		{
			return;
		}

		if (m_nChangePos > 51)
		{
			m_nChangePos -= PIANOWHITEKEYSCOUNT;
			m_nChangePos = (int)(m_nChangePos * 1.44);
		}

		LockedScrollView scroll = (LockedScrollView)m_Layout.findViewById(R.id.piano_scroll);
		// Index of the leftmost visible white key; the check below returns when the target lies
		// between it and the last visible key, or when the full keyboard is shown.
		int pianopos = scroll.getScrollX() / m_nWhiteKeyWidth;

		if (!(m_nChangePos < pianopos || m_nChangePos > (m_nVisibleKeysCount + pianopos - 1))
				|| (Options.bShowFullKeyboard))	return;
		
		int positiontoset = m_nWhiteKeyWidth * m_nChangePos;
		
		// Centres the target key. Example: 80 px keys, scroll 0, 16 visible, device 800 px: key 30
		// is off screen, so the view scrolls by 2400 - 400 - 0 = 2000.
		int trimpos = positiontoset - (m_nDeviceWidth / 2) - scroll.getScrollX();

		scroll.scrollBy(trimpos, 0);
		SetMiniPiano();
	}};

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Converts using the horizontal dpi against DisplayMetrics.DENSITY_DEFAULT (160). Example:
		// xdpi 320 turns 20 dp into 40 px.
		return Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
	}
}

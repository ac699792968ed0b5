package com.weldevo.piano;

import pl.weldevo.pianopro.R;

public interface PianoConst
{
	int PIANOWHITEKEYSCOUNT = 52;
	int PIANOBLACKKEYSCOUNT = 36;
	
	int SCALED_BUTTON_OFF = 0;
	int SCALED_BUTTON_ON = 1;
	int SCALED_SMALLBUTTON_OFF = 2;
	int SCALED_SMALLBUTTON_ON = 3;
	
	int PLAYER_KEYSFADINGTIME = 80;
	int RECORDER_BLINKINGTIME = 250;
	
	// This list and LIST_DESKDRAWABLES must keep the same length and order, since Piano tags each
	// view with the drawable at its index. Index 1 is the play button, which playback code uses
	// directly.
	int LIST_DESKITEMS[] = 
	{
		R.id.piano_banner,
		R.id.piano_play,
		R.id.piano_record,
		R.id.piano_save,
		R.id.piano_load,
		R.id.piano_minipiano_left1,
		R.id.piano_minipiano_left8,
		R.id.piano_minipiano_right1,
		R.id.piano_minipiano_right8,
		R.id.piano_minipiano
	};
	int LIST_DESKDRAWABLES[] = 
	{
		R.drawable.piano_banner,
		R.drawable.piano_play_off,
		R.drawable.piano_record_off,
		R.drawable.piano_save_off,
		R.drawable.piano_load_off,
		R.drawable.piano_minipiano_left1_off,
		R.drawable.piano_minipiano_left8_off,
		R.drawable.piano_minipiano_right1_off,
		R.drawable.piano_minipiano_right8_off,
		R.drawable.piano_minipiano
	};
	int LIST_OCTAVES[] = 
	{
		R.layout.piano_octave0,
		R.layout.piano_octave1,
		R.layout.piano_octave2,
		R.layout.piano_octave3,
		R.layout.piano_octave4,
		R.layout.piano_octave5,
		R.layout.piano_octave6,
		R.layout.piano_octave7,
		R.layout.piano_octave8
	};
	
	int IDLE = 0;
	int RECORDING = 1;
	int PLAYING = 2;
	
	int MENU_SETTINGS = 1;
	int MENU_OUR_APPLICATIONS = 2;
	int MENU_ABOUT = 3;
	int MENU_EXIT = 4;
}

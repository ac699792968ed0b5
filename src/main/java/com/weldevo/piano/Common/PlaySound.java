/*
 * Holds one SoundPool sample per key sound and plays them by Piano's sound id. The constructor
 * fills the pool from the SOUNDS table and keeps the pool's own sample ids in m_SoundIDs. Each
 * play path then goes through Play. playSound scales the note by the current music volume, while
 * playMutedSound plays it at zero volume. release frees the pool for good.
 */
package com.weldevo.piano.Common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import pl.weldevo.pianopro.R;

public class PlaySound
{
	// Raw sound of each key, indexed by Piano's sound ids: 0-51 the white keys A0 ... C8, 52 A#0,
	// 53-87 C#, D#, F#, G#, A# of octaves 1 to 7.
	private static final int SOUNDS[] =
	{
		R.raw.a0, R.raw.b0,
		R.raw.c1, R.raw.d1, R.raw.e1, R.raw.f1, R.raw.g1, R.raw.a1, R.raw.b1,
		R.raw.c2, R.raw.d2, R.raw.e2, R.raw.f2, R.raw.g2, R.raw.a2, R.raw.b2,
		R.raw.c3, R.raw.d3, R.raw.e3, R.raw.f3, R.raw.g3, R.raw.a3, R.raw.b3,
		R.raw.c4, R.raw.d4, R.raw.e4, R.raw.f4, R.raw.g4, R.raw.a4, R.raw.b4,
		R.raw.c5, R.raw.d5, R.raw.e5, R.raw.f5, R.raw.g5, R.raw.a5, R.raw.b5,
		R.raw.c6, R.raw.d6, R.raw.e6, R.raw.f6, R.raw.g6, R.raw.a6, R.raw.b6,
		R.raw.c7, R.raw.d7, R.raw.e7, R.raw.f7, R.raw.g7, R.raw.a7, R.raw.b7,
		R.raw.c8,
		R.raw.ax0,
		R.raw.cx1, R.raw.dx1, R.raw.fx1, R.raw.gx1, R.raw.ax1,
		R.raw.cx2, R.raw.dx2, R.raw.fx2, R.raw.gx2, R.raw.ax2,
		R.raw.cx3, R.raw.dx3, R.raw.fx3, R.raw.gx3, R.raw.ax3,
		R.raw.cx4, R.raw.dx4, R.raw.fx4, R.raw.gx4, R.raw.ax4,
		R.raw.cx5, R.raw.dx5, R.raw.fx5, R.raw.gx5, R.raw.ax5,
		R.raw.cx6, R.raw.dx6, R.raw.fx6, R.raw.gx6, R.raw.ax6,
		R.raw.cx7, R.raw.dx7, R.raw.fx7, R.raw.gx7, R.raw.ax7
	};

	/**
	 * Created once per PlaySound and freed only by release(), so no method is to be called after
	 * that.
	 */
	private SoundPool m_SoundPool;
	private int m_SoundIDs[];

	public PlaySound(Context c)
	{
		// Allows at most 10 streams at once, enough for chords and overlapping notes.
		m_SoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		m_SoundIDs = new int[SOUNDS.length];

		// Slot i of m_SoundIDs gets the pool id of SOUNDS[i], so Piano's sound id i reaches its
		// sample through this array.
		for(int i = 0; i < SOUNDS.length; i++)
			m_SoundIDs[i] = m_SoundPool.load(c, SOUNDS[i], 1);
	}

	public boolean playSound(Context c, int soundID)
	{
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		// The 1.0f forces float division: a stream volume of 7 out of 15 gives about 0.47, where
		// integer division would give 0 at any volume below the maximum.
		float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		return Play(soundID, volume);
	}

	public boolean playMutedSound(Context c, int soundID)
	{
		// A zero-volume play still reports whether the sample could be played, so a caller can
		// test loading without a sound.
		return Play(soundID, 0);
	}

	public void release()
	{
		m_SoundPool.release();
	}

	// SoundPool.play returns 0 when the sound was not played
	private boolean Play(int soundID, float volume)
	{
		// Plays once (loop 0) at normal rate; a soundID outside 0 to 87 throws
		// ArrayIndexOutOfBoundsException.
		return m_SoundPool.play(m_SoundIDs[soundID], volume, volume, 1, 0, 1.0f) != 0;
	}
}

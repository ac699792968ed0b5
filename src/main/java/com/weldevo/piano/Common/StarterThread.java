/*
 * Loads the piano sounds off the UI thread by building Piano.snd from Starter.context. It clears
 * Starter.bLoaded before the load and sets it afterwards, so Starter's splash thread knows when to
 * continue.
 */
package com.weldevo.piano.Common;

import android.content.Context;
import android.os.AsyncTask;

import com.weldevo.piano.Piano;
import com.weldevo.piano.Starter;

public class StarterThread extends AsyncTask<String, Void, Boolean>
{
	@Override
	protected void onPreExecute()
	{
		Starter.bLoaded = false;
	}
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		InitSounds(Starter.context);
		Starter.bLoaded = true;
		return true;
	}

	@Override
	public void onPostExecute(Boolean bResult)
	{

	}

	
	
	
	private void InitSounds(Context c)
	{
		Piano.snd = new PlaySound(c);
	}
}

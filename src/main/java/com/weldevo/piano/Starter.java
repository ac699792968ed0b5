/*
 * Splash activity that starts a StarterThread to load the sounds. A second thread opens Piano once
 * loading has finished and the splash has lasted at least two seconds. Static fields share the
 * context, the load flag and the progress bar with StarterThread.
 */
package com.weldevo.piano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.weldevo.piano.Common.StarterThread;

import pl.weldevo.pianopro.R;

public class Starter extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// bAlive stays set for the life of the process, so a later launch skips the splash and
		// goes straight to Piano.
		if(bAlive == true)
		{
			final Intent intent = new Intent(this, Piano.class);
			startActivity(intent);
			finish();
		}
		else
		{
			setContentView(R.layout.starter);

			progress = (ProgressBar) findViewById(R.id.starter_progress);
			progress.setProgress(0);

			context = getApplicationContext();

			Handler h = new Handler();
			// The 1 ms post runs the loading after onCreate returns; context is assigned first
			// because StarterThread reads it.
			h.postDelayed(new Runnable() {public void run() {RunLoadingPiano();}}, 1);

			bAlive = true;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed()
	{
		return;
	}

	private void RunLoadingPiano()
	{
		StarterThread s = new StarterThread();
		s.execute();
		
		Thread loadingThread = new Thread()
		{
			public void run()
			{
				try
				{
					int splash = 0;
					
					// wait until sounds are loaded and the splash has been shown for at least 2 seconds
					while((bLoaded == false) || (splash < 2000))
					{
						// Polls every 100 ms: if sounds finish at 500 ms the loop still runs to
						// 2000 ms, and if they finish at 3050 ms it exits at 3100 ms.
						sleep(100);
						splash += 100;
					}
				}
				catch(InterruptedException e) {}
				finally
				{
					// Sits in finally so Piano opens even if the sleep is interrupted.
					progress.setProgress(progress.getMax());

					final Intent intent = new Intent(Starter.this, Piano.class);
					startActivity(intent);
					finish();
				}
			}
		};

		loadingThread.start();
	}
	
	public static Context context;
	public static boolean bAlive = false;
	
	public static volatile boolean bLoaded;
	
	public static ProgressBar progress;
}

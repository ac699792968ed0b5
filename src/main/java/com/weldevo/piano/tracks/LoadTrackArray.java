/*
 * Adapts an array of track items to list rows, each showing the name, an optional duration and two
 * image buttons for renaming and deleting. A button click swaps in a pressed image for 80 ms and
 * opens a confirmation dialog. On OK, the name is changed through TracksTools or the track's file
 * is deleted. The hosting LoadTrack activity then restarts itself without animation, so onCreate
 * rebuilds the list from a fresh load. The context passed in must be an Activity, since it is cast
 * for the inflater and for the restart.
 */
package com.weldevo.piano.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevo.piano.filemanage.TracksTools;

import java.io.File;

import pl.weldevo.pianopro.R;

public class LoadTrackArray extends ArrayAdapter<LoadTrackItem>
{	
	//components
	Context m_Context;
	int m_nLayoutID;
	/**
	 * The array is kept here as well as in the superclass so getView can read the item for a
	 * position directly.
	 */
	LoadTrackItem[] m_Data=null;
	
	
	public LoadTrackArray(Context c, int layID, LoadTrackItem[] d) 
	{
		super(c, layID, d);
		
		//initialize
		m_Context=c;
		m_nLayoutID=layID;
		m_Data=d;
	}
	
	
	/**
	 * Holds a row's child views and is stored in the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class LoadTrackContainer
	{
		public TextView primary;
		public TextView secondary;
		public ImageView changeBar;
		public ImageView removeBar;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//set view
		View v = convertView;
		
		//if new inflate
		LoadTrackContainer container;
		// A null convertView means no recycled row is available. The row is inflated with
		// attachToRoot false because the ListView attaches it itself.
		if (v == null)
		{
			//inflate
			LayoutInflater li = ((Activity)m_Context).getLayoutInflater();
			v = li.inflate(m_nLayoutID, parent, false);
			
			//get
			container = new LoadTrackContainer();
			container.primary=(TextView)v.findViewById(R.id.loadtrack_item_primary);
			container.secondary=(TextView)v.findViewById(R.id.loadtrack_item_secondary);
			container.removeBar=(ImageView)v.findViewById(R.id.loadtrack_item_removebar);
			container.changeBar=(ImageView)v.findViewById(R.id.loadtrack_item_changebar);
			v.setTag(container);
		}
		
		else
		{
			container=(LoadTrackContainer)v.getTag();
		}
		
		//grab data
		LoadTrackItem data = m_Data[position];
		
		//set data into components
		container.primary.setText(data.name);
		
		// The empty-text branch is needed because rows are recycled. Without it, a track with no
		// duration would show the previous item's duration.
		if(data.duration!=null)
		{
			container.secondary.setText(m_Context.getResources().getString(R.string.duration)+
								" "+data.duration);
		}
		
		else
		{
			container.secondary.setText("");
		}
		
		//set action for sub-action compunents
		container.changeBar.setOnClickListener(new OnChangeTrackName(data));
		container.removeBar.setOnClickListener(new OnRemoveTrack(data));
		
		//return view
		return v;
	}
	
	private class OnRemoveTrack implements View.OnClickListener
	{
		private LoadTrackItem track;
		
		public OnRemoveTrack(LoadTrackItem t)
		{
			track=t;
		}

		@Override
		public void onClick(final View v) 
		{
			//create on effect
			((ImageView)v).setImageResource(R.drawable.loadtracks_removeon);
			
			//handler for creating off effect
			Handler h = new Handler();
			// After 80 ms, the unpressed image is restored. The Runnable runs on the thread that
			// created the Handler, which here is the thread handling the click.
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					((ImageView)v).setImageResource(R.drawable.loadtracks_removeoff);
				}
			},80);
			
			//remove track
			RemoveTrack(track);
		}
		
	}
	
	private class OnChangeTrackName implements View.OnClickListener
	{
		private LoadTrackItem track;
		
		public OnChangeTrackName(LoadTrackItem t)
		{
			track=t;
		}
		
		@Override
		public void onClick(final View v)
		{
			//create on effect
			((ImageView)v).setImageResource(R.drawable.loadtracks_changeon);
			
			//handler for creating off effect
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					((ImageView)v).setImageResource(R.drawable.loadtracks_changeoff);
				}
			},80);
			
			//change name
			ChangeName(track);
		}
	}
	
	private void ChangeName(final LoadTrackItem data)
	{
		//create dialog
		AlertDialog.Builder dlg=new AlertDialog.Builder(m_Context);
		
		//set title
		dlg.setTitle(m_Context.getString(R.string.msg_edittitle));
		
		//set message
		dlg.setMessage(m_Context.getString(R.string.msg_edit));
		
		//set editable text
		final EditText et = new EditText(m_Context);
		et.setText(data.name);
		dlg.setView(et);
		
		//set OK button
		dlg.setPositiveButton(m_Context.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//change name
				data.name=et.getText().toString();
				
				//change in file
				TracksTools tt = new TracksTools(m_Context);
				tt.ChangeTrackName(data);
				
				//restart activity
				RestartActivity();
			}
		});
		
		//set Cancel button
		dlg.setNegativeButton(m_Context.getString(R.string.cancel), null);
		
		//create
		Dialog d = dlg.create();
		d.show();
	}
	
	private void RemoveTrack(final LoadTrackItem data)
	{
		//create dialog
		AlertDialog.Builder dlg=new AlertDialog.Builder(m_Context);
				
		//set title
		dlg.setTitle(m_Context.getString(R.string.msg_deletetitle));
				
		//set message
		dlg.setMessage(m_Context.getString(R.string.msg_delete));
				
		//set OK button
		dlg.setPositiveButton(m_Context.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//remove track
				File f = new File(data.path);
				f.delete();
						
				//restart activity
				RestartActivity();
			}
		});
				
		//set Cancel button
		dlg.setNegativeButton(m_Context.getString(R.string.cancel), null);
				
		//create
		Dialog d = dlg.create();
		d.show();
	}
	
	/**
	 * Starts a new LoadTrack and finishes this one, so the list is reloaded after a rename or
	 * delete. The no-animation flag and overridePendingTransition(0, 0) make the swap appear to
	 * happen in place.
	 */
	private void RestartActivity()
	{
		//create intent
		Intent i = new Intent(m_Context,LoadTrack.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		//launch
		m_Context.startActivity(i);
		((Activity)m_Context).overridePendingTransition(0, 0);
		
		//destroy
		((Activity)m_Context).finish();
	}

}

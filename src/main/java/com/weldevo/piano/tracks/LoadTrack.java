/*
 * Shows the saved tracks returned by TracksTools in a list, and when a row is tapped, closes the
 * screen. Before closing, it stores that row's file in the public static fields. Because those
 * fields are static, they remain readable after the activity has finished. This is how the chosen
 * track is handed back to the screen that opened this one.
 */
package com.weldevo.piano.tracks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevo.piano.filemanage.TracksTools;

import java.io.File;
import java.util.Vector;

import pl.weldevo.pianopro.R;

public class LoadTrack extends Activity implements AdapterView.OnItemClickListener
{
	//attributes
	public static File fTrack=null;
	public static boolean bFileLoading=false;
	
	//components
	Vector<LoadTrackItem> m_Tracks;
	ListView m_ListView;
	Context m_Context;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//we must initialize context
		m_Context=this;
		
		//set ListView
		SetListView();
	}
	
	private void SetListView()
	{
		//set listview xml
		setContentView(R.layout.listview_main);
		
		//load data into vector
		TracksTools tt = new TracksTools(m_Context);
		m_Tracks = tt.LoadTracksList();
		
		
		//transfer tracks into data[]
		LoadTrackItem data[] = new LoadTrackItem[m_Tracks.size()];
		// The adapter takes an array, so the vector is copied in the same order. List positions
		// therefore line up with indices in m_Tracks.
		int count=0;
		for(LoadTrackItem t:m_Tracks)
		{
			data[count++]=t;
		}
		
		//set header
		TextView headertext = (TextView) findViewById(R.id.listview_header);
		headertext.setText(getString(R.string.load_title));
		
		//create array
		LoadTrackArray tracks = new LoadTrackArray(m_Context,R.layout.loadtrack_item,data);
		
		//get ListView
		m_ListView=(ListView)findViewById(R.id.listview_list);
		
		//set
		m_ListView.setOnItemClickListener(this);
		m_ListView.setAdapter(tracks);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		//set attributes
		bFileLoading=true;
		// The tapped position indexes m_Tracks directly, which is valid because the adapter's
		// array was filled from this same vector in the same order.
		fTrack=new File(m_Tracks.elementAt(position).path);
		
		//destroy activity
		((Activity)m_Context).finish();
	}

}

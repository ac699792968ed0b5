/*
 * Stores recorded tracks as files in a "tracks" folder under the app's files directory and reads
 * them back. Each file holds a tag line and a name line, then a duration line only under the
 * current tag. After that come a record count and each record's id and time, each written as a
 * single character, followed by a -1 trailer. The list of saved tracks feeds the chooser that sets
 * LoadTrack.fTrack, and loading that file fills the g_loaded fields. Saving always writes a new
 * file under a name no other track uses, while renaming rewrites an existing file in place.
 */
package com.weldevo.piano.filemanage;

import android.content.Context;

import com.weldevo.piano.tracks.LoadTrack;
import com.weldevo.piano.tracks.LoadTrackItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import pl.weldevo.pianopro.R;

public class TracksTools
{
	/**
	 * OLD_TRACK_TAG is a prefix of TRACK_TAG, so a contains test for the old tag also accepts new
	 * files; the code tells the two apart by testing TRACK_TAG, which alone has a duration line.
	 */
	public static final String TRACK_TAG = "weldevoPianoTrack_v1.07";
	public static final String OLD_TRACK_TAG = "weldevoPianoTrack_v1.0";
	Context m_Context;
	
	public String g_loadedTrackName;
	public String g_loadedTrackDuration;
	public Vector<RecordItem> g_loadedTrackData;
	
	
	public TracksTools(Context c)
	{
		m_Context = c;
	}
	
	/**
	 * Returns null when the folder cannot be listed. Otherwise it returns one item per file whose
	 * first line carries either tag, skipping other files and files that fail to read.
	 */
	public Vector<LoadTrackItem> LoadTracksList()
	{
		Vector<LoadTrackItem> vVect = null;
		
		File fFolder = new File(m_Context.getFilesDir(), "/tracks");
		fFolder.mkdirs();
		
		if(fFolder.isDirectory())
		{
			String aNames[] = fFolder.list();
			if(aNames != null)
			{
				vVect = new Vector<LoadTrackItem>();
				
				for(String sItem : aNames)
				{
					File fTrack = null;
					
					try
					{
						fTrack = new File(fFolder, sItem);
						BufferedReader in = new BufferedReader(new FileReader(fTrack));
						
						String sBuffer = in.readLine();
						
						if((sBuffer != null) && ((sBuffer.contains(TracksTools.TRACK_TAG) == true) || (sBuffer.contains(TracksTools.OLD_TRACK_TAG) == true)))
						{
							LoadTrackItem trackItem = new LoadTrackItem();
							
							trackItem.name = in.readLine();
							// Old-format files have no duration line, so their duration stays
							// null.
							if(sBuffer.contains(TracksTools.TRACK_TAG) == true)
								trackItem.duration = in.readLine();
							else	 // OLD_TRACK_TAG
								trackItem.duration = null;
							
							trackItem.path = fTrack.getAbsolutePath();
							
							vVect.add(trackItem);
						}
						
						in.close();
						
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return vVect;
	}
	
	/**
	 * Reads the whole track, then rewrites the file with lt.name in place of the stored name,
	 * keeping the tag, duration and records in the same order.
	 */
	public void ChangeTrackName(LoadTrackItem lt)
	{
		String sTag = null;
		String sDuration = null;
		Vector<RecordItem> vectRecords = new Vector<RecordItem>();
		
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(lt.path));
			
			sTag = in.readLine();
			if((sTag.contains(TracksTools.TRACK_TAG) == true) || (sTag.contains(TracksTools.OLD_TRACK_TAG) == true))
			{
				// skip the old name
				in.readLine();
				if(sTag.contains(TracksTools.TRACK_TAG) == true)
					sDuration = in.readLine();
				
				// Each count, id and time was written as one character with Writer.write(int), so
				// read() hands it back as an int.
				int nSoundsCount = in.read();
				for(int i = 0; i < nSoundsCount; i++)
					vectRecords.add(new RecordItem(in.read(), in.read()));
			}
			
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		String sBuffer = "";
		sBuffer += sTag + "\n";
		sBuffer += lt.name + "\n";
		if(sTag.contains(TracksTools.TRACK_TAG) == true)
			sBuffer += sDuration + "\n";
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(lt.path));
			out.write(sBuffer);
			
			out.write(vectRecords.size());
			for(int i = 0; i < vectRecords.size(); i++)
			{
				out.write(vectRecords.elementAt(i).id);
				out.write((int)vectRecords.elementAt(i).time);
			}
			
			// The -1 trailer follows the records; the readers stop after the count and never read
			// it.
			out.write(-1);
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns false when the folder cannot be made, when any existing file fails to read, or when
	 * writing fails. The new file is named from the current time in milliseconds with a .snd
	 * suffix.
	 */
	public boolean SaveTrackToFile(String trackname, String duration, Vector<RecordItem> data)
	{
		String temp = String.valueOf(System.currentTimeMillis());
		
		try
		{
			File folder = new File(m_Context.getFilesDir(), "/tracks");
			folder.mkdirs();
			
			if(folder.isDirectory())
			{
				File tracks[] = folder.listFiles();

				String tracknames[] = new String[tracks.length];
				int tracksnumber = 0;
				// tracksnumber advances for every file, so a file without a tag leaves a null slot
				// that never equals a name.
				for(File f : tracks)
				{
					try
					{
						BufferedReader in = new BufferedReader(new FileReader(f));
						String sBuffer = in.readLine();
						if((sBuffer != null) && ((sBuffer.contains(TracksTools.TRACK_TAG) == true) || (sBuffer.contains(TracksTools.OLD_TRACK_TAG) == true)))
							tracknames[tracksnumber] = in.readLine();
						
						in.close();
						tracksnumber++;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						return false;
					}
				}
				
				// append " (n)" until the name is not used by any existing track
				int i = 1;
				boolean bResSave = true;
				String tn = trackname;
				while(true)
				{
					boolean bResExist = false;
					// Example: with "Song" and "Song (1)" saved, "Song" becomes "Song (1)" on its
					// match, then "Song (2)" if that name comes later in the array; passes repeat
					// until one finds no match.
					for(String s : tracknames)
					{
						if(tn.equals(s) == true)
						{
							bResExist = true;
							tn = trackname + " (" + i + ")";
							i++;
						}
					}
					if(bResExist == false)
						break;
				}
				trackname = tn;
				
				if(bResSave == true)
				{
					String sBuffer = "";
					sBuffer += TracksTools.TRACK_TAG + "\n";
					sBuffer += trackname + "\n";
					sBuffer += duration + "\n";
					
					try
					{
						File newfile = new File(m_Context.getFilesDir() + "/tracks", temp + ".snd");
						BufferedWriter out = new BufferedWriter(new FileWriter(newfile));
						out.write(sBuffer);
					
						// The count goes first so readers know how many id and time pairs follow;
						// time is cast to int because write takes a char code.
						out.write(data.size());
						for(int i1 = 0; i1 < data.size(); i1++)
						{
							out.write(data.elementAt(i1).id);
							out.write((int)data.elementAt(i1).time);
						}
						
						out.write(-1);
						out.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						return false;
					}
				}
			}
			else
				throw new IOException(m_Context.getString(R.string.msg_directoryerror));
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true whenever the file opens and reads, even if neither tag matched, in which case
	 * the g_loaded fields are left as they were.
	 */
	public boolean LoadTrack()
	{
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(LoadTrack.fTrack));
			
			String sBuffer = in.readLine();
			if((sBuffer.contains(TracksTools.TRACK_TAG) == true) || (sBuffer.contains(TracksTools.OLD_TRACK_TAG) == true))
			{
				g_loadedTrackName = in.readLine();
				if(sBuffer.contains(TracksTools.TRACK_TAG) == true)
					g_loadedTrackDuration = in.readLine();
				
				int nSoundsCount = in.read();
				
				g_loadedTrackData = new Vector<RecordItem>();
				for(int i = 0; i < nSoundsCount; i++)
					g_loadedTrackData.add(new RecordItem(in.read(), in.read()));
			}
			
			in.close();
			
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
}

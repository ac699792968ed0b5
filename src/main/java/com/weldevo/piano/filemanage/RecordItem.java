package com.weldevo.piano.filemanage;

/**
 * One recorded note: its sound id (-1 marks the end of a track) and its time in ms since
 * recording started.
 */
public class RecordItem
{
	public int id;
	public long time;

	public RecordItem(int id, long time)
	{
		this.id = id;
		this.time = time;
	}
}

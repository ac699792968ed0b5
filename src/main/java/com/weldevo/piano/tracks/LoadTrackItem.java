package com.weldevo.piano.tracks;

/**
 * One saved track of the list. duration is null for files in the old format.
 */
public class LoadTrackItem
{
	public String name;
	public String duration;
	public String path;
}

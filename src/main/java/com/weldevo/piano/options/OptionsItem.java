package com.weldevo.piano.options;

/**
 * One settings row: the setting's name and its current value.
 */
public class OptionsItem
{
	public String primary;
	public String secondary;

	public OptionsItem(String primary, String secondary)
	{
		this.primary = primary;
		this.secondary = secondary;
	}
}

/*
 * Adapter that fills each settings row's two text views from an OptionsItem array. It keeps a
 * holder in each view's tag so that recycled rows skip repeated findViewById lookups.
 */
package com.weldevo.piano.options;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.weldevo.pianopro.R;

public class OptionsArray extends ArrayAdapter<OptionsItem>
{
	Context m_Context;
	int m_nLayoutID;
	OptionsItem m_Elements[] = null;
	     
	public OptionsArray(Context context, int layoutID, OptionsItem[] data)
	{
		super(context, layoutID, data);
		
		m_nLayoutID = layoutID;
		m_Context = context;
		m_Elements = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View elem = convertView;
		OptionsHolder holder = null;
		   
		if(elem == null)
		{
			// m_Context must be an Activity, because its layout inflater is reached through a
			// cast.
			LayoutInflater inflater = ((Activity)m_Context).getLayoutInflater();
			
			elem = inflater.inflate(m_nLayoutID, parent, false);
			
			holder = new OptionsHolder();
			holder.primary = (TextView)elem.findViewById(R.id.options_item_primary);
			holder.secondary = (TextView)elem.findViewById(R.id.options_item_secondary);
			
			elem.setTag(holder);
		}
		else
			holder = (OptionsHolder)elem.getTag();
		
		// Reads from the array given to the constructor, indexed by row position.
		OptionsItem item = m_Elements[position];
		
		holder.primary.setText(item.primary);
		holder.secondary.setText(item.secondary);
		
		return elem;
	}
	   
	static class OptionsHolder
	{
		TextView primary;
		TextView secondary;
	}
}

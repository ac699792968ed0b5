/*
 * Settings screen listing language, number of keys, subtitles and full keyboard, each with its
 * current value. The values live in static fields. Tapping a row opens a dialog whose choice
 * updates the field, sets bConfigurationChanged and restarts this activity so the list is rebuilt
 * with the new values.
 */
package com.weldevo.piano.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import pl.weldevo.pianopro.R;

public class Options extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Every dialog choice in this class sets it to true; this class never clears it.
	 */
	public static boolean bConfigurationChanged = false;
	
	public static boolean bOptionsSubtitles = false;
	public static boolean bShowFullKeyboard = false;
	/**
	 * The keys dialog offers only 8 to 21.
	 */
	public static int nOptionsKeysCount = 11;
	
	private Context m_Context;
	private ListView m_ListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_Context = this;
		
		SetListView();
	}
	
	private void SetListView()
	{
		setContentView(R.layout.listview_main);
		
		String language, keyscount, subtitles, fullkeyboard;
		
		// The language row follows the default locale: any locale string containing "pl" shows
		// Polish, and anything else shows English.
		if((Locale.getDefault().toString()).contains("pl"))
			language = getString(R.string.options_lang_polish);
		else
			language = getString(R.string.options_lang_english);
		
		keyscount = getString(R.string.options_keyscount_text) + " " + String.valueOf(nOptionsKeysCount);
		
		if(bOptionsSubtitles == true)
			subtitles = getString(R.string.enabled);
		else
			subtitles = getString(R.string.disabled);
		
		if(bShowFullKeyboard == true)
			fullkeyboard = getString(R.string.enabled);
		else
			fullkeyboard = getString(R.string.disabled);
			
		// Row order must match the positions in onItemClick: 0 language, 1 keys count, 2
		// subtitles, 3 full keyboard.
		OptionsItem[] oeData =
		{
			new OptionsItem(getString(R.string.options_lang), language),
			new OptionsItem(getString(R.string.options_keyscount), keyscount),
			new OptionsItem(getString(R.string.options_subtitles), subtitles),
			new OptionsItem(getString(R.string.options_fullkey), fullkeyboard)
		};
		
		TextView headertext = (TextView)findViewById(R.id.listview_header);
		headertext.setText(getString(R.string.menu_settings));
		
		OptionsArray adapter = new OptionsArray(this, R.layout.options_item, oeData);
		
		m_ListView = (ListView)findViewById(R.id.listview_list);
		
		m_ListView.setOnItemClickListener(this);
		
		m_ListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clicks that arrive without a row view are ignored.
		if(view != null)
		{
			switch(position)
			{
			case 0:
				SetLanguage();
				break;
			case 1:
				SetKeysCount();
				break;
			case 2:
				SetSubtitles();
				break;
			case 3:
				SetFullKeyboard();
				break;
			}
		}
	}
	
	private void SetLanguage()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.options_lang));
		
		final String[] arrayString = {getString(R.string.options_lang_english), getString(R.string.options_lang_polish)};
		dlg.setItems(arrayString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A fresh Configuration carrying only the new locale is applied to the resources,
				// so getString returns that language when the activity is recreated.
				final Configuration config = new Configuration();
				Locale locale;
				switch(which)
				{
				case 0:
					// A locale with an empty language selects the default resources, used here for
					// English.
					locale = new Locale("");
					break;
				case 1:
					locale = new Locale("pl");
					break;
				// Any other index returns without changing settings or restarting.
				default:
					return;
				}
				Locale.setDefault(locale);
				config.locale = locale;
				m_Context.getResources().updateConfiguration(config, null);
				
				Options.bConfigurationChanged = true;
				
				RestartActivity();
			}
		});
		
		Dialog d = dlg.create();
		d.show();
	}
	
	private void SetKeysCount()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.options_alertkeys_title));
		
		final String[] arrayString = {"8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21"};
		dlg.setItems(arrayString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Items start at "8", so the value is the index plus 8: tapping "11" (index 3)
				// stores 11.
				Options.nOptionsKeysCount = 8 + which;
				
				Options.bConfigurationChanged = true;
				
				RestartActivity();
			}
		});
		
		Dialog d = dlg.create();
		d.show();
	}
	
	private void SetSubtitles()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.options_subtitles));
		
		final String[] arrayString = {getString(R.string.enabled), getString(R.string.disabled)};
		dlg.setItems(arrayString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case 0:
					Options.bOptionsSubtitles = true;
					break;
				case 1:
					Options.bOptionsSubtitles = false;
					break;
				default:
					return;
				}
				
				Options.bConfigurationChanged = true;
				
				RestartActivity();
			}
		});
		
		Dialog d = dlg.create();
		d.show();
	}
	
	private void SetFullKeyboard()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.options_fullkey));
		
		final String[] arrayString = {getString(R.string.enabled), getString(R.string.disabled)};
		dlg.setItems(arrayString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case 0:
					Options.bShowFullKeyboard = true;
					break;
				case 1:
					Options.bShowFullKeyboard = false;
					break;
				default:
					return;
				}
				
				Options.bConfigurationChanged = true;
				
				RestartActivity();
			}
		});
		
		Dialog d = dlg.create();
		d.show();
	}
	
	/**
	 * Starts a new Options and finishes this one with transitions turned off, so the rebuilt list
	 * appears in place. m_Context must be this Activity for the casts.
	 */
	private void RestartActivity()
	{
		final Intent intent = new Intent(m_Context, Options.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		m_Context.startActivity(intent);
		((Activity)m_Context).overridePendingTransition(0, 0);
		
		((Activity)m_Context).finish();
	}
}

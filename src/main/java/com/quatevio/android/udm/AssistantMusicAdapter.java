/*
 * Supplies the rows of a list of installed music players, each showing the player's icon and name,
 * from the list that Util.findMusicPlayers returns. The player whose package name matches the
 * "default_music_player" preference gets the highlight colour and a visible check mark. The
 * constructor keeps that preference pointing at a listed player by storing the first player's
 * package name when the stored value matches none. getView reads the preference again on every
 * call, so a changed choice shows up once the list redraws.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class AssistantMusicAdapter extends BaseAdapter {
	
	private LayoutInflater layoutInflater;
	private Context context;
	private SharedPreferences preferences;
	private ArrayList<MusicPlayer> musicPlayers;
	
	public AssistantMusicAdapter (Context ctx) {
		context = ctx;
		layoutInflater = LayoutInflater.from (context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Get list of music players
		musicPlayers = Util.findMusicPlayers(context);
		
		// If the user's selected music player is no longer available, automatically
		// pick the first one in the list.
		boolean currentPlayerFound = false;
		Iterator<MusicPlayer> mplayer_iterator = musicPlayers.iterator();
		// Stops at the first player whose package name equals the stored value; the preference is
		// read again on each pass.
		while (mplayer_iterator.hasNext()) {
			MusicPlayer mplayer = mplayer_iterator.next();
			if (mplayer.packageName.equals(preferences.getString("default_music_player", ""))) {
				currentPlayerFound = true;
				break;
			}
		}
		// With an empty list nothing is written, so the old value stays, and getView is never
		// asked for a row.
		if (!currentPlayerFound && musicPlayers.size() > 0) {
			preferences.edit ().putString("default_music_player",
					musicPlayers.get (0).packageName).apply();
		}
		
	}
	
	@Override
	public int getCount() {
		return musicPlayers.size ();
	}

	@Override
	public Object getItem(int position) {
		return musicPlayers.get (position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row;

		// A recycled row is reused as is, which relies on every row being inflated from the same
		// layout.
		if (convertView == null) {
			row = (ViewGroup) layoutInflater.inflate (R.layout.assistant_music_item, null);
		}
		else {
			row = (ViewGroup) convertView;
		}
		
		MusicPlayer mplayer = musicPlayers.get (position);
		
		// Show the app's icon
		ImageView iv = (ImageView) row.findViewById(R.id.assistant_music_app_icon);
		iv.setImageDrawable (mplayer.appIcon);
		
		// Show the app's name
		TextView tv = (TextView) row.findViewById(R.id.assistant_music_app_name);
		tv.setText (mplayer.name);
		
		// Highlight the selected player
		ViewGroup vg = (ViewGroup) row.findViewById(R.id.assistant_music_button_bg);
		ImageView checkMark = (ImageView) row.findViewById(R.id.assistant_music_checkmark);
		// Both branches set the background and the check mark, so a recycled row never keeps the
		// highlight of the row it showed before.
		if (preferences.getString("default_music_player", "")
				.equals (mplayer.packageName)) {
			int color = context.getResources().getColor(
					Util.getResourceIdFromAttr(context, R.attr.standard_button_highlight_color));
			vg.setBackgroundColor(color);
			checkMark.setVisibility (View.VISIBLE);
		}
		else {
			vg.setBackgroundColor(context.getResources().getColor(
					Util.getResourceIdFromAttr(context, R.attr.standard_button_bg_color)));
			checkMark.setVisibility (View.GONE);
		}
		
		return row;
		
	}
	

}

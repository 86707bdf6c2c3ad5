/*
 * Lists the music players that Util.findMusicPlayers reports, for a selector list view, showing
 * each one's icon and name. A linked marker appears on a row when MusicPlayers.getMusicPlayer
 * returns a player for that row's package name.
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

public class MusicPlayerSelectorAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MusicPlayer> players;
    private SharedPreferences prefs;

    public MusicPlayerSelectorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The list is found once, here, and getCount, getItem and getView all read this same list,
        // so players found later appear only in a new adapter.
        players = Util.findMusicPlayers(context);
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup v;
        // A recycled row still holds the values of the row it showed before, so getView sets every
        // field each time.
        if (convertView == null) {
            v = (ViewGroup) inflater.inflate(R.layout.music_player_selector_item, null);
        } else {
            v =  (ViewGroup) convertView;
        }
        MusicPlayer player = players.get(position);

        ImageView appIcon = (ImageView) v.findViewById(R.id.music_selector_app_icon);
        appIcon.setImageDrawable(player.appIcon);

        TextView playerName = (TextView) v.findViewById(R.id.music_selector_app_name);
        playerName.setText(player.name);

        ImageView linkedIcon = (ImageView) v.findViewById(R.id.music_selector_linked_icon);
        // Both branches set the visibility, so a recycled row never keeps the marker from its
        // previous player.
        if (MusicPlayers.getMusicPlayer(player.packageName) != null) {
            linkedIcon.setVisibility(View.VISIBLE);
        } else {
            linkedIcon.setVisibility(View.GONE);
        }

        return v;
    }

}

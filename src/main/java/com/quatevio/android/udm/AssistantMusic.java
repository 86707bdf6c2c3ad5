/*
 * Lets the user choose a default music player from a grid backed by AssistantMusicAdapter and
 * decide whether it starts automatically, then goes on to AssistantBluetooth. Tapping a grid cell
 * saves that player's package name under default_music_player at once, while the auto-start
 * checkbox is saved only when Next is tapped. With no players found, the grid gets no adapter, the
 * auto-start row is hidden and Next stores an empty player name.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

public class AssistantMusic extends AssistantActivity {
	private CheckBox autoStartCheck;

	private static String logTag = "AssistantMusic";
	private GridView playerGrid;
	private AssistantMusicAdapter playerAdapter;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistant_music);
		
        setIcon(R.drawable.ic_music_note_white_24dp);	
        setTitle("  "+getString(R.string.media_player));
        // The bar goes to 60 percent here, between the Alexa and Bluetooth screens.
        setProgressBar(60);
        setInfoText(getString(R.string.music_info));
        
        playerAdapter = new AssistantMusicAdapter(this);
        // When this count is zero, playerGrid and autoStartCheck stay null; handleNextButton reads
        // autoStartCheck only in its non-empty branch, which keeps that safe from a null
        // dereference.
        if ( playerAdapter.getCount() == 0 ){
        	// We couldn't find any players.
        	TextView tv = (TextView) findViewById(R.id.assistant_music_instructions);
        	tv.setText(R.string.no_music_players);
        	findViewById(R.id.assistant_music_auto_start_wrapper).setVisibility(View.GONE);
        } else {
            playerGrid = (GridView) findViewById(R.id.assistant_music_gridview);
            playerGrid.setAdapter(playerAdapter);
            
            playerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			public void onItemClick(AdapterView<?> parent, View view, int position, 
    					long id) {
    				MusicPlayer player = (MusicPlayer) playerAdapter.getItem(position);
    				_prefs.edit().putString("default_music_player",player.packageName).apply();
    				// Redraws the visible cells after the preference changes.
    				playerGrid.invalidateViews();
    			}
            });
            
            autoStartCheck = (CheckBox) findViewById(R.id.assistant_music_auto_start_check);
            autoStartCheck.setChecked(_prefs.getBoolean("auto_start_default_player",false));
            // Tapping the label text toggles the checkbox as well.
            findViewById(R.id.assistant_music_auto_start_text).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					autoStartCheck.toggle();						
				}
            });
        }
	}

	/** Handles a Next button tap. What we do depends upon whether we found any
	 * music services to choose from.
	 */
	@Override
	protected void handleNextButton() {
		// The same count as in onCreate decides the branch, so it matches what the screen showed.
		if ( playerAdapter.getCount() == 0 ){
			// We found no music services.
			Log.d(logTag,"Setting default music player to empty string.");
	        _prefs.edit().putString("default_music_player","").apply();
	        
	        Util.recordMilestone(this, "Assistant - Music", null,null,null,null);
	        
		} else {
			// We found at least one music service. Be sure that there's a default
			// selected. If nothing explicitly selected by the user, just pick the
			// first option on the screen.
			String p = _prefs.getString("default_music_player", "");
			// A saved player, whether tapped just now or kept from earlier, is used as is,
			// together with the checkbox state.
			if ( Util.isValid(p) ){
				Log.v(logTag,"Setting default music player to: "+p);
				Util.recordMilestone(this, "Assistant - Music", p,null,null,null);
				_prefs.edit().putBoolean("auto_start_default_player", autoStartCheck.isChecked())
					.apply();
			} else {
				// With no saved player, the first grid entry becomes the default and auto-start is
				// stored as false, whatever the checkbox shows.
				MusicPlayer player = (MusicPlayer) playerAdapter.getItem(0);
				Log.d(logTag,"Setting default music player to first player: "+player.packageName);
				_prefs.edit().putString("default_music_player",player.packageName).apply();
				
				Util.recordMilestone(this, "Assistant - Music", player.packageName,null,null,null);
				_prefs.edit().putBoolean("auto_start_default_player",false).apply();
			}
		}
		
		Intent intent = new Intent(this,AssistantBluetooth.class);
		startActivity(intent);
	}
}

package com.quatevio.android.udm;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base class for the assistant screens. A subclass must call setContentView() before using the
 * helpers that look up views, and supplies the Next button action through handleNextButton().
 */
abstract public class AssistantActivity extends UdmActivity {

    public static String ASSISTANT_SHUTDOWN_ACTION =
    		"com.quatevio.android.udm.assistant_shutdown";
    private BroadcastReceiver shutdownReceiver;
    private ActionBar actionBar;
    private String infoText;
    
	@Override
	public void setContentView(int layoutResID){
	    /** This wrapper makes sure that all assistant screens start with the same
	     * assistant layout file.
	     */

	    super.setContentView(R.layout.assistant_wrapper);

	    // Place the content layout as a child of the wrapper.
	    LayoutInflater inflater = getLayoutInflater();
	    // Passing the container as root attaches the screen's own layout inside the shared
	    // wrapper, so every screen keeps the common background, progress bar and Next button.
	    inflater.inflate(layoutResID, (ViewGroup)findViewById(R.id.assistant_content));
	    
	    if ( !AddOns.showAds() ){
	    	// Remove the bottom margin on the assistant content
	    	LinearLayout wrapper = 
	    			(LinearLayout)findViewById(R.id.assistant_content_wrapper);
	    	// This cast assumes the wrapper's parent in assistant_wrapper is a RelativeLayout.
	    	RelativeLayout.LayoutParams params = 
	    			(RelativeLayout.LayoutParams)wrapper.getLayoutParams();
	    	params.bottomMargin = 0;
	    	wrapper.setLayoutParams(params);
	    }
	}	
    
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// getActionBar() can return null, so setTitle() and setIcon() check for it and do nothing
		// when there is no action bar.
		actionBar = getActionBar();
		if ( actionBar != null )
			actionBar.setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.puerto_rico_green)));
		// Window.setStatusBarColor() only exists from API 21.
		if ( Build.VERSION.SDK_INT >= 21 )
			getWindow().setStatusBarColor(getResources().getColor(R.color.gossamer_green));
		
		_finishIfSpeechRecNotRunning = false;
		
	    // We register a receiver so that we can automatically exit the assistant when
	    // a shutdown broadcast is received.
	    shutdownReceiver = new BroadcastReceiver(){
	        public void onReceive(Context c, Intent i){
	            // Every open assistant screen registers its own receiver, so one shutdown
	            // broadcast finishes all of them.
	            if ( i.getAction().equals(ASSISTANT_SHUTDOWN_ACTION) ){
	                finish();
	            }
	        }
	    };
	    IntentFilter iFilter = new IntentFilter(ASSISTANT_SHUTDOWN_ACTION);
	    // This registration is undone in onDestroy().
	    registerReceiver(shutdownReceiver, iFilter);	
	}

	public void onResume(){
		super.onResume();

		// Load the fullscreen background image.
        BitmapDrawable bg = loadLargeBitmap(R.drawable.main_background);
        // The background image and the Next listener are set again on every resume.
        ImageView bgHolder = (ImageView)findViewById(R.id.assistant_background);
        bgHolder.setImageDrawable(bg);	
        
        View nButton = findViewById(R.id.assistant_next_button);
        nButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                handleNextButton();
            }
        });	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.assistant, menu);
		return true;
	}		
	
	protected void onSpeechRecognizerConnected(){
		unlockScreenOrientation();
        Log.v(Log.className(this),"SpeechRecognizer is connected.");			
	}
	
	protected void onSpeechRecognizerError(String msg){
		Log.v(Log.className(this),"SpeechRecognizer error: "+msg);
	}
	
	/** Handles an info button tap in the action bar.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case R.id.menu_assistant_info:
	        	// With no valid info text, the tap still counts as handled but shows nothing.
	        	if ( Util.isValid(infoText) )
	        		Util.simpleDialog(this, null, infoText);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	} 	
	
	/** Sets the title of this screen in the action bar.
	 */
	protected void setTitle(String title){
		if ( actionBar != null )
			actionBar.setTitle(title);
	}
	
	protected void setIcon(int resource){
		if ( actionBar != null ){
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(resource);
		}
	}
	
	/** Sets the info text that's displayed in a pop-up dialog if the info button is
	 * tapped.
	 */
	protected void setInfoText(String text){
		infoText = text;
	}
	
	/** Sets the text of the button at the bottom of the screen.
	 */
	protected void setBottomButtonText(String text){
		TextView tv = (TextView)findViewById(R.id.assistant_next_button_text);
		// A trailing space is always added to the button text.
		tv.setText(text+" ");
	}
	
	/** Sets the length of the progress bar in this view. 
	 * @param percent The percent of the length, from 0 to 100.
	 */
	protected void setProgressBar(int percent) {
		ProgressBar progBar = (ProgressBar)findViewById(R.id.assistant_progress_bar);
		int totalLength = progBar.getMax();
		// Multiplying before dividing keeps integer division from truncating. With max 100 and
		// percent 40, this gives 40; dividing first would give 40 / 100 = 0.
		progBar.setProgress(totalLength * percent / 100);
	}
	
	/** Handles a tap on the assistant's Next button, which can have different actions
	 * depending upon which screen we're on.
	 */
	abstract protected void handleNextButton();

	public void onDestroy(){
		// The receiver is only unregistered if it was created.
		if ( shutdownReceiver != null )
			unregisterReceiver(shutdownReceiver);
		super.onDestroy();
	}
}

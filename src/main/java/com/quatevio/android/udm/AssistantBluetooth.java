/*
 * Lets the user pick one paired Bluetooth device and saves its address as both
 * startup_bluetooth_device and shutdown_bluetooth_device. onResume rebuilds a radio group from the
 * adapter's bonded devices on each return to the screen, pre-checking the row whose address
 * matches the saved startup device, and hides the list and the skip link when Bluetooth is off or
 * nothing is paired. Both the skip link and Next go on to AssistantTermsOfUse: skip clears both
 * preferences, while Next saves the checked row or clears them when none is checked.
 */
package com.quatevio.android.udm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Set;

public class AssistantBluetooth extends AssistantActivity {

	private static String logTag = "AssistantBluetooth";
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistant_bluetooth);

        setTitle("  "+getString(R.string.bluetooth));	
        setIcon(R.drawable.ic_bluetooth_white_24dp);	
        // The bar goes to 80 percent on this screen, after the 60 percent of the music screen.
        setProgressBar(80);
        setInfoText(getString(R.string.bluetooth_info));
        
	}
	
	public void onResume(){
		super.onResume();

		TextView infoText = (TextView) findViewById(R.id.assistant_bluetooth_info2);
        LayoutInflater inflater = getLayoutInflater();
        RadioGroup rGroup = (RadioGroup) findViewById(R.id.assistant_bluetooth_radio);
        
        // Get the list of Bluetooth devices that are paired.
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	// getDefaultAdapter returns null on devices without Bluetooth; that case and a
    	// switched-off adapter are shown the same as having no paired devices.
    	if ( adapter != null && adapter.isEnabled() ){
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if ( devices.size() == 0 ){
    	    	Log.v(logTag,"No bluetooth devices are paired.");
    	    	infoText.setText(R.string.no_bluetooth_devices);
    	    	rGroup.setVisibility(View.GONE);
    	    	rGroup.removeAllViews();
    	    	findViewById(R.id.assistant_bluetooth_skip).setVisibility(View.GONE);
    	    	// Returning early skips attaching the skip listener, which does no harm because
    	    	// the skip link has just been hidden.
    	    	return;
    	    } else {
    	    	infoText.setText(R.string.select_bluetooth_device);
    	    	rGroup.setVisibility(View.VISIBLE);
    	    	// Rows are removed before they are re-added, so returning to this screen does not
    	    	// list each device twice.
    	    	rGroup.removeAllViews();
    	    	findViewById(R.id.assistant_bluetooth_skip).setVisibility(View.VISIBLE);
    	    	for ( BluetoothDevice device : devices ){
    	    		// Bluetooth is enabled.
    	        	RadioButton button = (RadioButton) inflater.inflate(
    	        			R.layout.assistant_bluetooth_row, null);
    	            rGroup.addView(button);
    	            button.setText(device.getName());
    	            // The tag holds the device's address, which handleNextButton reads back and
    	            // saves.
    	            button.setTag(device.getAddress());
    	            // The empty default never equals a real address, so on a first run no row
    	            // starts out checked.
    	            if ( _prefs.getString("startup_bluetooth_device", "").equals(device.getAddress()) ){
    	            	button.setChecked(true);
    	            } else {
    	            	button.setChecked(false);
    	            }
    	    	}
    	    }
    	} else {
    		// Bluetooth is disabled.
	    	Log.v(logTag,"Bluetooth is disabled.");
	    	infoText.setText(R.string.no_bluetooth_devices);
	    	rGroup.setVisibility(View.GONE);
	    	rGroup.removeAllViews();
	    	findViewById(R.id.assistant_bluetooth_skip).setVisibility(View.GONE);
    	}
        
        // Set again on every resume, replacing the earlier listener.
        findViewById(R.id.assistant_bluetooth_skip).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	Log.i(logTag,"Bluetooth device selection was skipped.");
            	_prefs.edit().putString("startup_bluetooth_device","")
            		.putString("shutdown_bluetooth_device","").apply();
        		Intent intent = new Intent(AssistantBluetooth.this,AssistantTermsOfUse.class);
        		startActivity(intent);
        		Util.recordMilestone(AssistantBluetooth.this,"Assistant - Bluetooth","none",null,
        				null,null);            		
            }
        });
	}

	/** Handles the "Next" button, which can have different actions
	 * depending upon which screen we're on.
	 */
	protected void handleNextButton(){
		/** Write the Bluetooth MAC address of the chosen device to preferences.
		 */
		RadioGroup rGroup = (RadioGroup) findViewById(R.id.assistant_bluetooth_radio);
		String milestone = "none";
		// The group is empty whenever the list was hidden, since each hidden state also removed
		// its rows.
		if ( rGroup.getChildCount() > 0 ){
			boolean found  = false;
			for ( int i=0; i<rGroup.getChildCount(); i++ ){
				RadioButton button = (RadioButton) rGroup.getChildAt(i);
				// A RadioGroup lets only one button be checked, so the first checked row found is
				// the choice.
				if ( button.isChecked() ){
					Log.i(logTag,"Setting startup and shutdown Bluetooth device to: "+
								button.getText()+" / "+button.getTag());
					// The milestone records the device's name rather than its address; it stays
					// "none" when nothing is chosen.
					milestone = button.getText().toString();
					_prefs.edit().putString("startup_bluetooth_device", (String)button.getTag())
						.putString("shutdown_bluetooth_device", (String)button.getTag())
						.apply();
					found = true;
					break;
				}
			}
			if ( !found ){
				Log.i(logTag,"No bluetooth radio button was chosen.");
				_prefs.edit().putString("startup_bluetooth_device", "")
					.putString("shutdown_bluetooth_device", "")
					.apply();				
			}
		} else {
			Log.i(logTag,"No bluetooth devices were found.");
			_prefs.edit().putString("startup_bluetooth_device", "")
				.putString("shutdown_bluetooth_device", "")
				.apply();
		}
		
		Intent intent = new Intent(this,AssistantTermsOfUse.class);
		startActivity(intent);
		Util.recordMilestone(this,"Assistant - Bluetooth",milestone,null,null,null);
	}
}

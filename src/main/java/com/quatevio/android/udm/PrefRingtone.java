/*
 * Shows a ringtone setting with the chosen sound's title beside the preference, in the text view
 * found by R.id.pref_value. Both view callbacks read the stored URI string and show the Default
 * label when the result is the literal "Default". Otherwise they ask RingtoneManager for the
 * ringtone and show its title. onSaveRingtone calls notifyChanged so the row is rebound and the
 * new title appears.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** This class is similar to the RingtonePreference class, but also
 *  shows the title of the chosen ringtone next to the preference.
 */

public class PrefRingtone extends RingtonePreference {
	private TextView valueView;
	/**
	 * Each constructor sets this right after super, so the RingtoneManager calls have a context to
	 * resolve titles with.
	 */
	private Context context;
	
	public PrefRingtone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
	}

	public PrefRingtone(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
	}

	public PrefRingtone(Context context) {
        super(context);
        this.context = context;
	}
	
	protected View onCreateView(ViewGroup parent)
    {
        View view=super.onCreateView(parent);
        valueView = (TextView) view.findViewById(R.id.pref_value);
        
        // Default sound requires special handling
        String storedUriString = getSharedPreferences().getString(getKey(), "Default");
        // A missing key returns the fallback "Default", so a preference that was never set shows
        // the same label as an explicit Default value.
        if( !(storedUriString.equals("Default")) )
        {
        	Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(storedUriString));
        	// When r is null the text is left as it was.
        	if( (valueView != null) && (r != null) )
        		valueView.setText(r.getTitle(context));
        }
        else
        {
        	if( valueView != null )
        		valueView.setText(R.string.Default);
        }
        
        return view;
    }

    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        valueView = (TextView) view.findViewById(R.id.pref_value);
        
        if( valueView != null )
        {
        	// Limit the width of the value part so that there is enough room for the title and
            // summary space.
        	DisplayMetrics metrics = new DisplayMetrics();
        	((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	// The cap is 0.4 of the screen width. On a display 1080 pixels wide, the value text is
        	// limited to 432 pixels.
        	valueView.setMaxWidth(Long.valueOf(Math.round((double)metrics.widthPixels * 0.4)).intValue());
        	
        	// Unlike onCreateView, this reads through getPersistedString with "Default" as the
        	// fallback.
        	String storedUriString = getPersistedString("Default");
            if( !(storedUriString.equals("Default")) )
            {
            	Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(storedUriString));
            	if( r != null )
            		valueView.setText(r.getTitle(context));
            }
            else
            {
            	valueView.setText(R.string.Default);
            }
        }
        
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if( titleView != null )
        {
        	titleView.setSingleLine(false);
        	titleView.setMaxLines(2);
        	titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
    
    protected void onSaveRingtone(Uri r)
    {
    	super.onSaveRingtone(r);
    	notifyChanged();
    }
}

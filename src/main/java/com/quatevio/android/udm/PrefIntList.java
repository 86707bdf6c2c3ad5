package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** This class displays a preference with a list of text items.
 *  The value stored in the preference will be the index of the chosen item, though.
 */

public class PrefIntList extends ListPreference {
	TextView valueView;

    public PrefIntList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefIntList(Context context) {
        super(context);
    }
    
    protected View onCreateView(ViewGroup parent)
    {
        View view=super.onCreateView(parent);
        valueView = (TextView) view.findViewById(R.id.pref_value);
        if( valueView != null )
        {
        	valueView.setText(getEntry());
        }
        return view;
    }

    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);
        // Entry values are set to the entry texts, so findIndexOfValue in persistString can map
        // the chosen text back to its position in the list.
        this.setEntryValues(entries);
    }

    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        valueView = (TextView) view.findViewById(R.id.pref_value);
        if( valueView != null )
        {
        	valueView.setText(getEntry());
        	
        	// Limit the width of the value part so that there is enough room for the title and
            // summary space.
        	DisplayMetrics metrics = new DisplayMetrics();
        	((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	// The value text may use at most 40% of the screen width. For example, 1080 pixels
        	// gives 432. The context must be an Activity, or the cast throws.
        	valueView.setMaxWidth(Long.valueOf(Math.round((double)metrics.widthPixels * 0.4)).intValue());
        }
        
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if( titleView != null )
        {
        	titleView.setSingleLine(false);
        	titleView.setMaxLines(2);
        	titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if( positiveResult )
        {
        	// Refresh the view so that the new value shows up.
        	notifyChanged();
        }
    }
    
    protected boolean persistString(String value)
    {
    	// A null value writes nothing and reports failure.
    	if( value == null )
    		return false;
    	
    	// Store the index of the chosen value rather than the value itself.
    	return persistInt(findIndexOfValue(value));
    }
    
    protected String getPersistedString(String defaultReturnValue)
    {
    	String result;
    	
    	// The int is read only when the key already exists; otherwise the caller's default string
    	// is returned unchanged.
    	if( getSharedPreferences().contains(getKey()) )
    	{
    		int index = getPersistedInt(0);
    		// findIndexOfValue gives -1 for an unknown value, and that stored -1 is shown as the
    		// first entry.
    		if( index < 0 )
    			index = 0;
    		CharSequence[] entries = getEntries();
    		// The entry text is returned rather than the int, so ListPreference always deals in
    		// strings even though an index is stored.
    		result = entries[index].toString();
    	}
    	else
        	result = defaultReturnValue;
    	
    	return result;
    }
}

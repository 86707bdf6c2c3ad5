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
 *  The stored value will be the string corresponding to the item chosen,
 *  not the index of it.
 */

public class PrefList extends ListPreference {
	private TextView valueView;

    public PrefList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefList(Context context) {
        super(context);
    }
    
    protected View onCreateView(ViewGroup parent)
    {
        View view=super.onCreateView(parent);
        // The same lookup runs again in onBindView, because the view bound there may not be the
        // one created here.
        valueView = (TextView) view.findViewById(R.id.pref_value);
        if( valueView != null )
        {
        	valueView.setText(getEntry());
        }
        return view;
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
        	// The value text may use at most 40% of the screen width. For example, 720 pixels
        	// gives 288. The context must be an Activity, or the cast throws.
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
        // On cancel, nothing is stored, so no refresh is needed.
        if( positiveResult )
        {
        	// Refresh the view so that the new value shows up.
        	notifyChanged();
        }
    }
}

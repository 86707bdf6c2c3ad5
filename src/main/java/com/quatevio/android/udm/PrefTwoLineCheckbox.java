/*
 * Shows a checkbox preference whose title can wrap onto a second line instead of being cut to one.
 * The constructors only pass their arguments on.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

// A subclass of a CheckBoxPreference, where the title view gets two lines instead of one.

public class PrefTwoLineCheckbox extends CheckBoxPreference {

	public PrefTwoLineCheckbox(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PrefTwoLineCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrefTwoLineCheckbox(Context context) {
		super(context);
	}
	
	protected void onBindView(View view)
    {
        super.onBindView(view);
        
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if( titleView != null )
        {
        	// Single-line mode is turned off before setMaxLines so that the two-line limit is the
        	// one that stays. Text beyond two lines ends in an ellipsis.
        	titleView.setSingleLine(false);
        	titleView.setMaxLines(2);
        	titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

}

package com.quatevio.android.udm;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

// A simple subclass of Preference which will allow long values in the title.

public class PrefMultiLine extends Preference {

	public PrefMultiLine(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PrefMultiLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrefMultiLine(Context context) {
		super(context);
	}
	
	protected void onBindView(View view)
    {
        super.onBindView(view);
        
        // Allow for more lines in the title, rather than cutting them off with "...".
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if( titleView != null )
        {
        	titleView.setSingleLine(false);
        	// The title can wrap to as many as ten lines. Only text past the tenth line is cut off
        	// with an ellipsis.
        	titleView.setMaxLines(10);
        	titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}

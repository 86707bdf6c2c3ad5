package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//EditTextPreference that displays its current value next to the title.
public class PrefEditText extends EditTextPreference {
    TextView valueView;

    public PrefEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PrefEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PrefEditText(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The value is shown both here and in onBindView. Layouts without R.id.pref_value are
        // skipped.
        View view = super.onCreateView(parent);

        // Show the current value.
        valueView = (TextView)view.findViewById(R.id.pref_value);
        if (valueView != null) {
            valueView.setText(getText());
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Show the current value.
        valueView = (TextView)view.findViewById(R.id.pref_value);
        if (valueView != null) {
            valueView.setText(getText());
            // Limit the value to 40% of the screen width.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity)getContext()).
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            valueView.setMaxWidth(Long.valueOf(Math.round(
                    displaymetrics.widthPixels * 0.4)).intValue());
        }

        // Now, we'd like to get the title to wrap to two lines.
        TextView titleView=(TextView)view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            // Titles longer than two lines end with an ellipsis.
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the shown value unchanged.
        if (positiveResult) {
            // This should cause onBindView to be called again.
            notifyChanged();
        }
    }
}

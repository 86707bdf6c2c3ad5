package com.quatevio.android.udm;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//This class is just like PrefEditText, but for values of type "float" instead of "String".
public class PrefFloatEditText extends EditTextPreference {
    TextView valueView;

    public PrefFloatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PrefFloatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PrefFloatEditText(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // Show the current value.
        valueView = (TextView)view.findViewById(R.id.pref_value);
        if (valueView != null) {
            // getText() goes through the float conversion below, so this shows e.g. "1.0", not the
            // raw input.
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
            // Unlike PrefEditText, the value's width is not limited.
            valueView.setText(getText());
        }

        // Now, we'd like to get the title to wrap to two lines.
        TextView titleView=(TextView)view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // This should cause onBindView to be called again.
            notifyChanged();
        }
    }

    //These methods are used to convert float <-> String.
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The passed default is ignored. When nothing is stored the value reads as 1.0, so the
        // field shows "1.0".
        return String.valueOf(getPersistedFloat((float)1.0));
    }

    @Override
    protected boolean persistString(String value) {
        // Float.valueOf throws NumberFormatException on non-numeric text, including empty input.
        // For example, "2.5" is stored as 2.5f.
        try {
            return persistFloat(Float.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

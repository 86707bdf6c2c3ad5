package com.quatevio.android.udm;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//This class is just like PrefEditText, but for values of type "integer" instead of "String".
//It is very similar to PrefFloatEditText.
public class PrefIntEditText extends EditTextPreference {
    TextView valueView;

    public PrefIntEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PrefIntEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PrefIntEditText(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // Show the current value.
        valueView = (TextView)view.findViewById(R.id.pref_value);
        if (valueView != null) {
            // getText() goes through the int conversion below, so an unset value shows as "-1".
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

    //These methods are used to convert int <-> String.
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The passed default is ignored. -1 is returned when nothing is stored.
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, such
        // as "1.5" or empty input.
        try {
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

package com.quatevio.android.udm;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * This class is just like the AlertDialog.Builder class that comes with Android,
 * but applies UDM's styles and text sizes.  Use this class rather than the
 * Android version to standardize the way all dialogs look.
 * 
 */

public class UdmAlertDialogBuilder extends AlertDialog.Builder {
	private Context context;

	public UdmAlertDialogBuilder(Context context) {
		// The parent builder gets a themed wrapper. The raw context is kept for text appearances
		// and resources.
		super(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
		this.context = context;
	}
	
	@Override
	public AlertDialog show() {
		// Create the dialog:
		AlertDialog dialog;
		try {
			// Views can only be restyled after show(), because that is when they are created. A
			// finished activity makes this return null, so callers must allow for null.
			dialog = super.show();
		} catch (WindowManager.BadTokenException e) {
			/*
			 * This occurs if the activity that wants to display the dialog has
			 * finished.  In this case, we just ignore the error.
			 */
			return null;
		}
		
		// Set the font size on the message.
		TextView textField = (TextView) dialog.findViewById(android.R.id.message);
		if (textField != null) {
			textField.setTextAppearance(context, R.style.UdmTextAppearance_Large);
		}
		
		// Set the font size on the title:
		int id = context.getResources().getIdentifier("alertTitle", "id", "android");
		textField = (TextView) dialog.findViewById(id);
		if (textField != null) {
			textField.setTextAppearance(context, R.style.UdmTextAppearance_Large_Bold);
		} else {
			Log.w("UdmAlertDialogBuilder", "Dialog title not found. Can't set font size.");
		}
		
		// Set the button font size:
		Button button = (Button) dialog.findViewById(android.R.id.button1);
		if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.alert_dialog_text_size));
		}
		button = (Button) dialog.findViewById(android.R.id.button2);
		if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.alert_dialog_text_size));
		}
		button = (Button) dialog.findViewById(android.R.id.button3);
		if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.alert_dialog_text_size));
		}
		
		return dialog;
	}
}

/*
 * Shows a titleless two-button dialog on a transparent background, with an icon and a message, and
 * reports which button was tapped to the Activity that opened it. The constructor builds the whole
 * view, so nothing needs calling before show(); each button reports and then dismisses.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.callbacks.OnPopupSelection;

public class Alert extends Dialog{

	private String message;

	private OnPopupSelection listener;

	private Typeface typeface;

	private int icon;

	public Alert(Activity context, String message, int icon,String leftButtonString,String rightButtonString) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The Activity must implement OnPopupSelection, or this cast throws ClassCastException
		// when the dialog is built.
		listener = (OnPopupSelection) context;
		this.message = message;
		this.icon = icon;
		typeface = ReferenceWrapper.getInstance(context).getRegularFont();
		// Tapping outside does not close the dialog, but the back key still can, and then the
		// listener hears nothing.
		setCanceledOnTouchOutside(false);
		findViewsAndSetLayout(leftButtonString, rightButtonString);
		
	}

	private void findViewsAndSetLayout(String leftButtonString,String rightBUttonString) {

		ImageView img = (ImageView) findViewById(R.id.dialogImg);
		img.setBackgroundResource(icon);

		final TextView msgTxt = (TextView) findViewById(R.id.alertMessageTxt);
		final TextView okTxt = (TextView) findViewById(R.id.okTxt);
		final TextView cancleTxt = (TextView) findViewById(R.id.cancleTxt);

		msgTxt.setText(message);
		msgTxt.setTypeface(typeface);
		okTxt.setTypeface(typeface);
		cancleTxt.setTypeface(typeface);
		
		// A null label keeps the text that alert_layout sets for that button.
		if (leftButtonString!=null) {
			okTxt.setText(leftButtonString);
		}
		if (rightBUttonString!=null) {
			cancleTxt.setText(rightBUttonString);
		}

		okTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button reports 1 and the right button reports 0. Each passes its own
				// view and an empty string before dismissing.
				listener.onSelection(okTxt, 1, "");
				dismiss();
			}
		});

		cancleTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSelection(cancleTxt, 0, "");
				dismiss();
			}
		});
	}
}

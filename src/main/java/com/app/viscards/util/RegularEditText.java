/*
 * An EditText whose three constructors all apply the regular font from assets, so it takes that
 * font whether built in code or inflated from layout XML.
 */
package com.app.viscards.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegularEditText extends EditText {

	public RegularEditText(Context context) {
		super(context);
		// Each instance loads the typeface from assets anew rather than using the cached copy in
		// ReferenceWrapper.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "SEGOEUI.TTF"));
	}
	
	public RegularEditText(Context context,AttributeSet attrs){
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "SEGOEUI.TTF"));
	}

	public RegularEditText(Context context,AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "SEGOEUI.TTF"));
	}

}

/*
 * Plain EditText subclass that adds no behaviour of its own; its three constructors only forward
 * to the matching EditText constructors, so it can be built from code or inflated from an XML
 * layout, with or without a default style.
 */
package com.velvimex.userapp.lenzerheide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the showroom's titles, descriptions and comments.
 */
public class PanningEditText extends EditText {

	public PanningEditText(Context context) {
		super(context);
	}

	public PanningEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PanningEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

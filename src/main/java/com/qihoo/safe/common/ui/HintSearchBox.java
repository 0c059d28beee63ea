/*
 * Extends SearchBox so that setting the logo text also sets the same text as the hint of the child
 * EditText with id search in this view's hierarchy.
 */
package com.qihoo.safe.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.c.a.a.SearchBox;
import com.parallelspace.doubleaccount.clonemasterpro.R;

public class HintSearchBox extends SearchBox {
	
	public HintSearchBox(Context context) {
		super(context);
	}

	public HintSearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public HintSearchBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setLogoText(String text) {
		super.setLogoText(text);
		EditText et = this.findViewById(R.id.search);
		et.setHint(text);
	}	
}

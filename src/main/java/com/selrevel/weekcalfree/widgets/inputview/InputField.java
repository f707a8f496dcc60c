/*
 * Wraps an EditText that shows a value but cannot take focus, with a grey corner arrow on API 15
 * and above. The text, a date or time input type and a pixel text size come from the InputField
 * XML attributes. Callers reach the inner field through getEditText.
 */
package com.selrevel.weekcalfree.widgets.inputview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selrevel.weekcalfree.R;

public class InputField extends RelativeLayout {
	private EditText       _editText;
	/**
	 * Stored before _initialize runs, because _initialize reads the XML attributes from it; it
	 * stays null with the one-argument constructor.
	 */
	private AttributeSet   _attrs;
	private Resources      _res;
	
	
	public InputField(Context context) {
		super(context);
		
		_initialize(context);
	}
	
	
	public InputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		_attrs = attrs;
		
		_initialize(context);
	}
	
	
	public InputField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_attrs = attrs;
		
		_initialize(context);
	}
	
	
	private void _initialize(Context context) {
		_res = context.getResources();
		
		setClickable(true);
		
		_editText = new EditText(context);
		_editText.setClickable(true);
		// Not focusable, so the field cannot be typed into through the keyboard; the -1, -2 layout
		// below makes it fill the width and wrap its height.
		_editText.setFocusable(false);
		
		addView(_editText, new RelativeLayout.LayoutParams(-1, -2));
		
		if (Build.VERSION.SDK_INT >= 15) {
			ImageView img = new ImageView(context);
			img.setPadding(0, 0, 8, 8);
			img.setImageDrawable(_res.getDrawable(R.drawable.img_arrow_right_corner_gray));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			addView(img, lp);
		}
		
		TypedArray a = context.obtainStyledAttributes(_attrs, R.styleable.InputField);
		
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
				case R.styleable.InputField_text:
					_editText.setText(a.getString(attr));
					break;
				
				case R.styleable.InputField_type:
					String val = a.getString(attr);
					// Only "date" and "time" change the input type; any other value keeps the
					// EditText default.
					if (val.equals("date")) {
						_editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_CLASS_DATETIME);
					} else if (val.equals("time")) {
						_editText.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME | InputType.TYPE_CLASS_DATETIME);
					}
					
					break;
				
				case R.styleable.InputField_textSize:
					// getDimension returns pixels, hence COMPLEX_UNIT_PX; 12 is used only if the
					// value cannot be read as a dimension.
					_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(attr, 12));
					break;
			}
		}
		
		a.recycle();
		
	}
	
	
	public EditText getEditText() {
		return _editText;
	}
}

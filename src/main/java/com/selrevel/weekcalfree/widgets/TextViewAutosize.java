package com.selrevel.weekcalfree.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text that shrinks its text size until the text fits the width. It never grows past
 * the size it was given in XML.
 */
public class TextViewAutosize extends TextView {

	private static final float MIN_TEXT_SIZE = 8;

	private float _maxTextSize;

	public TextViewAutosize(Context context) {
		super(context);
		_maxTextSize = getTextSize();
	}

	public TextViewAutosize(Context context, AttributeSet attrs) {
		super(context, attrs);
		_maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		_fit(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) _fit(w);
	}

	private void _fit(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// The constructor's own setText comes before _maxTextSize is known, and an unlaid view has
		// no width yet: both wait for the next call.
		if (_maxTextSize <= 0 || available <= 0) return;

		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = _maxTextSize;
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size--;
			paint.setTextSize(size);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}

/*
 * Builds a clickable action-bar button as an inner horizontal row holding an icon and an
 * uppercased label, set up from XML attributes or by setters. Every constructor funnels into
 * _initialize, which reads _attrs, so the attribute set is stored first. isEnabled reports the
 * button's own _enabled flag, and setEnabled shows the state by dimming the icon and label to 35%
 * alpha. A touch listener tints the background dark gray on press and black on release.
 * setSelected switches the background between black and the selection color.
 */
package com.selrevel.weekcalfree.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Localization;

@SuppressLint("NewApi")
public class ActionbarButton extends LinearLayout{
	private TextView _textView;
	private ImageView _imageView;
	private Resources _res;
	private ActionbarButton _self;
	private boolean _enabled = true;
	private AttributeSet _attrs;

	public ActionbarButton(Context con){
		super(con);
		_initialize(con);
	}
	
	public ActionbarButton (Context con, AttributeSet attrs) {
		super(con, attrs);
		_attrs = attrs;
		_initialize(con);
	}
	
	public ActionbarButton (Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
		_attrs = attrs;
		_initialize(con);
	}
	
	private void _initialize(Context con){
		setClickable(true);
		_self = this;
	
		_res = con.getResources();
		LinearLayout ll = new LinearLayout(con);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		// Zero width with a weight lets the inner row take its width from the space left over
		// rather than from its content.
		addView(ll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
		
		_imageView = new ImageView(con);
		ll.addView(_imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		_textView = new TextView(con);
        _textView.setTextColor(_res.getColor(R.color.white));
		_textView.setTextSize(16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 0, 0, 0);
        ll.addView(_textView, lp);
		
		
		// Attributes exist only when the button is inflated from XML; the single-argument
		// constructor leaves _attrs null and skips this.
		if(_attrs != null){
			TypedArray ta = con.obtainStyledAttributes(_attrs, R.styleable.ActionbarButton);
			// getIndexCount covers only the attributes actually given, so the others keep their
			// defaults: enabled, no text and no icon.
			for (int i = 0; i < ta.getIndexCount(); i++) {
				int attr = ta.getIndex(i);
				// Indices into the ActionbarButton styleable: text, enabled, drawable
				switch(attr){
				case 0:
					setText(ta.getString(attr));
					break;
				case 1:
					setEnabled(ta.getBoolean(attr, true));
					break;
				case 2:
					Drawable d = ta.getDrawable(attr);
					setDrawable(d);
					break;
				}
			}
			// The TypedArray returns to the system pool here and must not be read afterwards.
			ta.recycle();
		}
		
		
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				// For pressed feedback, touch down sets dark gray only while enabled, and touch up
				// or cancel always restores black.
				switch(ev.getAction()){
				case MotionEvent.ACTION_DOWN:
					
					// This calls the overridden isEnabled, so the press tint follows _enabled.
					if(ActionbarButton.this.isEnabled()){
						_self.setBackgroundColor(_res.getColor(R.color.dark_gray));
					}
					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_self.setBackgroundColor(_res.getColor(R.color.black));
					break;
				}
				
				// Returning false leaves the event unconsumed, so normal click handling still runs
				// after the tint changes.
				return false;
			}
		});
	}

    @Override
    public void setSelected(boolean selected) {
        if (!selected) {
            _self.setBackgroundColor(_res.getColor(R.color.black));
        } else {
            _self.setBackgroundColor(_res.getColor(R.color.selection));
        }
    }
	
	public void setText (String str) {
		if(str != null && _textView != null){
			// Uppercasing with the app's locale applies that language's case rules; null text is
			// ignored and the old label stays.
			_textView.setText(str.toUpperCase(Localization.getLocale()));
		}
	}

	@SuppressWarnings("deprecation")
	public void setDrawable(Drawable d){
		// setBackground exists only from API 16, so older versions use the deprecated
		// setBackgroundDrawable with the same effect.
		if(Build.VERSION.SDK_INT >= 16){
			_imageView.setBackground(d);
		} else {
			_imageView.setBackgroundDrawable(d);
		}
	}
	
	@Override
	public void setEnabled(boolean e){ 
		_enabled = e;
		
        // Only the children are dimmed, and the button's own background keeps full opacity.
        float newAlpha = e ? 1.0f : 0.35f;
        // View.setAlpha exists from API 11; on older versions a zero-length AlphaAnimation with
        // fillAfter keeps the children at the new alpha.
        if(Build.VERSION.SDK_INT >= 11){
            _textView.setAlpha(newAlpha);
            _imageView.setAlpha(newAlpha);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(newAlpha, newAlpha);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            _imageView.startAnimation(alpha);
            _textView.startAnimation(alpha);
        }
	}
	
	@Override
	public boolean isEnabled(){
		return _enabled;
	}
}

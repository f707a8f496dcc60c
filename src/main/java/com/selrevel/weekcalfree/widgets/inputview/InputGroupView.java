/*
 * Builds a tappable form row: a grey header label over a black value text, an optional 64-pixel
 * icon column after a thin divider, a grey corner arrow and a one-pixel line at the bottom. XML
 * attributes set the texts, the icon, the arrow and whether the row is static. Because the touch
 * listener consumes every event, clicks skip the usual View click path. setOnClickListener stores
 * the listener, and the touch listener calls it on release while the row is clickable.
 */
package com.selrevel.weekcalfree.widgets.inputview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;

public class InputGroupView extends RelativeLayout {
	private TextView             _textView;
	private AttributeSet         _attrs;
	private Resources            _res;
	private ImageView            _imageCorner = null;
	private LinearLayout         _iconBlock;
	private OnClickListener      _listener;
	
	
	public InputGroupView(Context context) {
		super(context);
		
		_initialize(context);
	}
	
	
	public InputGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_attrs = attrs;
		
		_initialize(context);
	}
	
	
	public InputGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_attrs = attrs;
		
		_initialize(context);
	}
	
	
	@SuppressLint("NewApi")
	private void _initialize(Context context) {
		_res = context.getResources();
		
		setClickable(true);
		
		LinearLayout mainLinear = new LinearLayout(context);
		mainLinear.setOrientation(LinearLayout.VERTICAL);
		mainLinear.setPadding(0, 12, 0, 0);
		addView(mainLinear, new RelativeLayout.LayoutParams(-1, -2));
		
		LinearLayout horizontalLinear = new LinearLayout(context);
		horizontalLinear.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams relLp = new RelativeLayout.LayoutParams(-1, -2);
		horizontalLinear.setPadding(6, 0, 0, 0);
		mainLinear.addView(horizontalLinear, relLp);
		
		LinearLayout verticalLinear = new LinearLayout(context);
		verticalLinear.setOrientation(LinearLayout.VERTICAL);
		horizontalLinear.addView(verticalLinear, new LinearLayout.LayoutParams(-1, -2, 1));
		
		TextView headerView = new TextView(context);
		headerView.setTextColor(_res.getColor(R.color.light_gray));
		headerView.setText("Temp text");
		headerView.setClickable(false);
		headerView.setTextSize(18);
		LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-2, -2);
		verticalLinear.addView(headerView, headerLp);
		
		_textView = new TextView(context);
		_textView.setClickable(false);
		_textView.setPadding(0, 5, 0, 0);
		_textView.setTextColor(_res.getColor(R.color.black));
		_textView.setTextSize(18);
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(-1, -2);
		verticalLinear.addView(_textView, textLp);
		
		_iconBlock = new LinearLayout(context);
		_iconBlock.setOrientation(LinearLayout.HORIZONTAL);
		// Hidden until the icon attribute is present, so rows without an icon take up no space for
		// the icon column.
		_iconBlock.setVisibility(GONE);
		_iconBlock.setClickable(false);
		horizontalLinear.addView(_iconBlock, new LinearLayout.LayoutParams(64, -1));
		
		View iconLine = new View(context);
		iconLine.setBackgroundColor(_res.getColor(R.color.medium_light_gray));
		LinearLayout.LayoutParams iconLineLp = new LinearLayout.LayoutParams(1, 23);
		iconLineLp.gravity = Gravity.CENTER_VERTICAL;
		_iconBlock.addView(iconLine, iconLineLp);
		
		RelativeLayout cornerLayout = new RelativeLayout(context);
		cornerLayout.setGravity(Gravity.RIGHT);
		// The arrow sits in its own full-width row, right-aligned under the texts and above the
		// bottom line added at the end of _initialize.
		mainLinear.addView(cornerLayout, new RelativeLayout.LayoutParams(-1, -1));
		
		_imageCorner = new ImageView(context);
		_imageCorner.setImageDrawable(_res.getDrawable(R.drawable.img_arrow_right_corner_gray));
		cornerLayout.addView(_imageCorner, new RelativeLayout.LayoutParams(-2, -2));
		
		ImageView rightImage = new ImageView(context);
		rightImage.setScaleType(ImageView.ScaleType.CENTER);
		_iconBlock.addView(rightImage, new RelativeLayout.LayoutParams(-1, -1));
		
		TypedArray a = context.obtainStyledAttributes(_attrs, R.styleable.InputGroupView);
		
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
				case R.styleable.InputGroupView_text:
					// Goes through setText, so the value is set as plain text, not parsed as HTML.
					setText(a.getString(attr));
					break;
				
				case R.styleable.InputGroupView_staticLabel:
					// A staticLabel of true turns clicking off, which also makes
					// setOnClickListener drop any listener passed later.
					setClickable(!a.getBoolean(attr, true));
					break;
				
				case R.styleable.InputGroupView_textHint:
					headerView.setText(a.getString(attr));
					break;
				
				case R.styleable.InputGroupView_showArrow:
					setShowArray(a.getBoolean(attr, true));
					break;
				
				case R.styleable.InputGroupView_icon:
					_iconBlock.setVisibility(View.VISIBLE);
					rightImage.setImageDrawable(a.getDrawable(attr));
					break;
			}
		}
		
		a.recycle();
		
		// Highlight while pressed and report the click on release
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Non-clickable rows return false, so touches are not highlighted and pass on to
				// other handlers.
				if (!v.isClickable()) {
					return false;
				}
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(getResources().getColor(R.color.translucent_light_black));
						
						break;
					
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// ACTION_CANCEL only clears the highlight; only ACTION_UP reports the
						// click.
						if (event.getAction() == MotionEvent.ACTION_UP && _listener != null) {
							_listener.onClick(v);
						}
						
						v.setBackgroundColor(getResources().getColor(R.color.transparent));
						break;
				}
				
				// Consuming every event keeps the row receiving the move and up events of its
				// gesture.
				return true;
			}
		});
		
		View gap = new View(context);
		gap.setBackgroundColor(_res.getColor(R.color.medium_light_gray));
		// Added last so the one-pixel divider sits below the corner arrow row at the bottom of the
		// column.
		mainLinear.addView(gap, new LinearLayout.LayoutParams(-1, 1));
	}
	
	
	public void setOnClickListener(OnClickListener listener) {
		// The check runs at call time: a listener passed while the row is not clickable is dropped
		// and is not applied if the row becomes clickable later.
		if (isClickable()) {
			_listener = listener;
		}
	}
	
	
	public CharSequence getText() {
		return _textView.getText();
	}
	
	
	public void setShowArray(boolean show) {
		// INVISIBLE keeps the arrow's space, so hiding it does not shift the layout.
		_imageCorner.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	public void setText(CharSequence string) {
		setText(string, false);
	}
	
	
	@SuppressWarnings("deprecation")
	public void setText(CharSequence string, boolean fromHTML) {
		if (fromHTML) {
			// With fromHTML true the argument must be a String, since it is cast before parsing; a
			// Spanned or other CharSequence makes the cast fail.
			_textView.setText(Html.fromHtml((String) string));
		} else {
			_textView.setText(string);
		}
	}
}

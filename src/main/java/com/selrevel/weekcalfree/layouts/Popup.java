/*
 * A base popup window with a pointer arrow, placed next to a view, that reports taps and dismissal
 * to an EventPopupListener. The constructor inflates R.layout.popup. setText and setTextButton2
 * move or add buttons into its popupContent row, and one shared click listener tells the buttons
 * apart. show measures the content, centres it over the view and picks above or below using
 * arrowDirection and the screen size in Globals, then turns the arrow to match.
 */
package com.selrevel.weekcalfree.layouts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.helpers.Globals;
import com.telnetro.utils.DisplayUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class Popup extends PopupWindow
{
	public static int POPUP_ARROW_DIRECTION_UP = 0;
	public static int POPUP_ARROW_DIRECTION_DOWN = 1;

	public static int DEFAULT_HEIGHT = 63;
	
	private View.OnClickListener _clickListener;
	public static int MIN_Y = 100;
	protected Context _context;
	protected EventPopupListener _listener;
	protected Popup _self;
	protected View _attachedView;
	
	private View _divider = null;
	private boolean _placedButton = false;
	/**
	 * This is the preferred side; show may still switch it when the popup would leave the screen.
	 */
	public int arrowDirection = POPUP_ARROW_DIRECTION_DOWN;
	
	protected RelativeLayout _contentView;
	
	protected LinearLayout _contentLayout;
	
	private Button _button2 = null;
	public Popup(Context context)
	{
		super(context);
		
		_context = context;
		_self = this;
		
		setAnimationStyle(R.style.AnimationPopup);
		
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_contentView = (RelativeLayout)inflater.inflate(R.layout.popup, null);

		setContentView(_contentView);

		_contentLayout = (LinearLayout)_contentView.findViewById(R.id.popupContent);
		
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.img_blank));
		// The height is kept in pixels. show reads it through getHeight to decide placement, so
		// subclasses set their real height before showing.
		setHeight(DisplayUtils.dpToPx(DEFAULT_HEIGHT,context));
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Outside touches arrive because of setOutsideTouchable(true). dismiss() is
				// virtual, so EventPopup turns this into a delayed close.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					dismiss();
					return true;
				}
				
				return false;
			}
		});
		
		Button btn = (Button)_contentView.findViewById(R.id.eventPopup_button);
		
		_clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Buttons are told apart by identity: _button2 sends onPopupButton2Clicked and the
				// main button sends onPopupClicked.
				if (v.equals(_button2))
				{
					if (_listener != null)
						_listener.onPopupButton2Clicked(_self);
				}
				else
				{
					if (_listener != null)
						_listener.onPopupClicked(_self);
				}
			}
		};
		
		btn.setOnClickListener(_clickListener);
	}

	public void dismiss()
	{
		super.dismiss();
		
		if (_listener != null)
			_listener.onPopupDismissed(_self);
	}
	public void setOnEventPopupListener(EventPopupListener event)
	{
		_listener = event;
	}
	public void show(View view)
	{
		show(view,0);
	}
	
	public void setText(String text)
	{
		Button btn = (Button)_contentView.findViewById(R.id.eventPopup_button);
		btn.setText(text);
		
		// The button is moved into the content row only once; later calls only change its text.
		if (!_placedButton)
		{
			// Move the button from the layout into the content row
			((ViewGroup)btn.getParent()).removeView(btn);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			lp.leftMargin = 10;
			lp.rightMargin = 10;
			lp.bottomMargin = 10;
			_contentLayout.addView(btn,lp);
			
			_placedButton = true;
		}
		
		// setText hides an existing second button and its divider, so setTextButton2 must come
		// after it for both buttons to show.
		if (_button2 != null)
		{
			_button2.setVisibility(View.GONE);
			_divider.setVisibility(View.GONE);
		}
	}
	


	@SuppressLint("NewApi")
	public void setTextButton2(String text)
	{
		// The second button and a 1 px divider are made on the first call and added to the content
		// row once; a null text hides both.
		if (_button2 == null)
		{
			_button2 = new Button(_context);
			_button2.setOnClickListener(_clickListener);
			
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				_button2.setBackground(_contentView.getContext().getResources().getDrawable(R.drawable.selector_transparent_button));
			else
				_button2.setBackgroundDrawable(_contentView.getContext().getResources().getDrawable(R.drawable.selector_transparent_button));
			
			_divider = new View(_context);
            _divider.setBackgroundColor(_context.getResources().getColor(R.color.border));
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            
            lp.bottomMargin = 10;
            lp.topMargin = 10;
            
            _contentLayout.addView(_divider,lp);
            
            
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp2.setMargins(10,-4,10,14);
            
            _contentLayout.addView(_button2, lp2);
		}

		_button2.setVisibility(text == null ? View.GONE : View.VISIBLE);
		_divider.setVisibility(text == null ? View.GONE : View.VISIBLE);
		_button2.setText(text);
	}
	
	public View getAttachedView()
	{
		return _attachedView;
	}
	
	public void show(View view, int offset_dp)
	{
		_attachedView = view;
		
		int offset = DisplayUtils.dpToPx(offset_dp, _context);
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		ImageView arrowUp = (ImageView)_contentView.findViewById(R.id.eventPopup_arrow_up);
		ImageView arrowDown = (ImageView)_contentView.findViewById(R.id.eventPopup_arrow_down);
		
		_contentLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// The popup is centred over the view and kept on screen. Take a 1080 px screen, content
		// 400 px wide and a view at x 900 that is 100 wide: 900+50-200 = 750, and the minimum with
		// 1080-400 gives xPos 680.
		int xPos = Math.min(Globals.screenWidth - _contentLayout.getMeasuredWidth(), Math.max(0,location[0]+view.getWidth()/2 - _contentLayout.getMeasuredWidth()/2));
		int yPos = location[1] + 15;

		if (getClass() == EventPopup.class)
			xPos = 0;
				
		int direction = arrowDirection;
		
		Point size = new Point(Globals.screenWidth, Globals.screenHeight);
		
		// Start 15 px below the view's top; for a down arrow, move up by the height plus 30. With
		// height 200, view top 500 and a 1920 px screen: 515-230 = 285, which passes every check
		// below. If the bottom would pass 120 px above the screen bottom, the popup sits there. If
		// yPos is above offset, the popup goes below the view with an up arrow. If yPos is within
		// the height plus 58 of the bottom, it goes above the view. offset is the final floor.
		if (direction == POPUP_ARROW_DIRECTION_DOWN)
			yPos -= getHeight() + 30;
		
		if (getHeight() + yPos > size.y-120)
		{
			direction = POPUP_ARROW_DIRECTION_DOWN;
			yPos = (size.y - (getHeight() + 120));
		}	
		else if (yPos < offset)
		{
			direction = POPUP_ARROW_DIRECTION_UP;
			yPos = location[1] + 10 + view.getHeight();
		}
		
		if (yPos > size.y - (getHeight() + 58))
		{
			yPos = location[1] - (getHeight() + 10);
			
			direction = POPUP_ARROW_DIRECTION_DOWN;
		}

		if (yPos < offset)
			yPos = offset;
		
		ImageView arrow = null;

		if (direction == POPUP_ARROW_DIRECTION_DOWN)
		{
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.VISIBLE);
			arrow = arrowDown;
		}
		else
		{
			arrowUp.setVisibility(View.VISIBLE);
			arrowDown.setVisibility(View.GONE);
			arrow = arrowUp;
		}

		arrow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		// Point the arrow at the center of the attached view, clamped to the screen
		int x = location[0] - xPos + view.getWidth()/2-20;
		
		if (x > size.x -65)
			x = size.x -65;
		else if (x < 30)
			x = 30;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
		
		lp.leftMargin = x;
		
		arrow.setLayoutParams(lp);
		
		// Showing a popup that is already open moves it with update, and does not open a second
		// window.
		if (isShowing())
		{
			update(xPos,yPos,getWidth(),getHeight());
		}
		else
			showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);

		view.setOnKeyListener(new View.OnKeyListener() {

			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				Log.i("hub","onKey: "+event.toString());
				

	            // Releasing the back key on the attached view closes the popup and removes this
	            // listener; returning false lets the key carry on to other handlers.
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && isShowing())
	            {
	            	v.setOnKeyListener(null);
	            	dismiss();
	            }
				
				return false;
			}
        });
	}
	
	public void onDestroy()
	{
		_contentView = null;
		_self = null;
		_listener = null;
	}
}

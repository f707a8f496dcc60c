/*
 * A black horizontal bar with two equally weighted buttons, options and delete, split by a thin
 * gray line, which opens and closes by animating its own layout height. show(popup) binds the bar
 * to an event popup, and that popup's calendar event sets whether delete is enabled and what the
 * options list shows. show() and hide() store a target height in actualHeight, and the inner
 * animation copies it when it initializes. The options button toggles the ActionBarOptionsView,
 * and the delete button deletes the popup's event or, with no popup, hides the bar. When
 * Globals.Freemium is set, both buttons open a download overlay instead.
 */
package com.selrevel.weekcalfree.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.freemium.FreemiumDownloadOverlay;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.widgets.ActionbarButton;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;

@SuppressLint("NewApi")
public class ActionBar extends LinearLayout {
	
	/**
	 * Bar height in dp, converted to px for the buttons, the separator margin and the open target;
	 * ActionBarOptionsView also uses it to place its popup just above the bar.
	 */
	public static final int HEIGHT = 58;
	/**
	 * Always this view, so the inner animation can read and resize it.
	 */
	ActionBar bar;
	
	private ActionbarButton _rightButton;
	private ActionbarButton _leftButton;
	private ActionBarOptionsView _optionsView;
	
	/**
	 * Popup whose event the bar acts on; null after show() with no argument or after hide(), which
	 * makes delete hide the bar and getCalendarEvent return null.
	 */
	private EventPopup _popup;
	private boolean _visible = false;
		
	public ActionBar(Context context) {
		super(context);
		_initialize(context);
	}
	
	public ActionBar(Context context, AttributeSet attrs){
		super(context, attrs);
		_initialize(context);
	}
	
	public ActionBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		_initialize(context);		
	}
		
	private void _initialize(Context context) {
		setBackgroundColor(Color.BLACK);
		_optionsView = new ActionBarOptionsView(context);
				
		bar = this;
		
		setGravity(Gravity.TOP);
		
		setOrientation(LinearLayout.HORIZONTAL);
		_leftButton = new ActionbarButton(context);
		_leftButton.setDrawable(getResources().getDrawable(R.drawable.img_icon_options));		
		LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(HEIGHT, getContext()), 1);
		addView(_leftButton, leftLayoutParams);

		
		View line = new View(context);
		line.setBackgroundColor(getResources().getColor(R.color.gray));
		int lineHeight = DisplayUtils.dpToPx(28, getContext());
		LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(1, lineHeight);
		// Centers the 28 dp separator in the bar, e.g. at 2 px per dp the margin is (116 - 56) / 2
		// = 30 px.
		lineLayoutParams.topMargin = (DisplayUtils.dpToPx(HEIGHT, getContext()) - lineHeight) / 2;
		addView(line, lineLayoutParams);
		
		
		_rightButton = new ActionbarButton(context);
		_rightButton.setDrawable(getResources().getDrawable(R.drawable.img_icon_trash));
		LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(HEIGHT, getContext()), 1);
		addView(_rightButton, rightLayoutParams);
		// Labels and option buttons are set only after all child views exist.
		reload();
		_ensureEventListeners();
	}
	
	public void reload() {
		_leftButton.setText(this.getResources().getString(R.string.options));
		_rightButton.setText(this.getResources().getString(R.string.delete));
		getOptionsView().reloadButtons();
	}
	
	private void _ensureEventListeners() {
		// One listener serves both buttons: it darkens the pressed button only if enabled,
		// restores black on up or cancel, and tells the popup to cancel its dismissal on any
		// touch. It returns false, so the click listeners below still run.
		OnTouchListener ontouchListener = new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(((ActionbarButton) view).isEnabled()) {
							view.setBackgroundColor(getContext().getResources().getColor(R.color.dark_gray));
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						view.setBackgroundColor(getContext().getResources().getColor(R.color.black));
				}
				if(_popup != null) {
					_popup.cancelDismissal();
				}
				return false;				
			}
		};
		_leftButton.setOnTouchListener(ontouchListener);
		_rightButton.setOnTouchListener(ontouchListener);
		
		_leftButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(Globals.Freemium) {
			        new FreemiumDownloadOverlay(Globals.mainActivity);
				}
				else {
					if(((ActionbarButton) view).isEnabled()) {					
						// Toggle: when closing, reset() brings back the options icon and label;
						// when opening, the icon becomes a down arrow and the label is cleared.
						if(_optionsView.isShowing()) {
							reset();
							_optionsView.dismiss();
						}
						else {
							_leftButton.setDrawable(getContext().getResources().getDrawable(R.drawable.img_icon_down));
							_leftButton.setText("");
							_optionsView.show(view);
							Globals.trackPageView("actionmenu_view", false);
						}
					}	
				}
			}					
		});
		
		_rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(Globals.Freemium) {
			        new FreemiumDownloadOverlay(Globals.mainActivity);				}
				else {
					if(((ActionbarButton) view).isEnabled()) {
						// Without a bound popup there is no event to delete, so the bar just
						// closes.
						if(_popup == null) {
							hide();
						}
						else {
							_optionsView.dismiss();
							EventAction.deleteEvent(_popup.getCalendarEvent());
						}
					}
				}
			}
		});	
	}
	
	
	public void show(EventPopup popup) {
		// show() clears _popup, so the popup has to be assigned after it.
		show();
		_popup = popup;
		_rightButton.setEnabled(_popup.getCalendarEvent().isEditable());
		_optionsView.refreshFromCalendarEvent(_popup.getCalendarEvent());
	}
	
	public void reset() {
		_leftButton.setDrawable(getContext().getResources().getDrawable(R.drawable.img_icon_options));	
		_leftButton.setText(getContext().getResources().getString(R.string.options));
	}
	
	public void show() {
		reset();
		_visible = true;
		_popup = null;
		// Open target in px; the new animation reads it in initialize.
		actualHeight = DisplayUtils.dpToPx(HEIGHT, getContext());
		_ActionBarAnimation animation = new _ActionBarAnimation();
		animation.setDuration(160);
		startAnimation(animation);
	}
	
	/**
	 * initialHeight is the animation's end height, copied from actualHeight when each animation
	 * initializes.
	 */
	int initialHeight;
	int actualHeight;
	class _ActionBarAnimation extends Animation {
		
		int startHeight;
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {					
			// Height moves linearly from the starting height to the target, e.g. from 0 to a
			// 116 px target it is 58 px halfway.
			int newHeight = (int) (startHeight + (initialHeight - startHeight) * interpolatedTime);
			bar.getLayoutParams().height = newHeight;
			bar.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            initialHeight = actualHeight;
            // Starting from the current height lets a new animation take over smoothly from one
            // still running.
            startHeight = bar.getHeight();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
	    
	
	/**
	 * Dismisses the popup and options list, then collapses to 0 in 80 ms, half the 160 ms used to
	 * open.
	 */
	public void hide() {
		_visible = false;
		if(_popup != null) {
			_popup.dismiss();
		}
		_optionsView.dismiss();
		_popup = null;
		actualHeight = 0;
		_ActionBarAnimation animation = new _ActionBarAnimation();
		animation.setDuration(80);
		startAnimation(animation);
	}
	
	public boolean isVisible() {
		return _visible;
	}
	
	public ActionBarOptionsView getOptionsView() {
		return _optionsView;
	}
	
	public ESCalendarEvent getCalendarEvent() {
		if(_popup == null) { return null; }
		return _popup.getCalendarEvent();
	}
	
	public EventPopup getPopup() {
		return _popup;
	}	
}

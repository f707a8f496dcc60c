/*
 * A popup window holding a scrolling, vertical list of actions for the event selected in the
 * action bar. reloadButtons builds the list from the selected preference keys in a fixed order,
 * and refreshFromCalendarEvent paints the color swatch and hides the editing actions for read-only
 * events. A finger lifted on a button reaches buttonClicked, which matches the button's title to
 * an EventAction call on Globals.actionBar's current event and then closes the list. dismiss()
 * also resets the action bar's options button through Globals.actionBar, so that global has to be
 * set before the window closes.
 */
package com.selrevel.weekcalfree.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionBarOptionsView extends PopupWindow {
	
	/**
	 * Buttons that refreshFromCalendarEvent recolors or hides; they stay null when their menu key
	 * was never selected.
	 */
	private _OptionsButton _colorButton = null;
	private _OptionsButton _iconButton = null;
	private _OptionsButton _calendarButton;
	private _OptionsButton _cutButton;
	private _OptionsButton _editButton;
	private _OptionsButton _moveButton;
	private _OptionsButton _changeStartToNowButton;
	private _OptionsButton _changeEndToNowButton;
	
	private LinearLayout _linearLayout;
	private Context _context;
	private ScrollView _scrollView;	
	/**
	 * Every button currently in the list, in display order; cleared and refilled by reloadButtons.
	 */
	private ArrayList<_OptionsButton> _buttons;
	
	public ActionBarOptionsView(Context context) {
		super(context);
		_scrollView = new ScrollView(context);
		_scrollView.setBackgroundColor(Color.BLACK);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_scrollView.setLayoutParams(params);
		_linearLayout = new LinearLayout(context);
		_linearLayout.setOrientation(LinearLayout.VERTICAL);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_scrollView.addView(_linearLayout);
						
		// The window shows the scroll view, which wraps the vertical list of dividers and buttons.
		setContentView(_scrollView);	
		_context = context;		
		reloadButtons();
	}

	
	/**
	 * Rebuilds the list: it removes every view, then adds one button, with a divider above it, for
	 * each selected key. The order comes from this code, not from the preference array, and a key
	 * listed twice still adds only one button. If no key is selected, the list stays empty.
	 */
	public void reloadButtons() {
		if(_buttons == null) {
			_buttons = new ArrayList<_OptionsButton>();
		}
		_linearLayout.removeAllViews();
		_buttons.clear();
		
			
		ArrayList<String> selectedActionMenus = new ArrayList<String>(Arrays.asList(PreferenceHelper.getSelectedActionMenuItems()));
		
		if(selectedActionMenus.contains("settings:general:actionmenu:copy")) {
			_addButton(_context.getResources().getString(R.string.settings_action_copy), R.drawable.img_icon_copy);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:cut")) {
			_cutButton = _addButton(_context.getResources().getString(R.string.settings_action_cut), R.drawable.img_icon_cut);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:edit")) {
			_editButton = _addButton(_context.getResources().getString(R.string.settings_action_edit), R.drawable.img_icon_edit);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:move")) {
			_moveButton = _addButton(_context.getResources().getString(R.string.settings_action_move), R.drawable.img_icon_move);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:duplicate")) {
			_addButton(_context.getResources().getString(R.string.settings_action_duplicate), R.drawable.img_icon_duplicate);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:duplicate_edit")) {
			_addButton(_context.getResources().getString(R.string.settings_action_duplicate_edit), R.drawable.img_icon_duplicate);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:duplicate_move")) {
			_addButton(_context.getResources().getString(R.string.settings_action_duplicate_move), R.drawable.img_icon_duplicate);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:change_color")) {
			// No icon resource, since refreshFromCalendarEvent draws the event-color swatch as
			// this button's icon.
			_colorButton = _addButton(_context.getResources().getString(R.string.settings_action_change_color));
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:change_calendar")) {
			_calendarButton = _addButton(_context.getResources().getString(R.string.settings_action_change_calendar), R.drawable.img_icon_calendarchange);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:change_icon")) {
			_iconButton = _addButton(_context.getResources().getString(R.string.settings_action_change_icon), R.drawable.img_icon_icon);
		}	
		if(selectedActionMenus.contains("settings:general:actionmenu:change_start_to_now")) {
			_changeStartToNowButton = _addButton(_context.getResources().getString(R.string.settings_action_set_start_time_to_now), R.drawable.img_icon_changestarttime);
		}	
		if(selectedActionMenus.contains("settings:general:actionmenu:change_end_to_now")) {
			_changeEndToNowButton = _addButton(_context.getResources().getString(R.string.settings_action_set_end_time_to_now), R.drawable.img_icon_changeendtime);
		}
		
		if(selectedActionMenus.contains("settings:general:actionmenu:share")) {
			_addButton(_context.getResources().getString(R.string.settings_action_share), R.drawable.img_icon_share);
		}	
		if(selectedActionMenus.contains("settings:general:actionmenu:message")) {
			_addButton(_context.getResources().getString(R.string.settings_action_message), R.drawable.img_icon_messages);
		}
		if(selectedActionMenus.contains("settings:general:actionmenu:uploadevent")) {
			_addButton(_context.getResources().getString(R.string.settings_action_upload), R.drawable.img_icon_upload);
		}
	}
		
	public void refreshFromCalendarEvent(ESCalendarEvent event) {
		// 40×40 swatch: a white square from 8 to 32 and then the event color from 10 to 30, which
		// leaves a 2 px white border that fits the 40×40 icon bounds.
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);			
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(8, 8, 32, 32, paint);
		paint.setColor(ColorFactory.getColorForEvent(event, true));
		canvas.drawRect(10, 10, 30, 30, paint);

		if(_colorButton != null) {
			BitmapDrawable bmpd = new BitmapDrawable(getContentView().getResources(), bmp);
			_colorButton.setIconDrawable(bmpd);
		}
		// 0 is View.VISIBLE.
		int visibility = 0;
		if(!event.isEditable()) {
			visibility = View.GONE;
		}
		// Only the actions that change the event are hidden for read-only events; copy, duplicate,
		// share, message and upload stay visible.
		for(_OptionsButton btn : new _OptionsButton[] {_editButton, _cutButton, _moveButton,
				_calendarButton, _changeEndToNowButton, _changeStartToNowButton, _iconButton, _colorButton }) {
			if(btn != null) {
				btn.setVisibility(visibility);
			}
		}
	}
	
	private _OptionsButton _addButton(String title, int iconResource) {
		_OptionsButton btn = new _OptionsButton(_context);
		btn.optionsView = this;
		btn.setTitle(title);
		// -1 means no icon, as used by the title-only overload.
		if(iconResource > -1) {
			btn.setIconResource(iconResource);
		}
	
		// Each button gets a 1 px divider above it with 6 dp side margins, so the first button
		// also has one.
		View divider = new View(_context);
		divider.setBackgroundColor(_context.getResources().getColor(R.color.dark_border));
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		layout.leftMargin = DisplayUtils.dpToPx(6, _context);
		layout.rightMargin = layout.leftMargin;
		_linearLayout.addView(divider, layout);
		_linearLayout.addView(btn);
		_buttons.add(btn);
		return btn;
	}
	
	private _OptionsButton _addButton(String title) {
		return _addButton(title, -1);
	}
	
	/**
	 * Picks the action by comparing the stored title with the localized resource strings, so
	 * titles must be set from those same strings. A title that matches nothing runs no action but
	 * still closes the list. Move and the color, icon and calendar changes keep the event popup
	 * open; the other actions close it.
	 */
	public void buttonClicked(_OptionsButton btn) {
		boolean dismissActionBar = true;
		if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_duplicate))) {
			EventAction.duplicateEvent(Globals.actionBar.getCalendarEvent());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_duplicate_edit))) {
			ESCalendarEvent event = EventAction.duplicateEvent(Globals.actionBar.getCalendarEvent());
			EventAction.editEvent(event);			
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_duplicate_move))) {		
			ESCalendarEvent event = EventAction.duplicateEvent(Globals.actionBar.getCalendarEvent());
			EventAction.moveEvent(event);			
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_copy))) {
			EventAction.copyEvent(Globals.actionBar.getCalendarEvent());
			//make view fade out and in for a visual indication
			DisplayUtils.blinkView(Globals.actionBar.getPopup().getAttachedView(), 90, 3, 0.2f);
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_cut))) {
			EventAction.cutEvent(Globals.actionBar.getCalendarEvent());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_edit))) {
			EventAction.editEvent(Globals.actionBar.getCalendarEvent());
		}			
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_move))) {
			EventAction.moveEvent(Globals.actionBar.getCalendarEvent());
			dismissActionBar = false;
		}	
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_change_color))) {
			EventAction.changeColor(Globals.actionBar.getCalendarEvent(), null);
			dismissActionBar = false;
		}	
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_change_icon))) {
			EventAction.changeIcon(Globals.actionBar.getCalendarEvent());
			dismissActionBar = false;
		}	
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_change_calendar))) {
			EventAction.changeCalendar(Globals.actionBar.getCalendarEvent());
			dismissActionBar = false;
		}		
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_set_start_time_to_now))) {
			EventAction.changeStartDateEvent(Globals.actionBar.getCalendarEvent(), DateFactory.getCalendarInstance());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_set_end_time_to_now))) {
			EventAction.changeEndDateEvent(Globals.actionBar.getCalendarEvent(), DateFactory.getCalendarInstance());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_share))) {
			EventAction.shareEvent(Globals.actionBar.getCalendarEvent());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_message))) {
			EventAction.messageEvent(Globals.actionBar.getCalendarEvent());
		}
		else if(btn.getTitle().equals(_context.getResources().getString(R.string.settings_action_upload))) {
			EventAction.uploadEvent(Globals.actionBar.getCalendarEvent());
		}
		
		// The popup may already be null, in which case only the list is dismissed.
		if(dismissActionBar && Globals.actionBar.getPopup() != null) {
			Globals.actionBar.getPopup().dismiss();
		}
		
		dismiss();
	}
	
	public void show(View parent) {
		_scrollView.scrollTo(0, 0);		
		
		setAnimationStyle(R.style.AnimationOptions);
		// 80% of screen width by 50% of height, e.g. 864×960 px on a 1080×1920 screen.
		setWidth((int) (0.8 * Globals.screenWidth));
		setHeight((int) (0.5 * Globals.screenHeight));
		// Gravity.BOTTOM + 3 equals BOTTOM|LEFT, because LEFT is 3. The window sits 5 px from the
		// left and HEIGHT + 1 dp above the bottom, just over the bar.
		showAtLocation(parent, Gravity.BOTTOM + 3, 5, DisplayUtils.dpToPx(ActionBar.HEIGHT + 1, parent.getContext()));
	}
	
	
	
	/**
	 * Every close, including the one at the end of buttonClicked, also restores the action bar's
	 * options icon and label.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		Globals.actionBar.reset();
	}
	
	@SuppressLint({ "NewApi", "DrawAllocation" })
	class _OptionsButton extends Button {

		private String _title;		
		public ActionBarOptionsView optionsView;
		
		// Lets the anonymous touch listener refer to this button.
		private _OptionsButton _self = this;
		
		public _OptionsButton(Context context) {
			super(context);
			this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.setPadding(20, 18, 18, 18);
			this.setTextSize(16);
			this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setTextColor(Color.WHITE);
			
			// Fires the action from ACTION_UP in the touch listener rather than through a click
			// listener, so a finger lifted anywhere after touching this button triggers it; CANCEL
			// only clears the highlight. It returns false, so default button handling still runs.
			OnTouchListener ontouchListener = new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if(isEnabled()) {
								_self.setBackgroundColor(getResources().getColor(R.color.dark_gray));
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							_self.setBackgroundColor(Color.TRANSPARENT);				
							if(event.getAction() == MotionEvent.ACTION_UP) {
								optionsView.buttonClicked(_self);
							}
					}					
					return false;
				}
			};
			setOnTouchListener(ontouchListener);
		}
		
		// The plain title is kept for matching in buttonClicked, while the displayed text gets two
		// leading spaces as a gap after the icon.
		public void setTitle(CharSequence text) {
			_title = text.toString();
			this.setText("  " + text.toString());	
		}
		
		public String getTitle() {
			return _title;
		}
		
		public void setIconResource(int resource) {
			setIconDrawable(this.getContext().getResources().getDrawable(resource));
		}
		
		public void setIconDrawable(Drawable drawable) {
			// setCompoundDrawables uses the drawable's own bounds, so they must be set here to
			// give every icon 40×40 px.
			drawable.setBounds(0, 0, 40, 40);
			this.setCompoundDrawables(drawable, null, null, null);
		}
	}
}

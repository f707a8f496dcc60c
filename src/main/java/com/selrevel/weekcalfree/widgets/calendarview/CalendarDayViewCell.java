/*
 * Shows one calendar cell as centered text, one grid row tall. The adapter creates the cell,
 * passes it the owning CalendarView, then calls setCalendarModel each time the cell is bound. Type
 * 3 cells ask that CalendarView for today and selection, so setCalendarView must come first.
 */
package com.selrevel.weekcalfree.widgets.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.CalendarCellViewInterface;
import com.selrevel.weekcalfree.models.CalendarCellModel;

/**
 * Cell view holding a calendar cell value
 */

public class CalendarDayViewCell extends RelativeLayout implements CalendarCellViewInterface {

	/* private vars */
	private TextView _txt;
	private CalendarView _calendarView;
	private CalendarCellModel _model;

	/* public functions */
	public CalendarDayViewCell(Context context, int rowHeight) {

		super(context);

		// Fills the column width and is exactly rowHeight pixels tall, the height the adapter
		// passes in.
		this.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				rowHeight));

		_txt = new TextView(context);
		_txt.setPadding(2, 0, 2, 0);
		this.setGravity(android.view.Gravity.CENTER);
		_txt.setGravity(android.view.Gravity.CENTER_HORIZONTAL
				| android.view.Gravity.CENTER_VERTICAL);
		// adjust textsize for smaller screens
		int s = Globals.screenWidth < 320 ? 9 : 11;
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the 9 or 11 scales with the user's font size
		// setting.
		_txt.setTextSize(2, s);
		this.addView(_txt, new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	public void setCalendarModel(CalendarCellModel model) {

		// save entire model for later use
		_model = model;

		// since this is a recyclable view reset the background
		Context context = getContext();
		this.setBackgroundColor(Color.TRANSPARENT);

		// Only type 3 values reach the parseInt calls behind isToday and isSelected. Today is
		// tested first, so a cell that is both today and selected gets the today color with white
		// text.
		if (model.type != 3) {
			getTextView().setTextColor(context.getResources().getColor(R.color.dayview_header_light_text));
		} else if (_calendarView.isToday(model)) {
			this.setBackgroundColor(context.getResources().getColor(R.color.today));
			getTextView().setTextColor(Color.WHITE);
		} else if (_calendarView.isSelected(model)) {
			// Only the background changes here, so the text keeps whatever color it already had.
			setBackgroundResource(R.drawable.calendarview_selected);
		} else {
			getTextView().setTextColor(context.getResources().getColor(R.color.header_text));
		}

		// set cell text
		getTextView().setText(model.value);

	}

	public TextView getTextView() {
		return _txt;
	}

	public void setCalendarView(CalendarView calendarView) {
		this._calendarView = calendarView;
	}

	public CalendarCellModel getCalendarModel() {
		return _model;
	}

}

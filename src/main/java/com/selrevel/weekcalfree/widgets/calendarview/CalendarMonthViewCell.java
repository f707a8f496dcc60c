/*
 * Draws one month-grid cell with its text pinned to the bottom-right corner and a background
 * chosen by cell type. Header types get small text and padding. Previous- and next-month cells get
 * a filled border. Days of the shown month get a border that can be replaced by today or selected
 * drawables. The day branch asks the CalendarView given by setCalendarView, so that must be set
 * before setCalendarModel.
 */
package com.selrevel.weekcalfree.widgets.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.interfaces.CalendarCellViewInterface;
import com.selrevel.weekcalfree.models.CalendarCellModel;

/**
 * Cell view holding a calendar cell value
 */

@SuppressLint("ViewConstructor")
public class CalendarMonthViewCell extends RelativeLayout implements CalendarCellViewInterface {

	/* private vars */
	private int _rowHeight;
	private TextView _txt;
	private RelativeLayout _cell;
	private CalendarView _calendarView;
	private CalendarCellModel _model;

	/**
	 * rowHeight is in pixels and is kept so setCalendarModel can offset header text by half a row.
	 */
	public CalendarMonthViewCell(Context context, int rowHeight) {

		super(context);

		_rowHeight = rowHeight;
		this.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight));
		this.setPadding(4, 4, 2, 2);

		_txt = new TextView(context);
		_txt.setId(100);
		_txt.setTextColor(getResources().getColor(R.color.dayview_header_light_text));
		// This overload takes scaled pixels; header types shrink it to 10 in setCalendarModel.
		_txt.setTextSize(18);

		RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		txtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.addView(_txt, txtParams);

	}

	public void setCalendarModel(CalendarCellModel model) {

		this._model = model;

		// Header cells never get a background here, and the other types never get their padding
		// reset. A reused view can therefore keep settings from its previous model.
		if (model.type == CalendarCellModel.TYPE_DAYNAME || model.type == CalendarCellModel.TYPE_WEEKNR || model.type == CalendarCellModel.TYPE_EMPTY) {

			_txt.setTextSize(10);
			_txt.setTextColor(getResources().getColor(R.color.header_text));

			if (model.type == CalendarCellModel.TYPE_DAYNAME) {

				this.setGravity(android.view.Gravity.CENTER);
				// With the text anchored to the bottom, a top padding of half the row (for example
				// 50 of 100 pixels) lowers the day-name letter.
				this.setPadding(0, _rowHeight / 2, 0, 0);

			} else if (model.type == CalendarCellModel.TYPE_WEEKNR) {

				// Week numbers move up by half the row and 5 pixels in from the right.
				this.setPadding(0, 0, 5, _rowHeight / 2);

			}

		} else if (model.type == CalendarCellModel.TYPE_PREVIOUS_MONTH || model.type == CalendarCellModel.TYPE_NEXT_MONTH) {

			this.setBackgroundResource(R.drawable.monthview_filled_border);

		} else {

			this.setBackgroundResource(R.drawable.monthview_border);

			// The checks run in order, so the selected drawable replaces the today drawable when a
			// day is both.
			if (_calendarView.isToday(model)) {
				this.setBackgroundResource(R.drawable.calendarview_month_today);
			}

			if (_calendarView.isSelected(model)) {
				this.setBackgroundResource(R.drawable.calendarview_month_selected);
			}

		}

		_txt.setText(model.value);

	}

	public TextView getTextView() {
		return _txt;
	}

	public RelativeLayout getCell() {
		return _cell;
	}

	public void setCalendarView(CalendarView calendarView) {
		this._calendarView = calendarView;
	}

	public CalendarCellModel getCalendarModel() {
		return _model;
	}

}

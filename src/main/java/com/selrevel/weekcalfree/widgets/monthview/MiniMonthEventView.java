package com.selrevel.weekcalfree.widgets.monthview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;

/**
 * The bar of an all-day or multi-day event in the mini month: one line of title on the event's
 * colour. A tap on it opens the event's popup through its MiniMonthView.
 */
public class MiniMonthEventView extends TextView {

	public MiniMonthView minimonthview;
	private ESCalendarEvent _event;

	public MiniMonthEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
	}

	/**
	 * Shows the title like the timed rows beside it: the emoji as an image before the text, and
	 * white text on a dark colour.
	 */
	public void setCalendarEvent(ESCalendarEvent event) {
		_event = event;
		int color = ColorFactory.getColorForEvent(event);
		setBackgroundColor(color);
		setTextColor(DisplayUtils.getMonochroomColor(color) <= 160 ? Color.WHITE : Color.BLACK);

		String title = event.title;
		Drawable emojiDrawable = null;
		String foundEmoji = Emojis.getEmojiFromEvent(event);
		if (foundEmoji != null) {
			emojiDrawable = Emojis.getEmojiDrawable(foundEmoji);
			if (emojiDrawable != null) emojiDrawable.setBounds(DisplayUtils.dpToPx(1, getContext()), 0, DisplayUtils.dpToPx(13, getContext()), DisplayUtils.dpToPx(13, getContext()));
			title = Emojis.getEventTitleWithoutEmoji(event, foundEmoji);
		}
		setCompoundDrawables(emojiDrawable, null, null, null);
		setText(title);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Nothing else listens to the bars; every action is taken so that ACTION_UP arrives here.
		if (minimonthview != null && _event != null && _event.calendar != null)
			minimonthview.onTouchEvent(this, motionEvent, _event);
		return true;
	}

	public void onDestroyView() {
		minimonthview = null;
		_event = null;
		setCompoundDrawables(null, null, null, null);
	}
}

/*
 * Shows a preference row with a square swatch of a chosen colour in the row's widget frame. A
 * colour can be set before or after the row view exists. setColor stores the value, and once
 * onBindView has supplied a view it builds the swatch. onBindView then re-applies any stored
 * colour to each new row view. Sizes come from the screen density, which is read once at
 * construction.
 */
package com.selrevel.weekcalfree.widgets.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnetro.providers.calendars.ESCalendarEvent;

import net.margaritov.preference.colorpicker.AlphaPatternDrawable;

public class ColorPreference extends Preference {
	private int _color;
	private ImageView _imageView;
	/**
	 * Stays 0 until _init runs, so every constructor must call _init before any swatch is built.
	 */
	private double _density = 0;
	private View _view;

	public ColorPreference(Context context) {
		super(context);
		// NO_COLOR marks "no colour set": setColor and onBindView draw nothing while it holds, so
		// a real colour with this int value would never show.
		_color = ESCalendarEvent.NO_COLOR;
		_init();
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		_color = ESCalendarEvent.NO_COLOR;
		_init();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_color = ESCalendarEvent.NO_COLOR;
		_init();
	}

	private void _init() {
		// Scales the dp-style sizes used below: 8 for right padding, 5 for the pattern tile and 31
		// for the bitmap side; at density 2 the swatch is 62×62 pixels.
		_density = getContext().getResources().getDisplayMetrics().density;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		_view = view;
		// The row view can be a fresh object on each bind, so a colour stored earlier is drawn
		// again here.
		if (_color != ESCalendarEvent.NO_COLOR) setColor(_color);
	}

	public void setColor(int color) {
		_color = color;
		// With no view yet, the colour is only stored and onBindView draws it later.
		if (_color != ESCalendarEvent.NO_COLOR && _view != null) {
			LinearLayout widgetFrameView = ((LinearLayout) _view.findViewById(android.R.id.widget_frame));
			if (widgetFrameView != null) {
				widgetFrameView.setOrientation(LinearLayout.HORIZONTAL);
				widgetFrameView.setVisibility(View.VISIBLE);
				widgetFrameView.setPadding(widgetFrameView.getPaddingLeft(),
						widgetFrameView.getPaddingTop(),
						(int) (8 * _density),
						widgetFrameView.getPaddingBottom());

				// The previous swatch is detached first, so repeated calls replace it rather than
				// stacking images in the frame.
				if (_imageView != null) {
					ViewGroup parent = (ViewGroup)_imageView.getParent(); 
					if (parent != null)
						parent.removeView(_imageView);
				}
				_imageView = new ImageView(getContext());
				widgetFrameView.addView(_imageView, 0);

				// A margin of 15 raw pixels is added only when the frame already holds other
				// children, which keeps the swatch apart from them.
				if (widgetFrameView.getChildCount() > 1) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (_imageView
							.getLayoutParams());
					lp.rightMargin = 15;
					_imageView.setLayoutParams(lp);
				}
										
				widgetFrameView.setMinimumWidth(0);
				// The checkered background shows through a translucent colour, so alpha is visible
				// in the preview.
				_imageView
				.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * _density)));

				_imageView.setImageBitmap(_getPreviewBitmap(color));
			}
		}
	}

	private Bitmap _getPreviewBitmap(int color) {
		int d = (int) (_density * 31);
		Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);

		int w = bm.getWidth();
		int h = bm.getHeight();
		int c = 0;
		// Walks only the triangle j ≥ i and mirrors each pixel to (j, i), which fills the square
		// bitmap. The outer two pixels on every side are grey; at density 1 (31 px) columns and
		// rows 0, 1, 29 and 30 form the frame.
		for (int i = 0; i < w; i++) {
			for (int j = i; j < h; j++) {
				c = (i <= 1 || j <= 1 || i >= w - 2 || j >= h - 2) ? Color.GRAY
						: color;
				bm.setPixel(i, j, c);
				if (i != j) {
					bm.setPixel(j, i, c);
				}
			}
		}

		return bm;
	}
}

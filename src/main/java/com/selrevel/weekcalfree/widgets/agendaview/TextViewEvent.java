/*
 * A TextView that draws extra marks on top of its normal text. When shouldDrawBox is set, it
 * paints a small square filled with color. It then draws emojiDrawable as a 13dp square after the
 * time text. AgendaViewEventView sets these public fields before the view is drawn.
 */
package com.selrevel.weekcalfree.widgets.agendaview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telnetro.utils.DisplayUtils;

public class TextViewEvent extends TextView {
	public int color = 0;
	public boolean shouldDrawBox = true;
	public String timeString = "     00:00";
	public Drawable emojiDrawable = null;
	public void forceRedraw() {
		
	}
	
	@SuppressLint("DrawAllocation")
	@Override protected void onDraw(Canvas canvas) { 
		if (canvas!=null) {
		    try {
		        super.onDraw(canvas);
		        // The emoji starts 4dp from the left and 5dp down, unless the box branch moves it.
		        int startX = DisplayUtils.dpToPx(4, getContext());
		        int startY = 5;
		        
		        if (shouldDrawBox) {
		        	ShapeDrawable _drawable = new ShapeDrawable(new RectShape());
					_drawable.getPaint().setColor(color);
					
					int _gemWidth = 12;
					int _gemHeight = 12;
					int _gemX = 10;
					int _gemY = 18;
					// The box sits at fixed pixels (10,18) to (22,30), not scaled by density.
					_drawable.setBounds(_gemX, _gemY, _gemX + _gemWidth, _gemY + _gemHeight);
					_drawable.draw(canvas);

					startY = 7;
					//the position needs to be adjusted for the total width of the time string
					TextPaint textPaint = new TextPaint();
				    textPaint.setTextSize(getTextSize());
					textPaint.setTypeface(getTypeface());
					
					// The time string is measured with the view's own size and typeface. For
					// example, a 60px time string at 2x density gives startX = 8 + 60 + 8 = 76.
					int width = (int)textPaint.measureText(timeString);
					
					startX += width + DisplayUtils.dpToPx(4, getContext());
		        }
		        
		        //draw emoji
		        if (emojiDrawable != null) {
		        	// The drawable must be a BitmapDrawable. Any other type throws here, the catch
		        	// below absorbs it, and no emoji is drawn.
		        	final BitmapDrawable bmp = (BitmapDrawable)emojiDrawable;
		            canvas.drawBitmap(bmp.getBitmap(), null,
		            		new Rect(startX, DisplayUtils.dpToPx(startY, getContext()), startX + DisplayUtils.dpToPx(13, getContext()), DisplayUtils.dpToPx(startY + 13, getContext())), null);
		        }
		    }
		    catch (Exception ex) {}
		}
    }
	
	public TextViewEvent(Context context) {
		super(context);
	}

	public TextViewEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

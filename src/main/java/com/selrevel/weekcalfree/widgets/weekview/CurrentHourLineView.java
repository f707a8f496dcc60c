/*
 * Draws the red current-time marker, a 13-pixel-high strip holding a 2-pixel line across its
 * middle and a dot centred on its left edge. setY positions the strip inside a FrameLayout by its
 * top margin so that its middle sits on the given y.
 */
package com.selrevel.weekcalfree.widgets.weekview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.selrevel.weekcalfree.R;

@SuppressLint("DrawAllocation") 
public class CurrentHourLineView extends View {
	public static int LINE_HEIGHT = 2;
	/**
	 * Strip height in pixels; setY and onDraw both take half of it (6 by integer division) as the
	 * line's offset.
	 */
	public static int HEIGHT = 13;
	
	public CurrentHourLineView(Context context) { 
		super(context);
	}
	
	
	public void setY(int y) {
		FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, HEIGHT);
		dividerParams.gravity = Gravity.TOP;
		// Centres the strip on y: with y = 100 the top margin is 94 and the line is drawn at 94 +
		// 6 = 100.
		dividerParams.setMargins(0, y - (HEIGHT / 2), 0, 0);
		this.setLayoutParams(dividerParams);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = canvas.getClipBounds();
		int half = HEIGHT / 2;
		
		Paint p = new Paint();  
		int redColor = getContext().getResources().getColor(R.color.red);
		p.setColor(redColor); 
		p.setStrokeWidth(LINE_HEIGHT);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawLine(0, half, rect.right, half, p); 
		
		Paint p1 = new Paint();
		p1.setColor(redColor);
		p1.setStyle(Paint.Style.FILL);
		// Radius equals the half-height, so the dot fills the strip's height and is centred on x =
		// 0.
		canvas.drawCircle(0.0f, half, half, p1);
	}
}

/*
 * Draws a 100-pixel list row that shows a color's name in large text, with a 40-pixel square
 * swatch to its left, painted with the same fill, highlight and shade passes as the grid cell.
 * setColorModel stores the name and color and calls invalidate. onDraw paints the square only once
 * a real color has been set. The text's 110-pixel left margin leaves room for the swatch.
 */
package com.selrevel.weekcalfree.views.cells;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.interfaces.ColorInterface;
import com.selrevel.weekcalfree.models.ColorModel;
import com.telnetro.providers.calendars.ESCalendarEvent;

public class ColorListView extends LinearLayout implements ColorInterface {
    private TextView _textView;
    private int _color;

    public ColorListView (Context context){
        super(context);
        // Without this the LinearLayout would skip onDraw and the swatch would not appear.
        setWillNotDraw(false);

        // NO_COLOR means no color yet, so onDraw paints nothing until setColorModel supplies one.
        _color = ESCalendarEvent.NO_COLOR;
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));

        _textView = new TextView(context);
        _textView.setTextSize(20);
        _textView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 110;
        addView(_textView, lp);
    }

    // ColorInterface
    @Override
    public void setColorModel(ColorModel color){
        _textView.setText(color.name);
        _color = color.color;
        invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas){
        if(_color != ESCalendarEvent.NO_COLOR){
            Rect rect = canvas.getClipBounds();

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(_color);

            // y serves as both the left and the top offset, so the square is centered vertically,
            // for example a clip bottom of 100 gives y = 30 and a square from 30 to 70 on both
            // axes.
            float y = (rect.bottom-40f) / 2f;
            RectF r = new RectF(y, y, y+40, y+40);
            canvas.drawRect(r, p);

            // Gradient
            LinearGradient gradient = new LinearGradient(r.left, r.top, r.left, (r.top + r.height() / 4f), Color.argb(85, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP);
            p.setDither(false);
            p.setShader(gradient);
            canvas.drawRect(r, p);

            // The shade starts at r.bottom / 2, for example 35, and darkens toward the bottom edge
            // at 70 up to alpha 42 black.
            LinearGradient gradient2 = new LinearGradient(r.left, r.bottom / 2f, r.left, r.bottom, Color.argb(0, 0, 0, 0), Color.argb(42, 0, 0, 0), Shader.TileMode.CLAMP);
            p.setShader(gradient2);
            canvas.drawRect(r, p);
        }
    }
}
